/*
 * Position record that serves both as a parsed reply and as a row of the xUtils database.
 * Latitude, longitude, date, address, electric and locationMode have getters and setters. station,
 * outrange and nearbyPosition can be written but not read back through this class, and holderId
 * and radius can only be read.
 */
package com.brasavel.capsule.bean;

import com.lidroid.xutils.db.annotation.Id;

/**
 * One reported position of a watch (position/list.json), also kept in the local database.
 */
public class HolderPositionDto {

    @Id
    private transient long id;
    private long holderId;
    private double latitude;
    private double longitude;
    private String date;
    private String address;
    private int electric;
    private String locationMode;
    private int radius;
    private String station;
    private int outrange;
    private int nearbyPosition;

    /**
     * Spelled with a capital ID and the only accessor of holderId; with no setter, the value comes
     * from parsing or from the database.
     */
    public long getHolderID() {
        return holderId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getElectric() {
        return electric;
    }

    public void setElectric(int electric) {
        this.electric = electric;
    }

    public String getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(String locationMode) {
        this.locationMode = locationMode;
    }

    /**
     * No setter, so radius keeps whatever parsing or the database gave it.
     */
    public int getRadius() {
        return radius;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public void setOutrange(int outrange) {
        this.outrange = outrange;
    }

    public void setNearbyPosition(int nearbyPosition) {
        this.nearbyPosition = nearbyPosition;
    }
}
