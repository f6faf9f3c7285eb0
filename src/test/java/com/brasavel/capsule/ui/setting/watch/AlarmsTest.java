/*
 * Exercises the watch's alarm lists, with seed() inserting alarm rows for the current holder
 * straight into the backend. Each test opens a list, waits until it matches the backend through
 * loaded(), edits or deletes through the screens, then checks both the list and the stored rows.
 * The menu's list and SMSActivity share ClockSettingActivity as their editor, and save() returns
 * to whichever list opened it.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brasavel.capsule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Map;

/**
 * Alarms of the watch: ClockListActivity (the settings menu's "Alarm") with ClockSettingActivity,
 * and the second copy of the list (SMSActivity, which nothing opens: started with the menu's extras),
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends SettingsTab {

    /**
     * Builds today's date at hour:30 and stores both the millis and the "%02d:30" text. repeatFlag
     * is 0 only for "0000000". For example, seed("School", 7, "0111110") stores "07:30" with flag
     * 1 and returns the new alarmId.
     */
    private long seed(String name, int hour, String days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 30);
        return ((Number) backend.insert("alarm", row("holderId", holder.getHolderId(), "alarmName", name,
                "alarmTime", c.getTimeInMillis(), "alarmTimeStr", String.format("%02d:30", hour), "repeatFlag", days.equals("0000000") ? 0 : 1,
                "repeatExpression", days, "status", true)).get("alarmId")).longValue();
    }

    private static ListView listView(Activity list) {
        return (ListView) list.findViewById(R.id.listView);
    }

    private ClockListActivity openList() {
        settingsTab();
        return loaded(openMenu("Alarm", ClockListActivity.class));
    }

    /**
     * The row count is read before waiting. With rows present it waits for the list to show that
     * many; with none it waits for the empty view.
     */
    private <T extends Activity> T loaded(T list) {
        int n = backend.rows("alarm").size();
        waitFor(() -> n > 0 ? listView(list).getCount() == n : list.findViewById(R.id.noDataLayout).isShown());
        return list;
    }

    /**
     * Names the alarm, taps the title bar's save button and follows the editor back to the list
     * that opened it.
     */
    private void save(ClockSettingActivity editor, Activity list, String name) {
        ((EditText) editor.findViewById(R.id.clock_set_edt_tag)).setText(name);
        editor.findViewById(R.id.act_abs_btn_right).performClick();
        back(editor, list);
    }

    @Test
    public void alarmsAreListedAddedAndEdited() {
        seed("School", 7, "0111110");
        ClockListActivity list = openList();
        String first = texts(rows(listView(list)).get(0));
        // Seven days given as "0111110" are shown as "Weekdays".
        assertTrue(first, first.contains("07:30|School , Weekdays|"));

        list.findViewById(R.id.act_abs_btn_right).performClick();
        ClockSettingActivity editor = next(list, ClockSettingActivity.class);
        // A new alarm starts with no days, and chkN sets position N. Ticking chk0 and chk6
        // therefore gives "1000001" with repeatFlag 1.
        editor.findViewById(R.id.watch_set_rang_chk0).performClick();
        editor.findViewById(R.id.watch_set_rang_chk6).performClick();
        save(editor, list, "Football");
        waitFor(() -> listView(list).getCount() == 2);
        Map<String, String> sent = backend.lastParams("holderAlarm/create");
        assertEquals("1000001", sent.get("repeatExpression"));
        assertEquals("1", sent.get("repeatFlag"));
        assertEquals(2, backend.rows("alarm").size());

        // The row order is not fixed, so the test looks for School's row before tapping it.
        clickRow(listView(list), texts(rows(listView(list)).get(0)).contains("School") ? 0 : 1);
        editor = next(list, ClockSettingActivity.class);
        assertEquals("School", ((EditText) editor.findViewById(R.id.clock_set_edt_tag)).getText().toString());
        save(editor, list, "Swimming");
        waitFor(() -> texts(listView(list)).contains("Swimming , Weekdays"));
        // The edit changed the first row in place and did not add a third.
        assertEquals("Swimming", backend.rows("alarm").get(0).get("alarmName"));
        assertEquals("Football", backend.rows("alarm").get(1).get("alarmName"));
        assertEquals(2, listView(list).getCount());
    }

    @Test
    public void alarmIsSwitchedOffAndOnThenDeleted() {
        seed("School", 7, "1111111");
        ClockListActivity list = openList();
        // Each tap of the switch saves straight away. The backend stores the status as the text
        // "false" or "true".
        rows(listView(list)).get(0).findViewById(R.id.clock_list_chk_onoff).performClick();
        waitFor(() -> "false".equals(backend.rows("alarm").get(0).get("status")));
        rows(listView(list)).get(0).findViewById(R.id.clock_list_chk_onoff).performClick();
        waitFor(() -> "true".equals(backend.rows("alarm").get(0).get("status")));

        // The row's delete button opens a dialog whose confirm button has the same label.
        withText(rows(listView(list)).get(0), list.getString(R.string.sos_number_delete)).performClick();
        clickInDialog(list.getString(R.string.sos_number_delete));
        waitFor(() -> list.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);
        assertTrue(backend.rows("alarm").isEmpty());
    }

    @Test
    public void secondAlarmListAddsAndDeletes() {
        seed("School", 7, "1111111");
        // SMSActivity is started directly and shows "1111111" as "Every day". It adds and deletes
        // just like the menu's list.
        SMSActivity list = loaded(start(SMSActivity.class));
        assertTrue(texts(listView(list)).contains("07:30|School , Every day|"));
        list.findViewById(R.id.act_abs_btn_right).performClick();
        save(next(list, ClockSettingActivity.class), list, "Piano");
        waitFor(() -> listView(list).getCount() == 2);
        assertEquals("Piano", backend.rows("alarm").get(1).get("alarmName"));

        withText(rows(listView(list)).get(0), list.getString(R.string.sos_number_delete)).performClick();
        clickInDialog(list.getString(R.string.sos_number_delete));
        waitFor(() -> listView(list).getCount() == 1);
        assertEquals(1, backend.rows("alarm").size());
    }
}
