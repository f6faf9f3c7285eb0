/*
 * Holds one alarm id as a plain mutable long.
 */
package com.brasavel.capsule.bean;

public class AlarmId {

	private long alarmId;

	public long getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(long alarmId) {
		this.alarmId = alarmId;
	}

}
