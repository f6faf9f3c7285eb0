/*
 * Read-only reply record. deviceType is an int here, while App's checks take String codes, so it
 * must be converted before use with them.
 */
package com.brasavel.capsule.bean;

/**
 * Reply of holder/bind2.json: the bound watch's id, IMEI and type, and whether the user became its admin.
 */
public class CandyBindBean {

    private long id;
    private String imei;
    private int deviceType;
    private boolean isAdmin;

    public long getId() {
        return id;
    }

    public String getImei() {
        return imei;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public boolean isAdmin() {
        return isAdmin;
    }
}
