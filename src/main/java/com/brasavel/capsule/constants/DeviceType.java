/*
 * Maps device model names to type codes, and checks whether a code is supported by matching it
 * against a comma-joined list of codes. Codes are compared as strings, not numbers; K6's code is
 * "17-1", which is not a plain number. Callers pass the raw type string and get back a boolean.
 */
package com.brasavel.capsule.constants;

public class DeviceType {
    //表心手表
    public static final String DEVICE_TYPE_Q50 = "16";
    //Kkids手表通话版
    public static final String DEVICE_TYPE_K1 = "2";
    //Kkids手表wifi版
    public static final String DEVICE_TYPE_K1_WIFI = "8";
    //candy1
    public static final String DEVICE_TYPE_CANDY1 = "1";
    //candy2
    public static final String DEVICE_TYPE_CANDY2 = "3";
    //candy2c
    public static final String DEVICE_TYPE_CANDY2C = "9";
    //K2
    public static final String DEVICE_TYPE_K2 = "4";
    //K2C
    public static final String DEVICE_TYPE_K2C = "6";
    //K5
    public static final String DEVICE_TYPE_K5 = "15";

    public static final String DEVICE_TYPE_STUDENTCARD = "11";
    //K5S
    public static final String DEVICE_TYPE_K5S = "19";
    //K7
    public static final String DEVICE_TYPE_K7 = "18";

    public static final String DEVICE_TYPE_K8C = "21";
    //K10
    public static final String DEVICE_TYPE_K10 = "23";

    public static final String DEVICE_TYPE_K7C = "24";
    //K7S
    public static final String DEVICE_TYPE_K7S = "25";
    //K6
    public static final String DEVICE_TYPE_K6 = "17-1";
    //K6S
    public static final String DEVICE_TYPE_K6S = "26";
    //K8W
    public static final String DEVICE_TYPE_K8W = "35";



    /**
     * Returns true only for the fourteen codes joined below. K5S, K7C, K7S, K6S and K8W are
     * declared above but left out of the list, so they return false.
     */
    public static boolean isSupportDevice(String type){
        // Every code is followed by a comma, including the last one, so each entry in the joined
        // string ends with ','.
        String sType = DEVICE_TYPE_CANDY1 + "," +
        DEVICE_TYPE_K1 + "," +
        DEVICE_TYPE_CANDY2 + "," +
        DEVICE_TYPE_K2 + "," +
        DEVICE_TYPE_K2C + "," +
        DEVICE_TYPE_K1_WIFI + "," +
        DEVICE_TYPE_CANDY2C + "," +
        DEVICE_TYPE_STUDENTCARD + "," +
        DEVICE_TYPE_K5 + "," +
        DEVICE_TYPE_Q50 + "," +
        DEVICE_TYPE_K6 + "," +
        DEVICE_TYPE_K7 + "," +
        DEVICE_TYPE_K8C + "," +
        DEVICE_TYPE_K10 + ",";
        // A comma is appended to the argument before the search, so "16" is looked up as "16,". A
        // null type becomes "null," under string concatenation, is not found, and returns false.
        return sType.indexOf(type+",")>=0;
    }
}
