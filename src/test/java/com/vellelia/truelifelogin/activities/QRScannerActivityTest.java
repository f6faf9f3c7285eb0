package com.vellelia.truelifelogin.activities;

import static com.vellelia.truelifelogin.CallingApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vellelia.truelifelogin.CallingApp;
import com.vellelia.truelifelogin.R;
import com.vellelia.truelifelogin.authentication.LoginService;
import com.vellelia.truelifelogin.interfaces.QRScanListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

import com.brasavel.standin.SignInStandIn;

/**
 * Uses the plain Application class so that no app class from the manifest is created for the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QRScannerActivityTest {

    /** A camera preview frame (NV21) showing the QR code of the text on white. */
    private static byte[] frameWithQrCode(String text, int width, int height) throws Exception {
        // Leaves a 10-pixel margin on the shorter side; for a 640x480 preview, side is 460.
        int side = Math.min(width, height) - 20;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        // Neutral chroma; only the first width*height bytes, the luma plane, are rewritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Coordinates relative to the centred square; with 640x480 and side 460, qx = x -
                // 90 and qy = y - 10.
                int qx = x - (width - side) / 2, qy = y - (height - side) / 2;
                boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && qr.get(qx, qy);
                // Full black and full white luma, for the highest contrast.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void aQrCodeSeenByTheCameraSignsInTheOtherDevice() throws Exception {
        CallingApp app = Robolectric.buildActivity(CallingApp.class).setup().get();
        SignInStandIn server = CallingApp.standIn(app);
        SignInStandIn.User user = server.addUser("qr" + System.nanoTime() + "@example.com", "pw", "Quinn");
        CallingApp.signedIn(server, user);
        LoginService login = app.loginService();
        final String[] result = new String[1];

        // The listener stores either the decoded text or "failed " plus the error, so the await
        // below ends in both cases.
        login.openQRScanner(new QRScanListener() {
            @Override public void onQRScanSuccess(String qrData) { result[0] = qrData; }
            @Override public void onQRScanFailed(String error) { result[0] = "failed " + error; }
        });
        // Granted after openQRScanner but before the scanner activity is created from the intent
        // it started.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The scanner is built from the exact intent LoginService started.
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The scanner's layout root is the first child of the content frame, and the SurfaceView
        // is taken as that root's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) root.getChildAt(0)).getFakeSurfaceHolder();
        // The fake surface holder never creates a surface on its own, so surfaceCreated is fired
        // by hand on every registered callback before scanner.camera is read below.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        String code = server.newQrCode();
        Camera.Size size = scanner.camera.getParameters().getPreviewSize();
        shadowOf(scanner.camera).invokePreviewCallback(frameWithQrCode(code, size.width, size.height));
        // The latest dialog must be the one the scanner shows after decoding; clicking its confirm
        // button triggers the approval.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();

        await(() -> result[0] != null);
        assertEquals(code, result[0]);
        assertEquals(user.id, server.qrApprovedBy(code));
        assertTrue(scanner.isFinishing());
    }
}
