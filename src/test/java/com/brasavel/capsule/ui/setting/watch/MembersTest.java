/*
 * Drives the screens that manage a watch's people under Robolectric and checks each change both on
 * screen and in the test backend's tables. Small helpers keep the tests short. shows polls a list
 * until it has an exact row count and hands the screen back. confirm presses a form's confirm
 * button and returns the toast it raised. chooseType goes through EditTypeActivity and back, and
 * type fills an EditText. The backend stores accounts with "$" where the screens show "@", so
 * seeds and sent parameters use the "$" form. The admin, Mum, is always present, so lists start
 * with one row.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The people of a watch against the backend stand-in: family members of a gen-2 watch (the settings
 * menu's "Family members": FollowMember4Gen2Activity, AddAndSetMemberActivity, EditTypeActivity,
 * HeadImageChooseActivity), the members-and-SOS screen (FollowMemberAndFamilyNumberActivity), and
 * the followers of a gen-1 watch with the invitation to follow (FollowMember4Gen1Activity,
 * InviteFollowActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class MembersTest extends WatchSettingsWorld {

    private static ListView listView(Activity screen) {
        return (ListView) screen.findViewById(R.id.listView);
    }

    /**
     * Returns the same screen it was given, so a test can start a screen and wait for its rows in
     * one expression.
     */
    private static <T extends Activity> T shows(T screen, int rows) {
        waitFor(() -> listView(screen).getCount() == rows);
        return screen;
    }

    /**
     * Opens the family list through the settings menu entry labelled with family_members.
     */
    private FollowMember4Gen2Activity family(int rows) {
        return shows(fromMenu(R.string.family_members, FollowMember4Gen2Activity.class), rows);
    }

    /**
     * Grandpa is type 1, the type that needs a mobile number. His sort "2" gives him the second
     * SOS badge on the members-and-SOS screen.
     */
    private void seedGrandpa() {
        backend.insert("familyNumber", row("holderId", holder.getHolderId(), "name", "Grandpa", "mobile", "0899123",
                "type", 1, "photoFlag", 3, "sort", "2"));
    }

    /**
     * Returns the toast raised by the confirm press. Failed checks show their message this way, so
     * repeated calls walk through the form's checks one at a time.
     */
    private static String confirm(AddAndSetMemberActivity form) {
        form.findViewById(R.id.bt_confirm_about_member).performClick();
        return World.toast();
    }

    /**
     * The type must be saved with the title bar's right button and the screen returned to the
     * form. Otherwise the form never receives the choice.
     */
    private static void chooseType(AddAndSetMemberActivity form, int row) {
        form.findViewById(R.id.set_type_layout_about_member).performClick();
        EditTypeActivity types = next(form, EditTypeActivity.class);
        types.findViewById(row).performClick();
        types.findViewById(R.id.act_abs_btn_right).performClick();
        back(types, form);
    }

    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void familyMemberAddedWithTypeAndPictureIsListed() {
        FollowMember4Gen2Activity list = family(1);
        // Row texts are joined with "|". The admin row shows nickname, role and account.
        assertTrue(texts(rows(listView(list)).get(0)).contains("Mum|Admin|mum@example.com|"));

        list.findViewById(R.id.act_abs_btn_right).performClick();
        AddAndSetMemberActivity form = next(list, AddAndSetMemberActivity.class);
        // Each confirm reports the first field still missing, in this order: type, then nickname,
        // then the contact field of the chosen type.
        assertEquals(form.getString(R.string.member_no_choose_type), confirm(form));
        chooseType(form, R.id.layout_type0);
        assertEquals(form.getString(R.string.member_no_nickname), confirm(form));
        type(form, R.id.et_nickname_about_member, "Grandpa");
        // Type 0 asks for an email address. Switching to type 1 reveals the phone field and asks
        // for a mobile number instead.
        assertEquals(form.getString(R.string.add_member_email_hint), confirm(form));
        chooseType(form, R.id.layout_type1);
        assertTrue(form.findViewById(R.id.phoneLayout).isShown());
        assertEquals(form.getString(R.string.member_no_mobile), confirm(form));
        type(form, R.id.et_phone_number_about_member, "0899123");
        form.findViewById(R.id.set_head_layout_about_member).performClick();
        HeadImageChooseActivity pictures = next(form, HeadImageChooseActivity.class);
        ((GridView) pictures.findViewById(R.id.lv_relationlist)).performItemClick(null, 2, 2);
        back(pictures, form);
        // All fields are filled now, so this confirm saves. The toast is not checked.
        confirm(form);
        back(form, list);
        shows(list, 2);

        Map<String, Object> saved = backend.rows("familyNumber").get(0);
        assertEquals("Grandpa|0899123|1|3", saved.get("name") + "|" + saved.get("mobile") + "|" + saved.get("type")
                + "|" + saved.get("photoFlag"));
        assertTrue(texts(rows(listView(list)).get(1)).contains("Grandpa|0899123|"));
    }

    @Test
    public void familyMemberIsRenamed() {
        seedGrandpa();
        FollowMember4Gen2Activity list = family(2);
        // Index 1 is Grandpa, since the admin always holds row 0.
        clickRow(listView(list), 1);
        AddAndSetMemberActivity form = next(list, AddAndSetMemberActivity.class);
        type(form, R.id.et_nickname_about_member, "Grandad");
        confirm(form);
        back(form, list);
        // Polled because the list reloads after returning from the form.
        waitFor(() -> texts(rows(listView(list)).get(1)).contains("Grandad|0899123|"));
        assertEquals("Grandad", backend.rows("familyNumber").get(0).get("name"));
    }

    @Test
    public void familyMemberIsDeletedButTheAdminCannotBe() {
        seedGrandpa();
        FollowMember4Gen2Activity list = family(2);
        String delete = list.getString(R.string.sos_number_delete);
        // The admin's row has no delete button, so withText finds nothing there.
        assertNull(withText(rows(listView(list)).get(0), delete));
        // Here one click deletes the member. The members-and-SOS screen asks first.
        withText(rows(listView(list)).get(1), delete).performClick();
        shows(list, 1);
        assertTrue(backend.rows("familyNumber").isEmpty());
    }

    /**
     * Returns the resource the badge drawable was created from, or 0 when the badge is hidden. A
     * member without an SOS slot therefore reads as 0.
     */
    private static int badge(View row) {
        ImageView badge = (ImageView) row.findViewById(R.id.ivSOSContact);
        return badge.isShown() ? shadowOf(badge.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void membersShowTheirSosSlotsWhichALongPressChangesAndOneIsDeleted() {
        seedGrandpa();
        // Started directly with the holder passed as the "current_holder" extra, instead of
        // through the menu.
        FollowMemberAndFamilyNumberActivity screen = shows(start(FollowMemberAndFamilyNumberActivity.class,
                new Intent(App.appContext, FollowMemberAndFamilyNumberActivity.class).putExtra("current_holder", holder)), 2);
        ListView list = listView(screen);
        assertEquals(0, badge(rows(list).get(0)));
        assertEquals(R.drawable.bg_family_number2, badge(rows(list).get(1)));

        // The long-press listener is called directly with Grandpa's row at position 1.
        list.getOnItemLongClickListener().onItemLongClick(list, rows(list).get(1), 1, 1);
        clickInDialog(screen.getString(R.string.set2_set_sos1));
        // The list is fetched twice: once on opening and once after the change. Only after the
        // second fetch does Grandpa carry the first SOS badge, stored as sort "1".
        waitFor(() -> backend.count("familyNumber/v2/list") == 2 && badge(rows(list).get(1)) == R.drawable.bg_family_number1);
        assertEquals("1", backend.rows("familyNumber").get(0).get("sort"));

        withText(rows(list).get(1), screen.getString(R.string.sos_number_delete)).performClick();
        // The delete button here first shows the member_delete_content question, and the member is
        // removed only after ok.
        assertTrue(shown().contains(screen.getString(R.string.member_delete_content)));
        clickInDialog(screen.getString(R.string.ok));
        shows(screen, 1);
        assertTrue(backend.rows("familyNumber").isEmpty());
    }

    private static String invite(InviteFollowActivity form, String account) {
        type(form, R.id.etInviteMemberUsername, account);
        form.findViewById(R.id.btInvitation).performClick();
        return World.toast();
    }

    @Test
    public void followersAreListedAndAMemberIsInvited() {
        backend.insert("member", row("mobile", "dad$example.com", "nickName", "Dad"));
        FollowMember4Gen1Activity list = shows(start(FollowMember4Gen1Activity.class), 1);
        assertTrue(texts(rows(listView(list)).get(0)).contains("Mum|mum@example.com|"));

        list.findViewById(R.id.act_abs_btn_right).performClick();
        InviteFollowActivity form = next(list, InviteFollowActivity.class);
        // The account is checked locally in this order: empty, not an email address, then the
        // admin's own account.
        assertEquals(form.getString(R.string.register_first_step_title), invite(form, ""));
        assertEquals(form.getString(R.string.register_first_step_false_number), invite(form, "dad"));
        assertEquals(form.getString(R.string.invite_self), invite(form, "mum@example.com"));
        // An unknown account gets its answer from the server, so its toast is awaited instead of
        // returned by invite.
        invite(form, "zed@example.com");
        waitFor(() -> form.getString(R.string.no_has_member).equals(World.toast()));
        invite(form, "dad@example.com");
        waitFor(form::isFinishing);
        // The account is sent with "$" in place of the "@" that was typed.
        assertEquals("dad$example.com", backend.lastParams("monitor/invitation.json").get("mobile"));
        back(form, list);
        shows(list, 2);
        assertTrue(texts(rows(listView(list)).get(1)).contains("Dad|dad@example.com|"));
    }

    @Test
    public void followerIsRemovedAfterAskingFirst() {
        Map<String, Object> gran = backend.insert("member", row("mobile", "gran$example.com", "nickName", "Gran"));
        // Gran is linked to the watch as a non-admin monitor, which is what makes her row
        // deletable.
        backend.insert("monitor", row("holderId", holder.getHolderId(), "memberId", gran.get("memberId"), "admin", false));
        FollowMember4Gen1Activity list = shows(start(FollowMember4Gen1Activity.class), 2);
        withText(rows(listView(list)).get(1), list.getString(R.string.sos_number_delete)).performClick();
        // The question names the follower by account and nickname.
        assertTrue(shown(), shown().contains("Stop gran@example.com (Gran) from following the watch?"));
        clickInDialog(list.getString(R.string.sos_number_delete));
        shows(list, 1);
        // Only the admin's monitor row remains.
        assertEquals(1, backend.rows("monitor").size());
    }
}
