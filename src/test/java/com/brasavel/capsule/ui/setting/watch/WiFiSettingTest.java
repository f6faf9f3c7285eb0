/*
 * Drives the watch's Wi-Fi list screen through its dialogs and checks two things: the rows the
 * screen shows and the "wifi" rows the backend holds. Every test starts with open, which seeds
 * saved networks for the holder, starts the screen and waits until the first load has finished and
 * the list has settled. save fills and confirms whichever dialog is latest, so it must follow the
 * click that opened that dialog. The last test gives Robolectric's WifiManager a connection and
 * scan results so that the search path runs too.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;

/**
 * The watch's Wi-Fi networks (WiFiSettingActivity), opened with the watch as a settings screen is,
 * against the backend stand-in; the phone's own Wi-Fi is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiSettingTest extends WatchSettingsWorld {

    /**
     * Every seeded network gets the password "old", so any other value later in the backend was
     * written by the screen.
     */
    private WiFiSettingActivity open(String... saved) {
        for (String ssid : saved) {
            backend.insert("wifi", row("holderId", holder.getHolderId(), "ssid", ssid, "password", "old"));
        }
        WiFiSettingActivity screen = start(WiFiSettingActivity.class);
        // Waiting for exactly one "holderWifi/list" request and a hidden latest dialog means the
        // first load is over before any row is counted.
        waitFor(() -> backend.count("holderWifi/list") == 1 && !ShadowDialog.getLatestDialog().isShowing());
        // Both branches give saved.length + 1: one saved network gives 2 rows, none gives 1. The
        // list always carries one trailing row after the saved ones, and the tests click that
        // index to add a network by hand.
        waitFor(() -> list(screen).getCount() == (saved.length > 0 ? saved.length + 1 : 1));
        return screen;
    }

    private static ListView list(WiFiSettingActivity screen) {
        return (ListView) screen.findViewById(R.id.wifiList);
    }

    /** Fills the open network dialog and presses save. */
    private static void save(String ssid, String password) {
        // Because this always takes the latest dialog, calling save twice in a row refills the
        // same dialog, which the refusal test relies on after each refused save.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null ssid leaves the name field as the screen filled it, which is how a saved or
        // scanned network is edited with only its password typed.
        if (ssid != null) {
            ((EditText) dialog.findViewById(R.id.etSSID)).setText(ssid);
        }
        ((EditText) dialog.findViewById(R.id.etSSIDPWD)).setText(password);
        dialog.findViewById(R.id.btn_alert_right).performClick();
    }

    @Test
    public void savedNetworksAreListedAndOneIsAddedByHand() {
        WiFiSettingActivity screen = open("School");
        assertTrue(texts(rows(list(screen)).get(0)).contains("School"));

        // With one saved network, index 1 is the trailing add row; after the save, 3 rows are two
        // networks plus that row.
        clickRow(list(screen), 1);
        save("Home", "secret");
        waitFor(() -> list(screen).getCount() == 3);

        // Index 1 is the new network, because the seeded "School" is row 0.
        assertEquals("Home", backend.rows("wifi").get(1).get("ssid"));
        assertEquals("secret", backend.rows("wifi").get(1).get("password"));
        assertTrue(texts(rows(list(screen)).get(1)).contains("Home"));
    }

    @Test
    public void savedNetworkGetsANewPassword() {
        WiFiSettingActivity screen = open("School");
        clickRow(list(screen), 0);
        // A dialog opened from a saved row shows that network's name as its first text.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("School|"));
        save(null, "new-secret");
        // The update reaches the backend later, so it is waited for; the ssid stays "School"
        // because a null ssid left the field untouched.
        waitFor(() -> "new-secret".equals(backend.rows("wifi").get(0).get("password")));
        assertEquals("School", backend.rows("wifi").get(0).get("ssid"));
    }

    @Test
    public void savedNetworkIsDeletedAfterAskingFirst() {
        WiFiSettingActivity screen = open("School", "Home");
        ListView list = list(screen);
        // The long-click listener is called directly with row 0's view, and the confirmation must
        // appear before the delete button is pressed.
        list.getOnItemLongClickListener().onItemLongClick(list, rows(list).get(0), 0, 0);
        assertTrue(shown().contains(screen.getString(R.string.confirm_Delete)));
        clickInDialog(screen.getString(R.string.sos_number_delete));
        // Two networks plus the trailing row made 3; deleting one leaves 2.
        waitFor(() -> list.getCount() == 2);

        assertEquals(1, backend.rows("wifi").size());
        assertEquals("Home", backend.rows("wifi").get(0).get("ssid"));
        assertTrue(texts(rows(list).get(0)).contains("Home"));
    }

    @Test
    public void emptyDoubleAndFourthNetworksAreRefused() {
        WiFiSettingActivity screen = open("School", "Home");
        // With School and Home saved, index 2 is the add row.
        clickRow(list(screen), 2);
        save("", "x");
        assertEquals(screen.getString(R.string.wifi_setting_failed_ssid_empty), World.toast());
        save("School", "x");
        assertEquals(screen.getString(R.string.wifi_setting_failed_existed), World.toast());
        // An empty password is accepted for a network typed by hand, giving three networks plus
        // the trailing row, which is 4 rows.
        save("Park", "");
        waitFor(() -> list(screen).getCount() == 4);

        // A fourth network is refused, so three is the most the screen lets through, and the
        // backend still holds 3.
        clickRow(list(screen), 3);
        save("Library", "x");
        assertEquals(screen.getString(R.string.wifi_setting_failed_exceeded), World.toast());
        assertEquals(3, backend.rows("wifi").size());
    }

    @Test
    public void nearbyLockedNetworkFoundBySearchNeedsItsPassword() {
        // All of the phone's Wi-Fi data comes from the shadowed WifiManager: "Cafe" is connected,
        // "Library" is scanned with WPA2 capabilities and "Park" with "[ESS]" only.
        WifiManager wifi = (WifiManager) App.appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("Cafe");
        shadowOf(connected).setRssi(-45);
        shadowOf(wifi).setConnectionInfo(connected);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Library", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                ShadowScanResult.newInstance("Park", "00:11:22:33:44:66", "[ESS]", -80, 2437)));
        // With nothing saved, open waits for 1 row; after the search there are 4: Cafe, Library,
        // Park and the trailing row.
        WiFiSettingActivity screen = open();
        screen.findViewById(R.id.ivSearch).performClick();
        waitFor(() -> list(screen).getCount() == 4);

        // the connected network first; the others by signal, which Robolectric gives all the same
        List<View> rows = rows(list(screen));
        assertTrue(texts(rows.get(0)).startsWith("Cafe|"));
        // library is whichever of index 1 or 2 starts with "Library|", and 3 - library is the
        // other one (1 gives 2, 2 gives 1), so either order passes.
        int library = texts(rows.get(1)).startsWith("Library|") ? 1 : 2;
        assertTrue(texts(rows.get(3 - library)).startsWith("Park|"));
        // The lock icon shows for Cafe and Library and is gone for Park, whose capabilities carry
        // no security flag.
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.ivEncrypted).getVisibility());
        assertEquals(View.VISIBLE, rows.get(library).findViewById(R.id.ivEncrypted).getVisibility());
        assertEquals(View.GONE, rows.get(3 - library).findViewById(R.id.ivEncrypted).getVisibility());

        clickRow(list(screen), library);
        // A locked network found by the search refuses an empty password with its own toast,
        // unlike "Park" typed by hand in the refusal test.
        save(null, "");
        assertEquals(screen.getString(R.string.wifi_setting_failed_pwd_empty), World.toast());
        save(null, "books");
        waitFor(() -> backend.rows("wifi").size() == 1);
        assertEquals("Library", backend.rows("wifi").get(0).get("ssid"));
        assertEquals("books", backend.rows("wifi").get(0).get("password"));
    }
}
