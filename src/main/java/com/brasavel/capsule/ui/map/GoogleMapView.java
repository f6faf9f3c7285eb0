/*
 * Wraps a Google Maps MapView behind MapInterface so callers can show one position with an
 * accuracy circle, a security zone, or a history track of markers and a polyline, and can turn
 * taps into addresses. The constructor checks for the Play services and Play Store packages. Only
 * when both are installed does it initialize the Maps SDK, preload marker icons and request the
 * map asynchronously. mGoogleMap stays null until onMapReady, so most public methods return
 * silently before then. requestLocation lazily builds a GoogleApiClient whose fixes update
 * mDefaultCenter, which centers the camera while nothing has been shown (hasLoc false). The host
 * must forward lifecycle events through the onMap* methods, and onMapDestroy also stops updates
 * and disconnects the client.
 */
package com.brasavel.capsule.ui.map;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleMapView extends MapView implements MapInterface, GoogleMap.OnMapClickListener,
        LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener, OnMapReadyCallback {
    private static final String TAG = GoogleMapView.class.getSimpleName();
    public static String GOOGLE_PLAY_STORE_PACKAGE_NAME = "com.android.vending";
    public static String GOOGLE_PLAY_SERVICE_FRAMEWORK_PACKAGE_NAME = "com.google.android.gms";
    /**
     * Scratch list used only by startDrawbleLine for the two-point playback segment; it is cleared
     * before and after each draw, so it holds nothing between calls.
     */
    List<LatLng> tempRecoderPostion = new ArrayList<>();
    //maker bitmap descriptor
    private BitmapDescriptor biDescriptor, lbsDescriptor, gpsDescriptor, wifiDescriptor, start, end;
    /**
     * Fallback camera target used by getDeviceLocation when the fused provider returns no last
     * known location.
     */
    private final LatLng mDefaultLocation = new LatLng(-33.8523341, 151.2106085);
    /**
     * Cap on polyline vertices when the whole track is drawn; points past index 999 are dropped,
     * so a 1500-point history draws only its first 1000 points.
     */
    private static final int MAX_POLY_POINTS = 1000;
    /**
     * Pending bounds update built by moveCameraUpdate and applied by onCameraMove; isMoved makes
     * sure it is applied only once per build.
     */
    private CameraUpdate cameraUpdate;
    private boolean isMoved = false;
    /**
     * Requested interval between location updates for the API client.
     */
    public static final int UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    /**
     * Fastest rate this view accepts updates at, even when other clients of the fused provider ask
     * for faster ones.
     */
    public static final int FAST_INTERVAL_CEILING_IN_MILLISECONDS = 1000;

    /**
     * Set once a position, zone or history has been drawn; onLocationChanged moves the camera only
     * while it is false. showSecurityZone resets it for the zero-coordinate case.
     */
    private boolean hasLoc;

    /**
     * Marker whose info window is open; clearMap and setHistoryIndex drop it, and the avatar-load
     * callback in getCustomeBitmapDescriptor swaps its icon.
     */
    private Marker mShowInfoMarker;
    /**
     * Receives the address of a map tap, but only while map clicks are enabled.
     */
    private MapInterface.AddressCallback mSecZoneCallback;
    private GoogleApiClient mLocationClient;
    private GoogleMap mGoogleMap;
    private Circle mCircle;
    private LatLng mDefaultCenter;
    private Polyline mPolyline;
    /**
     * Snapshot of the placeholder avatar taken when the real avatar fails to load; unlike
     * mHeadBitmapPair it is not reused by later calls.
     */
    private BitmapDescriptor mHeadTmpBitmap;
    /**
     * Cache of the rendered avatar icon for one holder. The holder is compared by reference (==),
     * so a different HolderBean instance for the same person is rendered again.
     */
    private Pair<HolderBean, BitmapDescriptor> mHeadBitmapPair;
    /**
     * Track last passed to setHistoryPositions; moveCameraUpdate and setHistoryIndex index into
     * it.
     */
    private List<HolderPositionDto> mHisLocList;
    /**
     * Off-screen template view, inflated once and snapshotted to a bitmap for each avatar marker;
     * because it is shared, a snapshot shows whatever image was set on it last.
     */
    private View mMakerView;
    /**
     * Shared template for the rotated direction markers of history points, reused the same way as
     * mMakerView.
     */
    private View mWikyMakerView;
    private MapInterface.HistoryInterface mHistoryInterface;
    /**
     * Collects every history and highlight marker this view adds.
     */
    private List<Marker> mHisMarkerList = new ArrayList<>();
    private OnMapReadyListener onMapReadyListener;
    private MapOnClickListener mapOnClickListener;

    /**
     * Map taps are ignored until setMapClickAble(true) is called.
     */
    private boolean mapClickAble = false;

    @Override
    public void setMapClickAble(boolean mapClickAble) {
        this.mapClickAble = mapClickAble;
    }

    @Override
    public void setMapOnClickListener(MapOnClickListener mapOnClickListener) {
        this.mapOnClickListener = mapOnClickListener;
    }

    @Override
    public void setOnMapReadyListener(OnMapReadyListener onMapReadyListener) {
        this.onMapReadyListener = onMapReadyListener;
    }

    @Override
    public void setMapType(boolean isSatellite) {
        // Before the map is ready the call does nothing and the type is not remembered.
        if (mGoogleMap != null) {
            mGoogleMap.setMapType(isSatellite ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    public boolean isSatelliteMap() {
        // Reports false while the map is not ready.
        return mGoogleMap != null && mGoogleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
    }


    public GoogleMapView(Context context) {
        super(context);
        // Runs in the constructor. Later branches cast the context to Activity, so the view must
        // be created with an Activity context.
        checkGoogleService();
    }


    @Override
    public void showPosistionWithoutRadius(HolderBean device, HolderPositionDto mPos) {
        // Nothing is drawn before onMapReady has stored the map.
        if (mGoogleMap == null) return;
        // Marks that a position is shown, so later location fixes stop moving the camera.
        hasLoc = true;
        // A radius of 0 makes showLoc skip the accuracy circle.
        showLoc(BitmapDescriptorFactory.fromResource(R.drawable.icon_loc_small), mPos, 0);
    }

    @Override
    public void showPosistion(HolderBean holder, HolderPositionDto mPos) {
        if (mGoogleMap == null) return;
        hasLoc = true;
        int radius = mPos.getRadius();
        // Reuse the cached icon only when this is the same holder object as last time.
        if (mHeadBitmapPair != null && mHeadBitmapPair.first == holder)
            showLoc(mHeadBitmapPair.second, mPos, radius);
        else {
            // Set the placeholder avatar, chosen by sex, first; if the network load fails, the
            // snapshot taken in onLoadFailed shows this placeholder.
            CircleImageView mHeadImg = (CircleImageView) getMakerView().findViewById(R.id.iv_head_bg);
            mHeadImg.setImageResource(holder.getSex() == null ? R.drawable.avatar_1_def : holder.isBoy() ? R.drawable.avatar_1_holder_boy : R.drawable.avatar_1_holder_girl);
            // The marker appears only from one of these callbacks, so nothing is drawn until the
            // avatar load finishes or fails.
            holder.showHeadOnImageView(getContext(), mHeadImg, new ImageUtils.ImageLoadCallback<ImageView>() {
                @Override
                public void onLoadingStarted(String uri, View view) {

                }

                @Override
                public void onLoadCompleted(ImageView view, String uri, Bitmap loadedImage, BitmapDisplayConfig config, BitmapLoadFrom from) {
                    // Snapshot the template after the real avatar is in place and cache it for
                    // this holder, so the next call for the same holder draws at once.
                    mHeadBitmapPair = new Pair<>(holder, BitmapDescriptorFactory.fromBitmap(ScreenUtils.getBitmapFromView(mMakerView)));
                    showLoc(mHeadBitmapPair.second, mPos, radius);
                }

                @Override
                public void onLoadFailed(ImageView view, String uri, Drawable failDrawable) {
                    // The failure snapshot is not cached, so the next call for this holder tries
                    // the load again.
                    mHeadTmpBitmap = BitmapDescriptorFactory.fromBitmap(ScreenUtils.getBitmapFromView(getMakerView()));
                    showLoc(mHeadTmpBitmap, mPos, radius);
                }
            });
        }
    }

    /**
     * Replaces everything on the map with one marker. The position is stored as JSON in the
     * snippet so that onMarkerClick can parse it back. The method opens the info window, centers
     * at zoom 15.5 and draws a radius-metre circle when the radius is positive.
     */
    private void showLoc(BitmapDescriptor bitmap, HolderPositionDto mPos, int radius) {
        // clearMap wipes the whole map, including history markers and polylines.
        clearMap();
        LatLng posistion = new LatLng(mPos.getLatitude(), mPos.getLongitude());
        MarkerOptions options = new MarkerOptions().position(posistion).snippet(JsonUtil.toJson(mPos)).icon(bitmap);
        mShowInfoMarker = mGoogleMap.addMarker(options);
        mShowInfoMarker.showInfoWindow();
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(mPos.getLatitude(), mPos.getLongitude())).zoom(15.5f).build();
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // mCircle is set to null when there is no circle, so clearMap never removes one that is
        // out of date. The fill is HSV hue 220 at alpha 20 of 255, a faint blue.
        if (radius > 0)
            mCircle = mGoogleMap.addCircle(new CircleOptions().center(posistion).radius(radius)
                    .strokeWidth(2).strokeColor(0xff02a3ec)
                    .fillColor(Color.HSVToColor(20, new float[]{220, 1, 1})));
        else
            mCircle = null;
    }

    @Override
    public void requestLocation() {
        // The client is built once and then reused across calls.
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(getContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        // If the client is already connected, updates start at once; otherwise connect() is called
        // and onConnected starts them, so fixes arrive through onLocationChanged either way.
        if (mLocationClient.isConnected()) {
            LogUtils.i("isConnected");
            requestLocationInternal();
        } else {
            LogUtils.i("unConnected");
            mLocationClient.connect();
        }
    }

    @Override
    public void clear() {
        if (mGoogleMap != null) {
            // Removes every map object; the mCircle and mShowInfoMarker fields keep their
            // references.
            mGoogleMap.clear();
        }
    }

    private void requestLocationInternal() {
        // Checks both conditions because this method is reached from requestLocation and from
        // onConnected, and requesting updates needs a connected client.
        if (mLocationClient == null) return;
        if (!mLocationClient.isConnected()) return;
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        // Low-power priority; the fixes only serve as the camera's default center.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        mLocationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);
        // Registers this view as the listener; onMapDestroy removes it. The Status result is
        // ignored.
        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {

                    }
                });
    }

    /**
     * With index -1, draws the whole track (up to MAX_POLY_POINTS). Otherwise it draws the single
     * segment between points index and index-1; for example, index 3 joins points 3 and 2. Index 0
     * or an index past the end gives a polyline with no points. mPolyline keeps only the polyline
     * added last.
     */
    private void startDrawbleLine(List<HolderPositionDto> mHisLocList, int index) {
        if (mGoogleMap == null) return;
        List<LatLng> mPolypoints = new ArrayList<>();
        tempRecoderPostion.clear();
        if (index == -1) {
            for (int i = 0; i < mHisLocList.size(); i++) {
                if (i < MAX_POLY_POINTS)
                    mPolypoints.add(new LatLng(mHisLocList.get(i).getLatitude(), mHisLocList.get(i).getLongitude()));
            }
        } else {
            if (index < mHisLocList.size() && index >= 1) {
                tempRecoderPostion.add(new LatLng(mHisLocList.get(index).getLatitude(), mHisLocList.get(index).getLongitude()));
                tempRecoderPostion.add(new LatLng(mHisLocList.get(index - 1).getLatitude(), mHisLocList.get(index - 1).getLongitude()));
            }
        }
        PolylineOptions polylineOptions = new PolylineOptions().color(Color.parseColor("#FF0000"))
                .width(4);
        if (index == -1)
            polylineOptions.addAll(mPolypoints);
        else
            polylineOptions.addAll(tempRecoderPostion);
        mPolyline = mGoogleMap.addPolyline(polylineOptions);
        tempRecoderPostion.clear();
    }

    @Override
    public void setHistoryPositionsLine(List<HolderPositionDto> mHisLocList, boolean drawLine) {
        if (drawLine) {
            // Always draws the full track, whatever point playback has reached.
            startDrawbleLine(mHisLocList, -1);
        } else {
            if (mPolyline != null) {
                // Removes only the polyline added most recently; earlier ones stay on the map.
                mPolyline.remove();
            }
        }
    }

    private View getMakerView() {
        if (mMakerView == null) {
            // Inflated with no parent and never attached; it is only snapshotted to bitmaps.
            mMakerView = LayoutInflater.from(getContext()).inflate(R.layout.map_k7_head_icon, null);
        }
        return mMakerView;
    }

    private View getWikyMakerView() {
        if (mWikyMakerView == null) {
            mWikyMakerView = LayoutInflater.from(getContext()).inflate(R.layout.wiky_map_head_icon, null);
        }
        return mWikyMakerView;
    }


    /**
     * Returns the cached icon for the same holder. Otherwise it sets the placeholder avatar,
     * starts the async load and at once returns a snapshot of the placeholder. When the load
     * completes, the icon of whatever marker is then in mShowInfoMarker is swapped for the real
     * avatar, so callers assign the returned icon's marker to mShowInfoMarker.
     */
    private BitmapDescriptor getCustomeBitmapDescriptor(HolderBean holder) {
        if (mHeadBitmapPair != null && mHeadBitmapPair.first == holder) return mHeadBitmapPair.second;
        CircleImageView mHeadImg = (CircleImageView) getMakerView().findViewById(R.id.iv_head_bg);
        mHeadImg.setImageResource(holder.getSex() == null ? R.drawable.avatar_1_def : holder.isBoy() ? R.drawable.avatar_1_holder_boy : R.drawable.avatar_1_holder_girl);
        holder.showHeadOnImageView(getContext(), mHeadImg, new ImageUtils.ImageLoadCallback<ImageView>() {
            @Override
            public void onLoadingStarted(String uri, View view) {

            }

            @Override
            public void onLoadCompleted(ImageView view, String uri, Bitmap loadedImage, BitmapDisplayConfig config, BitmapLoadFrom from) {
                // With no marker showing, the loaded avatar is neither cached nor applied, so the
                // next call loads it again.
                if (mShowInfoMarker != null) {
                    mHeadBitmapPair = new Pair<>(holder, BitmapDescriptorFactory.fromBitmap(ScreenUtils.getBitmapFromView(mMakerView)));

                    if (mShowInfoMarker != null)
                        mShowInfoMarker.setIcon(mHeadBitmapPair.second);
                }
            }

            @Override
            public void onLoadFailed(ImageView view, String uri, Drawable failDrawable) {
            }
        });

        // This is the placeholder image; the real avatar arrives later through the callback.
        return BitmapDescriptorFactory.fromBitmap(ScreenUtils.getBitmapFromView(mMakerView));
    }

    /**
     * Renders only the sex-based placeholder avatar with the direction-marker template; no network
     * load is made.
     */
    private BitmapDescriptor customerWikyHeadBitmap(HolderBean holder) {
        CircleImageView mHeadImg = (CircleImageView) getWikyMakerView().findViewById(R.id.wiky_iv_head_bg);
        mHeadImg.setImageResource(holder.getSex() == null ? R.drawable.avatar_1_def : holder.isBoy() ? R.drawable.avatar_1_holder_boy : R.drawable.avatar_1_holder_girl);
        return BitmapDescriptorFactory.fromBitmap(ScreenUtils.getBitmapFromView(mWikyMakerView));
    }


    /**
     * 显示安全区位置信息
     *
     * @param isMoveDirectly 是否是直接移动到中心点
     */
    @Override
    public void showSecurityZone(HolderBean holder, double mLat, double mLon, double mRadius, boolean isMoveDirectly) {
        // Ignored until the map is ready.
        if (mGoogleMap == null) return;
        clearMap();//清除地图所有数据
        Log.e("显示安全区位置 ", " lat == " + mLat + "  lon == " + mLon);
        // Coordinates of exactly (0, 0) mean that no zone is set. The camera goes to the device
        // location if one is known, and hasLoc false lets later fixes keep moving it.
        if (mLat == 0D && mLon == 0D) {
            hasLoc = false;
            moveToDefaultCenter();
        } else {
            hasLoc = true;
            LatLng geofence = new LatLng(mLat, mLon);

            // This may be the placeholder avatar; it is replaced once the load completes, because
            // mShowInfoMarker is assigned right after.
            BitmapDescriptor bitmapDescriptor = getCustomeBitmapDescriptor(holder);

            MarkerOptions options = new MarkerOptions().position(geofence).icon(bitmapDescriptor);
            mShowInfoMarker = mGoogleMap.addMarker(options);
            // Zone circle with the given radius in metres, drawn in the same style as the accuracy
            // circle in showLoc.
            mCircle = mGoogleMap.addCircle(new CircleOptions().center(geofence).radius(mRadius)
                    .strokeWidth(2).strokeColor(0xff02a3ec)
                    .fillColor(Color.HSVToColor(20, new float[]{220, 1, 1})));
            mShowInfoMarker.showInfoWindow();

            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(mLat, mLon)).zoom(15.5f).build();
            // isMoveDirectly chooses an instant jump over an animated move.
            if (isMoveDirectly)
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            else
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }


    @Override
    public void setAddressCallback(MapInterface.AddressCallback addressCallback) {
        mSecZoneCallback = addressCallback;
    }

    @Override
    public void getAddressAsync(double lat, double lon, MapInterface.AddressCallback addressCallback) {
        // Uses the callback passed in, not the one set by setAddressCallback.
        reverseLatLng(getContext(), new LatLng(lat, lon), addressCallback);
    }

    @Override
    public void setHistoryPositions(final HolderBean holder, final boolean showRecoder, List<HolderPositionDto> mHisLocList, boolean drawLine, MapInterface.HistoryInterface historyInterface, int index) {
        if (mGoogleMap == null) return;
        mHistoryInterface = historyInterface;
        // Playback keeps the markers from earlier steps.
        if (!showRecoder) clearMap();
        this.mHisLocList = mHisLocList;
        // An empty list only moves the camera to the device center and leaves hasLoc unchanged.
        if (mHisLocList.size() > 0) {
            hasLoc = true;
            // Posted, so the bounds update is built after this method returns; moveCameraUpdate
            // only stores it, and the next camera move applies it.
            post(new Runnable() {
                @Override
                public void run() {
                    moveCameraUpdate(showRecoder, index);
                }
            });
            if (!showRecoder) {
                LogUtils.e("第一次加载显示所有的位置点");
                for (int i = 0; i < mHisLocList.size(); i++) {
                    HolderPositionDto mPos = mHisLocList.get(i);
                    LatLng latlng = new LatLng(mPos.getLatitude(), mPos.getLongitude());
                    Marker marker;
                    // The last point is checked before the first, so a one-point list (i = 0 is
                    // also the last) gets the end icon.
                    if (i == mHisLocList.size() - 1) {
                        marker = mGoogleMap.addMarker(new MarkerOptions().position(latlng).snippet(JsonUtil.toJson(mPos)).icon(end));
                    } else if (i == 0) {
                        marker = mGoogleMap.addMarker(new MarkerOptions().position(latlng).snippet(JsonUtil.toJson(mPos)).icon(start));
                    } else {
                        double azimuth;
                        // Middle points point toward the next point; the arrow is rotated by that
                        // bearing and anchored at its center, so it turns in place.
                        HolderPositionDto firstP = mHisLocList.get(i);
                        HolderPositionDto lastP = i < mHisLocList.size() - 1 ? mHisLocList.get(i + 1) : null;
                        azimuth = computeAzimuth(new LatLng(firstP.getLatitude(), firstP.getLongitude()), new LatLng(lastP.getLatitude(), lastP.getLongitude()));
                        CircleImageView mHeadImg = (CircleImageView) getWikyMakerView().findViewById(R.id.wiky_iv_head_bg);
                        // A mode that cannot be parsed counts as 1; mode 2 gets the wifi icon and
                        // every other mode the gps icon.
                        int mode = StringUtil.toInt(mPos.getLocationMode(), 1);
                        switch (mode) {
                            case 0:
                                mHeadImg.setImageResource(R.drawable.gps_0);
                                break;
                            case 1:
                                mHeadImg.setImageResource(R.drawable.gps_0);
                                break;
                            case 2:
                                mHeadImg.setImageResource(R.drawable.wifi_0);
                                break;
                            default:
                                mHeadImg.setImageResource(R.drawable.gps_0);
                                break;
                        }
                        // The snapshot is taken right after the template image is set, because the
                        // template view is shared by every marker.
                        marker = mGoogleMap.addMarker(new MarkerOptions().position(latlng).snippet(JsonUtil.toJson(mPos)).icon(BitmapDescriptorFactory.fromBitmap(ScreenUtils.getBitmapFromView(mWikyMakerView))).anchor(0.5f, 0.5f).rotation((float) azimuth));
                    }

                    mHisMarkerList.add(marker);
                    // These lines sit inside the loop, so they run once per point: the camera ends
                    // on the last point at zoom 20.5, and the polyline step runs each time.
                    HolderPositionDto googlePos = mHisLocList.get(mHisLocList.size() - 1);
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(googlePos.getLatitude(), googlePos.getLongitude())).zoom(20.5f).build();
                    mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    // With index -1 this draws the full track; with index 1 or more it draws the
                    // segment ending at index.
                    if (drawLine && mHisLocList.size() > 1) startDrawbleLine(mHisLocList, index);
                    // The marker click listener is registered only in this non-playback branch;
                    // clicks are passed to mHistoryInterface.
                    mGoogleMap.setOnMarkerClickListener(this);
                }
            } else {
                // An index past the end of the list adds nothing.
                if (showRecoder && index < mHisLocList.size()) {
                    HolderPositionDto mPos = mHisLocList.get(index);
                    LatLng latlng = new LatLng(mPos.getLatitude(), mPos.getLongitude());
                    Marker marker;
                    // Same icon rule as the full-track loop: last point end, first point start,
                    // otherwise a rotated arrow.
                    if (index == mHisLocList.size() - 1) {
                        marker = mGoogleMap.addMarker(new MarkerOptions().position(latlng).snippet(JsonUtil.toJson(mPos)).icon(end));
                    } else if (index == 0) {
                        marker = mGoogleMap.addMarker(new MarkerOptions().position(latlng).snippet(JsonUtil.toJson(mPos)).icon(start));
                    } else {
                        double azimuth;
                        HolderPositionDto now = mHisLocList.get(index);
                        HolderPositionDto next = index < mHisLocList.size() - 1 ? mHisLocList.get(index + 1) : null;
                        CircleImageView mHeadImg = (CircleImageView) getWikyMakerView().findViewById(R.id.wiky_iv_head_bg);
                        azimuth = computeAzimuth(new LatLng(now.getLatitude(), now.getLongitude()), new LatLng(next.getLatitude(), next.getLongitude()));
                        int mode = StringUtil.toInt(mPos.getLocationMode(), 1);
                        switch (mode) {
                            case 0:
                                mHeadImg.setImageResource(R.drawable.gps_0);
                                break;
                            case 1:
                                mHeadImg.setImageResource(R.drawable.gps_0);
                                break;
                            case 2:
                                mHeadImg.setImageResource(R.drawable.wifi_0);
                                break;
                            default:
                                mHeadImg.setImageResource(R.drawable.gps_0);
                                break;
                        }
                        marker = mGoogleMap.addMarker(new MarkerOptions().position(latlng).snippet(JsonUtil.toJson(mPos)).icon(BitmapDescriptorFactory.fromBitmap(ScreenUtils.getBitmapFromView(mWikyMakerView))).anchor(0.5f, 0.5f).rotation((float) azimuth));
                    }

                    mHisMarkerList.add(marker);
                    // During playback the camera follows the current point at zoom 20.5.
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(latlng).zoom(20.5f).build();
                    mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    if (drawLine && mHisLocList.size() > 1) startDrawbleLine(mHisLocList, index);
                }
            }
        } else {
            moveToDefaultCenter();
        }
    }

    /**
     * 显示所有的点
     */
    private void moveCameraUpdate(boolean isRecoder, int index) {
        // Builds bounds over every point when index is -1, or over the single point at index
        // otherwise, with 25 px padding. It stores the update, resets isMoved and registers this
        // view as camera-move listener, so the next camera movement animates to these bounds.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (index == -1) {
            for (int i = 0; i < mHisLocList.size(); i++) {
                HolderPositionDto mPos = mHisLocList.get(i);
                builder.include(new LatLng(mPos.getLatitude(), mPos.getLongitude()));
            }
        } else {
            // An index past the end leaves the earlier update and flag untouched.
            if (index >= mHisLocList.size()) return;
            HolderPositionDto mPos = mHisLocList.get(index);
            builder.include(new LatLng(mPos.getLatitude(), mPos.getLongitude()));
        }

        cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 25);
        isMoved = false;
        mGoogleMap.setOnCameraMoveListener(this);
    }

    @Override
    public void setHistoryIndex(HolderBean holder, int index) {
        if (mGoogleMap == null) return;
        if (mShowInfoMarker != null) {
            mShowInfoMarker.remove();
            mShowInfoMarker = null;
        }
        // Needs a track from setHistoryPositions first; without one, the only effect is removing
        // the highlight.
        if (mHisLocList == null) return;
        LatLng posistion;

        if (index < mHisLocList.size()) {
            posistion = new LatLng(mHisLocList.get(index).getLatitude(), mHisLocList.get(index).getLongitude());
            // The icon may be the placeholder and is swapped once the avatar loads, because
            // mShowInfoMarker is assigned right after.
            BitmapDescriptor bitmapDescriptor = getCustomeBitmapDescriptor(holder);
            mShowInfoMarker = mGoogleMap.addMarker(new MarkerOptions().position(posistion).snippet(JsonUtil.toJson(mHisLocList.get(index))).icon(bitmapDescriptor));
            mHisMarkerList.add(mShowInfoMarker);
            CameraPosition cameraPosition = new CameraPosition.Builder().target(posistion).zoom(15.5f).build();
            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            mShowInfoMarker.showInfoWindow();
        } else {
            posistion = new LatLng(mHisLocList.get(mHisLocList.size() - 1).getLatitude(), mHisLocList.get(mHisLocList.size() - 1).getLongitude());
            BitmapDescriptor bitmapDescriptor = getCustomeBitmapDescriptor(holder);
            mShowInfoMarker = mGoogleMap.addMarker(new MarkerOptions().position(posistion).snippet(JsonUtil.toJson(mHisLocList.get(mHisLocList.size() - 1))).icon(bitmapDescriptor));
            mHisMarkerList.add(mShowInfoMarker);
            CameraPosition cameraPosition = new CameraPosition.Builder().target(posistion).zoom(15.5f).build();
            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            mShowInfoMarker.showInfoWindow();
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        HolderPositionDto mPos = JsonUtil.toBean(marker.getSnippet(), HolderPositionDto.class);
        mHistoryInterface.onClickPos(mPos);
        return false;
    }

    @Override
    public void onCameraMove() {
        // Applies the pending bounds only on the first move after moveCameraUpdate; the animation
        // itself fires further moves, and the flag stops those from starting it again.
        if (!isMoved) {
            mGoogleMap.animateCamera(cameraUpdate);
            isMoved = true;
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (mapClickAble) {
            if (mSecZoneCallback != null)
                reverseLatLng(getContext(), latLng, mSecZoneCallback);
            if (mapOnClickListener != null)
                mapOnClickListener.onMapClick();
        }
    }

    /**
     * 逆向转血耐地址
     *
     * @param latlon
     */
    public static void reverseLatLng(Context context, LatLng latlon, final AddressCallback callback) {
        callback.onGetAddressStart(latlon.latitude, latlon.longitude);
        String languageTemp = context.getResources().getConfiguration().locale.getLanguage();
        languageTemp = languageTemp.toUpperCase().equals("CN") ? "zh-Hans" : languageTemp;
        final String languageStr = languageTemp.toLowerCase();

        SWHttpApi.queryAddressFromGoogle(new BaseApi.Callback() {
            @Override
            public void onSuccess(Object object, ApiEnum api, Object extra) {
                try {
                    JSONObject mJsonObject = new JSONObject((String) object);
                    JSONArray mJSONArray = mJsonObject.getJSONArray("results");
                    if (mJSONArray.length() > 0) {
                        // Takes the formatted_address of the first result. For zh-Hans or en, it
                        // drops the last ", " part; for example, "1 Main St, Springfield, USA"
                        // becomes "1 Main St, Springfield". With no ", " it turns ": " into ":"
                        // and cuts at the last space, and text with neither is left as is.
                        String tempAddress = mJSONArray.getJSONObject(0).optString("formatted_address");
                        if (languageStr.equals("zh-Hans") || languageStr.equals("en")) {
                            int lastComma;
                            if ((lastComma = tempAddress.lastIndexOf(", ")) == -1) {
                                tempAddress = tempAddress.replace(": ", ":");
                                lastComma = tempAddress.lastIndexOf(" ");
                            }
                            if (lastComma != -1) {
                                tempAddress = tempAddress.substring(0, lastComma);
                            }
                        }
                        callback.onGetAddress(latlon.latitude, latlon.longitude, true, tempAddress);
                    } else {
                        // Failures report coordinates 0,0 and false, not the coordinates that were
                        // queried.
                        callback.onGetAddress(0D, 0D, false, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onGetAddress(0D, 0D, false, null);
                }
            }

            @Override
            public void onFailure(HttpException error, ApiEnum api, Object extra) {
                callback.onGetAddress(0d, 0d, false, null);
            }
        }, languageTemp, latlon.latitude, latlon.longitude);

    }

    @Override
    public void onConnected(Bundle arg0) {
        // Connection has succeeded, so location updates can now be requested.
        LogUtils.e(TAG + "->onConnected:" + arg0);
        requestLocationInternal();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension and failure are only logged; nothing here retries the connection.
        LogUtils.e(TAG + "->onConnectionSuspended:" + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LogUtils.e(TAG + "->onConnectionFailed:" + result);
    }

    @Override
    public void onLocationChanged(Location loction) {
        LogUtils.e("onLocationChanged == " + loction.getLatitude() + " " + loction.getLongitude());
        // Every fix updates the default center, but the camera follows it only until something has
        // been shown.
        setDefaultCenter(loction.getLatitude(), loction.getLongitude());
        if (!hasLoc) {
            moveToDefaultCenter();
        }
    }

    /**
     * Returns the bearing in degrees clockwise from north, from start to end, used to rotate
     * history arrows. Coordinates scaled by 360000 and cast to int serve only for the equality and
     * quadrant tests; the trigonometry uses the raw degrees. Points that match once scaled give 0.
     * Equal longitudes give 0 (north) or 180 (south).
     */
    private double computeAzimuth(LatLng startPoint, LatLng endPoint) {
        double azimuth = 0;
        double startlati = startPoint.latitude;
        double startlong = startPoint.longitude;
        double endlati = endPoint.latitude;
        double endlong = endPoint.longitude;
        int slati = (int) (startlati * 360000 + 0.5);
        int elati = (int) (endlati * 360000 + 0.5);
        int slong = (int) (startlong * 360000 + 0.5);
        int elong = (int) (endlong * 360000 + 0.5);

        double sin_sl = Math.sin(Math.toRadians(startlati)), cos_sl = Math.cos(Math.toRadians(startlati));
        double sin_el = Math.sin(Math.toRadians(endlati)), cos_el = Math.cos(Math.toRadians(endlati));
        double delta_g = Math.toRadians(endlong) - Math.toRadians(startlong);
        if (slati == elati && slong == elong)
            return 0;
        if (slong == elong) {
            if (slati > elati)
                azimuth = 180;
        } else {
            // sine of the angular distance between the two points
            double sa = Math.sin(Math.acos((sin_sl * sin_el) + (cos_sl * cos_el * Math.cos(delta_g))));
            // asin only yields values from -90 to 90, so the quadrant is fixed below. Example:
            // from (0,0) to (0,1), sin(1°)/sin(1°) = 1 gives 90 (east). Equal latitudes match no
            // branch, so this value stays.
            azimuth = Math.toDegrees(Math.asin(cos_el * Math.sin(delta_g) / sa));
            if (elati > slati && elong > slong) {
            } else if (elati < slati && elong < slong) {
                // Toward the south-west asin is negative, and 180 minus it gives a value between
                // 180 and 270.
                azimuth = 180 - azimuth;
            } else if (elati < slati && elong > slong) {
                // Toward the south-east asin is positive, and 180 minus it gives a value between
                // 90 and 180.
                azimuth = 180 - azimuth;
            } else if (elati > slati && elong < slong) {
                // Toward the north-west asin is negative, and adding 360 gives a value between 270
                // and 360.
                azimuth += 360;
            }
        }
        return azimuth;
    }

    @Override
    public void moveToCenter(double latitude, double longitude) {
        //do nothing about google map
    }

    /**
     * Centers the camera once on the provider's last known location at zoom 15.5, or on
     * mDefaultLocation when there is none. It needs an Activity context, and a missing location
     * permission surfaces as a SecurityException that is only logged.
     */
    @Override
    public void getDeviceLocation() {
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */
        try {
            Places.getGeoDataClient((Activity) getContext(), null);
            Places.getPlaceDetectionClient((Activity) getContext(), null);
            FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());
            Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
            locationResult.addOnCompleteListener((Activity) getContext(), new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    // getLastLocation can succeed with a null result when no recent fix is cached,
                    // so both conditions are checked.
                    if (task.isSuccessful() && task.getResult() != null) {
                        // Set the map's camera position to the current location of the device.
                        Location mLastKnownLocation = task.getResult();
                        LogUtils.i("mLastKnownLocation == " + mLastKnownLocation);
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(),
                                        mLastKnownLocation.getLongitude()), 15.5f));
                    } else {
                        LogUtils.i("Current location is null. Using defaults.");
                        LogUtils.i("Exception: %s", task.getException());
                        mGoogleMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(mDefaultLocation, 15.5f));
                        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    }
                }
            });
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    private void checkGoogleService() {
        // Play services are checked first. If they are missing, a dialog that cannot be cancelled
        // offers the store page. Install also finishes the activity, and Cancel only closes the
        // dialog. initMap is never called in this branch, so mGoogleMap stays null and the map
        // methods do nothing.
        if (!CommonUtils.checkPackage(getContext(), GOOGLE_PLAY_SERVICE_FRAMEWORK_PACKAGE_NAME)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Install Google Service ?");
            builder.setCancelable(false);
            builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICE_FRAMEWORK_PACKAGE_NAME));
                    getContext().startActivity(intent);
                    getActivity().finish();
                }
            }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consuming the back key keeps the dialog open and shows a toast instead.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        ToastUtil.show(getActivity(), "please install google service");
                        return true;
                    }
                    return false;
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } else if (!CommonUtils.checkPackage(getActivity(), GOOGLE_PLAY_STORE_PACKAGE_NAME)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Install Google Store?");
            builder.setCancelable(true);
            builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PLAY_STORE_PACKAGE_NAME));
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        ToastUtil.show(getActivity(), "please install google store");
                        return true;
                    }
                    return false;
                }
            });
            builder.create().show();
        } else {
            // Only when both packages are installed is the map initialized.
            initMap(getActivity());
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        //缓存googleMap
        mGoogleMap = googleMap;

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The map's own my-location layer stays off; device location comes from the API client
        // instead.
        mGoogleMap.setMyLocationEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        mGoogleMap.setOnMapClickListener(this);
        if (onMapReadyListener != null)
            onMapReadyListener.onMapReady();
    }

    /**
     * An exception from initialization or icon loading is only logged, and the map is still
     * requested.
     */
    private void initMap(Context activity) {
        try {
            MapsInitializer.initialize(activity);
            initBitmapDescriptor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        getMapAsync(this);
    }

    /**
     * Initialize various bitmap descriptor, should be called before use.
     */
    private void initBitmapDescriptor() {
        if (biDescriptor == null) {
            biDescriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.new_position_icon);

            lbsDescriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_loc_lbs);

            gpsDescriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_loc_gps);

            wifiDescriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_loc_wifi);

            start = BitmapDescriptorFactory
                    .fromResource(R.drawable.start_point);

            end = BitmapDescriptorFactory
                    .fromResource(R.drawable.end_point);
        }
    }


    @Override
    public void onMapCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            LogUtils.e(TAG + "->onCreate:" + e);
        }
    }

    @Override
    public void onMapStart() {
        try {
            super.onStart();
        } catch (Exception e) {
            LogUtils.e(TAG + "->onMapStart:" + e);
        }
    }

    @Override
    public void onMapResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            LogUtils.e(TAG + "->onResume:" + e);
        }
    }

    @Override
    public void onMapPause() {
        try {
            super.onPause();
        } catch (Exception e) {
            LogUtils.e(TAG + "->onPause:" + e);
        }
    }

    @Override
    public void onMapLowMemory() {
        try {
            super.onLowMemory();
        } catch (Exception e) {
            LogUtils.e(TAG + "->onLowMemory:" + e);
        }
    }

    @Override
    public void onMapStop() {
        try {
            super.onStop();
        } catch (Exception e) {
            LogUtils.e(TAG + "->onStop:" + e);
        }
    }

    @Override
    public void onMapDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            LogUtils.e(TAG + "->onDestroy:" + e);
        }

        // Updates are removed before disconnecting because removal needs the client. The client is
        // then set to null, so a later requestLocation builds a new one.
        if (mLocationClient != null) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLocationClient.disconnect();
            mLocationClient = null;
        }
    }

    @Override
    public void onMapSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private Activity getActivity() {
        // Throws ClassCastException when the view was not created with an Activity context.
        return (Activity) getContext();
    }

    private void moveToDefaultCenter() {
        // Does nothing until a location fix or setDefaultCenter has supplied a center, or while
        // the map is not ready.
        if (mDefaultCenter != null && mGoogleMap != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(mDefaultCenter).zoom(15.5f).build();
            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void setDefaultCenter(double lat, double lon) {
        mDefaultCenter = new LatLng(lat, lon);
    }

    /**
     * The info window is hidden before the map is cleared. mGoogleMap.clear() removes every
     * marker, circle and polyline, including history ones, but mPolyline and mHisMarkerList keep
     * their references.
     */
    private void clearMap() {
        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }
        if (mShowInfoMarker != null) {
            mShowInfoMarker.hideInfoWindow();
            mShowInfoMarker = null;
        }
        if (mGoogleMap != null)
            mGoogleMap.clear();
    }
}
