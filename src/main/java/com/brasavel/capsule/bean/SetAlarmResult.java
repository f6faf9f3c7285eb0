/*
 * Holds one public alarmId field, read and written directly.
 */
package com.brasavel.capsule.bean;

public class SetAlarmResult {
    public long alarmId;
}
