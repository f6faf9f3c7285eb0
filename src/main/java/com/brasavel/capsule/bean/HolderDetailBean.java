/*
 * Serializable detail record for one holder, carrying identity, device, profile and setting values
 * as plain fields with getters and setters. Conversion to and from HolderBean goes through the
 * static from factory and copyTo. These map field names and turn HolderBean's int admin flag into
 * a boolean and back. isBoy picks the gender that showHeadOnImageView uses to choose its default
 * drawable. getDatils and getDatils1 flatten selected fields into comma-joined strings, the second
 * with three extra values.
 */
package com.brasavel.capsule.bean;

import android.content.Context;
import android.widget.ImageView;

import com.brasavel.capsule.R;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.StringUtil;

import java.io.Serializable;

public class HolderDetailBean implements Serializable{
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable after compatible
     * changes such as added fields.
     */
    private static final long serialVersionUID = -1142397586358580661L;
    /**
     * Key string equal to the holderId field name; nothing in this class reads it.
     */
    public static final String HOLDER_ID = "holderId";
    private long deviceId;
    private long holderId;
    private long monitorId;
    private String avatar;
    private String fullAvatar;
    private String birthday;
    private String grade;
    private String imei;
    private boolean isAdmin;
    private String name;
    private String qrcode;
    private int frequency;
    private String timeZone;
    private String sim;
    private String deviceType;
    private String audioTypes;
    private String relation;
    private String channelSms;
    private int isPlayswitch;
    private String gender;
    private String height;
    private String weight;
    /**
     * Stored as a String, unlike the boolean of the same name in HolderSetting; neither from nor
     * copyTo touches it, so it stays null unless set directly.
     */
    private String isMoveRemind;

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getChannelSms() {
        return channelSms;
    }

    public void setChannelSms(String channelSms) {
        this.channelSms = channelSms;
    }

    /**
     * The getter and setter are spelled Aduiotype but act on audioTypes; from and copyTo use the
     * same spelling on HolderBean.
     */
    public String getAduiotype() {
        return audioTypes;
    }

    public void setAduiotype(String audioTypes) {
        this.audioTypes = audioTypes;
    }

    public String getRelation(){
        return relation;
    }

    public void setRelation(String relation){
        this.relation=relation;
    }

    public String getIsMoveRemind() {
        return isMoveRemind;
    }

