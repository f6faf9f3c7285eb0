/*
 * Runs the path from agreeing to the privacy policy to the zbar scan screen. A QR frame sent
 * through the scan screen's preview must start AddNextActivity with the code, and the manual route
 * must start it without one.
 */
package com.brasavel.capsule.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.ui.PrivacyPolicyActivity;
import com.brasavel.widget.CameraPreview;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The zbar scan screen: after the privacy policy is agreed, a camera frame with the watch's QR
 * code goes through its preview (zbar's decoding handed to zxing) to AddNextActivity. Both
 * classes load zbar's native "iconv" library; instrumenting them lets Robolectric skip that load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.brasavel.widget.CameraPreview", "com.brasavel.capsule.ui.friend.CodeScanActivity"})
public class CodeScanTest {

    @Rule
    public World world = new World();

    @Test
    public void aQrCodeSeenByTheScanScreenReachesTheBindingScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        policy.findViewById(R.id.button_agree).performClick();
        CodeScanActivity scan = Robolectric.buildActivity(CodeScanActivity.class,
                World.nextStarted(CodeScanActivity.class)).setup().get();
        CameraPreview preview = (CameraPreview) ((FrameLayout) scan.findViewById(R.id.cameraPreview)).getChildAt(0);
        // Called by hand because Robolectric creates no real surface. This is where the preview
        // gets its camera.
        preview.surfaceCreated(preview.getHolder());
        Camera camera = ReflectionHelpers.getField(preview, "mCamera");

        // The QR text is a URL. Only the value of its CODE parameter reaches the binding screen.
        shadowOf(camera).invokePreviewCallback(BindWatchTest.frame(camera, "https://example.com/bind?CODE=" + BindWatchTest.IMEI));
        Intent next = World.nextStarted(AddNextActivity.class);
        assertEquals(BindWatchTest.IMEI, next.getStringExtra(AddNextActivity.EXTRA_IMEI));
        assertEquals(true, scan.isFinishing());

        // no code to be found: the help page; typing the code instead
        scan = Robolectric.buildActivity(CodeScanActivity.class).setup().get();
        scan.findViewById(R.id.ActScan_FindBtn).performClick();
        // The help screen is built from its started intent so its setup runs.
        Robolectric.buildActivity(AddNoFindEwmActivity.class, World.nextStarted(AddNoFindEwmActivity.class)).setup();
        scan.findViewById(R.id.act_abs_btn_right).performClick();
        // The right title button opens the binding screen with no code, so the user types one.
        assertEquals(null, World.nextStarted(AddNextActivity.class).getStringExtra(AddNextActivity.EXTRA_IMEI));
    }
}
