package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.SelectPictureActivity;
import com.brasavel.widget.edittext.CommonEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Family members of an Android watch: FollowMember4Gen2Activity with FollowerTypeActivity and
 * AddAndSetMember4AndroidDeviceActivity, a photo uploaded to the object store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidFamilyMembersTest extends Set2World {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 7, 7};

    @Override
    protected String deviceType() {
        return "21";
    }

    private FollowMember4Gen2Activity open(int rows) {
        FollowMember4Gen2Activity list = fromMenu(R.string.family_members, FollowMember4Gen2Activity.class);
        waitFor(() -> listView(list).getCount() == rows);
        return list;
    }

    private static ListView listView(Activity list) {
        return (ListView) list.findViewById(R.id.listView);
    }

    private static void type(Activity form, int id, String text) {
        ((CommonEditText) form.findViewById(id)).setText(text);
    }

    private static void save(Activity form) {
        form.findViewById(R.id.btSave).performClick();
    }

    /** Taps the photo and picks a picture, as the picture screen hands it back. */
    private void pickPhoto(Activity form) throws Exception {
        form.findViewById(R.id.civAvatar).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(SelectPictureActivity.class.getName(), pick.intent.getComponent().getClassName());
        File photo = tmp.newFile();
        Files.write(photo.toPath(), picture);
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("selected_picture_path", photo.getPath()));
    }

    /** The stored photo behind a URL of the object store. */
    private byte[] stored(Object url) throws Exception {
        String bucket = App.appContext.getString(R.string.file_bucket);
        String prefix = App.REAL_FILE_HOST + bucket + "/";
        assertTrue(String.valueOf(url), String.valueOf(url).startsWith(prefix));
        return World.store().getObject(bucket, String.valueOf(url).substring(prefix.length()));
    }

    @Test
    public void contactAddedWithAPhoto() throws Exception {
        World.store();
        FollowMember4Gen2Activity list = open(1);
        list.findViewById(R.id.act_abs_btn_right).performClick();
        FollowerTypeActivity kinds = next(list, FollowerTypeActivity.class);
        kinds.findViewById(R.id.btAddContact).performClick();
        AddAndSetMember4AndroidDeviceActivity form = next(kinds, AddAndSetMember4AndroidDeviceActivity.class);
        assertTrue(texts(form.getWindow().getDecorView()).startsWith(form.getString(R.string.kid_add_contacts_title)));

        save(form);
        assertEquals(form.getString(R.string.member_no_mobile), ShadowToast.getTextOfLatestToast());
        type(form, R.id.cetPhoneNum, "0899123");
        save(form);
        assertEquals(form.getString(R.string.member_no_nickname), ShadowToast.getTextOfLatestToast());
        type(form, R.id.cetNickname, "Grandpa");
        pickPhoto(form);
        save(form);
        back(form, kinds);
        back(kinds, list);
        waitFor(() -> listView(list).getCount() == 2);

        Map<String, Object> saved = backend.rows("familyNumber").get(0);
        assertEquals("Grandpa", saved.get("name"));
        assertEquals("0899123", saved.get("mobile"));
        assertEquals("1", saved.get("type"));
        assertArrayEquals(picture, stored(saved.get("photoUrl")));
        assertTrue(texts(rows(listView(list)).get(1)).contains("Grandpa|0899123|"));
    }

    @Test
    public void familyMemberNeedsAnEmail() {
        FollowMember4Gen2Activity list = open(1);
        list.findViewById(R.id.act_abs_btn_right).performClick();
        FollowerTypeActivity kinds = next(list, FollowerTypeActivity.class);
        kinds.findViewById(R.id.btAddFamily).performClick();
        AddAndSetMember4AndroidDeviceActivity form = next(kinds, AddAndSetMember4AndroidDeviceActivity.class);
        type(form, R.id.cetNickname, "Dad");
        save(form);
        assertEquals(form.getString(R.string.add_member_email_hint), ShadowToast.getTextOfLatestToast());
        type(form, R.id.cetEmailAddress, "dad@example.com");
        save(form);
        back(form, kinds);
        back(kinds, list);
        waitFor(() -> listView(list).getCount() == 2);

        assertEquals("0", backend.rows("familyNumber").get(0).get("type"));
        assertTrue(texts(rows(listView(list)).get(1)).contains("Dad|dad@example.com|"));
    }

    @Test
    public void contactEditedWithANewPhoto() throws Exception {
        backend.insert("familyNumber", row("holderId", holder.getHolderId(), "name", "Grandpa", "mobile", "0899123",
                "type", 1, "photoFlag", 1));
        World.store();
        FollowMember4Gen2Activity list = open(2);
        clickRow(listView(list), 1);
        AddAndSetMember4AndroidDeviceActivity form = next(list, AddAndSetMember4AndroidDeviceActivity.class);
        assertTrue(texts(form.getWindow().getDecorView()).startsWith(form.getString(R.string.edit_contact)));
        type(form, R.id.cetNickname, "Grandad");
        pickPhoto(form);
        save(form);
        back(form, list);
        waitFor(() -> texts(rows(listView(list)).get(1)).contains("Grandad|0899123|"));

        Map<String, Object> saved = backend.rows("familyNumber").get(0);
        assertEquals("Grandad", saved.get("name"));
        assertArrayEquals(picture, stored(saved.get("photoUrl")));
    }
}
