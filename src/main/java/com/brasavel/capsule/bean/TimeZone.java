/*
 * Holds one selectable zone as a name and its gmt value, both kept as received.
 */
package com.brasavel.capsule.bean;

/**
 * One time zone the watch offers (holderSet/listTimeZone).
 */
public class TimeZone {

    private String name;
    private String gmt;

    public String getName() {
        return name;
    }

    public String getGmt() {
        return gmt;
    }
}
