/*
 * Models one protected person and the device bound to them: ids, profile data, device and alarm
 * settings. The bean moves between three forms. fromJson builds it from a JSON string.
 * getContentValues turns it into database column values. toJson writes it back out as JSON. All
 * three forms use the shared F_ key constants. The two showHeadOnImageView methods draw the
 * person's avatar from fullAvatar, or a boy or girl default drawable picked by isBoy when no
 * avatar is set.
 */
package com.brasavel.capsule.bean;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.StringUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class HolderBean implements Serializable {

	private static final long serialVersionUID = 5599126479062783752L;
	/**
	 * The stored values for gender. isBoy also accepts the Chinese character for male, and it
	 * treats null as male.
	 */
	public static final String SEX_MALE = "male";
	public static final String SEX_FEMALE = "woman";
	/**
	 * Codes for the audio mode held in audioTypes: normal, vibrate or silent.
	 */
	public static final String AUDIO_TYPES_NORMAL = "1";
	public static final String AUDIO_TYPES_VIBRATE = "2";
	public static final String AUDIO_TYPES_SILENCE = "3";
	public static final String DEVICE_TYPE_CAPSULE="1";
	public static final String DEVICE_TYPE_WATCH="2";
	public static final String REFRESH_HOLDER = "refresh_holder";


	/**
	 * Any parse failure is swallowed and gives null, so callers must check for null before use.
	 */
	public static HolderBean fromJson(String json) {
		try {
			return  JsonUtil.toBean(json, HolderBean.class);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only fullAvatar is checked, not avatar. When it is empty, the gender default is set
	 * directly; otherwise the URL goes to GlideUtil with the same gender default drawable passed
	 * along.
	 */
	public void showHeadOnImageView(Context ctx, ImageView imageView){
		if(StringUtil.isEmpty(getFullAvatar())) {

			if (isBoy())
				imageView.setImageResource(R.drawable.avatar_1_holder_boy);
			else
				imageView.setImageResource(R.drawable.avatar_1_holder_girl);

		} else {
			GlideUtil.showImage(ctx, getFullAvatar(), imageView, isBoy()? R.drawable.avatar_1_holder_boy :R.drawable.avatar_1_holder_girl);
		}
	}

	/**
	 * Unlike the first variant, this reports onLoadFailed with null arguments when no avatar is
	 * set. Any exception is logged and swallowed, so the callback may then never fire.
	 */
	public void showHeadOnImageView(Context context, ImageView imageView , ImageUtils.ImageLoadCallback<ImageView> imageLoadCallback){
		try{
			if(StringUtil.isEmpty(getFullAvatar())) {

				if (isBoy()) {
					imageView.setImageResource(R.drawable.avatar_1_holder_boy);
				} else {
					imageView.setImageResource(R.drawable.avatar_1_holder_girl);
				}
				imageLoadCallback.onLoadFailed(imageView,null,null);
			} else {
				ImageUtils.displayImage(context, imageView, getFullAvatar(), imageLoadCallback);
				LogUtils.e(getFullAvatar());
			}
		}catch (Exception e){
			Log.e("showHeadOnImageView","Exception ====> "+e.toString());
		}

	}


	/**
	 * Key names used by getContentValues and toJson. F_SEX is "sex" but reads the gender field,
	 * F_TYPE reads deviceType, and F_CHOOSE matches the column mapped for select.
	 */
	public static final String F_ID="_id";
	public static final String F_HOLDER_ID = "holderId";
	public static final String F_ADMIN = "admin";
	public static final String F_AVATAR="avatar";
	public static final String F_FULLAVATAR="fullAvatar";
	public static final String F_FREQUENCY="frequency";
	public static final String F_HOLDER_NAME = "holderName";
	public static final String F_MONITOR_ID = "monitorId";
	public static final String F_IMEI="imei";
	public static final String F_TYPE="deviceType";
	public static final String F_SIM="sim";
	public static final String F_CHOOSE="choose";
	public static final String F_SEX="sex";
	public static final String F_HEIGHT="height";
	public static final String F_WEIGHT="weight";
	public static final String F_GRADE="grade";
	public static final String F_RELATION="relation";
	public static final String F_BIRTHAY="birthday";
	public static final String F_ISMOVEREMIND="isMoveRemind";
	public static final String F_STATICOPEN="staticopen";
	public static final String F_STARTHOURS="starthours";
	public static final String F_EDNHOURS="endhours";
	public static final String F_CHANNEL_SMS="channelSms";
	public static final String F_TIME_ZONE="timeZone";


	// 数据库主键
	@Id
	private transient long id;
	// 被保护人id
	private long holderId;
	// 被保护人定位频率
	private int frequency;
	// 被保护人名称
	private String holderName;
	// 头像
	private String avatar;
	// 大头像
	private String fullAvatar;
	// 关联的监管者id
	private long monitorId;
	// 默认选中标志位
	@Column(column = "choose")
	private int select;
	// sim卡
	private String sim;
	// 是否孩子的管理者
	private int isAdmin;
	// 关联被保护人的设备号
	private String imei;
	// 关联设备的类型
	private String deviceType;
	// 关联设备的被保护人的性别
	private String gender;
	// 关联设备的被保护人的身高
	private String height;
	// 关联设备的被保护人的体重
	private String weight;
	// 关联设备的被保护人的年级
	private String grade;
	// 关联设备的被保护人的关系
	private String relation;
	// 生日
	private String birthday;
	//胶囊惯走提醒声
	private String isMoveRemind;


	private String audioTypes;

	private String staticOpen;

	private String startHours;

	private String endHours;
	
	private String channelSms;
	
	private String timeZone;
	
    private int answer;
    
    private String saleChannel;
    public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	private String mcc;

	public String getSaleChannel() {
		return saleChannel;
	}

	public void setSaleChannel(String saleChannel) {
		this.saleChannel = saleChannel;
	}

	public int getAnswer() {
		return answer;
	}

	public void setAnswer(int answer) {
		this.answer = answer;
	}

	/**
	 * An unset answer is 0, so by default this reports auto-answer.
	 */
	public boolean isAutoAnswer() { return answer == 0;}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getChannelSms() {
		// A null value reads as "0". Because of this, the null check in getContentValues always
		// passes, and toJson always writes this key.
		return channelSms==null? "0" :channelSms;
	}

	public void setChannelSms(String channelSms) {
		this.channelSms = channelSms;
	}

	/**
	 * Reads the audioTypes field, which neither getContentValues nor toJson writes out.
	 */
	public String getAduiotype() {
		return audioTypes;
	}

	public void setAduiotype(String aduiotype) {
		this.audioTypes = aduiotype;
	}


	public String getStaticOpen() {
		return staticOpen;
	}

	public void setStaticOpen(String staticOpen) {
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

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getSex() {
		return gender;
	}

	public void setSex(String sex) {
		this.gender = sex;
	}

	public String getFullAvatar() {
		return fullAvatar;
	}

	public void setFullAvatar(String fullAvatar) {
		this.fullAvatar = fullAvatar;
	}

	/**
	 * Only null, "male" or the Chinese male character give true; "woman" or any other string gives
	 * false. For example, null gives a boy avatar and "woman" gives a girl avatar.
	 */
	public boolean isBoy(){
		return gender == null || gender.equals("male") || gender.equals("男");
	}

	// 0：关  1：开
	public int getIsPlayswitch() {
		return isPlayswitch;
	}

	public void setIsPlayswitch(int isPlayswitch) {
		this.isPlayswitch = isPlayswitch;
	}

	private int isPlayswitch;

	public String getDevicetype() {
		return deviceType;
	}

	public void setDevicetype(String devicetype) {
		this.deviceType = devicetype;
	}

	public int getIsHashead() {
		return isHashead;
	}

	public void setIsHashead(int isHashead) {
		this.isHashead = isHashead;
	}

	//是否设置头像  0：未设置   1：已设置
	private int isHashead = 0;

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getIsMoveRemind() {
		return isMoveRemind;
	}

	public void setIsMoveRemind(String isMoveRemind) {
		this.isMoveRemind = isMoveRemind;
	}


	/**
	 * The two ids are stored as strings. Name, avatar, sim, imei, type, sex, height, grade and
	 * weight are put even when null, while the guarded optional fields are left out when null.
	 * fullAvatar, audioTypes, answer, saleChannel, mcc, isPlayswitch, isHashead and id are not
	 * written.
	 */
	public ContentValues getContentValues(){
		ContentValues values=new ContentValues();
		// The long is written as its decimal text, for example 12 becomes "12".
		values.put(F_HOLDER_ID, getHolderId()+"");
		values.put(F_FREQUENCY, getFrequency());
		values.put(F_HOLDER_NAME, getHolderName());
		values.put(F_AVATAR, getAvatar());
		values.put(F_MONITOR_ID, getMonitorId()+"");
		values.put(F_CHOOSE, getSelect());
		values.put(F_SIM, getSim());
		values.put(F_ADMIN, getIsAdmin());
		values.put(F_IMEI, getImei());
		values.put(F_TYPE, getDevicetype());
		values.put(F_SEX,getSex());
		if(getRelation()!=null)values.put(F_RELATION,getRelation());
		values.put(F_HEIGHT,getHeight());
		values.put(F_GRADE,getGrade());
		values.put(F_WEIGHT,getWeight());
		if(getIsMoveRemind()!=null)values.put(F_ISMOVEREMIND,getIsMoveRemind());
		if(getBirthday()!=null)values.put(F_BIRTHAY,getBirthday());
		if(getStaticOpen()!=null)values.put(F_STATICOPEN,getStaticOpen());
		if(getStartHours()!=null)values.put(F_STARTHOURS,getStartHours());
		if(getEndHours()!=null)values.put(F_EDNHOURS,getEndHours());
		if(getChannelSms()!=null)values.put(F_CHANNEL_SMS,getChannelSms());
		if(getTimeZone()!=null)values.put(F_TIME_ZONE,getTimeZone());
		
		return values;
	}

	public int getIsAdmin() {
		return isAdmin;
	}

	public boolean isAdmin(){
		// Only the value 1 counts as admin; any other value gives false.
		return isAdmin == IS_ADMIN;
	}
	public void setIsAdmin(int isAdmin) {
		this.isAdmin = isAdmin;
	}

	static final public int IS_ADMIN = 1;

	public int getSelect() {
		return select;
	}

	public void setSelect(int select) {
		this.select = select;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getHolderName() {
		return holderName;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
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

	public String getSim() {
		return sim;
	}

	public void setSim(String sim) {
		this.sim = sim;
	}

	/**
	 * Here holderId and monitorId go in as numbers, not strings as in getContentValues. fullAvatar
	 * is included but timeZone is not. With JSONObject, putting a null value leaves that key out.
	 * If a put fails, the error is printed and the keys added so far are still returned.
	 */
	public String toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put(F_HOLDER_ID, getHolderId());
			object.put(F_FREQUENCY, getFrequency());
			object.put(F_HOLDER_NAME, getHolderName());
			object.put(F_AVATAR, getAvatar());
			object.put(F_FULLAVATAR, getFullAvatar());
			object.put(F_MONITOR_ID, getMonitorId());
			object.put(F_CHOOSE, getSelect());
			object.put(F_SIM, getSim());
			object.put(F_ADMIN, getIsAdmin());
			object.put(F_IMEI, getImei());
			object.put(F_TYPE, getDevicetype());
			object.put(F_SEX, getSex());
			object.put(F_RELATION, getRelation());
			object.put(F_HEIGHT, getHeight());
			object.put(F_GRADE, getGrade());
			object.put(F_WEIGHT, getWeight());
			object.put(F_ISMOVEREMIND, getIsMoveRemind());
			object.put( F_BIRTHAY, getBirthday());
			object.put(F_STATICOPEN, getStaticOpen());
			object.put(F_STARTHOURS, getStartHours());
			object.put(F_EDNHOURS, getEndHours());
			object.put(F_CHANNEL_SMS, getChannelSms());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	@Override
	public String toString() {
		return "HolderBean{" +
				"id=" + id +
				", holderId=" + holderId +
				", frequency=" + frequency +
				", holderName='" + holderName + '\'' +
				", avatar='" + avatar + '\'' +
				", fullAvatar='" + fullAvatar + '\'' +
				", monitorId=" + monitorId +
				", select=" + select +
				", sim='" + sim + '\'' +
				", isAdmin=" + isAdmin +
				", imei='" + imei + '\'' +
				", deviceType='" + deviceType + '\'' +
				", gender='" + gender + '\'' +
				", height='" + height + '\'' +
				", weight='" + weight + '\'' +
				", grade='" + grade + '\'' +
				", relation='" + relation + '\'' +
				", birthday='" + birthday + '\'' +
				", isMoveRemind='" + isMoveRemind + '\'' +
				", audioTypes='" + audioTypes + '\'' +
				", staticOpen='" + staticOpen + '\'' +
				", startHours='" + startHours + '\'' +
				", endHours='" + endHours + '\'' +
				", channelSms='" + channelSms + '\'' +
				", timeZone='" + timeZone + '\'' +
				", answer=" + answer +
				", saleChannel='" + saleChannel + '\'' +
				", isPlayswitch=" + isPlayswitch +
				", isHashead=" + isHashead +
				'}';
	}
}
