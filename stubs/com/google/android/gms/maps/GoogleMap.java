package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap: draws nothing, but keeps what is put on it (markers,
 * circles, polylines, map type, camera) so a run can read it back. A camera move is reported to
 * the OnCameraMoveListener on the main thread, as the real map does while it renders; a run plays
 * the user's taps with performMapClick and performMarkerClick.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnCameraMoveListener mCameraMoveListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(mCircles, options);
        mCircles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(mPolylines, options);
        mPolylines.add(polyline);
        return polyline;
    }

    public void clear() {
        mMarkers.clear();
        mCircles.clear();
        mPolylines.clear();
    }

    /**
     * Google Maps' GoogleMap has no getters for what was added to it; these exist only in this
     * stub.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(mCircles);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked here, unlike Google Maps, which throws
        // SecurityException when the app holds none.
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = new CameraPosition(update.target, Float.isNaN(update.zoom) ? mCamera.zoom : update.zoom);
        // reported once the call has returned, to the listener set by then
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCameraMoveListener != null) {
                    mCameraMoveListener.onCameraMove();
                }
            }
        });
    }

    /** Ends where moveCamera would; there is no animation to watch. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mCameraMoveListener = listener;
    }

    /** The user taps the map at a point. */
    public void performMapClick(LatLng point) {
        if (mMapClickListener != null) mMapClickListener.onMapClick(point);
    }

    /** The user taps a marker: unless the listener consumes the tap, the marker's info window opens. */
    public void performMarkerClick(Marker marker) {
        if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
            // Only the info window opens here, unlike Google Maps, where an unconsumed tap also
            // moves the camera to centre the marker.
            marker.showInfoWindow();
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }
}
