package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.brasavel.capsule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Family members of a gen-2 watch (FollowMember4Gen2Activity, the settings menu's "Family members",
 * with AddAndSetMemberActivity, EditTypeActivity, HeadImageChooseActivity), against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyMembersTest extends Set2World {

    private FollowMember4Gen2Activity open(int rows) {
        FollowMember4Gen2Activity list = fromMenu(R.string.family_members, FollowMember4Gen2Activity.class);
        waitFor(() -> listView(list).getCount() == rows);
        return list;
    }

    private static ListView listView(FollowMember4Gen2Activity list) {
        return (ListView) list.findViewById(R.id.listView);
    }

    private void seedGrandpa() {
        backend.insert("familyNumber", row("holderId", holder.getHolderId(), "name", "Grandpa", "mobile", "0899123",
                "type", 1, "photoFlag", 3));
    }

    private static void confirm(AddAndSetMemberActivity form) {
        form.findViewById(R.id.bt_confirm_about_member).performClick();
    }

    private static void chooseType(AddAndSetMemberActivity form, int row) {
        form.findViewById(R.id.set_type_layout_about_member).performClick();
        EditTypeActivity types = next(form, EditTypeActivity.class);
        types.findViewById(row).performClick();
        types.findViewById(R.id.act_abs_btn_right).performClick();
        back(types, form);
    }

    @Test
    public void memberAddedWithTypeAndPictureIsListed() {
        FollowMember4Gen2Activity list = open(1);
        String admin = texts(rows(listView(list)).get(0));
        assertTrue(admin, admin.contains("Mum|Admin|mum@example.com|"));

        list.findViewById(R.id.act_abs_btn_right).performClick();
        AddAndSetMemberActivity form = next(list, AddAndSetMemberActivity.class);
        confirm(form);
        assertEquals(form.getString(R.string.member_no_choose_type), ShadowToast.getTextOfLatestToast());
        chooseType(form, R.id.layout_type0);
        confirm(form);
        assertEquals(form.getString(R.string.member_no_nickname), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_nickname_about_member)).setText("Grandpa");
        confirm(form);
        assertEquals(form.getString(R.string.add_member_email_hint), ShadowToast.getTextOfLatestToast());
        chooseType(form, R.id.layout_type1);
        assertTrue(form.findViewById(R.id.phoneLayout).isShown());
        confirm(form);
        assertEquals(form.getString(R.string.member_no_mobile), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_phone_number_about_member)).setText("0899123");

        form.findViewById(R.id.set_head_layout_about_member).performClick();
        HeadImageChooseActivity pictures = next(form, HeadImageChooseActivity.class);
        GridView grid = (GridView) pictures.findViewById(R.id.lv_relationlist);
        grid.performItemClick(null, 2, 2);
        back(pictures, form);
        confirm(form);
        back(form, list);
        waitFor(() -> listView(list).getCount() == 2);

        Map<String, Object> saved = backend.rows("familyNumber").get(0);
        assertEquals("Grandpa", saved.get("name"));
        assertEquals("0899123", saved.get("mobile"));
        assertEquals("1", saved.get("type"));
        assertEquals("3", saved.get("photoFlag"));
        assertTrue(texts(rows(listView(list)).get(1)).contains("Grandpa|0899123|"));
    }

    @Test
    public void memberIsRenamed() {
        seedGrandpa();
        FollowMember4Gen2Activity list = open(2);
        clickRow(listView(list), 1);
        AddAndSetMemberActivity form = next(list, AddAndSetMemberActivity.class);
        assertEquals("Grandpa", ((EditText) form.findViewById(R.id.et_nickname_about_member)).getText().toString());
        ((EditText) form.findViewById(R.id.et_nickname_about_member)).setText("Grandad");
        confirm(form);
        back(form, list);
        waitFor(() -> "Grandad".equals(backend.rows("familyNumber").get(0).get("name")));
        waitFor(() -> texts(rows(listView(list)).get(1)).contains("Grandad|0899123|"));
    }

    @Test
    public void memberIsDeletedButTheAdminCannotBe() {
        seedGrandpa();
        FollowMember4Gen2Activity list = open(2);
        String delete = list.getString(R.string.sos_number_delete);
        assertNull(withText(rows(listView(list)).get(0), delete));
        withText(rows(listView(list)).get(1), delete).performClick();
        waitFor(() -> listView(list).getCount() == 1);
        assertTrue(backend.rows("familyNumber").isEmpty());
        assertTrue(texts(rows(listView(list)).get(0)).contains("Mum|"));
    }
}
