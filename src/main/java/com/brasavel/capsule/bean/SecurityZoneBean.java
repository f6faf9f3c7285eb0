/*
 * Holds one safe zone: its name, address, centre, radius, active hours and week days. It decides
 * whether the zone is home by comparing the zone name with a localized string. Being Serializable,
 * a zone can travel in an Intent or a Bundle.
 */
package com.brasavel.capsule.bean;

import android.content.Context;
import com.brasavel.capsule.R;
import java.io.Serializable;

/**
 * One safe zone of a watch (barrier/list.json).
 */
public class SecurityZoneBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String barrierId;
    private String railName;
    private String address;
    /**
     * Boxed, so it is null when the reply has no latitude, while a missing longitude reads as 0.0;
     * unboxing a null latitude throws.
     */
    private Double latitude;
    private double longitude;
    private int radius;
    private String startHours;
    private String endHours;
    private String weekTime;

    public String getBarrierId() {
        return barrierId;
    }

    public void setBarrierId(String barrierId) {
        this.barrierId = barrierId;
    }

    public String getRailName() {
        return railName;
    }

    public String getAddress() {
        return address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public String getStartHours() {
        return startHours;
    }

    public String getEndHours() {
        return endHours;
    }

    public String getWeekTime() {
        return weekTime;
    }

    public boolean isHome(Context context) {
        return isHome(context, railName);
    }

    /**
     * A zone counts as home when it carries the preset home name.
     */
    public static boolean isHome(Context context, String name) {
        // Calling equals on the resource string makes a null name return false. The match is exact
        // and follows the current locale's string, so a zone named in another language is not
        // home.
        return context.getString(R.string.sec_home).equals(name);
    }
}
