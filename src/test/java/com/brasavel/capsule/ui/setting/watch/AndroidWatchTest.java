package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.SelectPictureActivity;
import com.brasavel.standin.ObjectStoreStandIn;
import com.brasavel.widget.edittext.CommonEditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * An Android watch from the settings menu, against the backend and object store stand-ins: its
 * family members and contacts (FollowMember4Gen2Activity, FollowerTypeActivity,
 * AddAndSetMember4AndroidDeviceActivity, photos uploaded) and its watch friends (WatchFriendActivity,
 * AddAndSetMemberActivity), the friend made by the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidWatchTest extends WatchSettingsWorld {

    /**
     * TemporaryFolder gives each test a fresh folder, for both the picked picture file and the
     * object store's files, and removes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the photo tests set this, so stopStore checks for null before stopping it.
     */
    private ObjectStoreStandIn store;
    /**
     * These are the bytes written as the picked picture. assertStoredPhoto requires the uploaded
     * object to equal this whole array.
     */
    private final byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 7, 7};

    /**
     * Every test in this class runs with device type "21", which is passed to WatchSettingsWorld
     * through this override.
     */
    @Override
    protected String deviceType() {
        return "21";
    }

    @After
    public void stopStore() {
        // Tests without a photo never start a store, so there is nothing to stop.
        if (store != null) {
            store.stop();
        }
    }

    private static ListView listView(Activity screen) {
        return (ListView) screen.findViewById(R.id.listView);
    }

    /**
     * Waits until the list holds exactly rows entries, so the test starts only after the list has
     * loaded. The counts include one row beyond the familyNumber rows: an empty table gives 1, and
     * one inserted row gives 2.
     */
    private static <T extends Activity> T fromMenu(int label, Class<T> cls, int rows) {
        T screen = fromMenu(label, cls);
        waitFor(() -> listView(screen).getCount() == rows);
        return screen;
    }

    /** Adds from the title bar's button: the kind of member first, then its form. */
    private static AddAndSetMember4AndroidDeviceActivity add(FollowMember4Gen2Activity list, int kind) {
        // The title bar's right button opens the kinds screen, and clicking the kind's button
        // (btAddContact or btAddFamily) opens the form. Each next call picks up the activity the
        // previous click started.
        list.findViewById(R.id.act_abs_btn_right).performClick();
        FollowerTypeActivity kinds = next(list, FollowerTypeActivity.class);
        kinds.findViewById(kind).performClick();
        return next(kinds, AddAndSetMember4AndroidDeviceActivity.class);
    }

    /** Saves the form; its result goes back through the kinds screen when it came from there. */
    private static String save(Activity form, Activity... opener) {
        form.findViewById(R.id.btSave).performClick();
        // Hands results back only while screens keep finishing. For example, save(form, kinds,
        // list) first passes the form's result to kinds, and if kinds then finishes, passes its
        // result to list. A form that fails validation does not finish, so the loop does nothing
        // and the returned toast is the validation message.
        for (int i = 0; form.isFinishing() && i < opener.length; form = opener[i++]) {
            back(form, opener[i]);
        }
        return World.toast();
    }

    private static void type(Activity form, int id, String text) {
        ((CommonEditText) form.findViewById(id)).setText(text);
    }

    /** Taps the photo and picks a picture, as the picture screen hands it back. */
    private void pickPhoto(Activity form) throws Exception {
        // Clicking the avatar must start SelectPictureActivity for a result. The test then writes
        // the picture bytes to a temp file and answers with RESULT_OK and that path under
        // "selected_picture_path".
        form.findViewById(R.id.civAvatar).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(SelectPictureActivity.class.getName(), pick.getComponent().getClassName());
        File photo = tmp.newFile();
        Files.write(photo.toPath(), picture);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selected_picture_path", photo.getPath()));
    }

    private void assertStoredPhoto(Object url) throws Exception {
        // The URL must be the file host followed by the bucket and "/", and the rest is the object
        // key. For example, "<host><bucket>/abc" is read back from the bucket as key "abc".
        String prefix = App.REAL_FILE_HOST + App.appContext.getString(R.string.file_bucket) + "/";
        assertTrue(String.valueOf(url), String.valueOf(url).startsWith(prefix));
        assertArrayEquals(picture, store.getObject(App.appContext.getString(R.string.file_bucket),
                String.valueOf(url).substring(prefix.length())));
    }

    @Test
    public void contactAddedWithAPhoto() throws Exception {
        // The store must be running before the form uploads the photo.
        store = World.fileHost(tmp.newFolder());
        FollowMember4Gen2Activity list = fromMenu(R.string.family_members, FollowMember4Gen2Activity.class, 1);
        AddAndSetMember4AndroidDeviceActivity form = add(list, R.id.btAddContact);
        // The kinds screen is still open under the form and is passed to save so its result
        // reaches the list.
        FollowerTypeActivity kinds = (FollowerTypeActivity) App.getActivity(FollowerTypeActivity.class);
        assertTrue(texts(form).startsWith(form.getString(R.string.kid_add_contacts_title)));
        // beside its 96dp label the edit box fills the row
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT,
                ((CommonEditText) form.findViewById(R.id.cetPhoneNum)).getEditText().getLayoutParams().width);
        // With both fields empty, the missing mobile number is reported first and the missing
        // nickname only after a number is typed.
        assertEquals(form.getString(R.string.member_no_mobile), save(form));
        type(form, R.id.cetPhoneNum, "0899123");
        assertEquals(form.getString(R.string.member_no_nickname), save(form));
        type(form, R.id.cetNickname, "Grandpa");
        pickPhoto(form);
        // The form was opened through the kinds screen, so results go form to kinds, then kinds to
        // list.
        save(form, kinds, list);
        waitFor(() -> listView(list).getCount() == 2);

        Map<String, Object> saved = backend.rows("familyNumber").get(0);
        // A contact is saved with type 1, while the family member in the next test gets "0".
        assertEquals("Grandpa|0899123|1", saved.get("name") + "|" + saved.get("mobile") + "|" + saved.get("type"));
        assertStoredPhoto(saved.get("photoUrl"));
        // Row 0 was already there, so the new contact is row 1.
        assertTrue(texts(rows(listView(list)).get(1)).contains("Grandpa|0899123|"));
    }

    @Test
    public void familyMemberNeedsAnEmail() {
        FollowMember4Gen2Activity list = fromMenu(R.string.family_members, FollowMember4Gen2Activity.class, 1);
        AddAndSetMember4AndroidDeviceActivity form = add(list, R.id.btAddFamily);
        type(form, R.id.cetNickname, "Dad");
        // A family member with a nickname but no email is refused with the email hint as its
        // toast.
        assertEquals(form.getString(R.string.add_member_email_hint), save(form));
        type(form, R.id.cetEmailAddress, "dad@example.com");
        // The running kinds screen is looked up so the save result can pass back through it.
        save(form, App.getActivity(FollowerTypeActivity.class), list);
        waitFor(() -> listView(list).getCount() == 2);
        assertEquals("0", backend.rows("familyNumber").get(0).get("type"));
        assertTrue(texts(rows(listView(list)).get(1)).contains("Dad|dad@example.com|"));
    }

    @Test
    public void contactEditedWithANewPhoto() throws Exception {
        store = World.fileHost(tmp.newFolder());
        // This row is the one existing contact, so the list shows 2 rows.
        backend.insert("familyNumber", row("holderId", holder.getHolderId(), "name", "Grandpa", "mobile", "0899123",
                "type", 1, "photoFlag", 1));
        FollowMember4Gen2Activity list = fromMenu(R.string.family_members, FollowMember4Gen2Activity.class, 2);
        // Editing opens the form straight from the row with no kinds screen, so save below names
        // only the list.
        clickRow(listView(list), 1);
        AddAndSetMember4AndroidDeviceActivity form = next(list, AddAndSetMember4AndroidDeviceActivity.class);
        assertTrue(texts(form).startsWith(form.getString(R.string.edit_contact)));
        type(form, R.id.cetNickname, "Grandad");
        pickPhoto(form);
        save(form, list);
        // The row count stays 2 after an edit, so the test waits on the row's text instead.
        waitFor(() -> texts(rows(listView(list)).get(1)).contains("Grandad|0899123|"));
        assertEquals("Grandad", backend.rows("familyNumber").get(0).get("name"));
        assertStoredPhoto(backend.rows("familyNumber").get(0).get("photoUrl"));
    }

    /**
     * Seeds one watch friend for the holder; the friend list shows it as row 0.
     */
    private void friendLeo() {
        backend.insert("watchFriend", row("holderId", holder.getHolderId(), "imUserID", "w-16", "imFriendID", "w-99",
                "nick", "Leo", "mobile", "0877000111", "photoFlag", 2));
    }

    @Test
    public void watchFriendIsListedAndRenamed() {
        friendLeo();
        WatchFriendActivity screen = fromMenu(R.string.watch_friend, WatchFriendActivity.class, 1);
        assertTrue(texts(rows(listView(screen)).get(0)).contains("Leo|0877000111|"));
        clickRow(listView(screen), 0);
        AddAndSetMemberActivity form = next(screen, AddAndSetMemberActivity.class);
        EditText nickname = (EditText) form.findViewById(R.id.et_nickname_about_member);
        // An empty nickname must be refused with the same toast the member form uses.
        nickname.setText("");
        form.findViewById(R.id.bt_confirm_about_member).performClick();
        assertEquals(form.getString(R.string.member_no_nickname), World.toast());
        nickname.setText("Leo Jr");
        form.findViewById(R.id.bt_confirm_about_member).performClick();
        // The form's result goes back to the friend list, which then reloads the renamed row.
        back(form, screen);
        waitFor(() -> texts(rows(listView(screen)).get(0)).contains("Leo Jr|0877000111|"));
        assertEquals("Leo Jr", backend.rows("watchFriend").get(0).get("nick"));
    }

    @Test
    public void watchFriendIsDeletedAfterAskingFirst() {
        friendLeo();
        WatchFriendActivity screen = fromMenu(R.string.watch_friend, WatchFriendActivity.class, 1);
        // The delete button sits inside the row, and it first asks with a confirmation dialog.
        withText(rows(listView(screen)).get(0), screen.getString(R.string.sos_number_delete)).performClick();
        assertTrue(shown().contains(screen.getString(R.string.watch_friend_delete_content)));
        clickInDialog(screen.getString(R.string.ok));
        // Once the only friend is gone, the empty-state layout is shown in place of the list.
        waitFor(() -> screen.findViewById(R.id.noDataLayout).isShown());
        assertTrue(backend.rows("watchFriend").isEmpty());
        assertTrue(texts(screen.findViewById(R.id.noDataLayout)).contains(screen.getString(R.string.no_friend)));
    }
}
