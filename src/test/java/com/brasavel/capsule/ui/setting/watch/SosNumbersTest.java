/*
 * Tests the family and SOS number list and its add form against the backend. Each test seeds
 * familyNumber rows, opens the list with the watch and user extras, and waits for the row count
 * and for the loading text to clear before acting. The list shows the watch's members as well as
 * the numbers, so open is given counts such as 1, 2, 3 and 20 that include them. Results are
 * checked both in the backend's tables and in the row texts.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The watch's SOS and family numbers (FamilyNumberActivity, opened with the watch and the user, and
 * AddFamilyNumberActivity), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SosNumbersTest extends WatchSettingsWorld {

    /**
     * rows is every entry expected, members included. Waiting on the loading text as well makes
     * sure the request has finished, not just that the count matches.
     */
    private FamilyNumberActivity open(int rows) {
        FamilyNumberActivity list = start(FamilyNumberActivity.class);
        waitFor(() -> listView(list).getCount() == rows && !shown().contains(list.getString(R.string.loading)));
        return list;
    }

    private static ListView listView(FamilyNumberActivity list) {
        return (ListView) list.findViewById(R.id.listView);
    }

    /**
     * Adds a number for the setup watch directly in the backend, before the list is opened, so the
     * list's first request returns it.
     */
    private void seed(String name, String mobile) {
        backend.insert("familyNumber", row("holderId", holder.getHolderId(), "name", name, "mobile", mobile));
    }

    /**
     * Clicks OK and returns the last toast, which the form uses to say which field is missing;
     * after a valid entry the returned value is not used.
     */
    private static String ok(AddFamilyNumberActivity form) {
        form.findViewById(R.id.btn_ok).performClick();
        return World.toast();
    }

    @Test
    public void numbersAreListedAndOneIsAdded() {
        FamilyNumberActivity list = open(1);
        assertTrue(texts(rows(listView(list)).get(0)).contains("Mum|Admin|mum$example.com|"));

        list.findViewById(R.id.act_abs_btn_right).performClick();
        AddFamilyNumberActivity form = next(list, AddFamilyNumberActivity.class);
        // With both fields empty the name is asked for first, and once the name is filled in the
        // number is asked for.
        assertEquals(form.getString(R.string.add_sos_input_name), ok(form));
        ((EditText) form.findViewById(R.id.et_name)).setText("Grandpa");
        assertEquals(form.getString(R.string.add_sos_input_number), ok(form));
        ((EditText) form.findViewById(R.id.et_phone)).setText("0899123");
        ok(form);
        waitFor(form::isFinishing);
        // The form finished with a result, and handing it to the list is what lets the list show
        // the new entry as a second row.
        back(form, list);
        waitFor(() -> listView(list).getCount() == 2);

        // Index 0 is the only familyNumber row; the member shown first in the list is not stored
        // in this table.
        Map<String, Object> saved = backend.rows("familyNumber").get(0);
        assertEquals("Grandpa", saved.get("name"));
        assertEquals("0899123", saved.get("mobile"));
        assertTrue(texts(rows(listView(list)).get(1)).contains("Grandpa|0899123|"));
    }

    @Test
    public void twentyNumbersAreTheMost() {
        // 19 seeded numbers plus the member row make 20 entries, the limit. The mobiles run from
        // 0800000010 to 0800000028.
        for (int i = 0; i < 19; i++) {
            seed("Number " + i, "08000000" + (10 + i));
        }
        FamilyNumberActivity list = open(20);
        list.findViewById(R.id.act_abs_btn_right).performClick();
        assertEquals(list.getString(R.string.sos_list_max), World.toast());
        // Once the limit is reached, no form may start.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void numberPutInTheFirstSosSlotIsSentToTheWatch() {
        seed("Grandpa", "0899123");
        // The watch's SIM, passed in the holder extra, is the SMS destination checked below.
        holder.setSim("0891112222");
        FamilyNumberActivity list = open(2);
        // Row 1 is the seeded number and row 0 is the member.
        clickRow(listView(list), 1);
        clickInDialog(list.getString(R.string.set2_set_sos1));
        // the SMS goes once the server's answer is back
        waitFor(() -> "1".equals(backend.rows("familyNumber").get(0).get("sort")) && shadowOf(list).peekNextStartedActivity() != null);

        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0891112222", sms.getDataString());
        // The body carries the member's mobile and a command, then the slot and number as
        // 1@0899123 for slot 1.
        assertEquals("mum$example.com,u_sms_phone,1@0899123", sms.getStringExtra("sms_body"));
        // A second list request shows that the list reloaded after the change; the row's icon then
        // comes from the first SOS slot's drawable.
        waitFor(() -> backend.count("family_number/list.json") == 2 && !shown().contains(list.getString(R.string.loading)));
        assertEquals(R.drawable.bg_family_number1, shadowOf(rows(listView(list)).get(1).findViewById(R.id.iv_isnumber)
                .getBackground()).getCreatedFromResId());
    }

    @Test
    public void numberIsDeletedAndAFollowerStopsFollowing() {
        // A second member linked as a non-admin monitor adds a row, so the list holds the admin,
        // the follower and the number, in that order.
        Map<String, Object> gran = backend.insert("member", row("mobile", "gran$example.com", "nickName", "Gran"));
        backend.insert("monitor", row("holderId", holder.getHolderId(), "memberId", gran.get("memberId"), "admin", false));
        seed("Grandpa", "0899123");
        FamilyNumberActivity list = open(3);
        String delete = list.getString(R.string.sos_number_delete);
        // Row 2 is the seeded number; deleting it needs no confirmation and empties the
        // familyNumber table.
        withText(rows(listView(list)).get(2), delete).performClick();
        waitFor(() -> listView(list).getCount() == 2);
        assertTrue(backend.rows("familyNumber").isEmpty());

        // Row 1 is the follower, and deleting it asks for confirmation; afterwards only the
        // admin's monitor row remains.
        withText(rows(listView(list)).get(1), delete).performClick();
        clickInDialog(list.getString(R.string.ok));
        waitFor(() -> listView(list).getCount() == 1);
        assertEquals(1, backend.rows("monitor").size());
    }
}
