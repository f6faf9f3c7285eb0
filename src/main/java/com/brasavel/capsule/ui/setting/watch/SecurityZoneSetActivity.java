/*
 * A screen to add a safety zone for a holder, or to view and edit one, with a name, a map-picked
 * address, a radius and an active time window with weekdays. onCreate reads the holder and an
 * optional zone from the intent. An admin with no zone starts in edit mode with defaults; a given
 * zone opens read-only with its stored values. Map taps reach onGetAddressStart, which
 * reverse-geocodes off the UI thread and sets mLocation. The time row opens
 * SecurityZoneTimeSettingActivity, whose result code 106 carries back hours and weekdays, and Save
 * sends an add or edit request whose outcome arrives in onApiResult.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.GoogleMapView;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import java.util.List;
import java.util.Locale;

/**
 * 电子围栏设置
 */
public class SecurityZoneSetActivity extends BaseActivity
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, MapInterface.AddressCallback,
        MapInterface.OnMapReadyListener {

    /**
     * 电子围栏对应的holder类
     */
    public static final String EXTRA_HOLDER = "holder";
    /**
     * 该holder对应的电子围栏
     */
    public static final String EXTRA_ZONE = "zone";

    @ViewInject(R.id.sec_zone_layout_content)
    private RelativeLayout mContentLayout;
    @ViewInject(R.id.sec_zone_icon_home)
    private ImageView mHomeImg;
    @ViewInject(R.id.sec_zone_tv_name)
    private TextView mHomeName;
    @ViewInject(R.id.sec_zone_tv_address)
    private TextView mHomeAddressTv;
    @ViewInject(R.id.sec_zone_tv_right)
    private TextView mRightTv;
    @ViewInject(R.id.sec_zone_tv_click_to_edit)
    private TextView mClickToEditTv;
    @ViewInject(R.id.sec_zone_tv_repeat_time)
    private TextView mRepeatTime;
    @ViewInject(R.id.sec_zone_tv_click_to_edittime)
    private TextView mClickToEditTime;
    @ViewInject(R.id.sec_zone_seekbar_radius)
    private SeekBar mSeekbar;

    /**
     * Radius used for a new zone until the seek bar moves; throughout the class the seek bar's
     * progress equals radius minus 200.
     */
    private int mRadius = 500;

    private EditZoneDialog mDialog;

    /**
     * Created in initMapView and then driven through the activity lifecycle: resume, pause and
     * destroy are forwarded to it.
     */
    private MapInterface mMapView;
    private SecurityZoneBean mZone;
    /**
     * True while fields can be edited; only setEditEnable changes it, and it decides whether the
     * right button saves or switches into edit mode.
     */
    private boolean isEdit;
    private HolderBean mHolder;

    /**
     * Zone centre, first latitude and second longitude; null until an existing zone is loaded or a
     * map tap is geocoded, and saving is refused while it is null.
     */
    private Pair<Double, Double> mLocation;
    /**
     * Last stored position of the holder, read from the local database and used only to centre the
     * map.
     */
    private HolderPositionDto mPositionDto;
    private String startHours;
    private String endHours;
    private String start_endHours;
    /**
     * Seven '0' or '1' characters, one per weekday, matching the order of the week-day string
     * arrays.
     */
    private String weekTime;
    /**
     * Request code for the time screen; onActivityResult checks only the result code, not this
     * value.
     */
    private int ZONE_SET_REQUEST_CODE = 105;

    private View mMakerView;
    private Point point;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The holder extra must be present, since it is dereferenced on the next line.
        mHolder = (HolderBean) getIntent().getSerializableExtra(EXTRA_HOLDER);
        mPositionDto = DBAdapter.getLastPosition(this, mHolder.getHolderId());
        // Admins get a right-side text button that doubles as Edit and Save; other users get the
        // plain title bar.
        if (mHolder.isAdmin()) {
            setContentViewWithRightText(R.layout.act_set_security_zone, R.string.add_security_setting, R.string.save, this,
                    true);
        } else {
            setContentView(R.layout.act_set_security_zone, R.string.add_security_setting, true);
        }
        ViewUtils.inject(this);
        // Runs after inject because the map view is added into the injected content layout.
        initMapView(savedInstanceState);
        mDialog = new EditZoneDialog(this);
        mSeekbar.setOnSeekBarChangeListener(this);
        mZone = (SecurityZoneBean) getIntent().getSerializableExtra(EXTRA_ZONE);
        // New zone: the naming dialog opens at once and the time defaults to 08:00-18:00 on every
        // day.
        if (mHolder.isAdmin() && mZone == null) {
            setTitle(R.string.add_security_setting);
            setEditEnable(true);
            mDialog.show(mHomeName.getText().toString());
            start_endHours = "08:00-18:00";
            startHours = "08:00";
            endHours = "18:00";
            weekTime = "1111111";
            mRepeatTime.setText(start_endHours + weektime2text(weekTime));
        } else if (mZone != null) {
            setEditEnable(false);
            setTitle(R.string.security_setting);
            mHomeName.setText(mZone.getRailName());
            startHours = mZone.getStartHours();
            endHours = mZone.getEndHours();
            weekTime = mZone.getWeekTime();
            start_endHours = startHours + "-" + endHours;
            mRepeatTime.setText(start_endHours + weektime2text(weekTime));
            mHomeName.setText(mZone.getRailName());
            mHomeAddressTv.setText(mZone.getAddress());
            mHomeImg.setImageResource(mZone.isHome(this) ? R.drawable.icon_sec_zone_2 : R.drawable.icon_sec_zone_1);
            mRadius = mZone.getRadius();
            mLocation = new Pair<Double, Double>(mZone.getLatitude(), mZone.getLongitude());
            // Keeps the stored radius within 200 to 2000 so progress stays non-negative; e.g. a
            // stored 150 becomes 200 (progress 0) and 2500 becomes 2000 (progress 1800).
            if (mRadius < 200) {
                mRadius = 200;
            } else if (mRadius > 2000) {
                mRadius = 2000;
            }
            // The listener is already attached, so a changed progress rewrites mRadius as progress
            // plus 200; if the bar's maximum is lower, the bar clamps the value and mRadius
            // follows it.
            mSeekbar.setProgress(mRadius - 200);
        }
        // 非管理员没有编辑权限
        if (mHolder.getIsAdmin() != 1) {
            setTitleRightMode(0, 0, null);
        }
        mRightTv.setText(String.format(Locale.getDefault(), "%d%s", mRadius, getString(R.string.mile)));
        // Centres on the last known position when it has an address; otherwise the map is asked to
        // find a location itself.
        if (mPositionDto != null && mPositionDto.getAddress() != null) {
            //有地址选择定位最后一个
            mMapView.setDefaultCenter(mPositionDto.getLatitude(), mPositionDto.getLongitude());
        } else {
            mMapView.requestLocation();
        }
    }

    /**
     * Builds the map, lets taps reach this activity through the address callback, and waits for
     * onMapReady before drawing.
     */
    private void initMapView(Bundle savedInstanceState) {
        mMapView = new GoogleMapView(this);
        mMapView.setMapClickAble(true);
        mMapView.onMapCreate(savedInstanceState);
        //点击获取标记地址回调
        mMapView.setAddressCallback(this);

        // Index 0 places the map beneath the layout's other children so the overlaid views stay
        // visible.
        mContentLayout.addView((View) mMapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mMapView.setOnMapReadyListener(this);
    }

    @Override
    public void onMapReady() {
        if (mLocation != null) {
            mMapView.showSecurityZone(mHolder, mLocation.first, mLocation.second, mRadius, false);
        }  else {
            mMapView.showSecurityZone(mHolder, 0.0, 0.0, 0.0, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // The map's resume is forwarded first, and the zone is redrawn on every resume once a
        // location is known.
        super.onResume();
        mMapView.onMapResume();
        if (mLocation != null) {
            mMapView.showSecurityZone(mHolder, mLocation.first, mLocation.second, mRadius, false);
        }
    }

    @Override
    protected void onPause() {
        // The map is paused and destroyed before the matching super call.
        mMapView.onMapPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mMapView.onMapDestroy();
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mRadius = seekBar.getProgress() + 200;
        mRightTv.setText(String.format(Locale.getDefault(), "%d%s", mRadius, getString(R.string.mile)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release the zone is redrawn with the new radius, passing true as the last argument,
        // unlike the redraws in onMapReady and onResume.
        mRadius = seekBar.getProgress() + 200;
        mRightTv.setText(String.format(Locale.getDefault(), "%d%s", mRadius, getString(R.string.mile)));
        if (mLocation != null) {
            mMapView.showSecurityZone(mHolder, mLocation.first, mLocation.second, mRadius, true);
        }
    }

    @Override
    @OnClick({ R.id.act_abs_btn_right, R.id.sec_zone_layout_home, R.id.sec_zone_layout_time })
    public void onClick(View v) {
        // Tapping the name and time rows does nothing outside edit mode.
        switch (v.getId()) {
            case R.id.act_abs_btn_right:
                if (isEdit) {
                    saveSecurityZone();
                } else {
                    setEditEnable(true);
                }
                break;
            case R.id.sec_zone_layout_home:
                if (isEdit) {
                    mDialog.show(mHomeName.getText().toString());
                }
                break;
            case R.id.sec_zone_layout_time:
                if (isEdit) {
                    // Current values are passed in; the edited ones return through
                    // onActivityResult with result code 106.
                    Intent intent = new Intent(this, SecurityZoneTimeSettingActivity.class);
                    intent.putExtra("startHours", startHours);
                    intent.putExtra("endHours", endHours);
                    intent.putExtra("weekTime", weekTime);
                    startActivityForResult(intent, ZONE_SET_REQUEST_CODE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the zone to the server as an add when mZone is null, or as an edit carrying its
     * barrier id; the progress shown here is closed in onApiResult.
     */
    private void saveSecurityZone() {
        if (mLocation == null) {
            ToastUtil.show(this, R.string.secourity_please_set_location);
            return;
        }
        String railName = mHomeName.getText().toString();
        String address = mHomeAddressTv.getText().toString();
        ProgressHUD.showProgress(SecurityZoneSetActivity.this,
                mZone != null ? R.string.secourity_edit : R.string.secourity_add);
        if (mZone == null) {
            Log.i("test", "添加的坐标值,mLocation.first" + mLocation.first + "mLocation.second" + mLocation.second);
            SWHttpApi.setSecurityZone(this, mHolder.getHolderId(), App.getUser(this).getId(), mLocation.first, mLocation.second,
                    address, mRadius, railName, weekTime, startHours, endHours);
        } else {
            Log.i("test", "添加的坐标值,mLocation.first" + mLocation.first + "mLocation.second" + mLocation.second);
            SWHttpApi.editorSecurityZone(this, mHolder.getHolderId(), App.getUser(this).getId(), mLocation.first,
                    mLocation.second, address, mRadius, railName, weekTime, startHours, endHours, mZone.getBarrierId());
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum api, ReturnBean<?> res, Object data) {
        if (success) {
            ProgressHUD.dismissProgress(this, true,
                    mZone != null ? R.string.secourity_edit_succeed : R.string.secourity_add_succeed,
                    new ProgressHUD.OnProgressDismissListener() {

                        @Override
                        public void onProgressDismiss(ProgressHUD hud) {
                            SecurityZoneSetActivity.this.finish();
                        }
                    });
            // Holds the returned id, cast to String, so mZone is non-null from here on and a
            // further save would take the edit path.
            mZone = new SecurityZoneBean();
            String mZoneId = (String) res.getObject();
            mZone.setBarrierId(mZoneId);
            setTitle(R.string.security_setting);
            setEditEnable(false);
        } else {
            ProgressHUD.dismissProgress(this, true,
                    mZone != null ? R.string.secourity_edit_failure : R.string.secourity_add_failure);
        }
    }

    @Override
    public void onGetAddressStart(final double lat, final double lon) {
        ProgressHUD.showProgress(this, R.string.message_jiexi_adress);
        new Thread(new Runnable() {

            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(SecurityZoneSetActivity.this);
                try {
                    List<Address> adrList = geocoder.getFromLocation(lat, lon, 1);
                    if (adrList != null && !adrList.isEmpty()) {
                        Address adr = adrList.get(0);
                        String address = "";
                        // The bound is inclusive and lines after the first are joined by newlines,
                        // e.g. lines "A" and "B" give "A\nB"; a max index of -1 leaves the address
                        // empty.
                        for (int i = 0; i <= adr.getMaxAddressLineIndex(); i++) {
                            address += i == 0 ? adr.getAddressLine(i) : "\n" + adr.getAddressLine(i);
                        }
                        // Set on the worker thread before the UI update that reads it.
                        mLocation = new Pair<Double, Double>(lat, lon);
                        final String finalAddress = address;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mHomeAddressTv.setText(finalAddress);
                                mMapView.showSecurityZone(mHolder, mLocation.first, mLocation.second, mRadius, true);
                                ProgressHUD.dismissProgress(SecurityZoneSetActivity.this);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("Sample_App", "Exception ==  " + e.toString());
                }
            }
        }).start();
    }

    @Override
    public void onGetAddress(double lat, double lon, boolean isFinish, String address) {
        if (!isFinishing()) {
            ProgressHUD.dismissProgress(this);
        } else {
            ProgressHUD.dismissProgress(this, false, R.string.adress_loading);
        }
    }

    /**
     * 设置编辑点击按钮可编辑
     */
    private void setEditEnable(boolean enable) {
        // Also toggles map taps, so a location can only be picked in edit mode.
        isEdit = enable;
        setRightBtnText(isEdit ? R.string.save : R.string.edit);
        mClickToEditTv.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        mClickToEditTime.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        mSeekbar.setEnabled(isEdit);
        mMapView.setMapClickAble(isEdit);
    }

    /**
     * 家名称编辑弹出的dialog
     */
    private class EditZoneDialog extends Dialog implements View.OnClickListener, TextWatcher {

        private EditText mInput;
        private ImageView mClearIv;

        public EditZoneDialog(Context context) {
            super(context, R.style.SW_Dialog);
            setContentView(R.layout.dialog_edit_sec_zone);

            mInput = (EditText) findViewById(R.id.dialog_edit_zone_edt_name);
            mClearIv = (ImageView) findViewById(R.id.dialog_edit_zone_iv_clear);

            findViewById(R.id.dialog_edit_zone_btn_home1).setOnClickListener(this);
            findViewById(R.id.dialog_edit_zone_btn_home2).setOnClickListener(this);
            findViewById(R.id.dialog_edit_zone_btn_home3).setOnClickListener(this);
            findViewById(R.id.btn_alert_left).setOnClickListener(this);
            findViewById(R.id.btn_alert_right).setOnClickListener(this);
            mInput.addTextChangedListener(this);
            mClearIv.setOnClickListener(this);
        }

        /**
         * Preset buttons replace the text and place the cursor at its end.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_edit_zone_btn_home1:
                    mInput.setText(getString(R.string.sec_home));
                    mInput.setSelection(mInput.getText().length());
                    break;
                case R.id.dialog_edit_zone_btn_home2:
                    mInput.setText(getString(R.string.sec_school));
                    mInput.setSelection(mInput.getText().length());
                    break;
                case R.id.dialog_edit_zone_btn_home3:
                    mInput.setText(getString(R.string.sec_exclass));
                    mInput.setSelection(mInput.getText().length());
                    break;
                case R.id.btn_alert_left:
                    dismiss();
                    break;
                case R.id.btn_alert_right:
                    String mHome = mInput.getText().toString();
                    // An empty name shows a hint and keeps the dialog open.
                    if (StringUtil.isEmpty(mHome)) {
                        ToastUtil.show(getContext(), R.string.securityzone_hint_name);
                        return;
                    }
                    mHomeName.setText(mHome);

                    mHomeImg.setImageResource(
                            SecurityZoneBean.isHome(getContext(), mHome) ? R.drawable.icon_sec_zone_1 : R.drawable.icon_sec_zone_2);
                    dismiss();
                    break;
                case R.id.dialog_edit_zone_iv_clear:
                    mInput.setText("");
                    mInput.setSelection(0);
                    break;
                default:
                    break;
            }
        }

        /**
         * The text is set before showing so the clear icon's visibility already matches it; the
         * cursor move is wrapped in a try.
         */
        public void show(String name) {
            mInput.setText(name);
            super.show();
            try {
                mInput.setSelection(mInput.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear icon shows only when there is text.
            if (s != null && s.length() > 0) {
                mClearIv.setVisibility(View.VISIBLE);
            } else {
                mClearIv.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 0) {
            return;
        } else if (resultCode == 106) {
            startHours = data.getStringExtra("startHours");
            endHours = data.getStringExtra("endHours");
            weekTime = data.getStringExtra("weekTime");
            start_endHours = startHours + "-" + endHours;
            mRepeatTime.setText(start_endHours + weektime2text(weekTime));
        }

    }

    //时间转换
    private String weektime2text(String wt) {
        String result = "";
        if (wt.equals("0000000")) {
            result = "";
        } else {
            String[] weeks = getResources().getStringArray(R.array.week_days_short);
            StringBuffer sb = new StringBuffer(" , ");
            char[] a = weekTime.toCharArray();
            for (int i = 0; i < a.length; i++) {
                if (a[i] == 49) {
                    sb.append(weeks[i] + " ");
                }
            }
            result = sb.toString();
        }
        return result;
    }

    private View getMakerView() {
        // Inflated once on first call and reused afterwards.
        if (mMakerView == null) {
            mMakerView = LayoutInflater.from(this).inflate(R.layout.yandex_map_k7_head_icon, null);
        }

        return mMakerView;
    }
}
