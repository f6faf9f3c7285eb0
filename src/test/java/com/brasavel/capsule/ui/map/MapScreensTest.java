package com.brasavel.capsule.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.LocationActivity;
import com.brasavel.capsule.push.PushReceiver;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.SOSDialogActivity;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.utils.JsonUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The map screens from the program's start (sign-in, the home tab's map thumbnail and the full map
 * it opens, a push) against the backend stand-in; what the map shows is read back from the Google
 * Maps stand-in (markers, lines, camera).
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    @Rule
    public World world = new World();

    /**
     * The id of the watch bound in setUp; position rows and request checks refer to it.
     */
    private long holderId;
    private MainTabActivity main;
    /**
     * Set by startWith and replaced by openFullMap, so assertions read the map of the most
     * recently opened screen.
     */
    private GoogleMap map;

    @Before
    public void setUp() {
        World.phoneWithPlayServices();
        long memberId = world.signUp("0812345678", "secret");
        // The phone number given here is the one the full map's call button is expected to dial.
        holderId = world.bindWatch(memberId, "861234", DeviceType.DEVICE_TYPE_K7, "0891112222");
    }

    private static GoogleMap mapOf(Activity a) {
        return World.mapOf(a.getWindow().getDecorView());
    }

    /** The first TextView showing a text. */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // The search is depth-first in child order and the first match in pre-order wins. The
        // instanceof test in the loop condition ends the search at views that are not groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Builds one position row with keys that both the backend's position table and
     * HolderPositionDto accept. The radius is fixed at 50, which is what the accuracy circle is
     * checked against.
     */
    private Map<String, Object> position(String date, double lat, double lng, String address, int electric) {
        Map<String, Object> row = new HashMap<>();
        row.put("holderId", holderId);
        row.put("date", date);
        row.put("latitude", lat);
        row.put("longitude", lng);
        row.put("address", address);
        row.put("electric", electric);
        row.put("locationMode", "0");
        row.put("radius", 50);
        return row;
    }

    private void store(Map<String, Object> position) {
        // Round-trips the row through JSON into a HolderPositionDto and writes it to the local
        // database, as a position kept from an earlier run would be.
        DBAdapter.addPositions(App.appContext, Collections.singletonList(
                JsonUtil.toBean(JsonUtil.toJson(position), HolderPositionDto.class)));
    }

    /** Signs in and opens the main screen on its home tab, with a position stored by an earlier run. */
    private void startWith(Map<String, Object> stored) {
        // The position is stored before signing in so the home tab finds it on its first load.
        store(stored);
        LoginActivity login = World.signIn("0812345678", "secret");
        World.await(login::isFinishing);
        // The main screen is built from the intent that sign-in started, so it receives the same
        // extras.
        main = Robolectric.buildActivity(MainTabActivity.class, World.nextStarted(MainTabActivity.class)).setup().get();
        World.await(() -> main.getmCurrentHolder() != null);
        map = mapOf(main);
        // The map is read only after a current watch is chosen and its marker has been drawn.
        World.await(() -> !map.getMarkers().isEmpty());
    }

    /** Taps the home tab's map thumbnail: the full map of the current watch. */
    private LocationActivity openFullMap() {
        // Any point works here; a click on the thumbnail opens the full map.
        map.performMapClick(new LatLng(0, 0));
        LocationActivity full = Robolectric.buildActivity(LocationActivity.class,
                World.nextStarted(LocationActivity.class)).setup().get();
        // From here on, map is the full map's, so callers' assertions read that screen.
        map = mapOf(full);
        World.await(() -> !map.getMarkers().isEmpty());
        return full;
    }

    @Test
    public void fullMapShowsTheWatchsLastPositionAndRefreshAsksTheWatch() {
        startWith(position("2024-05-01 08:00:00", 13.70, 100.50, "School", 80));
        LocationActivity full = openFullMap();
        assertEquals(1, map.getMarkers().size());
        assertEquals(13.70, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(50, map.getCircles().get(0).getRadius(), 1e-9);
        assertEquals(100.50, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals("School", World.text(full, R.id.tv_address));
        assertEquals("80%", World.text(full, R.id.tv_battery));
        // A battery of 80 per cent is expected to set the battery icon's drawable to level 4.
        assertEquals(4, ((ImageView) full.findViewById(R.id.iv_battery)).getDrawable().getLevel());
        assertEquals("2024-05-01 08:00 GPS location", World.text(full, R.id.tv_location_mode));

        // Refresh is expected to show the progress bar, ask the server to locate the watch with
        // the member's and watch's ids and locationPriority 1, show a toast and hide the refresh
        // icon.
        full.findViewById(R.id.ivRefLocation).performClick();
        World.await(() -> full.findViewById(R.id.pbRefLocation).getVisibility() == View.VISIBLE);
        Map<String, String> asked = world.backend.lastParams("cmd/getLocation");
        assertEquals(String.valueOf(App.getUser(main).getId()), asked.get("memberId"));
        assertEquals(String.valueOf(holderId), asked.get("holderId"));
        assertEquals("1", asked.get("locationPriority"));
        assertEquals(main.getString(R.string.location_message_secend), World.toast());
        assertEquals(View.GONE, full.findViewById(R.id.ivRefLocation).getVisibility());
    }

    @Test
    public void aPushedPositionMovesTheMarker() {
        startWith(position("2024-05-01 08:00:00", 13.70, 100.50, "School", 80));
        // the watch reports a new position: the server has it, and the push says so
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        world.backend.insert("position", position(now, 13.75, 100.55, "Park", 60));
        // setClass makes the broadcast explicit to PushReceiver. The extra carries only a command
        // and the watch's id, so the new position itself must come from the backend row inserted
        // above.
        main.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setClass(main, PushReceiver.class)
                .putExtra("cn.jpush.android.EXTRA", "{\"cmd\":\"12\",\"holderId\":\"" + holderId + "\"}"));
        World.await(() -> map.getMarkers().get(0).getPosition().latitude == 13.75);
        // The push moves the single marker rather than adding a second one, and the camera follows
        // it.
        assertEquals(1, map.getMarkers().size());
        assertEquals(13.75, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("Park", World.text(main, R.id.tv_address));
        assertEquals("60%", World.text(main, R.id.tv_battery));
    }

    @Test
    public void navigationLeadsAMapAppToTheWatchAndCallDialsIt() {
        startWith(position("2024-05-01 08:00:00", 13.70, 100.50, "School Gate", 80));
        LocationActivity full = openFullMap();

        full.findViewById(R.id.ivLocation).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.gotoBaiduMap).performClick();
        String baidu = shadowOf(full).getNextStartedActivity().getDataString();
        // Baidu's page gets the position in its own datum (BD-09: about 0.006 north, 0.0065 east)
        Matcher m = Pattern.compile("^http://api\\.map\\.baidu\\.com/direction\\?origin=&destination=latlng:([0-9.]+),([0-9.]+)"
                + "\\|name:SchoolGate&.*coord_type=wgs84$").matcher(baidu);
        // The pattern expects the address with its space dropped, both coordinates as capture
        // groups and coord_type=wgs84 at the end.
        assertTrue(baidu, m.matches());
        // Worked example: 13.70 plus about 0.0057 gives 13.7057, and 100.50 plus about 0.0066
        // gives 100.5066, each checked to within 1e-4.
        assertEquals(13.7057, Double.parseDouble(m.group(1)), 1e-4);
        assertEquals(100.5066, Double.parseDouble(m.group(2)), 1e-4);

        dialog.findViewById(R.id.gotoGoogleMap).performClick();
        // Without the Google Maps app the button opens a web directions link. The coordinates
        // print as 13.7 and 100.5 because a double is rendered without trailing zeros.
        assertEquals("http://maps.google.com/maps?f=d&source=s_d&daddr=13.7,100.5(SchoolGate)",
                shadowOf(full).getNextStartedActivity().getDataString());
        // Once the Google Maps package is installed, the same button sends a navigation intent
        // aimed at that package.
        World.install("com.google.android.apps.maps");
        dialog.findViewById(R.id.gotoGoogleMap).performClick();
        Intent google = shadowOf(full).getNextStartedActivity();
        assertEquals("google.navigation:q=13.7,100.5", google.getDataString());
        assertEquals("com.google.android.apps.maps", google.getPackage());

        // Call opens the dialer with the number bound in setUp rather than placing the call.
        full.findViewById(R.id.ivCall).performClick();
        Intent dial = shadowOf(full).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0891112222", dial.getDataString());
    }

    @Test
    public void historyShowsTheWatchsPositionsOfTheChosenDay() {
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        String today = ymd.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = ymd.format(c.getTime());
        // Two positions fall on today and one on yesterday. The noon row has a null address, so a
        // tap on its marker must look one up.
        world.backend.insert("position", position(today + " 08:00:00", 13.70, 100.50, "School", 80));
        world.backend.insert("position", position(today + " 12:00:00", 13.72, 100.52, null, 70));
        world.backend.insert("position", position(yesterday + " 18:00:00", 13.80, 100.60, "Park", 60));
        // A place row for the noon coordinates; the address shown after the marker tap is taken
        // from it.
        Map<String, Object> siam = new HashMap<>();
        siam.put("latitude", 13.72);
        siam.put("longitude", 100.52);
        siam.put("address", "Siam Square, Bangkok, Thailand");
        world.backend.insert("place", siam);
        // the morning position was stored before: it is not stored twice
        startWith(position(today + " 08:00:00", 13.70, 100.50, "School", 80));

        ((android.widget.RadioButton) main.findViewById(R.id.rbSetting)).setChecked(true);
        // Idling the main looper lets the settings tab's views appear before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View entry = find(main.getWindow().getDecorView(), main.getString(R.string.set_frag_his_location));
        while (!entry.isClickable()) entry = (View) entry.getParent();
        // The label found is a TextView; the loop above climbed to its first clickable ancestor,
        // which is the entry itself.
        entry.performClick();
        final Activity a = Robolectric.buildActivity(HistoryLocActivity.class, World.nextStarted(HistoryLocActivity.class)).setup().get();
        final GoogleMap map = mapOf(a);
        // the home tab may have stored the day's positions already; the camera takes in the whole day once the
        // day's list has come back
        World.await(() -> World.text(a, R.id.map_history_info).equals("Positions: 2") && map.getMarkers().size() == 2
                && Math.abs(map.getCameraPosition().target.latitude - 13.71) < 1e-9);

        // The day's list is requested for this watch and the signed-in phone number, from 00:00:00
        // to 23:59:59 of the chosen day.
        Map<String, String> asked = world.backend.lastParams("position/list.json");
        assertEquals(String.valueOf(holderId), asked.get("holderId"));
        assertEquals("0812345678", asked.get("mobile"));
        assertEquals(today + " 00:00:00", asked.get("dept"));
        assertEquals(today + " 23:59:59", asked.get("dest"));
        assertEquals(today, World.text(a, R.id.map_history_date));
        // Next is disabled because the day shown is today.
        assertFalse(a.findViewById(R.id.map_history_next).isEnabled());
        List<Marker> markers = map.getMarkers();
        assertEquals(13.70, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(13.72, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        // Worked example: the camera centres between the two points, (13.70 + 13.72) / 2 = 13.71
        // and (100.50 + 100.52) / 2 = 100.51.
        assertEquals(100.51, map.getCameraPosition().target.longitude, 1e-9);

        // tapping the noon point: its time, and its address from the geocoder
        map.performMarkerClick(markers.get(1));
        World.await(() -> World.text(a, R.id.map_history_info).contains("Siam Square, Bangkok"));
        assertTrue(World.text(a, R.id.map_history_info).startsWith(today + " 12:00:00"));

        // Stepping back a day sends a new list request; yesterday has one position, and next
        // becomes enabled again.
        a.findViewById(R.id.map_history_prev).performClick();
        World.await(() -> World.text(a, R.id.map_history_info).equals("Positions: 1"));
        assertEquals(yesterday, World.text(a, R.id.map_history_date));
        assertTrue(a.findViewById(R.id.map_history_next).isEnabled());
        assertEquals(1, map.getMarkers().size());
        assertEquals(13.80, map.getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void alertMapShowsWhereTheSosOrSafeZoneMessageHappened() {
        startWith(position("2024-05-01 08:00:00", 13.70, 100.50, "School", 80));
        // the watch's SOS: the push opens the SOS dialog, whose "look" opens the map
        main.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setClass(main, PushReceiver.class)
                .putExtra("cn.jpush.android.EXTRA", "{\"cmd\":\"14\",\"holderId\":\"" + holderId + "\",\"name\":\"Ann\","
                        + "\"latitude\":\"13.7563\",\"longitude\":\"100.5018\",\"address\":\"Siam Square, Bangkok\","
                        + "\"datatime\":\"2024-05-01 10:00:00\"}"));
        // Idling lets the receiver start the SOS dialog so that nextStarted can find its intent.
        shadowOf(Looper.getMainLooper()).idle();
        Activity sos = Robolectric.buildActivity(SOSDialogActivity.class, World.nextStarted(SOSDialogActivity.class)).setup().get();
        // The dialog's look button opens the alert map for the pushed coordinates.
        sos.findViewById(R.id.btn_look).performClick();
        Activity a = Robolectric.buildActivity(PushMsgDetailMapActivity.class,
                World.nextStarted(PushMsgDetailMapActivity.class)).setup().get();
        GoogleMap map = mapOf(a);
        assertEquals(a.getString(R.string.sos_help), World.text(a, R.id.act_abs_tv_title));
        // The remind text ends with a line break followed by the pushed address.
        assertTrue(World.text(a, R.id.tv_remind_Info).endsWith("\nSiam Square, Bangkok"));
        assertEquals("2024-05-01 10:00:00", World.text(a, R.id.tv_timer_info));
        assertEquals(1, map.getMarkers().size());
        assertEquals(13.7563, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(100.5018, map.getCameraPosition().target.longitude, 1e-9);

        // a safe-zone message, as the message list opens it
        PushMessageData fence = new PushMessageData();
        fence.setHolderId(holderId);
        fence.setType(15);
        fence.setLatitude("13.80");
        fence.setLongitude("100.60");
        fence.setAddress("Chatuchak Park");
        fence.setDate("2024-05-01 16:30:00");
        a = Robolectric.buildActivity(PushMsgDetailMapActivity.class,
                new Intent(main, PushMsgDetailMapActivity.class).putExtra("messagedata", fence)).setup().get();
        map = mapOf(a);
        assertEquals(a.getString(R.string.location_update), World.text(a, R.id.act_abs_tv_title));
        assertEquals("Chatuchak Park", World.text(a, R.id.tv_remind_Info));
        assertEquals(13.80, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(13.80, map.getCameraPosition().target.latitude, 1e-9);
    }
}
