/*
 * Checks that the scan screen, fed a fake camera preview frame, decodes the QR code in it and
 * opens the binding screen with the decoded text. It first feeds a frame with no code and checks
 * that nothing starts, then feeds a frame with the code. In both cases it feeds the frame through
 * the shadow camera's preview callback, then runs the main looper so that the decoding thread's
 * answer is delivered. The camera permission is granted before each test because the screen is
 * built only after that.
 */
package com.brasavel.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The scan screen fed camera frames that hold a QR code made with zxing: started plainly, as
 * AddCapsuleActivity starts it, it opens the binding screen with the code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CaptureActivityTest {

    /**
     * Text put into the QR code and expected back unchanged as the "imei" extra of the next
     * screen.
     */
    private static final String IMEI = "861234567890123";

    @Before
    public void grantCamera() {
        // The permission must be granted before the activity is set up, so it is done in a @Before
        // method rather than inside the test.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** an NV21 preview frame of the camera's size: the QR code in grey levels, no colour */
    private static byte[] frameWithQr(Camera camera, String text) throws Exception {
        // The frame is sized to the shadow camera's own preview size, so the callback gets a
        // buffer of the length it expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code takes half the shorter side; for a 640x480 preview, side is 240.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full-size luma plane followed by chroma at half the size, so 640x480 needs
        // 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 128 leaves the chroma bytes neutral; the luma plane is overwritten by the
        // loop below.
        Arrays.fill(frame, (byte) 128);
        // Centres the code; with 640x480 and side 240, left is 200 and top is 120.
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // A pixel is dark only inside the centred square and where the matrix bit is set;
                // everything outside the square stays light.
                boolean dark = x >= left && x < left + side && y >= top && y < top + side && qr.get(x - left, y - top);
                // Only the luma bytes at indexes y * width + x are written, with 16 for dark and
                // 235 for light.
                frame[y * size.width + x] = (byte) (dark ? 16 : 235);
            }
        }
        return frame;
    }

    /** feeds one frame and waits for the decoding thread's answer */
    private static void scan(Activity activity, String text) throws Exception {
        // Reads the activity's private "camera" field by reflection, because the frame must go to
        // the same camera the activity registered its callback on.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        shadowOf(camera).invokePreviewCallback(frameWithQr(camera, text));
        // Waits at most 250 * 20 ms = 5 s and stops as soon as the activity is finishing. Each
        // round idles the main looper so a result posted by the decoding thread is handled.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void scannedWatchCodeOpensTheBindingScreen() throws Exception {
        // The intent carries no extras, as a plain start from the calling screen does.
        Activity activity = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)).setup().get();
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        // a frame without a code changes nothing
        byte[] blank = new byte[frameWithQr(camera, IMEI).length];
        // The blank buffer matches the real frame's length, so the only difference from a real
        // frame is that no code is present.
        Arrays.fill(blank, (byte) 200);
        shadowOf(camera).invokePreviewCallback(blank);
        // Gives the decoding thread time to try the blank frame before the main looper runs, so
        // the assertion below sees any result it would post.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        scan(activity, IMEI);

        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The next screen is compared by class name only, since it lives in another package.
        assertEquals("com.brasavel.capsule.ui.friend.AddNextActivity", next.getComponent().getClassName());
        assertEquals(IMEI, next.getStringExtra("imei"));
    }
}
