/*
 * Drives a gen-1 watch's settings screens under Robolectric and checks that each change reaches
 * the test backend's holder row and, where it matters, the local database copy. Every test goes
 * through watchSetting, which opens the admin's settings tab, checks the menu and clicks into
 * WatchSettingActivity. From there a row opens the sub-screen under test. Server replies arrive
 * asynchronously, so results are polled with waitFor instead of being asserted straight after a
 * click. Where a screen must start from a known state, that state is written first through
 * SWHttpApi by World.call, before the screen loads it.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The watch-settings screen of a gen-1 watch (Candy) and the screens its rows open: movement
 * reminder, scene mode and location mode, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Gen1WatchSettingsTest extends SettingsTab {

    /**
     * Gives SettingsTab's setup the device type "1". This is what produces the gen-1 menu asserted
     * in watchSetting.
     */
    @Override
    protected String deviceType() {
        return "1";
    }

    /**
     * Shared entry for every test, so a change to the gen-1 menu fails all of them at the first
     * step. The third menu entry is blank here, where a gen-2 watch shows "Alarm".
     */
    private WatchSettingActivity watchSetting() {
        settingsTab();
        assertEquals(Arrays.asList("Family members", "Location history", ""), menu());
        return openRow(R.id.stvWatchSetting, WatchSettingActivity.class);
    }

    @Test
    public void movementReminderAndQuietTimeAreSent() {
        WatchSettingActivity settings = watchSetting();
        // The motion-reminder row starts SportRemindActivity, which opened() picks up from the
        // settings screen.
        settings.findViewById(R.id.stvMotionReminder).performClick();
        SportRemindActivity act = opened(settings, SportRemindActivity.class);
        // Waits on the backend row rather than on the checkbox, because the checkbox changes
        // before the request is answered.
        act.findViewById(R.id.ck_sport).performClick();
        waitFor(() -> "true".equals(backend.rows("holder").get(0).get("isMoveRemind")));
        waitFor(() -> shown().contains(act.getString(R.string.sos_set_succeed)));
        // Checked only after the success message has shown, so the screen has had the reply and
        // written the local holder by then.
        assertEquals("true", DBAdapter.getHolderById(App.appContext, holder.getHolderId()).getIsMoveRemind());

        act.findViewById(R.id.ck_static).performClick();
        waitFor(() -> "true".equals(backend.rows("holder").get(0).get("staticOpen")));
        // The quiet-time dialog is found by its title string, not by an id.
        act.findViewById(R.id.static_time_layout).performClick();
        Dialog times = dialogWith(act.getString(R.string.notification_static_time));
        ((WheelView) times.findViewById(R.id.start_time)).setCurrentItem(22);
        ((WheelView) times.findViewById(R.id.end_time)).setCurrentItem(7);
        // Start item 22 and end item 7 map to hours 22:00 and 07:00. Because the end comes before
        // the start, the label gains " (next day)".
        times.findViewById(R.id.btn_add).performClick();
        assertEquals("22:00-07:00 (next day)", ((TextView) act.findViewById(R.id.tv_static_time)).getText().toString());
        // Once endHours has arrived, startHours is read straight from the same row without a
        // second wait.
        waitFor(() -> "07:00".equals(backend.rows("holder").get(0).get("endHours")));
        assertEquals("22:00", backend.rows("holder").get(0).get("startHours"));
    }

    @Test
    public void quietTimeWithoutAStartHourOpensTheMovementReminderAsTheWholeDay() {
        // Quiet time is stored as off ("0") with an empty start hour and an end of "07:00" before
        // the screen exists. SportRemindActivity therefore reads this state on first load.
        World.call(cb -> SWHttpApi.setStaticOpen(cb, holder.getHolderId(), "0", "", "07:00"));
        WatchSettingActivity settings = watchSetting();
        settings.findViewById(R.id.stvMotionReminder).performClick();
        SportRemindActivity act = opened(settings, SportRemindActivity.class);
        // An empty start hour is shown as the whole day, not as "-07:00".
        assertEquals("00:00-23:59", ((TextView) act.findViewById(R.id.tv_static_time)).getText().toString());
    }

    @Test
    public void sceneModeChosenIsSentAndShown() {
        WatchSettingActivity settings = watchSetting();
        settings.findViewById(R.id.stvSceneMode).performClick();
        SceneModeActivity act = opened(settings, SceneModeActivity.class);
        // Vibration is chosen and then saved with the title bar's right button. The screen
        // finishes only after the save, so waiting for isFinishing waits for the reply.
        act.findViewById(R.id.ll_vibration).performClick();
        act.findViewById(R.id.act_abs_btn_right).performClick();
        waitFor(act::isFinishing);
        // Vibration travels as audioTypes "2", and the same "2" lands in the local holder's
        // getAduiotype.
        assertEquals("2", backend.lastParams("holder/setAudioTypes").get("audioTypes"));
        assertEquals("2", DBAdapter.getHolderById(App.appContext, holder.getHolderId()).getAduiotype());

        // Reopening reads the mode back, so the vibration check mark must be the one shown.
        settings.findViewById(R.id.stvSceneMode).performClick();
        SceneModeActivity again = opened(settings, SceneModeActivity.class);
        assertTrue(again.findViewById(R.id.iv_vibration).isShown());
    }

    @Test
    public void locationModeIsSavedAndTrackingPreparesTheSmsToTheWatch() {
        // The SIM number seeded here is where the tracking SMS is later addressed.
        World.call(cb -> SWHttpApi.updateSim(cb, holder.getHolderId(), "0890000001"));
        // Frequency 1 makes the screen open on the normal mode, checked at iv_frequency_nomal.
        World.call(cb -> SWHttpApi.setFrequency(cb, String.valueOf(holder.getHolderId()), String.valueOf(user.getId()), 1));
        WatchSettingActivity settings = watchSetting();
        settings.findViewById(R.id.stvLocationMode).performClick();
        LocationModeActivity act = opened(settings, LocationModeActivity.class);
        // The detail is fetched on every opening of the screen, so the expected count is 1 here
        // and 2 on the second opening.
        loaded("holder/detail.json", 1);
        assertTrue(act.findViewById(R.id.iv_frequency_nomal).isShown());
        // Quick mode is frequency 2. It is sent as a request parameter, stored as a string in the
        // backend row and stored as an int in the local holder.
        act.findViewById(R.id.ll_frequency_quick).performClick();
        act.findViewById(R.id.act_abs_btn_right).performClick();
        waitFor(act::isFinishing);
        assertEquals("2", backend.lastParams("holder/frequency.json").get("frequency"));
        assertEquals("2", backend.rows("holder").get(0).get("frequency"));
        assertEquals(2, DBAdapter.getHolderById(App.appContext, holder.getHolderId()).getFrequency());

        settings.findViewById(R.id.stvLocationMode).performClick();
        LocationModeActivity track = opened(settings, LocationModeActivity.class);
        loaded("holder/detail.json", 2);
        assertTrue(track.findViewById(R.id.iv_frequency_quick).isShown());
        // Track mode is frequency 3. Besides saving, it starts an SMS intent to the watch's SIM.
        track.findViewById(R.id.ll_track).performClick();
        track.findViewById(R.id.act_abs_btn_right).performClick();
        waitFor(track::isFinishing);
        assertEquals("3", backend.rows("holder").get(0).get("frequency"));
        Intent sms = shadowOf(track).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0890000001", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The body is a six-digit field, then "u_sms_tracking", then the admin's account with "$"
        // in place of "@". The regex escapes that "$".
        assertTrue(body, body.matches("\\d{6},u_sms_tracking,mum\\$example.com"));
    }
}
