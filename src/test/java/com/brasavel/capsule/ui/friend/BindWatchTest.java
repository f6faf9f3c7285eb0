package com.brasavel.capsule.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.standin.BackendStandIn;
import com.brasavel.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/**
 * Binding a watch: the add screen, a scanned or typed code reaching AddNextActivity, binding as the
 * first member (bind code, or SIM number and SMS registration) and as a later one, the first
 * profile, and the code's own check.
 */
@RunWith(RobolectricTestRunner.class)
public class BindWatchTest {

    static final String IMEI = "861234567890123";

    @Rule
    public World world = new World();

    private Application app;
    private long memberId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front because the scan tests open the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The first member, on mobile "5550001". Tests that bind as the first member use this id;
        // later members sign up on their own.
        memberId = world.signUp("5550001", "secret");
    }

    /** Signs the member in, as the launcher does; what it started is dropped. */
    private void signIn(String mobile) {
        // Waits for whatever World.signIn returns to finish. Clearing afterwards keeps its
        // launches out of the next World.nextStarted.
        World.await(World.signIn(mobile, "secret")::isFinishing);
        shadowOf(app).clearNextStartedActivities();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume with the given intent, so its
        // extras are read as on a real launch.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** An NV21 camera frame of the camera's preview size with the QR code in its middle. */
    static byte[] frame(Camera camera, String text) throws Exception {
        // The frame matches the preview size the camera reports, so the decoder sees the
        // dimensions it expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Half the shorter edge leaves a light margin around the code. For example, a 640x480
        // preview gives a 240-pixel code.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 stores a full-size luma plane and then interleaved chroma at quarter resolution, so
        // the size is width*height*3/2. A 640x480 preview gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 makes the chroma neutral. The loop below then overwrites only the luma plane.
        Arrays.fill(frame, (byte) 128);
        // Centres the code. For 640x480 with side 240, left is 200 and top is 120.
        int left = (size.width - side) / 2, top = (size.height - side) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x >= left && x < left + side && y >= top && y < top + side && qr.get(x - left, y - top);
                // 16 and 235 are the dark and light ends of video-range luma, giving the decoder
                // full contrast.
                frame[y * size.width + x] = (byte) (dark ? 16 : 235);
            }
        }
        return frame;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private int lists() {
        int n = 0;
        for (BackendStandIn.Received r : world.backend.received()) {
            n += r.path.equals("holder/list.json") ? 1 : 0;
        }
        return n;
    }

    /** The SMS app sends the message it was handed: the SMS store changes. */
    private void smsSent() {
        // The content observer watches the SMS store. A change notification stands in for the
        // message being written, and idling runs the callback posted to the main looper.
        app.getContentResolver().notifyChange(Uri.parse("content://sms/1"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewMemberWithoutWatchLandsOnTheAddScreenAndWithoutAWayBackLeavesToTheLogin() {
        // Calls World.signIn directly rather than signIn, so the launcher's start of the main
        // screen stays queued and can be taken next.
        World.await(World.signIn("5550001", "secret")::isFinishing);
        // the launcher opened the main screen, which finds no watch
        open(MainTabActivity.class, World.nextStarted(MainTabActivity.class));
        // peekNextStartedActivity does not consume the intent, so it is still there for the
        // World.nextStarted that follows.
        World.await(() -> shadowOf(app).peekNextStartedActivity() != null
                && AddCapsuleActivity.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        World.nextStarted(AddCapsuleActivity.class);

        // once no watch is left, the add screen has no way back: it waits for a watch
        int lists = lists();
        ActivityController<AddCapsuleActivity> waiting = Robolectric.buildActivity(AddCapsuleActivity.class,
                new Intent(app, AddCapsuleActivity.class).putExtra(AddCapsuleActivity.EXTRA_CAN_GO_BACK, false)).setup();
        World.await(() -> lists() > lists);
        world.bindWatch(memberId, IMEI, "15", "5559999");
        // Ten seconds of main-looper time lets the screen's delayed recheck run, find the new
        // watch and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        World.await(waiting.get()::isFinishing);
        // Runs the waiting screen to destroyed before the next add screen is opened.
        waiting.pause().stop().destroy();
        World.nextStarted(MainTabActivity.class);
        // Drops the launch of the main screen, so the back press below is judged only by what it
        // starts.
        shadowOf(app).clearNextStartedActivities();

        AddCapsuleActivity add = open(AddCapsuleActivity.class, new Intent(app, AddCapsuleActivity.class)
                .putExtra(AddCapsuleActivity.EXTRA_CAN_GO_BACK, false));
        // With no way back and a watch already bound, back signs out. The login screen gets the
        // logout flag and the stored user is cleared.
        add.onBackPressed();
        assertTrue(World.nextStarted(LoginActivity.class).getBooleanExtra(Extras.EXTRA_LOGOUT, false));
        assertNull(App.getUser(app));
    }

    @Test
    public void aScannedBindCodeBindsTheFirstMemberAsAdminAndOpensTheFirstProfile() throws Exception {
        // addWatch returns the bind code for a watch of device type "21" that no one has bound
        // yet.
        String bindCode = world.backend.addWatch(IMEI, "21");
        signIn("5550001");
        AddCapsuleActivity add = open(AddCapsuleActivity.class, new Intent(app, AddCapsuleActivity.class));
        add.findViewById(R.id.ActCapsule_AddBtn).performClick();
        CaptureActivity capture = open(CaptureActivity.class, World.nextStarted(CaptureActivity.class));
        // The screen's camera is read by reflection. invokePreviewCallback delivers the frame as
        // the camera would.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, bindCode));
        World.await(capture::isFinishing);

        Intent next = World.nextStarted(AddNextActivity.class);
        // The scanned text is passed under EXTRA_IMEI even though it is a bind code; the extra
        // carries whatever was read.
        assertEquals(bindCode, next.getStringExtra(AddNextActivity.EXTRA_IMEI));
        open(AddNextActivity.class, next);
        // Opening the screen with a code already filled in submits it without a click, so the test
        // only waits for the next start.
        World.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(bindCode, world.backend.lastParams("holder/bind2.json").get("bindCode"));
        Intent profile = World.nextStarted(FirstBindingSetCapsuleInfoActivity.class);
        long holderId = Long.parseLong(String.valueOf(world.backend.rows("holder").get(0).get("holderId")));
        assertEquals(holderId, profile.getLongExtra(AddCapsuleVerifyActivity.EXTRA_HOLDER_ID, 0));
        assertEquals(IMEI, profile.getStringExtra(AddNextActivity.WATCH_IMEI));
        // The device type given to addWatch as the string "21" arrives here as the int 21.
        assertEquals(21, profile.getIntExtra(AddCapsuleVerifyActivity.EXTRA_DEVICE_TYPE, 0));
    }

    @Test
    public void theFirstProfileIsSavedAndTheMainScreenShowsTheWatch() {
        // bindWatch seeds the binding and returns the holder id. The extras below use literal
        // keys, as the profile screen reads them.
        long holderId = world.bindWatch(memberId, IMEI, "21", "5559999");
        signIn("5550001");
        FirstBindingSetCapsuleInfoActivity info = open(FirstBindingSetCapsuleInfoActivity.class,
                new Intent(app, FirstBindingSetCapsuleInfoActivity.class).putExtra("holderId", holderId)
                        .putExtra("deviceType", 21).putExtra("phone_imei", IMEI));
        type(info, R.id.name, "Kid");
        info.findViewById(R.id.AddInfo_FinishBtn).performClick();
        // Finishing with only a name is refused with the birthday hint, before anything is sent.
        assertEquals(info.getString(R.string.add_capsule_birthday_hint), World.toast());
        // what the date and number pickers put in their rows
        type(info, R.id.birthday, "2015-06-01");
        type(info, R.id.tv_height, "120");
        type(info, R.id.tv_weight, "25");
        info.findViewById(R.id.AddInfo_FinishBtn).performClick();

        World.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // lastParams gives the parameters of the latest request to that path, so this is the save
        // just made.
        Map<String, String> sent = world.backend.lastParams("holder/improve.json");
        assertEquals("Kid", sent.get("name"));
        assertEquals("2015-06-01", sent.get("birthday"));
        assertEquals("120", sent.get("height"));
        MainTabActivity main = open(MainTabActivity.class, World.nextStarted(MainTabActivity.class));
        // The title changes only after the main screen has loaded the holder list, hence the wait.
        World.await(() -> "Kid".equals(World.text(main, R.id.act_abs_tv_title)));
    }

    @Test
    public void theFirstMemberOfAWatchRegistersItBySmsAndVerifiesTheCodeItAnswers() {
        // The watch has no admin yet, so the first member must register it by SMS.
        world.backend.addWatch(IMEI, "15");
        signIn("5550001");
        AddNextActivity next = open(AddNextActivity.class, new Intent(app, AddNextActivity.class));
        type(next, R.id.AddNext_Input, IMEI);
        next.findViewById(R.id.AddNext_NextBtn).performClick();
        // no admin yet: the watch's SIM number is asked for
        World.await(() -> next.getString(R.string.device_sim_to_internet).equals(World.text(next, R.id.AddNext_Hint)));
        type(next, R.id.AddNext_Input, "5559999");
        next.findViewById(R.id.AddNext_NextBtn).performClick();
        World.await(() -> shadowOf(app).peekNextStartedActivity() != null);

        String code = world.backend.registCode(IMEI);
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5559999", sms.getDataString());
        assertEquals(code + ",u_sms_ip," + IMEI + ",127.0.0.1," + world.backend.getPort() + ",0,apn,15",
                sms.getStringExtra("sms_body"));
        // Only after the SMS store changes does the screen move on to the verify screen.
        smsSent();

        AddCapsuleVerifyActivity verify = open(AddCapsuleVerifyActivity.class, World.nextStarted(AddCapsuleVerifyActivity.class));
        type(verify, R.id.et_verify_code, code);
        verify.findViewById(R.id.ActVerify_CommitBtn).performClick();
        World.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Committing the code posts the SIM number to holder/bind.json.
        assertEquals("5559999", world.backend.lastParams("holder/bind.json").get("sim"));
        sms = shadowOf(app).getNextStartedActivity();
        assertEquals("smsto:5559999", sms.getDataString());
        // The second SMS tells the watch which mobile verified it.
        assertEquals(code + ",u_sms_verifi,5550001", sms.getStringExtra("sms_body"));
        smsSent();

        Intent profile = World.nextStarted(FirstBindingSetCapsuleInfoActivity.class);
        long holderId = Long.parseLong(String.valueOf(world.backend.rows("holder").get(0).get("holderId")));
        assertEquals(holderId, profile.getLongExtra("holderId", 0));
        // The verify screen finishes once it hands over to the profile screen.
        assertTrue(verify.isFinishing());
    }

    @Test
    public void aLaterMemberAsksToFollowAndWaitsForTheAdmin() {
        // The first member is already the admin, so a second member can only ask to follow.
        world.bindWatch(memberId, IMEI, "15", "5559999");
        long laterId = world.signUp("5550002", "secret");
        signIn("5550002");
        AddNextActivity next = open(AddNextActivity.class, new Intent(app, AddNextActivity.class));
        type(next, R.id.AddNext_Input, IMEI);
        next.findViewById(R.id.AddNext_NextBtn).performClick();
        World.await(() -> next.getString(R.string.apply_succeed).equals(World.hud()));
        // Two seconds of looper time runs the delayed finish after the HUD message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(next.isFinishing());
        World.nextStarted(MainTabActivity.class);

        // The follow request is stored as a sysMessage. State 0 is the value it holds while the
        // admin has not answered.
        Map<String, Object> request = world.backend.rows("sysMessage").get(0);
        assertEquals(String.valueOf(laterId), String.valueOf(request.get("memberId")));
        assertEquals(0, request.get("state"));
        // The later member's holder list stays empty until the admin accepts.
        assertTrue(((java.util.List<?>) World.call(cb -> com.brasavel.capsule.http.SWHttpApi.getHolderList(cb, laterId))
                .bean.getObject()).isEmpty());
    }

    @Test
    public void aMalformedCodeIsRefusedBeforeAnyRequestAndATypedBindCodeBindsAFollower() {
        world.bindWatch(memberId, IMEI, "21", "5559999");
        String bindCode = String.valueOf(world.backend.rows("holder").get(0).get("bindCode"));
        world.signUp("5550002", "secret");
        signIn("5550002");
        AddNextActivity next = open(AddNextActivity.class, new Intent(app, AddNextActivity.class));
        // Records the request count so the loop can show the refusals happen on the device.
        int requests = world.backend.received().size();
        // A short number, a fifteen-character value with a letter, and a dashed value. Each is
        // refused with the input_imei toast.
        for (String bad : new String[]{"12345", "86123456789012X", "ABCD-1234-EFGH-5"}) {
            type(next, R.id.AddNext_Input, bad);
            next.findViewById(R.id.AddNext_NextBtn).performClick();
            assertEquals(next.getString(R.string.input_imei), World.toast());
        }
        assertEquals(requests, world.backend.received().size());

        // A bind code from the holder row binds at once without asking the admin.
        type(next, R.id.AddNext_Input, bindCode);
        next.findViewById(R.id.AddNext_NextBtn).performClick();
        World.await(() -> next.getString(R.string.message_operation_success).equals(World.hud()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(next.isFinishing());
        World.nextStarted(MainTabActivity.class);
        // Row 1 is the second monitor, the one just added; joining by bind code does not make it
        // admin.
        assertFalse((Boolean) world.backend.rows("monitor").get(1).get("admin"));
    }
}
