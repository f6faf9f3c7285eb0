/*
 * Describes one alarm: its id, label, trigger time as a long and as an "hour:minute" string, a
 * repeat pattern with a repeat flag derived from it, and an on/off status. The class is
 * Serializable. It sorts by the time of day parsed from alarmTimeStr, not by alarmTime, so both
 * the sorted order and the string must be kept in step.
 */
package com.brasavel.capsule.bean;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Calendar;

public class AlarmInfoBean implements Serializable, Comparable<AlarmInfoBean> {
	
	public AlarmInfoBean() {
		super();
	}

	// 闹钟id
	private long alarmId;
	// 闹钟内容
	private String alarmName;
	// 闹钟提醒时间
	private long alarmTime;
	// 闹钟提醒时间字符串
	private String alarmTimeStr;
	// 重复类型 （0 不重复，1 重复）
	private int repeatFlag;
	// 闹钟重复标志
	private String repeatExpression;
	// 闹钟状态标志 false：关闭， true：开启
	private boolean status;

	public long getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(long alarmId) {
		this.alarmId = alarmId;
	}

	public String getAlarmName() {
		return alarmName;
	}

	public void setAlarmName(String alarmName) {
		this.alarmName = alarmName;
	}

	public long getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(long alarmTime) {
		this.alarmTime = alarmTime;
	}

	public String getAlarmTimeStr() {
		return alarmTimeStr;
	}

	public void setAlarmTimeStr(String alarmTimeStr) {
		this.alarmTimeStr = alarmTimeStr;
	}

	public int getRepeatFlag() {
		return repeatFlag;
	}

	public void setRepeatFlag(int repeatFlag) {
		this.repeatFlag = repeatFlag;
	}

	public String getRepeatExpression() {
		return repeatExpression;
	}

	/**
	 * Setting the pattern also sets repeatFlag: only the exact string "0000000" gives 0; any other
	 * value, including null or an empty string, gives 1. For example "0100000" gives 1.
	 */
	public void setRepeatExpression(String repeatExpression) {
		this.repeatExpression = repeatExpression;
		// The literal is on the left, so a null pattern does not throw here and falls to the
		// repeat branch.
		if ("0000000".equals(this.repeatExpression)) {
			this.setRepeatFlag(0);
		} else {
			this.setRepeatFlag(1);
		}
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	/**
	 * Compares by hour and minute only: both alarm strings are applied in turn to one Calendar for
	 * today, so date, seconds and milliseconds match for both times. For example "07:30" against
	 * "18:05" gives a negative result. A null string, or one without a colon or with non-numeric
	 * parts, throws.
	 */
	@Override
	public int compareTo(@NonNull AlarmInfoBean another) {
		long sl = 0L;
		long al = 0L;
		// A null argument counts as equal, not as an error.
		if (another == null) {
			return 0;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY,
				Integer.parseInt(this.getAlarmTimeStr().split(":")[0]));
		calendar.set(Calendar.MINUTE,
				Integer.parseInt(this.getAlarmTimeStr().split(":")[1]));
		// The second set of calls reuses the same instance, so only hour and minute differ between
		// sl and al.
		sl = calendar.getTimeInMillis();
		calendar.set(Calendar.HOUR_OF_DAY,
				Integer.parseInt(another.getAlarmTimeStr().split(":")[0]));
		calendar.set(Calendar.MINUTE,
				Integer.parseInt(another.getAlarmTimeStr().split(":")[1]));
		al = calendar.getTimeInMillis();
		return Long.valueOf(sl).compareTo(al);
	}

	@Override
	public String toString() {
		return "AlarmInfoBean{" +
				"alarmId=" + alarmId +
				", alarmName='" + alarmName + '\'' +
				", alarmTime=" + alarmTime +
				", alarmTimeStr='" + alarmTimeStr + '\'' +
				", repeatFlag=" + repeatFlag +
				", repeatExpression='" + repeatExpression + '\'' +
				", status=" + status +
				'}';
	}
}
