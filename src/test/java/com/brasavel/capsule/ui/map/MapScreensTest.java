package com.brasavel.capsule.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.standin.BackendStandIn;
import com.brasavel.utils.JsonUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The map screens on the Google Maps stand-in against the backend stand-in: what the map shows is
 * read back from the stand-in map (markers, lines, camera).
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    private BackendStandIn backend;
    private final HolderBean watch = new HolderBean();
    private final User user = new User();

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start(0);
        App.REAL_API_HOST = backend.getBaseUrl();
        App.GEOCODE_HOST = backend.getBaseUrl();
        // a phone with Google Play services, whose user let the app see locations
        for (String pkg : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(App.appContext.getPackageManager()).installPackage(info);
        }
        shadowOf((android.app.Application) App.appContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        watch.setHolderId(7);
        watch.setHolderName("Ann");
        watch.setSim("0891112222");
        DBAdapter.addHolder(App.appContext, watch);
        user.setId(3);
        user.setMobile("0812345678");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    /** The stand-in map inside a screen. */
    static GoogleMap mapOf(View root) {
        MapView view = find(root);
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static MapView find(View v) {
        if (v instanceof MapView) return (MapView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MapView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Map<String, Object> position(String date, double lat, double lng, String address) {
        Map<String, Object> row = new HashMap<>();
        row.put("holderId", 7);
        row.put("date", date);
        row.put("latitude", lat);
        row.put("longitude", lng);
        row.put("address", address);
        row.put("electric", 80);
        row.put("locationMode", "0");
        return row;
    }

    @Test
    public void historyShowsTheWatchsPositionsOfTheChosenDay() throws Exception {
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        String today = ymd.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = ymd.format(c.getTime());
        backend.insert("position", position(today + " 08:00:00", 13.70, 100.50, "School"));
        backend.insert("position", position(today + " 12:00:00", 13.72, 100.52, null));
        backend.insert("position", position(yesterday + " 18:00:00", 13.80, 100.60, "Park"));
        backend.insert("place", position("", 13.72, 100.52, "Siam Square, Bangkok, Thailand"));
        // the morning position was fetched before: it is not stored twice
        DBAdapter.addPositions(App.appContext, Collections.singletonList(JsonUtil.toBean(
                JsonUtil.toJson(position(today + " 08:00:00", 13.70, 100.50, "School")), HolderPositionDto.class)));

        // as the settings tab's menu opens it
        Intent intent = new Intent(App.appContext, HistoryLocActivity.class)
                .putExtra("current_holder", watch).putExtra("current_user", user).putExtra("holderId", 7L);
        final Activity a = Robolectric.buildActivity(HistoryLocActivity.class, intent).setup().get();
        final GoogleMap map = mapOf(a.getWindow().getDecorView());
        waitFor(() -> text(a, R.id.map_history_info).equals("Positions: 2"));

        Map<String, String> asked = backend.lastParams("position/list.json");
        assertEquals("7", asked.get("holderId"));
        assertEquals("0812345678", asked.get("mobile"));
        assertEquals(today + " 00:00:00", asked.get("dept"));
        assertEquals(today + " 23:59:59", asked.get("dest"));
        assertEquals(today, text(a, R.id.map_history_date));
        assertFalse(a.findViewById(R.id.map_history_next).isEnabled());
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertEquals(13.70, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(13.72, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        // the camera takes in the whole day
        assertEquals(13.71, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(100.51, map.getCameraPosition().target.longitude, 1e-9);

        // tapping the noon point: its time, and its address from the geocoder
        map.performMarkerClick(markers.get(1));
        waitFor(() -> text(a, R.id.map_history_info).contains("Siam Square, Bangkok"));
        assertTrue(text(a, R.id.map_history_info).startsWith(today + " 12:00:00"));

        a.findViewById(R.id.map_history_prev).performClick();
        waitFor(() -> text(a, R.id.map_history_info).equals("Positions: 1"));
        assertEquals(yesterday, text(a, R.id.map_history_date));
        assertTrue(a.findViewById(R.id.map_history_next).isEnabled());
        LatLng park = map.getMarkers().get(0).getPosition();
        assertEquals(1, map.getMarkers().size());
        assertEquals(13.80, park.latitude, 1e-9);
    }

    @Test
    public void alertMapShowsWhereTheSosOrSafeZoneMessageHappened() throws Exception {
        PushMessageData sos = new PushMessageData();
        sos.setHolderId(7);
        sos.setType(14);
        sos.setLatitude("13.7563");
        sos.setLongitude("100.5018");
        sos.setAddress("Siam Square, Bangkok");
        sos.setDate("2024-05-01 10:00:00");
        Activity a = Robolectric.buildActivity(PushMsgDetailMapActivity.class,
                new Intent(App.appContext, PushMsgDetailMapActivity.class).putExtra("messagedata", sos)).setup().get();
        GoogleMap map = mapOf(a.getWindow().getDecorView());
        assertEquals(a.getString(R.string.sos_help), text(a, R.id.act_abs_tv_title));
        assertTrue(text(a, R.id.tv_remind_Info).endsWith("\nSiam Square, Bangkok"));
        assertEquals("2024-05-01 10:00:00", text(a, R.id.tv_timer_info));
        assertEquals(1, map.getMarkers().size());
        assertEquals(13.7563, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(100.5018, map.getCameraPosition().target.longitude, 1e-9);

        PushMessageData fence = new PushMessageData();
        fence.setHolderId(7);
        fence.setType(15);
        fence.setLatitude("13.80");
        fence.setLongitude("100.60");
        fence.setAddress("Chatuchak Park");
        fence.setDate("2024-05-01 16:30:00");
        a = Robolectric.buildActivity(PushMsgDetailMapActivity.class,
                new Intent(App.appContext, PushMsgDetailMapActivity.class).putExtra("messagedata", fence)).setup().get();
        map = mapOf(a.getWindow().getDecorView());
        assertEquals(a.getString(R.string.location_update), text(a, R.id.act_abs_tv_title));
        assertEquals("Chatuchak Park", text(a, R.id.tv_remind_Info));
        assertEquals(13.80, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(13.80, map.getCameraPosition().target.latitude, 1e-9);
    }
}
