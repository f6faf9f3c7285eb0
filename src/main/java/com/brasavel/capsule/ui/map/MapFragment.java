/*
 * Shows a tracked holder's last known position on an embedded map, with battery, address and
 * location-mode overlays, and lets the user dial the holder, open a navigation dialog or ask for a
 * fresh position. The host pushes data through refreshHolderInfo and refreshPosition, which store
 * currentHolder and lastPosition and then run fetchData; that resumes a pending-request animation
 * if one applies and then either draws the position through MapInterface or falls back to locating
 * the phone user. A refresh request goes through SWHttpApi into onApiResult, which stores a
 * per-holder request time in Hawk and starts the animation. stopLocAnimation clears that time and
 * the timeout task. Lifecycle callbacks are forwarded to the map view, which exists from
 * onCreateView until onDestroyView.
 */
package com.brasavel.capsule.ui.map;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.orhanobut.hawk.Hawk;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.MainContentFrag;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MapFragment extends BaseFragment implements MainContentFrag.IRefresh, MapInterface.OnMapReadyListener {
    private static final String TAG = MapFragment.class.getSimpleName();
    /**
     * Argument key written by newInstance and read in onCreate; when true the fragment uses the
     * compact layout, hides several controls and draws the position without an accuracy circle.
     */
    public static final String EXTRAS_THUMBNAIL_FLAG = "is_thumbnail";
    /**
     * Compared with Message.arg1 in geocoderFaiedHandler to open the navigation dialog without an
     * address.
     */
    private static final int GEOCODER_FAILED = 100;
    private Context mContext;
    private User currentUser;

    /**
     * Created in onCreateView and set to null in onDestroyView; the methods that call it without a
     * null check assume the view currently exists.
     */
    private MapInterface mMapView;
    private boolean thumbnailFlag = false;

    private View mRootView;
    private Pair<HolderBean, BitmapDescriptor> mHeadBitmapPair;

    private HolderPositionDto lastPosition;
    private HolderBean currentHolder;
    /**
     * Position time formatted to minutes, rebuilt by initData whenever a position is shown in the
     * full layout.
     */
    private String mLoactionText;
    private BitmapDescriptor mHeadTmpBitmap;

    /**
     * Stored by setMapOnClickListener but applied only in onCreateView, so it must be set before
     * the view is created to take effect.
     */
    private MapInterface.MapOnClickListener listener;

    /**
     * Built in onCreate so that HTTP results arrive in this fragment's onApiResult.
     */
    private BaseApi.SampleCallback mCallback;

    /**
     * Window of 60000 ms during which a location request counts as pending; needLocaAnim checks
     * elapsed time against it and startLocaAnimation posts the timeout for the part of it that
     * remains.
     */
    private int LOCATION_TIMEOUT_MILLIS = 60 * 1000;
    /**
     * Posted on mRootView by startLocaAnimation and removed in onPause, onDestroyView and
     * stopLocAnimation; when it fires, it ends the animation, deletes the stored request time and
     * shows a timeout toast.
     */
    private Runnable locationTimeout = new Runnable() {
        @Override
        public void run() {
            if (currentHolder == null) {
                return;
            }
            stopLocAnimation();
            ToastUtil.show(mContext, R.string.location_timeout);
        }
    };
    private static final SimpleDateFormat YMDHMS =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Inflated lazily by getMakerView and reused on later calls.
     */
    private View mMakerView;
    @ViewInject(R.id.ivCall)
    private ImageView ivCall;
    @ViewInject(R.id.ivLocation)
    private ImageView ivLocation;
    @ViewInject(R.id.pbLocation)
    private ProgressBar pbLocation;

    @ViewInject(R.id.ivRefLocation)
    private ImageView ivRefLocation;
    @ViewInject(R.id.pbRefLocation)
    private ProgressBar pbRefLocation;


    @ViewInject(R.id.iv_battery)
    private ImageView ivBattery;
    @ViewInject(R.id.tv_battery)
    private TextView tvBattery;
    @ViewInject(R.id.tv_location_mode)
    private TextView tvLocMode;
    @ViewInject(R.id.maskingLayer)
    View maskingLayer;


    @ViewInject(R.id.tv_address)
    private TextView tvCurrentAddress;
    @ViewInject(R.id.act_map_layout_content)
    private FrameLayout mapContentFrame;
    @ViewInject(R.id.act_map_tv_lbs_explain)
    private TextView tvLBSExplain;
    @ViewInject(R.id.act_map_btn_maptype)
    private ImageView ivMapLayers;
    @ViewInject(R.id.imageview_yandex_map)
    TextView mUseYandexMap;
    @ViewInject(R.id.ll_battery)
    private LinearLayout batteryLinear;

    private String getAddress(HolderPositionDto data) {
        // One-element array so the anonymous Runnable can write into a value it captures as final.
        final String[] msg = {""};
        // Bounds are exclusive, so a latitude of exactly 90.0 or a longitude of exactly -180.0
        // skips the lookup.
        if (((data.getLatitude() > -90.0) && (data.getLatitude() < 90.0))
                && ((data.getLongitude() > -180.0) && (data.getLongitude() < 180.0))) {
            Thread tr = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Address> listAddress = new Geocoder(mContext).getFromLocation(data.getLatitude(),
                                data.getLongitude(), 1);
                        // Only the first match is used, since one result was requested; the
                        // country name and the first address line are joined with no separator.
                        if (listAddress != null && listAddress.size() > 0) {
                            msg[0] += listAddress.get(0).getCountryName();
                            msg[0] += listAddress.get(0).getAddressLine(0);
                        }
                    } catch (Exception e) {
                        LogUtils.e("Geocoder Exception == " + e.toString());
                    }
                }
            });
            tr.start();
        }
        return msg[0];
    }

    /**
     * Runs the same range check and geocoder lookup as getAddress, then writes the result into
     * tv_Adress. When no match is found, the text becomes the empty string; when the geocoder
     * throws, the exception is only logged and the text is left unchanged.
     */
    private void setShowAdress(final TextView tv_Adress, final HolderPositionDto data) {
        final String[] msg = {""};
        if (((data.getLatitude() > -90.0) && (data.getLatitude() < 90.0))
                && ((data.getLongitude() > -180.0) && (data.getLongitude() < 180.0))) {
            Thread tr = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        List<Address> listAddress = new Geocoder(mContext).getFromLocation(data.getLatitude(),
                                data.getLongitude(), 1);
                        if (listAddress != null && listAddress.size() > 0) {
                            msg[0] += listAddress.get(0).getCountryName();
                            msg[0] += listAddress.get(0).getAddressLine(0);
                        }

                        // Views may only be changed on the main thread. If the fragment is
                        // detached by now, getActivity() returns null, the exception lands in the
                        // catch below and the text is not updated.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_Adress.setText(msg[0]);
                            }
                        });
                    } catch (Exception e) {
                        LogUtils.e("Geocoder Exception ==  " + e.toString());
                    }
                }
            });
            tr.start();
        }
    }


    /**
     * Opens the navigation dialog for lastPosition with a null address when arg1 equals
     * GEOCODER_FAILED; other messages are ignored.
     */
    Handler geocoderFaiedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case GEOCODER_FAILED:
                    new NavigationDialog(getActivity(), lastPosition, null).show();
                    break;
            }
        }
    };

    /**
     * 异步实现获取手表地址数据方法
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    private String geocoderGetPosion(final double latitude, final double longitude) {
        // The dialog opens only once the background lookup ends. Coordinates outside the exclusive
        // ranges, or a geocoder exception, which is swallowed, open no dialog. A lookup with no
        // match opens it with an empty address.
        final String[] msg = {""};
        if (((latitude > -90.0) && (latitude < 90.0))
                && ((longitude > -180.0) && (longitude < 180.0))) {
            //开启子线程，异步解析手表位置的地址
            new Thread(() -> {
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    Geocoder geocoder = new Geocoder(mContext);
                    List<Address> listAddress = geocoder.getFromLocation(latitude, longitude, 1);
                    if (listAddress != null && !listAddress.isEmpty()) {
                        Address address = listAddress.get(0);
                        // getMaxAddressLineIndex is inclusive, hence <=; lines after the first are
                        // prefixed with a newline, so lines "A" and "B" give "A\nB".
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            if (i == 0) {
                                stringBuilder.append(address.getAddressLine(i));
                            } else {
                                stringBuilder.append("\n").append(address.getAddressLine(i));
                            }
                        }
                        msg[0] = stringBuilder.toString();
                    }
                    //当前线程回到主线程执行操作
                    getActivity().runOnUiThread(() -> new NavigationDialog(getActivity(),
                            lastPosition, msg[0]).show());
                } catch (Exception e) {
                }
            }).start();
        }
        return msg[0];
    }

    @Override
    public void refreshPosition(HolderPositionDto holderPosition) {
        // A position for a different holder is dropped when both ids are known. A null position,
        // or a missing current holder, still replaces lastPosition.
        if (currentHolder != null && holderPosition != null) {
            if (currentHolder.getHolderId() != holderPosition.getHolderID()) {
                return;
            }
        }
        // A new position answers any pending request, so the animation and its stored request time
        // are cleared before redrawing.
        stopLocAnimation();
        this.lastPosition = holderPosition;
        fetchData();
    }

    @Override
    public void refreshHolderInfo(HolderBean holder) {
        // Switching holders reloads that holder's last stored position from DBAdapter; a null
        // holder clears it, so viewPosistion shows the no-position state.
        currentHolder = holder;
        stopLocAnimation();
        if (currentHolder != null) {
            lastPosition = DBAdapter.getLastPosition(mContext, currentHolder.getHolderId());
        } else
            lastPosition = null;

        fetchData();
    }

    /**
     * The user, holder and thumbnail flag travel as fragment arguments, so they are available
     * again in onCreate when the fragment is re-created.
     */
    public static MapFragment newInstance(HolderBean holder, User user, boolean thumbnail) {
        MapFragment f = new MapFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("current_user", user);
        bundle.putSerializable("current_holder", holder);
        bundle.putBoolean(EXTRAS_THUMBNAIL_FLAG, thumbnail);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mContext = getActivity();
        // getArguments() is used without a null check, so the fragment must be created through
        // newInstance.
        currentUser = (User) args.getSerializable("current_user");
        currentHolder = (HolderBean) args.getSerializable("current_holder");
        thumbnailFlag = args.getBoolean(EXTRAS_THUMBNAIL_FLAG);

        mCallback = new BaseApi.SampleCallback() {
            @Override
            public void onApiResult(boolean success, String msg, ApiEnum api,
                                    ReturnBean<?> data, Object object) {
                MapFragment.this.onApiResult(success, msg, api, data, object);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.frag_map, null);
        // Fills the @ViewInject fields and binds the @OnClick handler; initView and every view
        // access below depend on this running first.
        ViewUtils.inject(this, mRootView);

        mMapView = new GoogleMapView(mContext);


        // The map receives saved state and the ready listener before it is inserted at index 0 of
        // mapContentFrame, which draws it behind the overlay controls.
        mMapView.onMapCreate(savedInstanceState);
        mMapView.setOnMapReadyListener(this);
        if (listener != null) {
            mMapView.setMapClickAble(true);
            mMapView.setMapOnClickListener(listener);
        }

        mapContentFrame.addView((View) mMapView, 0);

        initView();
        // Only caches the stored position; drawing happens later in onMapReady or fetchData.
        if (currentHolder != null) {
            lastPosition = DBAdapter.getLastPosition(mContext, currentHolder.getHolderId());
        }
        return mRootView;
    }


    private void initView() {
        // Mode text and explanation stay hidden until initData has a position to describe.
        tvLocMode.setVisibility(View.GONE);
        tvLBSExplain.setVisibility(View.GONE);
        if (thumbnailFlag) {
            //显示的是缩略图布局
            ivMapLayers.setVisibility(View.GONE);
            // In the compact layout, ivLocation becomes the refresh trigger and its spinner is
            // pbLocation; in the full layout, ivRefLocation and pbRefLocation play that role.
            batteryLinear.setVisibility(View.VISIBLE);
            ivCall.setVisibility(View.GONE);
            ivRefLocation.setVisibility(View.GONE);
            pbLocation.setVisibility(View.GONE);
            ivLocation.setImageResource(R.drawable.icon_location_small);
            maskingLayer.setBackgroundResource(R.drawable.bg_main_map_block);
            // the words under the buttons follow them: the one left asks the watch for its position
            mRootView.findViewById(R.id.map_call_label).setVisibility(View.GONE);
            mRootView.findViewById(R.id.map_refresh_label).setVisibility(View.GONE);
            ((TextView) mRootView.findViewById(R.id.map_location_label)).setText(R.string.map_refresh);
        } else {
            //显示的是正常大小布局
            batteryLinear.setVisibility(View.VISIBLE);
            ivCall.setVisibility(View.VISIBLE);
            ivRefLocation.setVisibility(View.VISIBLE);
            ivLocation.setImageResource(R.drawable.icon_location);
            maskingLayer.setBackgroundResource(R.drawable.bg_location);
            pbLocation.setVisibility(View.GONE);
        }
    }

    public void setMapOnClickListener(
            MapInterface.MapOnClickListener mapOnClickListener) {
        this.listener = mapOnClickListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onMapStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onMapResume();
    }

    @Override
    public void onPause() {
        LogUtils.e(TAG + "->onPause");
        super.onPause();
        mMapView.onMapPause();
        // Removing the timeout keeps it from firing while paused; the request time stays in Hawk,
        // so a later fetchData can resume the animation for the time left.
        mRootView.removeCallbacks(locationTimeout);
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onMapStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The map view may already be gone by the time this callback arrives.
        if (mMapView != null) {
            mMapView.onMapLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onMapSaveInstanceState(outState);
        }
    }


    @Override
    protected void fetchData() {
        // The animation check runs before drawing so a request still pending shows its spinner
        // with the redrawn position.
        needLocaAnim();
        viewPosistion();
    }


    @Override
    public void onMapReady() {
        // BaseFragment's flags keep the map from drawing while the fragment is hidden or not yet
        // set up.
        if (isViewInitiated && isVisibleToUser) {
            viewPosistion();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRootView != null) {
            mRootView.removeCallbacks(locationTimeout);
            // The root view was inflated without a parent, so it is detached here explicitly.
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }

        ProgressHUD.dismissProgress(mContext);

        if (mMapView != null) {
            // The map view is destroyed, removed and set to null; callbacks that check for null
            // skip it from here on.
            mMapView.onMapDestroy();
            mapContentFrame.removeView((View) mMapView);
            mMapView = null;
        }
    }

    private void initData(HolderPositionDto holderPosition) {
        // The image level is the electric value divided by 20, rounded up and capped at 5: 40
        // gives 2, 45 gives 3, 120 gives 5. Zero or below shows level 0 and no text.
        if (holderPosition.getElectric() <= 0) {
            ivBattery.setImageLevel(0);
            tvBattery.setText("");
        } else {
            int level = 0;
            if (holderPosition.getElectric() % 20 == 0) {
                level = holderPosition.getElectric() / 20;
            } else {
                level = holderPosition.getElectric() / 20 + 1;
            }
            //电量等级最高为5
            level = level > 5 ? 5 : level;
            ivBattery.setImageLevel(level);
            tvBattery.setText(holderPosition.getElectric() + "%");
        }
        String adress = holderPosition.getAddress();
        // A stored address longer than one character is shown directly; otherwise one is looked up
        // in the background.
        if (adress != null && adress.length() > 1) {
            tvCurrentAddress.setText(holderPosition.getAddress());
        } else {
            setShowAdress(tvCurrentAddress, holderPosition);
        }

        if (!thumbnailFlag) {
            tvLocMode.setVisibility(View.VISIBLE);
            String locMode = "";
            // Mode "0", mode "1" and any other value each map to their own string; the explanation
            // text is shown only for "1".
            switch (holderPosition.getLocationMode()) {
                case "0":
                    locMode = mContext.getString(R.string.location_jqdw);
                    tvLBSExplain.setVisibility(View.GONE);
                    break;
                case "1":
                    locMode = mContext.getString(R.string.location_mhdw);
                    tvLBSExplain.setVisibility(View.VISIBLE);
                    break;
                default:
                    locMode = mContext.getString(R.string.location_wifi);
                    tvLBSExplain.setVisibility(View.GONE);

            }
            // The stored date string is converted to milliseconds and reformatted to minutes
            // precision.
            mLoactionText = CommonUtils.time2Date(CommonUtils.getDateLong(holderPosition
                    .getDate()), "yyyy-MM-dd HH:mm");
            tvLocMode.setText(mLoactionText + " " + locMode);
        }
    }


    private void viewPosistion() {
        if (currentHolder == null) {
            viewNoPostion();
        } else {
            if (lastPosition != null) {
                // These bounds are inclusive, unlike the geocoding checks, so a latitude of
                // exactly 90 is drawn but not geocoded. The point (0, 0) is treated as having no
                // fix.
                if (lastPosition.getLatitude() < -90 || lastPosition.getLatitude() > 90
                        || lastPosition.getLongitude() < -180
                        || lastPosition.getLongitude() > 180
                        || ((lastPosition.getLatitude() == 0) && (lastPosition
                        .getLongitude() == 0))) {
                    viewNoPostion();
                } else {
                    if (thumbnailFlag) {
                        mMapView.showPosistionWithoutRadius(currentHolder, lastPosition);
                    } else {
                        mMapView.showPosistion(currentHolder, lastPosition);
                    }
                    initData(lastPosition);
                }
            } else {
                viewNoPostion();
            }
        }
    }

    /**
     * 没有手表位置时,定位APP用户当前位置
     */
    private void viewNoPostion() {
        // Clears the map, asks the map to locate the phone and shows placeholder texts in place of
        // holder data.
        LogUtils.e("没有位置，定位APP用户当前位置");
        mMapView.clear();
        mMapView.requestLocation();
        tvCurrentAddress.setText(R.string.map_no_adress);
        tvLocMode.setText(R.string.map_no_battery);
        tvLBSExplain.setVisibility(View.GONE);
    }

    /**
     * 是否需要启动定位动画
     */
    private void needLocaAnim() {
        if (currentHolder == null) {
            return;
        }
        String lastLocationTimeKey = "last_location_time_" + currentHolder.getHolderId();
        long tmpTime = System.currentTimeMillis();
        // With no stored time the default is now, giving a diff of 0 and no animation. A request
        // stored 20 s ago gives a diff of 20000 and an animation for the remaining 40000 ms. A
        // stored time in the future gives a negative diff and is also skipped.
        long lastLocationTime = Hawk.get(lastLocationTimeKey, tmpTime);
        long diff = tmpTime - lastLocationTime;
        if (diff > 0 && diff < LOCATION_TIMEOUT_MILLIS) {
            startLocaAnimation(diff);
        }
    }

    /**
     * 开始定位动画
     *
     * @param diff 已经过了多少时间再启动的
     */
    private void startLocaAnimation(long diff) {
        if (currentHolder == null) {
            return;
        }
        // Converts elapsed time into remaining time; onApiResult passes 0 to get the full 60000
        // ms.
        diff = LOCATION_TIMEOUT_MILLIS - diff;
        LogUtils.e("定位超时时间:" + diff / 1000 + "(秒)");
        if (thumbnailFlag) {
            // The spinner takes the icon's size so it fills the same spot while the icon is
            // hidden.
            ViewGroup.LayoutParams layoutParams = pbLocation.getLayoutParams();
            layoutParams.width = ivLocation.getWidth();
            layoutParams.height = ivLocation.getHeight();
            pbLocation.setLayoutParams(layoutParams);

            ivLocation.setVisibility(View.GONE);
            pbLocation.setVisibility(View.VISIBLE);
            mRootView.postDelayed(locationTimeout, diff);
        } else {
            ivRefLocation.setVisibility(View.GONE);
            pbRefLocation.setVisibility(View.VISIBLE);
            mRootView.postDelayed(locationTimeout, diff);
        }
    }

    /**
     * 移除定位超时任务,关闭定位动画播放
     */
    private void stopLocAnimation() {
        // Deleting the Hawk key keeps needLocaAnim from restarting the animation on the next
        // fetchData.
        if (mRootView != null) {
            mRootView.removeCallbacks(locationTimeout);
        }
        if (currentHolder != null) {
            String lastLocationTimeKey = "last_location_time_" + currentHolder.getHolderId();
            Hawk.delete(lastLocationTimeKey);
        }
        if (thumbnailFlag) {
            ivLocation.setVisibility(View.VISIBLE);
            pbLocation.setVisibility(View.GONE);
        } else {
            ivRefLocation.setVisibility(View.VISIBLE);
            pbRefLocation.setVisibility(View.GONE);
        }
    }

    @OnClick({R.id.act_map_btn_maptype, R.id.ivCall, R.id.ivLocation,R.id.ivRefLocation,R.id.imageview_yandex_map})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_map_btn_maptype: {
                // Toggles between satellite and normal map types and swaps the layer icon to
                // match.
                if (mMapView.isSatelliteMap()) {
                    ivMapLayers.setImageResource(R.drawable.map_icon_layer_normal);
                    mMapView.setMapType(false);
                } else {
                    ivMapLayers.setImageResource(R.drawable.map_icon_layer_weixin);
                    mMapView.setMapType(true);
                }
            }
            break;
            case R.id.imageview_yandex_map: {
                // Hides the first child of mapContentFrame, which is the map view added at index
                // 0, together with the layer button.
                mapContentFrame.getChildAt(0).setVisibility(View.GONE);
                ivMapLayers.setVisibility(View.GONE);
            }
            break;
            case R.id.ivCall: {
                // Without a holder, each action button calls App.showAddCapsule instead.
                if (currentHolder == null) {
                    App.showAddCapsule(mContext);
                    return;
                }
                String phoneNumber = currentHolder.getSim();
                if (TextUtils.isEmpty(phoneNumber)) {
                    ToastUtil.show(App.appContext, getString(R.string.home_no_phone));
                } else {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself.
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + phoneNumber));
                    startActivity(intent);
                }
            }
            break;
            case R.id.ivLocation: {
                if (currentHolder == null) {
                    App.showAddCapsule(mContext);
                    return;
                }
                // In the compact layout, this button asks for a new position. In the full layout,
                // it opens navigation with the stored address or a geocoded one, and does nothing
                // when no position is known.
                if (thumbnailFlag) {
                    refreshHolderLocation();
                } else {
                    if (lastPosition != null) {
                        String adress = lastPosition.getAddress();
                        if (adress != null && adress.length() > 1) {
                            new NavigationDialog(getActivity(), lastPosition, adress).show();
                        } else {
                            geocoderGetPosion(lastPosition.getLatitude(), lastPosition.getLongitude());
                        }
                    }
                }
            }
            break;
            case R.id.ivRefLocation: {
                if (currentHolder == null) {
                    App.showAddCapsule(mContext);
                    return;
                }
                refreshHolderLocation();
            }
            break;
        }
    }

    /**
     * 刷新手表位置信息
     */
    private void refreshHolderLocation() {
        // Sends the request only when a user is known; callers have already checked currentHolder,
        // which is used without a check here.
        if (currentUser != null) {
            SWHttpApi.getBaby2LastLoc(mCallback, currentUser.getId(), currentHolder.getHolderId(), 1);
        }
    }

    /**
     * 接口返回结果处理
     */
    public void onApiResult(boolean result, String url, ApiEnum action,
                            ReturnBean<?> data, Object obj) {
        // Any success dismisses the progress HUD before the action-specific handling.
        if (result) {
            ProgressHUD.dismissProgress(mContext);
            switch (action) {
                case GET_LOCATION_CODE: {
                    String content = (String) data.getObject();
                    if (currentUser == null || currentHolder == null) {
                        App.showAddCapsule(mContext);
                        return;
                    }
                    // The server content is extended with a fixed token and the user's mobile
                    // number passed through CommonUtils.respaceJtoA, then sent as an SMS to the
                    // holder's SIM via the system app.
                    content += ",u_sms_nowpos";
                    content += "," + CommonUtils.respaceJtoA(App.getUser(mContext).getMobile());
                    ToastUtil.show(mContext, R.string.location_message_secend);
                    //刷新定位圈
                    Hawk.put("last_location_time_" + currentHolder.getHolderId(), System.currentTimeMillis());
                    startLocaAnimation(0);
                    //发送短信
                    CommonUtils.sendSmsBySystemApp(mContext, currentHolder.getSim(),
                                        content, currentHolder.getChannelSms(), "定位");
                }
                break;
                // Same animation as above without the SMS; the new position later arrives through
                // refreshPosition, which stops it.
                case BABY2_GET_LAST_LOC: {
                    if (currentUser == null || currentHolder == null) {
                        App.showAddCapsule(mContext);
                        return;
                    }
                    ToastUtil.show(mContext, R.string.location_message_secend);
                    //刷新定位圈
                    Hawk.put("last_location_time_" + currentHolder.getHolderId(), System.currentTimeMillis());
                    startLocaAnimation(0);
                }
                break;
                default:
                    break;
            }
        } else {
            // Failure handling: with no data, a generic network error is shown; this one server
            // code shows the invalid-token message and exits to login; any other code shows the
            // server's message if there is one.
            if (data == null) {
                ToastUtil.show(mContext, getResources().getString(R.string.unknown_network_error));
            } else {
                if ("40102".equals(data.getCode())) {
                    ToastUtil.show(mContext, getResources().getString(R.string.invalid_token));
                    App.exitToLogin(getActivity());
                } else {
                    if (data.getMessage() != null) {
                        ToastUtil.show(mContext, data.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 获取地图头像
     */
    private View getMakerView() {
        // Inflated once and kept in mMakerView, so every call returns the same view.
        if (mMakerView == null) {
            mMakerView =
                    LayoutInflater.from(getContext()).inflate(R.layout.yandex_map_k7_head_icon, null);
        }
        return mMakerView;
    }

}
