/*
 * Mutable set of per-holder device switches plus time zone, upload frequency and an hours window,
 * with a getter and setter per field and no logic between them. The ITEM_FLAG constants are plain
 * int codes; no field in this class refers to them. Unlike HolderDetailBean it is not
 * Serializable, and fields with shared names can differ in type between the two, so converting
 * needs explicit mapping.
 */
package com.brasavel.capsule.bean;

public class HolderSetting {

    /**
     * Seven distinct codes numbered 0 to 6; keep any added code unique, since nothing here checks
     * for clashes.
     */
    public static final int ITEM_FLAG_ANSWER = 0;
    public static final int ITEM_FLAG_CALL_LOC = 1;
    public static final int ITEM_FLAG_SAVE_POWER = 2;
    public static final int ITEM_FLAG_OFF_LOC = 3;
    public static final int ITEM_FLAG_REFUSE_UNKOWN = 4;
    public static final int ITEM_FLAG_FALLOFF = 5;
    public static final int ITEM_FLAG_LANGUAGE_SETTING = 6;

    /**
     * Defaults to 0 until set; no other field is derived from it.
     */
    private long holderId;
    /**
     * 接听设置
     */
    private boolean answer;
    /**
     * 通话定位
     */
    private boolean callLocation;
    /**
     * 省电模式
     */
    private boolean electricProtect;
    /**
     * 关机定位
     */
    private boolean powerOffLocation;
    /**
     * 拒绝陌生人来电
     */
    private boolean refusePhone;
    /**
     * 上课时间保护
     */
    private boolean classTimeProtect;
    /**
     * 关心时间保护
     */
    private boolean concernTimeProtect;
    /**
     * 设备关机通知
     */
    private boolean deviceOffAlarm;

    /**
     * timeZone and timeZoneId are stored independently; setting one does not update the other.
     */
    private String timeZone;
    
    private String timeZoneId;

	/**
	 * 上传频率
	 */
    private int frequency;
    /**
     * Boolean here, while HolderDetailBean keeps isMoveRemind as a String, so a value passed
     * between them has to be converted by the caller.
     */
    private boolean isMoveRemind;
    private boolean staticOpen;
    /**
     * Start and end hours are free-form strings; neither their format nor their order is checked
     * here.
     */
    private String startHours;
    private String endHours;
    private boolean forbidVideoCall;
    private boolean prohibitShutdown;
    /**
     * Read and written only through isLanguageFlag and setLanguageFlag.
     */
    private boolean allowSetLang;

    public boolean isForbidVideoCall() {
        return forbidVideoCall;
    }

    public void setForbidVideoCall(boolean forbidVideoCall) {
        this.forbidVideoCall = forbidVideoCall;
    }

    public boolean isProhibitShutdown() {
        return prohibitShutdown;
    }

    public void setProhibitShutdown(boolean prohibitShutdown) {
        this.prohibitShutdown = prohibitShutdown;
    }

    public boolean isLanguageFlag() {
        return allowSetLang;
    }

    public void setLanguageFlag(boolean allowSetLang) {
        this.allowSetLang = allowSetLang;
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public boolean isAnswer() {
        return answer;
    }

    public void setAnswer(boolean answer) {
        this.answer = answer;
    }

    public boolean isCallLocation() {
        return callLocation;
    }

    public void setCallLocation(boolean callLocation) {
        this.callLocation = callLocation;
    }

    public boolean isElectricProtect() {
        return electricProtect;
    }

    public void setElectricProtect(boolean electricProtect) {
        this.electricProtect = electricProtect;
    }

    public boolean isPowerOffLocation() {
        return powerOffLocation;
    }

    public void setPowerOffLocation(boolean powerOffLocation) {
        this.powerOffLocation = powerOffLocation;
    }

    public boolean isRefusePhone() {
        return refusePhone;
    }

    public void setRefusePhone(boolean refusePhone) {
        this.refusePhone = refusePhone;
    }

    public boolean isClassTimeProtect() {
        return classTimeProtect;
    }

    public void setClassTimeProtect(boolean classTimeProtect) {
        this.classTimeProtect = classTimeProtect;
    }

    public boolean isConcernTimeProtect() {
        return concernTimeProtect;
    }

    public void setConcernTimeProtect(boolean concernTimeProtect) {
        this.concernTimeProtect = concernTimeProtect;
    }

    public boolean isDeviceOffAlarm() {
        return deviceOffAlarm;
    }

    public void setDeviceOffAlarm(boolean deviceOffAlarm) {
        this.deviceOffAlarm = deviceOffAlarm;
    }

    public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * frequency is an int with no range check and defaults to 0.
	 */
	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public boolean isMoveRemind() {
        return isMoveRemind;
    }

    /**
     * The setter is setIsMoveRemind while the getter is isMoveRemind; both act on the same field.
     */
    public void setIsMoveRemind(boolean moveRemind) {
        isMoveRemind = moveRemind;
    }

    public boolean isStaticOpen() {
        return staticOpen;
    }

    public void setStaticOpen(boolean staticOpen) {
        this.staticOpen = staticOpen;
    }

    public String getStartHours() {
        return startHours;
    }

    public void setStartHours(String startHours) {
        this.startHours = startHours;
    }

    public String getEndHours() {
        return endHours;
    }

    public void setEndHours(String endHours) {
        this.endHours = endHours;
    }

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}
}
