package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The combined members-and-SOS screen (FollowMemberAndFamilyNumberActivity, opened with the watch),
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MembersAndSosSlotsTest extends Set2World {

    private static int badge(View row) {
        ImageView badge = (ImageView) row.findViewById(R.id.ivSOSContact);
        return badge.getVisibility() == View.VISIBLE ? shadowOf(badge.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void membersShowTheirSosSlotsWhichALongPressChangesAndOneIsDeleted() {
        backend.insert("familyNumber", row("holderId", holder.getHolderId(), "name", "Grandpa", "mobile", "0899123",
                "type", 1, "sort", "2"));
        Intent intent = new Intent(App.appContext, FollowMemberAndFamilyNumberActivity.class);
        FollowMemberAndFamilyNumberActivity screen = start(FollowMemberAndFamilyNumberActivity.class,
                intent.putExtra("current_holder", holder));
        ListView list = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 2);
        assertTrue(texts(rows(list).get(0)).contains("Mum|Admin|mum@example.com|"));
        assertEquals(0, badge(rows(list).get(0)));
        assertTrue(texts(rows(list).get(1)).contains("Grandpa|0899123|"));
        assertEquals(R.drawable.bg_family_number2, badge(rows(list).get(1)));

        list.getOnItemLongClickListener().onItemLongClick(list, rows(list).get(1), 1, 1);
        clickInDialog(screen.getString(R.string.set2_set_sos1));
        waitFor(() -> count("familyNumber/v2/list") == 2 && badge(rows(list).get(1)) == R.drawable.bg_family_number1);
        assertEquals("1", backend.rows("familyNumber").get(0).get("sort"));

        withText(rows(list).get(1), screen.getString(R.string.sos_number_delete)).performClick();
        assertTrue(shown().contains(screen.getString(R.string.member_delete_content)));
        clickInDialog(screen.getString(R.string.ok));
        waitFor(() -> list.getCount() == 1);
        assertTrue(backend.rows("familyNumber").isEmpty());
    }
}
