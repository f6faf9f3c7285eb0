package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps' Circle: one circle on a stand-in GoogleMap, held in the map's list until removed. */
public final class Circle {

    private final List<Circle> mMap;
    private final CircleOptions mOptions;

    public Circle(List<Circle> map, CircleOptions options) {
        mMap = map;
        mOptions = options;
    }

    public LatLng getCenter() {
        return mOptions.center;
    }

    /** In metres. */
    public double getRadius() {
        return mOptions.radius;
    }

    public int getFillColor() {
        return mOptions.fillColor;
    }

    public void remove() {
        mMap.remove(this);
    }
}