    public void setIsMoveRemind(String isMoveRemind) {
        this.isMoveRemind = isMoveRemind;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public int getIsPlayswitch() {
        return isPlayswitch;
    }

    public void setIsPlayswitch(int isPlayswitch) {
        this.isPlayswitch = isPlayswitch;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFullAvatar() {
        return fullAvatar;
    }

    public void setFullAvatar(String fullAvatar) {
        this.fullAvatar = fullAvatar;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public long getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(long monitorId) {
        this.monitorId = monitorId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    /**
     * A null gender, "male" or "男" counts as a boy, and every other value counts as a girl; the
     * match is exact and case-sensitive, so "Male" or "female" both give false.
     */
    public boolean isBoy() {
        return(gender == null || gender.equals("male") || gender.equals("男"));
    }

    /**
     * With no fullAvatar it sets the gender-matched bundled drawable directly; otherwise it passes
     * fullAvatar to GlideUtil together with that same drawable. The avatar field plays no part
     * here.
     */
    public void showHeadOnImageView(Context context, ImageView headImageView) {
        if (StringUtil.isEmpty(getFullAvatar())) {
            if (isBoy()) {
                headImageView.setImageResource(R.drawable.avatar_1_holder_boy);
            } else {
                headImageView.setImageResource(R.drawable.avatar_1_holder_girl);
            }
        } else {
            GlideUtil.showImage(context, getFullAvatar(), headImageView, isBoy() ? R.drawable.avatar_1_holder_boy : R.drawable.avatar_1_holder_girl);
        }
    }

    /**
     * Joins fourteen values in a fixed order, avatar first and relation last, with commas and no
     * escaping; null strings appear as the text null and isAdmin prints as true or false.
     */
    public String getDatils() {
        return getAvatar()+","+getName()+","+getBirthday()+","+getSim()+","+isAdmin()+","+getFrequency()+","
        		+getIsPlayswitch()+","+
        		getMonitorId()+","+getImei()+","+getGender()+","+getHeight()+","+getWeight()+","+getGrade()+","+getRelation();
    }
    
     /**
      * Same order as getDatils but seventeen values: isMoveRemind follows grade, and audioTypes
      * and channelSms follow relation, so a reader splitting on commas must know which variant
      * produced the string.
      */
     public String getDatils1() {
        return getAvatar()+","+getName()+","+getBirthday()+","+getSim()+","+isAdmin()+","+getFrequency()+","
        		+getIsPlayswitch()+","+
        		getMonitorId()+","+getImei()+","+getGender()+","+getHeight()+","+getWeight()+","+getGrade()+","+getIsMoveRemind()+","+getRelation()+","+getAduiotype()+","+getChannelSms();
    }

    /**
     * The argument is dereferenced at once, so null throws NullPointerException. holderName
     * becomes name, sex becomes gender and devicetype becomes deviceType. fullAvatar, deviceId,
     * qrcode, timeZone, isPlayswitch and isMoveRemind are not copied and keep their defaults of
     * null or 0.
     */
    public static HolderDetailBean from(HolderBean holderBean) {
        HolderDetailBean holderDetailBean = new HolderDetailBean();
        holderDetailBean.avatar=holderBean.getAvatar();
        holderDetailBean.birthday=holderBean.getBirthday();
        holderDetailBean.grade=holderBean.getGrade();
        holderDetailBean.weight=holderBean.getWeight();
        holderDetailBean.height=holderBean.getHeight();
        holderDetailBean.holderId=holderBean.getHolderId();
        holderDetailBean.monitorId=holderBean.getMonitorId();
        holderDetailBean.imei=holderBean.getImei();
        // Only the int 1 counts as admin; 0, 2 or any other value becomes false, and copyTo later
        // writes 0 for it.
        holderDetailBean.isAdmin=holderBean.getIsAdmin()==1;
        holderDetailBean.name=holderBean.getHolderName();
        holderDetailBean.sim=holderBean.getSim();
        holderDetailBean.frequency=holderBean.getFrequency();
        holderDetailBean.deviceType=holderBean.getDevicetype();
        holderDetailBean.channelSms=holderBean.getChannelSms();
        holderDetailBean.gender=holderBean.getSex();
        holderDetailBean.relation=holderBean.getRelation();
        holderDetailBean.audioTypes=holderBean.getAduiotype();
        return holderDetailBean;
    }

    /**
     * Writes this bean's values onto an existing HolderBean. It sets fullAvatar, which from never
     * reads, and does not touch avatar, relation, deviceType or channelSms on the target.
     */
    public void copyTo(HolderBean holderBean) {
        holderBean.setBirthday(getBirthday());
        holderBean.setGrade(getGrade());
        holderBean.setWeight(getWeight());
        holderBean.setHeight(getHeight());
        holderBean.setHolderId(getHolderId());
        holderBean.setMonitorId(getMonitorId());
        holderBean.setImei(getImei());
        holderBean.setIsAdmin(isAdmin() ? 1 : 0);
        holderBean.setHolderName(getName());
        holderBean.setSim(getSim());
        holderBean.setFrequency(getFrequency());
        holderBean.setSex(getGender());
        holderBean.setAduiotype(getAduiotype());
        holderBean.setFullAvatar(getFullAvatar());

    }

    /**
     * Lists all twenty-three fields with strings quoted; this is not the comma format produced by
     * getDatils.
     */
    @Override
    public String toString() {
        return "HolderDetailBean{" +
                "deviceId=" + deviceId +
                ", holderId=" + holderId +
                ", monitorId=" + monitorId +
                ", avatar='" + avatar + '\'' +
                ", fullAvatar='" + fullAvatar + '\'' +
                ", birthday='" + birthday + '\'' +
                ", grade='" + grade + '\'' +
                ", imei='" + imei + '\'' +
                ", isAdmin=" + isAdmin +
                ", name='" + name + '\'' +
                ", qrcode='" + qrcode + '\'' +
                ", frequency=" + frequency +
                ", timeZone='" + timeZone + '\'' +
                ", sim='" + sim + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", audioTypes='" + audioTypes + '\'' +
                ", relation='" + relation + '\'' +
                ", channelSms='" + channelSms + '\'' +
                ", isPlayswitch=" + isPlayswitch +
                ", gender='" + gender + '\'' +
                ", height='" + height + '\'' +
                ", weight='" + weight + '\'' +
                ", isMoveRemind='" + isMoveRemind + '\'' +
                '}';
    }
}
