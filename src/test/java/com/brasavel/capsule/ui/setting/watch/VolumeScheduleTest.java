/*
 * Tests volume schedules end to end. The list is started with the watch and user extras, and
 * schedules are added or edited in an editor started for a result. save hands the editor's result
 * back to the list, and the list then talks to the server. Seeds go straight into the backend's
 * volume table, and openList waits either for as many rows as were seeded or for the empty-state
 * layout. Assertions read the stored row, whose repeatExpression is a seven-character day mask
 * starting on Sunday, and the row texts joined by "|".
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.brasavel.capsule.R;
import com.brasavel.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Volume schedules (VolumeListActivity, VolumeAdapter, WatchVolumeSettingActivity), opened with the
 * watch and the user as the settings screens are, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeScheduleTest extends WatchSettingsWorld {

    private static final String LIST = "holderSchedule/volume/list";

    private VolumeListActivity openList() {
        VolumeListActivity list = start(VolumeListActivity.class);
        int n = backend.rows("volume").size();
        // n is read before the screen's request is answered. With nothing seeded the list never
        // gets a row, so the empty layout is the signal instead.
        waitFor(() -> n > 0 ? listView(list).getCount() == n : list.findViewById(R.id.noDataLayout).isShown());
        return list;
    }

    private void seed(String start, String end, String days, int volume) {
        // status true means the schedule starts switched on. volumeNum is seeded as an int, but
        // the tests read it back as a string after the app saves it.
        backend.insert("volume", row("holderId", holder.getHolderId(), "memberId", user.getId(), "volumeNum", volume,
                "startTime", start, "endTime", end, "repeatExpression", days, "status", true));
    }

    private static ListView listView(VolumeListActivity list) {
        return (ListView) list.findViewById(R.id.listView);
    }

    /** Opens the editor from the add button of the title bar. */
    private WatchVolumeSettingActivity add(VolumeListActivity list) {
        list.findViewById(R.id.act_abs_btn_right).performClick();
        return next(list, WatchVolumeSettingActivity.class);
    }

    private void save(WatchVolumeSettingActivity editor, VolumeListActivity list) {
        // The editor finishes at once with its result, and back then delivers that result to the
        // list. The save request is made by the list, which is why conflicts and network errors
        // appear on the list and not on the editor.
        editor.findViewById(R.id.act_abs_btn_right).performClick();
        back(editor, list);
    }

    @Test
    public void scheduleAddedInTheEditorIsListed() {
        VolumeListActivity list = openList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.noDataLayout).getVisibility());

        WatchVolumeSettingActivity editor = add(list);
        ((SeekBar) editor.findViewById(R.id.set2_volume_seekbar)).setProgress(2);
        // Checkboxes 1 to 5 are Monday to Friday, which gives the mask 0111110 asserted below.
        int[] weekdays = {R.id.set2_volume_chk1, R.id.set2_volume_chk2, R.id.set2_volume_chk3, R.id.set2_volume_chk4,
                R.id.set2_volume_chk5};
        for (int id : weekdays) {
            editor.findViewById(id).performClick();
        }
        editor.findViewById(R.id.set2_volume_time_layout).performClick();
        // The time picker dialog is found by its volume title. Its wheel items are half-hour steps
        // from 00:00, so item 15 is 15 × 30 = 450 min, 07:30, and item 24 is 720 min, 12:00.
        Dialog times = dialogWith(editor.getString(R.string.volume));
        ((WheelView) times.findViewById(R.id.start_time)).setCurrentItem(15);
        ((WheelView) times.findViewById(R.id.end_time)).setCurrentItem(24);
        times.findViewById(R.id.btn_add).performClick();
        // The editor shows the chosen range before it is saved.
        assertTrue(texts(editor).contains("07:30-12:00"));
        save(editor, list);
        waitFor(() -> listView(list).getCount() == 1);

        // On failure the message lists every request the backend received.
        assertEquals(backend.received().toString(), 1, backend.rows("volume").size());
        Map<String, Object> saved = backend.rows("volume").get(0);
        assertEquals("2", saved.get("volumeNum"));
        assertEquals("07:30", saved.get("startTime"));
        assertEquals("12:00", saved.get("endTime"));
        assertEquals("0111110", saved.get("repeatExpression"));
        String row = texts(rows(listView(list)).get(0));
        assertTrue(row, row.contains("|2|07:30-12:00|Weekdays|"));
    }

    @Test
    public void editedScheduleIsSavedAndShown() {
        // Mask 1000001 is Sunday and Saturday, at volume 5.
        seed("08:00", "12:00", "1000001", 5);
        VolumeListActivity list = openList();
        clickRow(listView(list), 0);
        WatchVolumeSettingActivity editor = next(list, WatchVolumeSettingActivity.class);
        assertTrue(texts(editor).contains(editor.getString(R.string.set2_volume_edit)));
        ((SeekBar) editor.findViewById(R.id.set2_volume_seekbar)).setProgress(0);
        // Checkbox 3 adds Wednesday, which turns 1000001 into 1001001.
        editor.findViewById(R.id.set2_volume_chk3).performClick();
        save(editor, list);
        // Waits on the new volume text, because the row count is 1 both before and after the save.
        waitFor(() -> texts(rows(listView(list)).get(0)).contains("|0|"));

        Map<String, Object> saved = backend.rows("volume").get(0);
        assertEquals("0", saved.get("volumeNum"));
        assertEquals("1001001", saved.get("repeatExpression"));
        String row = texts(rows(listView(list)).get(0));
        assertTrue(row, row.contains("|0|08:00-12:00|Sun Wed Sat"));
    }

    @Test
    public void switchingAScheduleOffTellsTheServer() {
        seed("08:00", "12:00", "1111111", 5);
        VolumeListActivity list = openList();
        View row = rows(listView(list)).get(0);
        // Tapping the switch alone sends the change, with no editor and no confirmation.
        row.findViewById(R.id.volume_list_chk_onoff).performClick();
        // The backend holds the status as the string false once the app has sent it.
        waitFor(() -> "false".equals(backend.rows("volume").get(0).get("status")));
    }

    @Test
    public void deletedScheduleLeavesTheList() {
        seed("08:00", "12:00", "1111111", 5);
        VolumeListActivity list = openList();
        // The row's delete button opens a confirmation dialog whose button has the same text.
        withText(rows(listView(list)).get(0), list.getString(R.string.sos_number_delete)).performClick();
        clickInDialog(list.getString(R.string.sos_number_delete));
        waitFor(() -> list.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);
        assertTrue(backend.rows("volume").isEmpty());
    }

    @Test
    public void overlappingScheduleIsRefusedByTheServerAndSaysSo() {
        // An 08:00-12:00 weekday schedule already exists. The new one is saved with the editor's
        // default times and Monday ticked, and the backend refuses it.
        seed("08:00", "12:00", "0111110", 5);
        VolumeListActivity list = openList();
        WatchVolumeSettingActivity editor = add(list);
        editor.findViewById(R.id.set2_volume_chk1).performClick();
        save(editor, list);
        waitFor(() -> shown().contains(list.getString(R.string.volume_conflict)));
        // Only the seeded row is stored.
        assertEquals(1, backend.rows("volume").size());
    }

    @Test
    public void scheduleSavedWhileTheServerCannotBeReachedSaysNetworkError() {
        VolumeListActivity list = openList();
        WatchVolumeSettingActivity editor = add(list);
        editor.findViewById(R.id.set2_volume_chk1).performClick();
        // The backend is stopped after the editor opens and before saving, so only the save
        // request fails.
        backend.stop();
        save(editor, list);
        waitFor(() -> shown().contains(list.getString(R.string.unknown_network_error)));
        // Nothing was added, so the empty layout is still shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.noDataLayout).getVisibility());
    }
}
