package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.setting.ForbidVideoActivity;
import com.brasavel.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The watch's own settings screens against the backend stand-in: the switches kept in holderSet
 * (forbid video, shutdown), movement reminder and scene mode.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends Set1World {

    private Map<String, Object> holderSet() {
        return backend.rows("holderSet").isEmpty() ? row() : backend.rows("holderSet").get(0);
    }

    /** The box shows what the watch has, then switches it off and on again. */
    private void switchOffAndOn(Class<? extends Activity> screen, String item) {
        Activity act = start(screen);
        CheckBox box = (CheckBox) act.findViewById(R.id.shutdown_chk_onoff);
        waitFor(box::isChecked);
        box.performClick();
        waitFor(() -> Boolean.FALSE.equals(holderSet().get(item)));
        box.performClick();
        waitFor(() -> Boolean.TRUE.equals(holderSet().get(item)));
    }

    @Test
    public void forbidVideoAndShutdownSwitchesAreSavedOnTheWatch() {
        watch("21", true);
        backend.insert("holderSet", row("holderId", holder.getHolderId(), "forbidVideoCall", true, "prohibitShutdown", true));
        switchOffAndOn(ForbidVideoActivity.class, "forbidVideoCall");
        assertEquals("8", backend.lastParams("holderSet/update").get("itemFlag"));
        switchOffAndOn(shutdownActivity.class, "prohibitShutdown");
        assertEquals("7", backend.lastParams("holderSet/update").get("itemFlag"));
    }

    @Test
    public void movementReminderAndQuietTimeAreSent() {
        watch("1", true);
        SportRemindActivity act = start(SportRemindActivity.class);
        act.findViewById(R.id.ck_sport).performClick();
        waitFor(() -> "true".equals(backend.rows("holder").get(0).get("isMoveRemind")));
        waitFor(() -> shown().contains(act.getString(R.string.sos_set_succeed)));
        assertEquals("true", DBAdapter.getHolderById(App.appContext, holder.getHolderId()).getIsMoveRemind());

        act.findViewById(R.id.ck_static).performClick();
        waitFor(() -> "true".equals(backend.rows("holder").get(0).get("staticOpen")));
        act.findViewById(R.id.static_time_layout).performClick();
        Dialog times = dialogWith(act.getString(R.string.notification_static_time));
        ((WheelView) times.findViewById(R.id.start_time)).setCurrentItem(22);
        ((WheelView) times.findViewById(R.id.end_time)).setCurrentItem(7);
        times.findViewById(R.id.btn_add).performClick();
        assertEquals("22:00-07:00 (next day)", ((TextView) act.findViewById(R.id.tv_static_time)).getText().toString());
        waitFor(() -> "07:00".equals(backend.rows("holder").get(0).get("endHours")));
        assertEquals("22:00", backend.rows("holder").get(0).get("startHours"));
    }

    @Test
    public void sceneModeChosenIsSentAndKept() {
        watch("1", true);
        SceneModeActivity act = start(SceneModeActivity.class);
        act.findViewById(R.id.ll_vibration).performClick();
        act.findViewById(R.id.act_abs_btn_right).performClick();
        waitFor(act::isFinishing);
        assertEquals("2", backend.lastParams("holder/setAudioTypes").get("audioTypes"));
        assertEquals("2", DBAdapter.getHolderById(App.appContext, holder.getHolderId()).getAduiotype());
    }

    /** The check box of a settings row. */
    private static CheckBox box(Activity act, int row) {
        ViewGroup stv = (ViewGroup) act.findViewById(row);
        for (int i = 0; i < stv.getChildCount(); i++) {
            if (stv.getChildAt(i) instanceof CheckBox) {
                return (CheckBox) stv.getChildAt(i);
            }
        }
        throw new AssertionError("no box");
    }

    private WatchSettingActivity openWatchSetting() {
        WatchSettingActivity act = start(WatchSettingActivity.class);
        waitForRequests("holderSet/listTimeZone", 1);
        return act;
    }

    @Test
    public void autoAnswerOfAGen2WatchIsSwitchedOff() {
        watch("18", true);
        WatchSettingActivity act = openWatchSetting();
        assertTrue(act.findViewById(R.id.stvFallOffReminder).isShown());
        // the holder's answer 0 is auto answer on
        assertTrue(box(act, R.id.stvAutomaticAnswer).isChecked());
        box(act, R.id.stvAutomaticAnswer).performClick();
        waitFor(() -> Boolean.FALSE.equals(holderSet().get("answer")));
        assertEquals("0", backend.lastParams("holderSet/update").get("itemFlag"));
    }

    @Test
    public void androidWatchShowsItsCallLimitFromTheServerAndSwitchesIt() {
        watch("21", true);
        backend.insert("holderSet", row("holderId", holder.getHolderId(), "refusePhone", true));
        WatchSettingActivity act = openWatchSetting();
        waitFor(() -> box(act, R.id.stvRefuseUnkown).isChecked());
        assertFalse(act.findViewById(R.id.stvTimezone).isShown());
        assertFalse(act.findViewById(R.id.stvAutomaticAnswer).isShown());
        box(act, R.id.stvRefuseUnkown).performClick();
        waitFor(() -> Boolean.FALSE.equals(holderSet().get("refusePhone")));
    }

    @Test
    public void timeZoneChosenIsSentAndShown() {
        watch("18", true);
        WatchSettingActivity act = openWatchSetting();
        act.findViewById(R.id.stvTimezone).performClick();
        Dialog dialog = dialogWith(act.getString(R.string.ok));
        WheelView wheel = (WheelView) dialog.findViewById(R.id.wv_choose);
        int i = 0;
        while (!wheel.getAdapter().getItem(i).endsWith("(GMT+07:00)")) {
            i++;
        }
        String zone = wheel.getAdapter().getItem(i);
        wheel.setCurrentItem(i);
        dialog.findViewById(R.id.setting_ok).performClick();
        waitFor(() -> zone.equals(backend.rows("holder").get(0).get("timeZone")));
        waitFor(() -> texts(act.findViewById(R.id.stvTimezone)).contains("GMT+07:00"));
        assertEquals(zone, DBAdapter.getHolderById(App.appContext, holder.getHolderId()).getTimeZone());
    }

    /** Opens class or care time from its row, saves it on with a morning range and no Sunday. */
    private void saveTimeRange(WatchSettingActivity settings, int rowId, String table) {
        settings.findViewById(rowId).performClick();
        WatchSetTimeRangeActivity act = next(settings, WatchSetTimeRangeActivity.class);
        waitForRequests(table.equals("classTime") ? "holderSchedule/getClassTime" : "holderSchedule/getConcernTime", 1);
        ((CheckBox) act.findViewById(R.id.set1_range_status)).performClick();
        act.findViewById(R.id.set1_range_am_layout).performClick();
        Dialog times = dialogWith(act.getString(R.string.set1_range_am));
        ((WheelView) times.findViewById(R.id.start_time)).setCurrentItem(8);
        ((WheelView) times.findViewById(R.id.end_time)).setCurrentItem(11);
        times.findViewById(R.id.btn_add).performClick();
        act.findViewById(R.id.set1_range_chk0).performClick();
        act.findViewById(R.id.act_abs_btn_right).performClick();
        waitFor(act::isFinishing);
        back(act, settings);
        Map<String, Object> saved = backend.rows(table).get(0);
        assertEquals("true", saved.get("status"));
        assertEquals("08:00-11:00", saved.get("amSec"));
        assertEquals("12:00-24:00", saved.get("pmSec"));
        assertEquals("0111111", saved.get("repeatExpression"));
        assertTrue(texts(settings.findViewById(rowId)).contains("|" + settings.getString(R.string.opened) + "|"));

        settings.findViewById(rowId).performClick();
        WatchSetTimeRangeActivity again = next(settings, WatchSetTimeRangeActivity.class);
        waitFor(() -> ((CheckBox) again.findViewById(R.id.set1_range_status)).isChecked());
        assertEquals("08:00-11:00", ((TextView) again.findViewById(R.id.set1_range_am)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.set1_range_chk0)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.set1_range_chk1)).isChecked());
    }

    @Test
    public void classTimeAndCareTimeAreSavedAndReadBack() {
        watch("15", true);
        WatchSettingActivity settings = openWatchSetting();
        saveTimeRange(settings, R.id.stvDisableInClass, "classTime");
        saveTimeRange(settings, R.id.stvSpecialTime, "concernTime");
        assertEquals("3", backend.rows("concernTime").get(0).get("frequency"));
    }

    @Test
    public void locationModeIsSavedAndTrackingPreparesTheSmsToTheWatch() {
        watch("1", true);
        holderRow.put("frequency", 1);
        LocationModeActivity act = start(LocationModeActivity.class);
        waitForRequests("holder/detail.json", 1);
        waitFor(() -> act.findViewById(R.id.iv_frequency_nomal).isShown());
        act.findViewById(R.id.ll_frequency_quick).performClick();
        act.findViewById(R.id.act_abs_btn_right).performClick();
        waitFor(act::isFinishing);
        assertEquals("2", backend.lastParams("holder/frequency.json").get("frequency"));
        assertEquals("2", backend.rows("holder").get(0).get("frequency"));
        assertEquals(2, DBAdapter.getHolderById(App.appContext, holder.getHolderId()).getFrequency());

        LocationModeActivity track = start(LocationModeActivity.class);
        waitFor(() -> track.findViewById(R.id.iv_frequency_quick).isShown());
        track.findViewById(R.id.ll_track).performClick();
        track.findViewById(R.id.act_abs_btn_right).performClick();
        waitFor(track::isFinishing);
        assertEquals("3", backend.rows("holder").get(0).get("frequency"));
        Intent sms = shadowOf(track).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0890000001", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.matches("\\d{6},u_sms_tracking,0811111111"));
    }
}
