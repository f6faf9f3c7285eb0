package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Maps' Polyline: one line on a stand-in GoogleMap, held in the map's list until removed. */
public final class Polyline {

    private final List<Polyline> mMap;
    private final PolylineOptions mOptions;

    public Polyline(List<Polyline> map, PolylineOptions options) {
        mMap = map;
        mOptions = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mOptions.points);
    }

    public int getColor() {
        return mOptions.color;
    }

    public void remove() {
        mMap.remove(this);
    }
}
