/*
 * Drives the safe-zone list, the zone editor on a map and the zone time screen under Robolectric,
 * against the test backend. The PlaceNames shadow replaces the phone's geocoder, so any tapped
 * point resolves to one fixed address. The @Before step enables Play Services so the map can be
 * created. open waits for either the expected row count or the empty-list layout. save presses
 * save, waits for the outcome message and advances the main looper until the editor has closed.
 * Zones are checked in both directions: values chosen on screen arrive in the barrier table, and a
 * seeded row is shown in the editor.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.widget.wheel.WheelView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Safe zones (SecurityZoneListActivity, opened with the watch and the user, SecurityZoneSetActivity
 * on the map stand-in, SecurityZoneTimeSettingActivity), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SafeZonesTest.PlaceNames.class)
public class SafeZonesTest extends WatchSettingsWorld {

    /** The phone's geocoder: every point lies on Silom Road. */
    @Implements(Geocoder.class)
    public static class PlaceNames {
        /**
         * Reports the geocoder as present, so the app uses it for place names.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Echoes the asked coordinates into a single address with one line, whatever the point.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setAddressLine(0, "1 Silom Road, Bangkok");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void phoneWithMaps() {
        World.phoneWithPlayServices();
    }

    /**
     * With no rows expected, the poll waits for the empty-list layout instead. A count of 0 would
     * already hold before the list had loaded.
     */
    private SecurityZoneListActivity open(int rows) {
        SecurityZoneListActivity list = start(SecurityZoneListActivity.class);
        waitFor(() -> rows > 0 ? listView(list).getCount() == rows : list.findViewById(R.id.noDataLayout).isShown());
        return list;
    }

    private static ListView listView(SecurityZoneListActivity list) {
        return (ListView) list.findViewById(R.id.listView);
    }

    /**
     * Mon–Fri from 07:00 to 17:00 with a 300 m radius. The editor test reads these back before
     * changing the radius.
     */
    private void seedSchool() {
        backend.insert("barrier", row("holderId", holder.getHolderId(), "railName", "School", "address", "2 Sathorn Road",
                "latitude", 13.72, "longitude", 100.52, "radius", 300, "weekTime", "0111110", "startHours", "07:00",
                "endHours", "17:00"));
    }

    /** Saves the zone and lets the outcome show until the screen closes. */
    private static void save(SecurityZoneSetActivity zone, int done) {
        zone.findViewById(R.id.act_abs_btn_right).performClick();
        waitFor(() -> shown().contains(zone.getString(done)));
        // The editor closes only after its message has been up for a while. Advancing the main
        // looper by two seconds runs that delayed close, and without it isFinishing would still be
        // false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(zone.isFinishing());
    }

    @Test
    public void zoneSetOnTheMapWithRadiusTimeAndDaysIsListed() {
        SecurityZoneListActivity list = open(0);
        assertEquals(list.getString(R.string.secourity_add_null), World.text(list, R.id.tvNoData));
        list.findViewById(R.id.act_abs_btn_right).performClick();
        SecurityZoneSetActivity zone = next(list, SecurityZoneSetActivity.class);

        // the name comes first
        Dialog name = dialogWith(zone.getString(R.string.set2_zone_name));
        ((EditText) name.findViewById(R.id.dialog_edit_zone_edt_name)).setText("");
        name.findViewById(R.id.btn_alert_right).performClick();
        assertEquals(zone.getString(R.string.securityzone_hint_name), World.toast());
        name.findViewById(R.id.dialog_edit_zone_btn_home2).performClick();
        name.findViewById(R.id.btn_alert_right).performClick();
        assertEquals("School", World.text(zone, R.id.sec_zone_tv_name));
        // Saving with a name but no place is refused with secourity_please_set_location.
        zone.findViewById(R.id.act_abs_btn_right).performClick();
        assertEquals(zone.getString(R.string.secourity_please_set_location), World.toast());

        // then the place on the map, the radius, the hours and days
        GoogleMap map = World.mapOf(zone.findViewById(R.id.sec_zone_layout_content));
        // The tap goes through PlaceNames, so the address line becomes the fixed Silom Road text.
        // The circle is centred on the tapped latitude.
        map.performMapClick(new LatLng(13.75, 100.5));
        waitFor(() -> World.text(zone, R.id.sec_zone_tv_address).equals("1 Silom Road, Bangkok"));
        assertEquals(13.75, map.getCircles().get(0).getCenter().latitude, 1e-9);
        ((SeekBar) zone.findViewById(R.id.sec_zone_seekbar_radius)).setProgress(800);
        assertEquals("1000 m", World.text(zone, R.id.sec_zone_tv_right));
        zone.findViewById(R.id.sec_zone_layout_time).performClick();
        SecurityZoneTimeSettingActivity time = next(zone, SecurityZoneTimeSettingActivity.class);
        // Days start all ticked. Unticking positions 0 and 6 leaves Mon to Fri, saved as weekTime
        // "0111110".
        time.findViewById(R.id.security_set_rang_chk0).performClick();
        time.findViewById(R.id.security_set_rang_chk6).performClick();
        time.findViewById(R.id.zone_set_time_layout).performClick();
        Dialog hours = dialogWith(time.getString(R.string.security_zone_time));
        ((WheelView) hours.findViewById(R.id.start_time)).setCurrentItem(7);
        ((WheelView) hours.findViewById(R.id.end_time)).setCurrentItem(17);
        hours.findViewById(R.id.btn_add).performClick();
        time.findViewById(R.id.act_abs_btn_right).performClick();
        back(time, zone);
        assertEquals("07:00-17:00 , Mon Tue Wed Thu Fri ", World.text(zone, R.id.sec_zone_tv_repeat_time));

        save(zone, R.string.secourity_add_succeed);
        Map<String, Object> saved = backend.rows("barrier").get(0);
        assertEquals("School", saved.get("railName"));
        assertEquals("1 Silom Road, Bangkok", saved.get("address"));
        // Latitude and radius reach the backend as strings. The radius is written as a decimal,
        // "1000.0".
        assertEquals("13.75", saved.get("latitude"));
        assertEquals("1000.0", saved.get("radius"));
        assertEquals("0111110", saved.get("weekTime"));
        assertEquals("07:00", saved.get("startHours"));
        assertEquals("17:00", saved.get("endHours"));
        // The list is reloaded on resume, which is how the new zone appears.
        resume(list);
        waitFor(() -> listView(list).getCount() == 1);
        assertTrue(texts(rows(listView(list)).get(0)).contains("School|1 Silom Road, Bangkok|1000 m|"));
    }

    @Test
    public void zoneIsShownThenSwitchedToEditingAndSavedWithANewRadius() {
        seedSchool();
        SecurityZoneListActivity list = open(1);
        clickRow(listView(list), 0);
        SecurityZoneSetActivity zone = next(list, SecurityZoneSetActivity.class);
        GoogleMap map = World.mapOf(zone.findViewById(R.id.sec_zone_layout_content));
        assertEquals(300, map.getCircles().get(0).getRadius(), 1e-9);
        assertEquals("07:00-17:00 , Mon Tue Wed Thu Fri ", World.text(zone, R.id.sec_zone_tv_repeat_time));
        // An existing zone opens read-only with the seek bar disabled. The right button switches
        // the editor to editing.
        assertFalse(zone.findViewById(R.id.sec_zone_seekbar_radius).isEnabled());

        zone.findViewById(R.id.act_abs_btn_right).performClick();
        assertTrue(zone.findViewById(R.id.sec_zone_seekbar_radius).isEnabled());
        ((SeekBar) zone.findViewById(R.id.sec_zone_seekbar_radius)).setProgress(400);
        save(zone, R.string.secourity_edit_succeed);
        assertEquals("600.0", backend.rows("barrier").get(0).get("radius"));
        // The edit keeps the zone's name and changes only the radius.
        assertEquals("School", backend.rows("barrier").get(0).get("railName"));
        resume(list);
        waitFor(() -> texts(rows(listView(list)).get(0)).contains("|600 m|"));
    }

    @Test
    public void zoneIsDeletedAfterAskingFirst() {
        seedSchool();
        SecurityZoneListActivity list = open(1);
        withText(rows(listView(list)).get(0), list.getString(R.string.sos_number_delete)).performClick();
        // Deletion waits for the dialog's delete button, then the empty-list layout returns.
        clickInDialog(list.getString(R.string.sos_number_delete));
        waitFor(() -> list.findViewById(R.id.noDataLayout).isShown());
        assertTrue(backend.rows("barrier").isEmpty());
    }
}
