/*
 * Turns a GCJ-02 point into BD-09 by converting it to polar form around the origin, nudging the
 * radius and the angle by small sine and cosine terms, and then shifting the result by fixed
 * offsets.
 */
package com.brasavel.utils;

/**
 * Converts map coordinates between Chinese datums.
 */
public class CoordinateConvert {

    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * GCJ-02 (the Chinese map datum) to BD-09 (Baidu's), as {latitude, longitude}.
     */
    public static double[] gcj2BD09(double lat, double lon) {
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
        double bdLon = z * Math.cos(theta) + 0.0065;
        double bdLat = z * Math.sin(theta) + 0.006;
        return new double[]{bdLat, bdLon};
    }
}
