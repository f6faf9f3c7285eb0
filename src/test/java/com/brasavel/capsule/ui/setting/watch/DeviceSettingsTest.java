package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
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
}
