package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' CircleOptions. */
public final class CircleOptions {

    LatLng center;
    double radius;
    int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** Plain: the outline matters only when drawing. */
    public CircleOptions strokeWidth(float width) {
        return this;
    }

    /** Plain: the outline matters only when drawing. */
    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }
}
