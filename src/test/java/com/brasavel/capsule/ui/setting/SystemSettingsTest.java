/*
 * Drives SystemSettingsActivity: the update check, downloading the offered file, logging out and
 * the rows that open other screens. setUp starts the sign-in library and a local backend and
 * points App at the backend. It also resets the process-wide App.isHasVersion and App.isDownload
 * flags, logs in a user and builds the settings screen with its full lifecycle. The download test
 * runs its own object store to serve the file and runs DownloadService by hand from the intent the
 * screen started.
 */
package com.brasavel.capsule.ui.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.standin.BackendStandIn;
import com.brasavel.standin.ObjectStoreStandIn;
import com.brasavel.standin.SignInStandIn;
import com.brasavel.utils.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * System settings: the update check and the download of the offered file, logout through the
 * sign-in library back to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendStandIn backend;
    private SystemSettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        // Sign-in is started before the screen is built because logout goes through it.
        SignInStandIn.start();
        backend = BackendStandIn.start(0);
        App.REAL_API_HOST = backend.getBaseUrl();
        // Set to "2" so that the no-update test can show the check overwrites it with "0".
        // isDownload starts false so the download test can wait for it to return to false.
        App.isHasVersion = "2";
        App.isDownload = false;
        User me = new User();
        me.setId(7);
        me.setMobile("0899000555");
        me.setNickName("Mum");
        App.setUser(App.appContext, me);
        settings = Robolectric.buildActivity(SystemSettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The texts a row shows. */
    private static String row(View v) {
        // Joins the texts of the visible TextView children, each followed by '|'. Only direct
        // children count, and a view that is not a ViewGroup gives "".
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = ((ViewGroup) v).getChildAt(i);
            if (c instanceof TextView && c.getVisibility() == View.VISIBLE) {
                s.append(((TextView) c).getText()).append('|');
            }
        }
        return s.toString();
    }

    @Test
    public void updateCheckDownloadsTheOfferedFile() throws Exception {
        assertEquals("Mum", ((TextView) settings.findViewById(R.id.tvNickname)).getText().toString());
        assertTrue(row(settings.findViewById(R.id.stvAccount)).contains("0899000555"));
        // A separate object store serves the file from bucket "app" inside its own folder.
        ObjectStoreStandIn files = ObjectStoreStandIn.start(0, tmp.newFolder("files"), "app");
        // A 5000-byte file whose first two bytes are set, written where the offered URL points.
        byte[] apk = new byte[5000];
        apk[0] = 'P';
        apk[1] = 'K';
        Files.write(new File(files.getFolder(), "app/capsule-2.apk").toPath(), apk);
        // From here on the backend answers the update check with this offer, and "Faster maps"
        // becomes the dialog's message.
        backend.publishUpdate(2, 1, files.getEndpoint() + "/app/capsule-2.apk", "Faster maps");

        settings.findViewById(R.id.stvCheckUpdate).performClick();
        // The offer dialog appears only once the reply has arrived.
        World.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faster maps", shadowOf(offer).getMessage().toString());
        // The check also marks its own row with the new-version text.
        assertTrue(row(settings.findViewById(R.id.stvCheckUpdate)).contains(settings.getString(R.string.set_hasnewversion)));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posted, including the service
        // start.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric does not run started services itself. The test reads the intent, mounts
        // external storage so the download folder can be written, and runs the service from that
        // intent.
        Intent start = shadowOf(settings.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // The download is finished once App.isDownload is back to false.
        World.await(() -> !App.isDownload);
        // The file is saved as Capsule.apk whatever name the URL carries.
        File got = new File(DownloadService.getDownloadDir(settings), "Capsule.apk");
        assertArrayEquals(apk, Files.readAllBytes(got.toPath()));
        files.stop();
    }

    @Test
    public void updateCheckSaysWhenThereIsNone() throws Exception {
        settings.findViewById(R.id.stvCheckUpdate).performClick();
        World.await(() -> settings.getString(R.string.checking_no_newversion).equals(ShadowToast.getTextOfLatestToast()));
        // The first check made exactly one request, to a backend with nothing to offer.
        assertEquals(1, backend.received().size());
        backend.stop();
        // The toast is reset so the next await cannot pass on the earlier toast. With the backend
        // stopped, a failed check shows the same no-new-version toast and sets isHasVersion to
        // "0".
        ShadowToast.reset();
        settings.findViewById(R.id.stvCheckUpdate).performClick();
        World.await(() -> settings.getString(R.string.checking_no_newversion).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", App.isHasVersion);
    }

    @Test
    public void logoutGoesThroughTheSignInLibraryBackToLogin() throws Exception {
        // Exit first asks for confirmation. Confirming clears the stored user, starts
        // LoginActivity with EXTRA_LOGOUT true and finishes the settings screen.
        settings.findViewById(R.id.btExit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.loginout_message),
                ((TextView) confirm.findViewById(R.id.tv_dialog_msg)).getText().toString());
        confirm.findViewById(R.id.btn_dialog_confirm).performClick();
        World.await(() -> settings.isFinishing());
        assertNull(App.getUser(settings));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(Extras.EXTRA_LOGOUT, false));
    }

    @Test
    public void entriesOpenProfileAboutAndFeedback() {
        // The rows and screens arrays are paired by index. Each click queues one started activity,
        // which getNextStartedActivity takes, so the order of the arrays must match.
        int[] rows = {R.id.userInfoLayout, R.id.stvAbout, R.id.stvFeedback, R.id.stvMsgRemind};
        Class<?>[] screens = {UserInfoActivity.class, AboutCapsuleActivity.class, FeedBackActivity.class,
                AlarmRemindSetActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
