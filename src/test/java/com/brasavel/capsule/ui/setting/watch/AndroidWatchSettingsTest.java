/*
 * Checks the settings tab for a holder whose deviceType() is "21": which menu entries the admin
 * and a follower see, and that the admin's switch screens save each item to the holderSet row.
 * Where a test inserts a holderSet row first, its screen must show those values before any click.
 * The class-mode test fills and saves the form, then reopens it to check the read-back.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.setting.ForbidVideoActivity;
import com.brasavel.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/**
 * The settings tab for an Android watch (K8C): its menu for the admin and for a follower, and the
 * screens the admin's menu opens, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidWatchSettingsTest extends SettingsTab {

    @Override
    protected String deviceType() {
        return "21";
    }

    /**
     * This reads the first holderSet row, so tests that use it insert one first; otherwise get(0)
     * throws.
     */
    private Map<String, Object> holderSet() {
        return backend.rows("holderSet").get(0);
    }

    /** The check box of a settings row. */
    static CheckBox box(Activity act, int row) {
        ViewGroup stv = (ViewGroup) act.findViewById(row);
        for (int i = 0; i < stv.getChildCount(); i++) {
            if (stv.getChildAt(i) instanceof CheckBox) {
                return (CheckBox) stv.getChildAt(i);
            }
        }
        throw new AssertionError("no box");
    }

    @Test
    public void menuHoldsTheAndroidWatchsScreensForItsAdminOnly() {
        settingsTab();
        // The admin sees nine entries and a follower only three, the last of them with no label.
        // The watch-setting row is hidden for both.
        assertEquals(Arrays.asList("Family members", "Location history", "Alarm", "Watch friends", "Class mode",
                "Call restrictions", "Block video calls", "Watch messages", "Remote shutdown"), menu());
        assertEquals(View.GONE, main.findViewById(R.id.stvWatchSetting).getVisibility());

        settingsTab(follower());
        assertEquals(Arrays.asList("Family members", "Location history", ""), menu());
        assertEquals(View.GONE, main.findViewById(R.id.stvWatchSetting).getVisibility());
    }

    /** The box shows what the watch has, then switches it off and on again. */
    private void switchOffAndOn(String label, Class<? extends Activity> screen, String item) {
        // Waits until the box shows the stored true. Each click then saves, and the backend row
        // must follow it off and back on.
        Activity act = openMenu(label, screen);
        CheckBox box = (CheckBox) act.findViewById(R.id.shutdown_chk_onoff);
        waitFor(box::isChecked);
        box.performClick();
        waitFor(() -> Boolean.FALSE.equals(holderSet().get(item)));
        box.performClick();
        waitFor(() -> Boolean.TRUE.equals(holderSet().get(item)));
    }

    @Test
    public void forbidVideoAndShutdownSwitchesAreSavedOnTheWatch() {
        // Both items start true, so both boxes must start checked.
        backend.insert("holderSet", row("holderId", holder.getHolderId(), "forbidVideoCall", true, "prohibitShutdown", true));
        settingsTab();
        switchOffAndOn("Block video calls", ForbidVideoActivity.class, "forbidVideoCall");
        // Each switch sends its own itemFlag: "8" for video calls here and "7" for shutdown below.
        assertEquals("8", backend.lastParams("holderSet/update").get("itemFlag"));
        switchOffAndOn("Remote shutdown", shutdownActivity.class, "prohibitShutdown");
        assertEquals("7", backend.lastParams("holderSet/update").get("itemFlag"));
    }

    @Test
    public void callLimitShowsTheWatchsStateAndSwitchesIt() {
        backend.insert("holderSet", row("holderId", holder.getHolderId(), "refusePhone", true));
        settingsTab();
        WatchSettingActivity act = openMenu("Call restrictions", WatchSettingActivity.class);
        // The box starts checked from refusePhone. This device's screen hides the timezone and
        // automatic-answer rows.
        waitFor(() -> box(act, R.id.stvRefuseUnkown).isChecked());
        assertFalse(act.findViewById(R.id.stvTimezone).isShown());
        assertFalse(act.findViewById(R.id.stvAutomaticAnswer).isShown());
        box(act, R.id.stvRefuseUnkown).performClick();
        waitFor(() -> Boolean.FALSE.equals(holderSet().get("refusePhone")));
        // Unchecking saves refusePhone as false with itemFlag "4".
        assertEquals("4", backend.lastParams("holderSet/update").get("itemFlag"));
    }

    @Test
    public void classModeIsSavedAndReadBack() {
        settingsTab();
        WatchSetTimeRangeActivity act = openMenu("Class mode", WatchSetTimeRangeActivity.class);
        // Waits for the class-time load before editing, so the loaded values do not land over the
        // edits.
        loaded("holderSchedule/getClassTime", 1);
        ((CheckBox) act.findViewById(R.id.set1_range_status)).performClick();
        act.findViewById(R.id.set1_range_am_layout).performClick();
        Dialog times = dialogWith(act.getString(R.string.set1_range_am));
        ((WheelView) times.findViewById(R.id.start_time)).setCurrentItem(8);
        ((WheelView) times.findViewById(R.id.end_time)).setCurrentItem(11);
        times.findViewById(R.id.btn_add).performClick();
        // Ticking chk0 clears the first day, so the stored expression becomes "0111111". The
        // afternoon keeps its "12:00-24:00" and is never touched.
        act.findViewById(R.id.set1_range_chk0).performClick();
        act.findViewById(R.id.act_abs_btn_right).performClick();
        waitFor(act::isFinishing);
        Map<String, Object> saved = backend.rows("classTime").get(0);
        assertEquals("true", saved.get("status"));
        assertEquals("08:00-11:00", saved.get("amSec"));
        assertEquals("12:00-24:00", saved.get("pmSec"));
        assertEquals("0111111", saved.get("repeatExpression"));

        WatchSetTimeRangeActivity again = openMenu("Class mode", WatchSetTimeRangeActivity.class);
        // On reopening, the switch, the morning range and the days are read back from what was
        // saved.
        waitFor(() -> ((CheckBox) again.findViewById(R.id.set1_range_status)).isChecked());
        assertEquals("08:00-11:00", ((TextView) again.findViewById(R.id.set1_range_am)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.set1_range_chk0)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.set1_range_chk1)).isChecked());
    }
}
