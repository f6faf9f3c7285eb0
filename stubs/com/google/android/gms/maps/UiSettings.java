package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings: keeps which of the map's own buttons are wanted. */
public class UiSettings {

    private boolean mZoomControls = true, mMyLocationButton = true;

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControls;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButton;
    }
}
