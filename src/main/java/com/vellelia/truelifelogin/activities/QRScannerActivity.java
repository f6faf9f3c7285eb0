/*
 * openCamera stores two listeners in static fields and starts the screen. The camera starts only
 * when the permission is granted and the surface exists, from whichever of onResume, the
 * permission result or surfaceCreated comes last. Preview frames are searched inside the preview
 * callback until one holds a QR code; reading then turns false, the camera stops and a confirm
 * dialog opens. Confirming sends the text with TaskSendQR, and each outcome is reported to a
 * listener, if one is set, before the screen finishes.
 */
package com.vellelia.truelifelogin.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.vellelia.truelifelogin.R;
import com.vellelia.truelifelogin.constants.KeyConfigs;
import com.vellelia.truelifelogin.dialogs.DialogConfirmQR;
import com.vellelia.truelifelogin.interfaces.LoginServiceListener;
import com.vellelia.truelifelogin.interfaces.QRScanListener;
import com.vellelia.truelifelogin.tasks.TaskSendQR;
import com.vellelia.truelifelogin.utils.Logcat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QR sign-in: shows the camera, reads a QR code from its preview frames (zxing), asks the user to
 * confirm, sends the code to the server (TaskSendQR) and reports to the QRScanListener.
 */
public class QRScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = QRScannerActivity.class.getSimpleName();
    private static final int REQUEST_CAMERA = 1;

    /**
     * Static, so they outlive any one instance: openCamera sets them before the screen starts, and
     * they are cleared only when it finishes for good.
     */
    private static QRScanListener scanListener;
    private static LoginServiceListener serviceListener;

    Camera camera;
    private SurfaceHolder holder;
    private boolean surfaceReady;
    /**
     * Turns false once a code is read and never goes back; after that startCamera refuses and
     * frames are ignored, so the camera stays off during the dialog and the send.
     */
    private boolean reading = true;
    private final QRCodeReader reader = new QRCodeReader();

    /**
     * The only entry point that sets the listeners; starting the screen by any other Intent leaves
     * them as they were.
     */
    public static void openCamera(Activity activity, QRScanListener scanListener, LoginServiceListener serviceListener) {
        QRScannerActivity.scanListener = scanListener;
        QRScannerActivity.serviceListener = serviceListener;
        activity.startActivity(new Intent(activity, QRScannerActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        root.addView(preview);
        TextView message = new TextView(this);
        message.setText(R.string.trueid_qr_scan_msg);
        message.setTextColor(0xFFFFFFFF);
        message.setBackgroundColor(0x99000000);
        message.setPadding(24, 24, 24, 24);
        root.addView(message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        holder = preview.getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission, the answer arrives in onRequestPermissionsResult; with it,
        // startCamera still waits for the surface.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause, and onResume or surfaceCreated opens it again
        // while reading is still true.
        stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not cleared when the activity is only being recreated, so the new instance still reports
        // to the same listeners.
        if (isFinishing()) {
            scanListener = null;
            serviceListener = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            // A refusal is reported the same way as a camera failure, and it closes the screen.
            failed(getString(R.string.trueid_qr_no_camera));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // The permission is checked again so that a surface arriving before the grant does not
        // open the camera; the grant path calls startCamera itself.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The preview needs this surface, so the camera is stopped along with it.
        stopCamera();
    }

    private void startCamera() {
        // Guards for every caller: an open camera is kept, and nothing opens without a surface or
        // after a code was read.
        if (camera != null || !surfaceReady || !reading) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);   // the screen is portrait, the camera sensor landscape
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Logcat.e(TAG, "camera : " + e);
            // Releases a camera that opened but then failed later in setup.
            stopCamera();
            failed(getString(R.string.trueid_qr_no_camera));
        }
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Each preview frame (NV21: its first width * height bytes are the luminance) is searched for a QR code. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!reading || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // No crop and no rotation: the whole frame is searched exactly as delivered.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // decode throws ReaderException when it finds no QR code, so the lines after it run
            // only for a code that was read.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Cleared before stopCamera and confirm, so no later frame and no restart can start a
            // second read.
            reading = false;
            stopCamera();
            confirm(result.getText());
        } catch (ReaderException e) {
            // no QR code in this frame: wait for the next one
        } finally {
            // Runs on both outcomes, so the next frame starts with a fresh reader state.
            reader.reset();
        }
    }

    private void confirm(final String qrData) {
        JSONObject messages = new JSONObject();
        try {
            // A put that fails is only logged, and the dialog still opens with whatever messages
            // were added.
            messages.put(KeyConfigs.qrConfirmMsg1, getString(R.string.trueid_qr_confirm_msg));
            messages.put(KeyConfigs.qrConfirmButton, getString(R.string.trueid_qr_confirm_button));
        } catch (JSONException e) {
            Logcat.e(TAG, e.toString());
        }

        DialogConfirmQR dialog = new DialogConfirmQR(this, messages);
        dialog.setConfirmQRListener(new DialogConfirmQR.ConfirmQRListener() {
            @Override
            public void onConfirm() {
                send(qrData);
            }

            @Override
            public void onCancel() {
                // A cancel is reported only to serviceListener; scanListener hears nothing of it.
                if (serviceListener != null) {
                    serviceListener.onCanceled();
                }
                finish();
            }
        });
        dialog.show();
    }

    private void send(final String qrData) {
        // onSucceed reports the scanned text to scanListener and onFailed goes through failed, so
        // either outcome ends the screen.
        TaskSendQR task = new TaskSendQR(this, qrData);
        task.setQRSendingListener(new TaskSendQR.QRSendingListener() {
            @Override
            public void onSucceed() {
                Toast.makeText(QRScannerActivity.this, R.string.trueid_qr_success, Toast.LENGTH_LONG).show();
                if (scanListener != null) {
                    scanListener.onQRScanSuccess(qrData);
                }
                finish();
            }

            @Override
            public void onFailed(String error) {
                failed(error);
            }
        });
        task.execute();
    }

    private void failed(String error) {
        // The toast always shows a fixed message; the error text reaches only scanListener.
        Toast.makeText(this, R.string.trueid_qr_failed, Toast.LENGTH_LONG).show();
        if (scanListener != null) {
            scanListener.onQRScanFailed(error);
        }
        finish();
    }
}
