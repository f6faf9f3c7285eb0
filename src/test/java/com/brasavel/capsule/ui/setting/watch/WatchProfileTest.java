/*
 * Tests the child's profile, the member's relation to the watch, and the QR screen with unbinding
 * and unfollowing, all reached from the settings tab after signing in through SettingsTab. The
 * profile test also runs a file host backed by a temporary folder, so it can compare the uploaded
 * photo byte for byte; stopStore shuts the host down when a test started it. baseInfo and
 * aboutWatch open a screen from its settings row and wait for its data. confirm runs the unbind or
 * unfollow dialog and checks that the main screen is started again with a flag to refresh its
 * device list.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.SelectPictureActivity;
import com.brasavel.standin.ObjectStoreStandIn;
import com.brasavel.widget.wheel.WheelView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

/**
 * The child's profile (base info, relation) and the watch's QR code with unbinding and
 * unfollowing, from the settings tab, against the backend and object store stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchProfileTest extends SettingsTab {

    /**
     * Gives each test its own folder, deleted afterwards, for the photo file and the store's data.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The object store at the file host, for the test that uploads. */
    private ObjectStoreStandIn store;

    @After
    public void stopStore() {
        // Only the photo test creates a store, so in other tests this is null.
        if (store != null) {
            store.stop();
        }
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Picks a row of a ChooseDialog opened by tapping a profile row. */
    private static void choose(Activity act, int row, int item) {
        // The row tap opens a ChooseDialog, and the latest dialog is taken to be that one.
        act.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.wv_choose)).setCurrentItem(item);
        // Setting the wheel changes nothing until the OK button is pressed.
        dialog.findViewById(R.id.setting_ok).performClick();
    }

    private ModifyHolderBaseInfoActivity baseInfo() {
        // Counts the requests to the detail path before opening the screen, so that loaded waits
        // for this screen's own request (one more than the count so far) and not an earlier one.
        int n = backend.count("holder/detail.json") + 1;
        ModifyHolderBaseInfoActivity act = openRow(R.id.set_frag_base_info, ModifyHolderBaseInfoActivity.class);
        loaded("holder/detail.json", n);
        return act;
    }

    @Test
    public void childsProfileIsSavedWithItsPhotoAndShownAgain() throws Exception {
        // The bucket name is an app resource; it is also used below to cut the object key out of
        // the URL.
        String bucket = App.appContext.getString(R.string.file_bucket);
        store = World.fileHost(tmp.newFolder("store"));
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 7, 7, 7};
        File file = tmp.newFile("anna.png");
        Files.write(file.toPath(), photo);
        settingsTab();
        ModifyHolderBaseInfoActivity act = baseInfo();

        ((EditText) act.findViewById(R.id.name)).setText("Anna");
        ((EditText) act.findViewById(R.id.phone_number)).setText("0890000002");
        act.findViewById(R.id.birthday_button).performClick();
        // The birthday picker is a PopupWindow, not a dialog, so it is found through the
        // application's shadow.
        PopupWindow date = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((WheelView) date.getContentView().findViewById(R.id.date_window_year)).setCurrentItem(12);
        ((WheelView) date.getContentView().findViewById(R.id.date_window_month)).setCurrentItem(4);
        ((WheelView) date.getContentView().findViewById(R.id.date_window_day)).setCurrentItem(14);
        date.getContentView().findViewById(R.id.date_window_ok).performClick();
        // With year item 12, month item 4 and day item 14, the tests expect a birthday eight years
        // before the current year on 05-15.
        String birthday = (Calendar.getInstance().get(Calendar.YEAR) - 8) + "-05-15";
        // Sex item 1 is stored as woman and shown as Female; height item 90 is saved as 120 and
        // weight item 30 as 25, as asserted below.
        choose(act, R.id.layout_Sex, 1);
        choose(act, R.id.ll_height, 90);
        choose(act, R.id.ll_weight, 30);
        act.findViewById(R.id.ll_avatar).performClick();
        // The avatar row starts the picture picker for a result, and the test answers that result
        // with the temporary file's path.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(SelectPictureActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selected_picture_path", file.getPath()));
        // The screen finishes after saving, and the stored holder row then holds the URL under
        // which the file host keeps the photo.
        act.findViewById(R.id.act_abs_btn_right).performClick();
        waitFor(act::isFinishing);

        Map<String, Object> saved = backend.rows("holder").get(0);
        assertEquals("Anna", saved.get("name"));
        assertEquals(birthday, saved.get("birthday"));
        assertEquals("woman", saved.get("gender"));
        assertEquals("120", saved.get("height"));
        assertEquals("25", saved.get("weight"));
        assertEquals("0890000002", saved.get("sim"));
        String url = (String) saved.get("fullAvatar");
        // The URL is the file host, then the bucket, then the object key, so the key is everything
        // after that prefix.
        assertTrue(url, url.startsWith(App.REAL_FILE_HOST + bucket + "/"));
        assertArrayEquals(photo, store.getObject(bucket, url.substring((App.REAL_FILE_HOST + bucket + "/").length())));

        // The main screen's header shows the new name once it has the updated holder.
        waitFor(() -> text(main, R.id.tvHolderNickname).equals("Anna"));
        // Reopening the profile checks that the saved values come back from the server and are
        // shown in display form.
        act = baseInfo();
        assertEquals("Anna", text(act, R.id.name));
        assertEquals(birthday, text(act, R.id.birthday));
        assertEquals("Female", text(act, R.id.tv_sex));
        assertEquals("120cm", text(act, R.id.tv_height));
        assertEquals("25kg", text(act, R.id.tv_weight));
        // The local database's copy of the watch carries the same avatar URL.
        assertEquals(url, DBAdapter.getHolderById(App.appContext, holder.getHolderId()).getFullAvatar());
    }

    @Test
    public void relationChosenIsSavedForTheMember() {
        settingsTab();
        // RelationActivity is started directly with the extras it reads. With need_save true the
        // choice is also sent to the server, as the monitor row checked below shows.
        Intent intent = new Intent(App.appContext, RelationActivity.class)
                .putExtra("holder_detailbean", HolderDetailBean.from(holder)).putExtra("holderbean", holder)
                .putExtra("need_save", true).putExtra("relation", "0");
        RelationActivity act = start(RelationActivity.class, intent);
        GridView grid = (GridView) act.findViewById(R.id.lv_relationlist);
        // There is one grid cell for each entry of the relation string array.
        assertEquals(act.getResources().getStringArray(R.array.add_capsule_relation).length, grid.getCount());
        // Clicks position 2 with id 2; the result intent, the monitor row and the local holder
        // then all record relation 2.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        act.findViewById(R.id.act_abs_btn_right).performClick();
        waitFor(act::isFinishing);
        assertEquals(2, shadowOf(act).getResultIntent().getIntExtra("relation", -1));
        assertEquals("2", backend.rows("monitor").get(0).get("relation"));
        assertEquals("2", DBAdapter.getHolderById(App.appContext, holder.getHolderId()).getRelation());

        // The profile screen shows the relation as the array entry at that index.
        ModifyHolderBaseInfoActivity info = baseInfo();
        assertEquals(act.getResources().getStringArray(R.array.add_capsule_relation)[2], text(info, R.id.tv_relation));
    }

    @Test
    public void savingAProfileWhoseDetailCouldNotBeLoadedKeepsTheScreen() {
        settingsTab();
        // The backend is stopped after sign-in, so only the profile detail request fails.
        backend.stop();
        ModifyHolderBaseInfoActivity act = openRow(R.id.set_frag_base_info, ModifyHolderBaseInfoActivity.class);
        waitFor(() -> shown().contains(act.getString(R.string.progress_dialog_msg_failed_default)));
        ((EditText) act.findViewById(R.id.name)).setText("Anna");
        ((EditText) act.findViewById(R.id.phone_number)).setText("0890000002");
        act.findViewById(R.id.act_abs_btn_right).performClick();
        // With no detail loaded, saving leaves the screen open instead of finishing it.
        assertFalse(act.isFinishing());
    }

    /** What the QR code shown on the screen says. */
    private static String qr(HolderQRActivity act) throws Exception {
        // Reads the rendered QR image back into ARGB pixels and decodes it with ZXing's QR reader,
        // so the test checks what the image encodes, not what a field holds.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.icapsoo_image)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    private HolderQRActivity aboutWatch() {
        HolderQRActivity act = openRow(R.id.stvAboutWatch, HolderQRActivity.class);
        // The image is set only once the screen has its data, so a null drawable means it is still
        // loading.
        waitFor(() -> ((ImageView) act.findViewById(R.id.icapsoo_image)).getDrawable() != null);
        return act;
    }

    /** Confirms the dialog of the QR screen's button; waits for the screen to close. */
    private void confirm(HolderQRActivity act, String button) {
        // The same button reads unbind for the admin and stop following for a follower, so the
        // test checks which one is shown.
        assertEquals(button, text(act, R.id.cancel_button));
        act.findViewById(R.id.cancel_button).performClick();
        // The confirmation dialog is found by text matching the button's label and is confirmed
        // with its add button.
        dialogWith(button).findViewById(R.id.btn_add).performClick();
        waitFor(act::isFinishing);
        // After closing, the main screen is started again with the refresh extra set.
        Intent back = opened(act, MainTabActivity.class).getIntent();
        assertTrue(back.getBooleanExtra("com.brasavel.capsule.REFRESH_DEVICE_LIST", false));
    }

    @Test
    public void qrCodeShowsTheBindCodeAndTheAdminUnbindsTheWatch() throws Exception {
        // Read before signing in, from the backend's holder row, as the expected content of the QR
        // code.
        String bindCode = (String) backend.rows("holder").get(0).get("bindCode");
        settingsTab();
        HolderQRActivity act = aboutWatch();
        assertEquals(bindCode, qr(act));
        assertEquals(bindCode, text(act, R.id.holder_bind_code));
        assertEquals(holder.getImei(), text(act, R.id.holder_imei_code));

        confirm(act, act.getString(R.string.unbound));
        // The unbind request names the watch's id as a string parameter.
        assertEquals(String.valueOf(holder.getHolderId()), backend.lastParams("holder/unbound.json").get("holderId"));
        // Unbinding removes every monitor row as well as the local list of watches.
        assertTrue(backend.rows("monitor").isEmpty());
        assertTrue(DBAdapter.getHolders(App.appContext).isEmpty());
    }

    @Test
    public void aFollowerStopsFollowingAndTheAdminStays() throws Exception {
        // Signs in as the follower created by follower(), not as the admin from setup.
        settingsTab(follower());
        HolderQRActivity act = aboutWatch();
        confirm(act, act.getString(R.string.cancel_focused));
        // Only the follower's link is removed, and the admin's link remains.
        assertEquals(1, backend.rows("monitor").size());
        assertEquals(true, backend.rows("monitor").get(0).get("admin"));
        // Afterwards the follower's local list of watches is empty.
        assertTrue(DBAdapter.getHolders(App.appContext).isEmpty());
    }
}
