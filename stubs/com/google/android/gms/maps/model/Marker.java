package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps' Marker: one marker on a stand-in GoogleMap, held in the map's list until removed. */
public final class Marker {

    private final List<Marker> mMap;
    private final LatLng mPosition;
    private final String mSnippet;
    private final float mRotation;
    private BitmapDescriptor mIcon;
    private boolean mInfoWindowShown;

    public Marker(List<Marker> map, MarkerOptions options) {
        mMap = map;
        mPosition = options.position;
        mSnippet = options.snippet;
        mIcon = options.icon;
        mRotation = options.rotation;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void showInfoWindow() {
        // Other markers keep their flag here, unlike Google Maps, where only one info window is
        // open at a time, so showing one closes the rest.
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mMap.remove(this);
    }
}
