/*
 * Shows one day's track for a holder. showDay sets the chosen day, draws what the local database
 * already holds for it and asks the server for the same day, passing the day string as the request
 * tag. onApiResult stores only the positions not yet kept for that day, then redraws if that day
 * is still on screen. Drawing waits for the map: onMapReady sets mapReady and draws once, and
 * every later showPositions draws again. Tapping a point fills the info text, and a missing
 * address is fetched and appended when it arrives.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.GoogleMapView;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 历史轨迹: the watch's positions of one day on the map. The positions kept in the database show at
 * once; the server's list of that day (position/list.json) is stored and then shown. The arrows
 * and the date choose the day; tapping a point shows its time and address.
 */
public class HistoryLocActivity extends BaseActivity implements MapInterface.OnMapReadyListener,
        MapInterface.HistoryInterface, MapInterface.AddressCallback {

    /**
     * Locale.US keeps the digits ASCII, so day strings made here compare as text in date order,
     * which showDay's compareTo relies on.
     */
    private static final SimpleDateFormat YMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    @ViewInject(R.id.map_history_content)
    private FrameLayout mapContent;
    @ViewInject(R.id.map_history_date)
    private TextView tvDate;
    @ViewInject(R.id.map_history_next)
    private Button btnNext;
    @ViewInject(R.id.map_history_info)
    private TextView tvInfo;

    private MapInterface mMapView;
    private HolderBean currentHolder;
    private User currentUser;
    /**
     * The day now on screen. Answers whose tag differs from it are stored but not drawn.
     */
    private String mDay;
    /**
     * Stays false until onMapReady; until then showPositions only updates the count text.
     */
    private boolean mapReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_act_history_loc, R.string.set_frag_his_location, true);
        ViewUtils.inject(this);
        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        currentUser = (User) getIntent().getSerializableExtra("current_user");

        mMapView = new GoogleMapView(this);
        // The map is created before its listener is set and before it is added to the layout.
        mMapView.onMapCreate(savedInstanceState);
        mMapView.setOnMapReadyListener(this);
        // Index 0 makes the map the first child of the frame, so it is drawn beneath the date bar
        // and the info text.
        mapContent.addView((View) mMapView, 0);

        showDay(YMD.format(Calendar.getInstance().getTime()));
    }

    /**
     * 显示某一天的轨迹, day as "yyyy-MM-dd"; a later day than today is not offered.
     */
    private void showDay(String day) {
        mDay = day;
        tvDate.setText(day);
        // Next is enabled only for a day before today. On today's date compareTo gives 0 and the
        // button turns off, so the arrow never moves past today.
        btnNext.setEnabled(day.compareTo(YMD.format(Calendar.getInstance().getTime())) < 0);
        showPositions();
        // Without a user or a holder only the stored positions are shown. The day itself is passed
        // as the tag and read back in onApiResult.
        if (currentUser != null && currentHolder != null) {
            SWHttpApi.getHolderPositionList(this, currentUser.getMobile(), currentHolder.getHolderId(),
                    day + " 00:00:00", day + " 23:59:59", day);
        }
    }

    /**
     * Draws the stored positions of the day; "yyyy-MM-dd" sorts before that day's first time, so the
     * strict bounds of getPositionsByDate keep a position at 00:00:00.
     */
    private void showPositions() {
        List<HolderPositionDto> positions = dayPositions(mDay);
        // The text shows either the "none" message or the number of stored points for the day.
        tvInfo.setText(positions.isEmpty() ? getString(R.string.map_history_none)
                : getString(R.string.map_history_count, positions.size()));
        if (mapReady) {
            mMapView.setHistoryPositions(currentHolder, false, positions, true, this, -1);
        }
    }

    private List<HolderPositionDto> dayPositions(String day) {
        if (currentHolder == null) {
            return new ArrayList<HolderPositionDto>();
        }
        // The upper bound " 24:00:00" sorts after the day's last time " 23:59:59" and before the
        // next day's text, so the whole day falls inside the range.
        return DBAdapter.getPositionsByDate(this, currentHolder.getHolderId(), day, day + " 24:00:00");
    }

    @OnClick({R.id.map_history_prev, R.id.map_history_next, R.id.map_history_date})
    public void onClick(View v) {
        final Calendar c = Calendar.getInstance();
        try {
            // If parsing fails, c keeps the current time.
            c.setTime(YMD.parse(mDay));
        } catch (Exception e) {
            // mDay is always written by showDay
        }
        switch (v.getId()) {
            case R.id.map_history_prev:
                c.add(Calendar.DAY_OF_MONTH, -1);
                showDay(YMD.format(c.getTime()));
                break;
            case R.id.map_history_next:
                c.add(Calendar.DAY_OF_MONTH, 1);
                showDay(YMD.format(c.getTime()));
                break;
            case R.id.map_history_date:
                DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Only the date is set here. The time of day left in c does not matter,
                        // because only the date is formatted.
                        c.set(year, month, dayOfMonth);
                        showDay(YMD.format(c.getTime()));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                // The picker cannot choose a day after today, which matches the disabled next
                // arrow.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                dialog.show();
                break;
        }
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        if (api != ApiEnum.GET_HOLDER_POSITION) {
            return;
        }
        if (!success) {
            if (message != null) {
                ToastUtil.show(this, message);
            }
            return;
        }
        List<HolderPositionDto> list = (List<HolderPositionDto>) result.getObject();
        if (list != null) {
            // Positions already stored (same time) are not stored twice.
            List<String> stored = new ArrayList<String>();
            // The tag's day is used rather than mDay, because the user may have moved to another
            // day while the request was open. Example: with 08:00 and 09:00 stored and the server
            // sending 08:00, 09:00 and 10:00, only 10:00 is added. A time repeated inside the
            // server's own list is kept once.
            for (HolderPositionDto dto : dayPositions((String) tag)) {
                stored.add(dto.getDate());
            }
            List<HolderPositionDto> fresh = new ArrayList<HolderPositionDto>();
            for (HolderPositionDto dto : list) {
                if (!stored.contains(dto.getDate())) {
                    stored.add(dto.getDate());
                    fresh.add(dto);
                }
            }
            if (!fresh.isEmpty()) {
                DBAdapter.addPositions(this, fresh);
            }
        }
        // Redraws only when the answer is for the day still shown and the screen is not closing.
        if (!isFinishing() && tag.equals(mDay)) {
            showPositions();
        }
    }

    @Override
    public void onMapReady() {
        mapReady = true;
        showPositions();
    }

    @Override
    public void onClickPos(HolderPositionDto tc) {
        tvInfo.setText(tc.getDate() + (StringUtil.isEmpty(tc.getAddress()) ? "" : "\n" + tc.getAddress()));
        if (StringUtil.isEmpty(tc.getAddress())) {
            // The lookup starts only when the point has no address; onGetAddress then appends the
            // text under the date.
            mMapView.getAddressAsync(tc.getLatitude(), tc.getLongitude(), this);
        }
    }

    @Override
    public void onGetAddressStart(double lat, double lng) {
    }

    @Override
    public void onGetAddress(double lat, double lng, boolean success, String text) {
        if (success && !isFinishing()) {
            // The address is appended to whatever info text is showing at that moment.
            tvInfo.append("\n" + text);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view receives every lifecycle call: resume after the activity's own, pause and
        // destroy before it.
        mMapView.onMapResume();
    }

    @Override
    protected void onPause() {
        mMapView.onMapPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onMapDestroy();
        super.onDestroy();
    }
}
