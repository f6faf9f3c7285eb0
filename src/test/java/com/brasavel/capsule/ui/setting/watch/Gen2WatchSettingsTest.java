/*
 * Drives the settings tab of a gen-2 watch and its WatchSettingActivity under Robolectric, against
 * the test backend. watchSetting checks the admin menu, which ends in "Alarm". It also waits until
 * the server's zone list is cached in Hawk, because the time-zone dialog is built from that cache.
 * The auto-answer switch is checked three ways: the holderSet/update request, its state after a
 * resume, and its rollback when the backend is stopped. The time-zone and care-time tests follow a
 * choice from a wheel dialog to the stored row and back to the screen. Finally, a follower's tab
 * hides the watch-setting row.
 */
package com.brasavel.capsule.ui.setting.watch;

import static com.brasavel.capsule.ui.setting.watch.AndroidWatchSettingsTest.box;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.widget.wheel.WheelView;
import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/**
 * The settings tab for a gen-2 watch (K1): its menu and the watch-settings screen of the admin,
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Gen2WatchSettingsTest extends SettingsTab {

    /**
     * Every gen-2 test starts here. If it did not wait for the cached zone list, the time-zone
     * dialog could open with an empty wheel.
     */
    private WatchSettingActivity watchSetting() {
        settingsTab();
        assertEquals(Arrays.asList("Family members", "Location history", "Alarm"), menu());
        WatchSettingActivity act = openRow(R.id.stvWatchSetting, WatchSettingActivity.class);
        // the zone list the server gave is kept for the dialog
        waitFor(() -> Hawk.contains("timeZoneList"));
        return act;
    }

    @Test
    public void autoAnswerIsSwitchedOffAndAFollowerHasNoWatchSettings() {
        WatchSettingActivity act = watchSetting();
        // the holder's answer 0 is auto answer on
        assertTrue(box(act, R.id.stvAutomaticAnswer).isChecked());
        // Turning the switch off writes the holderSet row. The poll checks isEmpty first, since
        // the row does not exist until the reply and get(0) on an empty list would throw.
        box(act, R.id.stvAutomaticAnswer).performClick();
        waitFor(() -> !backend.rows("holderSet").isEmpty() && Boolean.FALSE.equals(backend.rows("holderSet").get(0).get("answer")));
        // The switch is sent as item flag "0" of holderSet/update.
        assertEquals("0", backend.lastParams("holderSet/update").get("itemFlag"));

        // Reopening as a follower blanks the third menu entry and hides the watch-setting row
        // entirely.
        settingsTab(follower());
        assertEquals(Arrays.asList("Family members", "Location history", ""), menu());
        assertEquals(View.GONE, main.findViewById(R.id.stvWatchSetting).getVisibility());
    }

    @Test
    public void autoAnswerSwitchedOffStaysOffWhenTheScreenComesBack() {
        WatchSettingActivity act = watchSetting();
        box(act, R.id.stvAutomaticAnswer).performClick();
        waitFor(() -> !backend.rows("holderSet").isEmpty() && Boolean.FALSE.equals(backend.rows("holderSet").get(0).get("answer")));
        // the reply has come back: the progress box is gone
        waitFor(() -> World.hud().isEmpty());
        // The resume must not reload the old "on" state. That is why it runs only after the reply
        // has been handled.
        resume(act);
        assertFalse("auto answer is on again", box(act, R.id.stvAutomaticAnswer).isChecked());
    }

    @Test
    public void aSwitchTheServerCannotBeReachedForGoesBack() {
        WatchSettingActivity act = watchSetting();
        // With the backend stopped, the click is shown at once as unchecked, then put back to
        // checked when the request fails, and a failure message follows.
        backend.stop();
        box(act, R.id.stvAutomaticAnswer).performClick();
        assertFalse(box(act, R.id.stvAutomaticAnswer).isChecked());
        waitFor(() -> box(act, R.id.stvAutomaticAnswer).isChecked());
        waitFor(() -> shown().contains(act.getString(R.string.message_operation_failed)));
    }

    @Test
    public void timeZoneChosenIsSentAndShown() {
        WatchSettingActivity act = watchSetting();
        act.findViewById(R.id.stvTimezone).performClick();
        Dialog dialog = dialogWith(act.getString(R.string.holderdetail_time_zone_title));
        WheelView wheel = (WheelView) dialog.findViewById(R.id.wv_choose);
        // The index is found by label, so the test does not depend on the order of the server's
        // list.
        int i = 0;
        while (!wheel.getAdapter().getItem(i).endsWith("(GMT+07:00)")) {
            i++;
        }
        String zone = wheel.getAdapter().getItem(i);
        wheel.setCurrentItem(i);
        dialog.findViewById(R.id.setting_ok).performClick();
        // The whole wheel label is stored as timeZone, and the settings row shows at least its
        // "GMT+07:00" part.
        waitFor(() -> zone.equals(backend.rows("holder").get(0).get("timeZone")));
        waitFor(() -> texts(act.findViewById(R.id.stvTimezone)).contains("GMT+07:00"));
        assertEquals(zone, DBAdapter.getHolderById(App.appContext, holder.getHolderId()).getTimeZone());
    }

    @Test
    public void careTimeIsSavedAndReadBack() {
        WatchSettingActivity settings = watchSetting();
        settings.findViewById(R.id.stvSpecialTime).performClick();
        WatchSetTimeRangeActivity act = next(settings, WatchSetTimeRangeActivity.class);
        // The screen fetches the stored care time first. Until then the afternoon range would not
        // show its default of "12:00-24:00".
        loaded("holderSchedule/getConcernTime", 1);
        assertEquals("12:00-24:00", ((TextView) act.findViewById(R.id.set1_range_pm)).getText().toString());
        ((CheckBox) act.findViewById(R.id.set1_range_status)).performClick();
        act.findViewById(R.id.set1_range_pm_layout).performClick();
        Dialog times = dialogWith(act.getString(R.string.set1_range_pm));
        ((WheelView) times.findViewById(R.id.start_time)).setCurrentItem(3);
        ((WheelView) times.findViewById(R.id.end_time)).setCurrentItem(6);
        times.findViewById(R.id.btn_add).performClick();
        // Unticking the seventh day turns the last character of the repeat expression to 0, giving
        // "1111110".
        act.findViewById(R.id.set1_range_chk6).performClick();
        act.findViewById(R.id.act_abs_btn_right).performClick();
        waitFor(act::isFinishing);
        // Returning to the settings screen refreshes its care-time row, which must then read as
        // opened.
        back(act, settings);
        Map<String, Object> saved = backend.rows("concernTime").get(0);
        assertEquals("true", saved.get("status"));
        assertEquals("15:00-18:00", saved.get("pmSec"));
        assertEquals("1111110", saved.get("repeatExpression"));
        // Frequency "3" is saved although the test never sets it.
        assertEquals("3", saved.get("frequency"));
        assertTrue(texts(settings.findViewById(R.id.stvSpecialTime)).contains("|" + settings.getString(R.string.opened) + "|"));

        settings.findViewById(R.id.stvSpecialTime).performClick();
        WatchSetTimeRangeActivity again = next(settings, WatchSetTimeRangeActivity.class);
        // The checkbox is polled because the saved state is fetched again when the screen reopens.
        waitFor(() -> ((CheckBox) again.findViewById(R.id.set1_range_status)).isChecked());
        assertEquals("15:00-18:00", ((TextView) again.findViewById(R.id.set1_range_pm)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.set1_range_chk6)).isChecked());
    }
}
