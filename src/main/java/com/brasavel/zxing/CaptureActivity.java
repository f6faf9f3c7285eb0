/*
 * Runs a camera scan screen that ends as soon as one code is read. onResume starts a decode thread
 * and opens the camera, asking for the permission first when needed. hasSurface lets openCamera
 * and surfaceCreated start the preview in whichever order they happen, and onPreviewFrame hands
 * one frame at a time to the decode thread. decode turns the brightness plane upright, crops it to
 * the frame square unless the config asks for the whole picture, and runs zxing. A result comes
 * back on the main thread to onDecoded, which beeps, vibrates and starts the binding screen with
 * the text, while ScanFrameView only draws the matching square.
 */
package com.brasavel.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brasavel.capsule.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The scan screen: reads the camera's preview frames and looks for a QR code (and bar codes, if the
 * {@link ZxingConfig} says so) with zxing. The first text found (the watch's IMEI or bind code)
 * is handed on to the binding screen, as the "add watch" screen that starts it expects.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** a {@link ZxingConfig}; without it the defaults hold */
    public static final String EXTRA_CONFIG = "zxingConfig";
    /** where a scanned watch code goes, and the extra it goes in */
    private static final String BIND_ACTIVITY = "com.brasavel.capsule.ui.friend.AddNextActivity";
    private static final String EXTRA_IMEI = "imei";

    /**
     * Request code matched in onRequestPermissionsResult; answers to any other code are ignored
     * there.
     */
    private static final int REQUEST_CAMERA = 1;
    /** share of the shorter side of the picture that the scan frame covers */
    private static final float FRAME_SHARE = 0.7f;

    /**
     * Never null once onCreate has run.
     */
    private ZxingConfig config;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; openCamera starts the preview only
     * when it is true, and surfaceCreated only when a camera exists, so the preview starts once
     * both are ready, in either order.
     */
    private boolean hasSurface;
    private Camera camera;
    /**
     * One reader for the activity's life: onCreate gives it the hints once, and decode resets it
     * after every frame; after onCreate only the decode thread uses it.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Carries decode results back to the main looper, where decoding, found and the activity
     * itself are handled.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A new thread is made in each onResume and quit in onPause, so decodeHandler always posts to
     * the current thread.
     */
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * True while a frame is out at the decode thread; onPreviewFrame drops frames until the result
     * runnable clears it.
     */
    private boolean decoding;
    /**
     * Set once a code has been handled and never cleared, so this activity acts on one code only.
     */
    private boolean found;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        config = (ZxingConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (config == null) {
            config = new ZxingConfig();
        }

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // EnumSet.of gives a mutable set, so the bar-code formats can be added to it; QR_CODE is
        // always in.
        Set<BarcodeFormat> formats = EnumSet.of(BarcodeFormat.QR_CODE);
        if (config.isDecodeBarCode()) {
            formats.addAll(EnumSet.of(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.ITF));
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // setHints stores the hints in the reader, so decodeWithState uses them later without
        // their being passed on each frame.
        reader.setHints(hints);

        FrameLayout frameHolder = (FrameLayout) findViewById(R.id.capture_frame_holder);
        frameHolder.addView(new ScanFrameView(this), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.capture_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only the holder is kept here; the surface may not exist yet, so the preview waits for
        // surfaceCreated.
        surfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh thread on each resume, because onPause quits the last one and a Java thread
        // cannot be started twice.
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        // Before API 23 the permission is granted at install, so the camera opens directly; from
        // 23 on, without a grant, it opens from onRequestPermissionsResult once the user allows
        // it.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // An empty result array, as when the request is interrupted, counts as a refusal and
            // closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                cameraError();
            }
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        // quit drops messages not yet run, so a frame still queued on the old thread is never
        // decoded.
        decodeThread.quit();
        // Cleared here because a dropped frame's result runnable never runs; left true, it would
        // block every frame after the next resume.
        decoding = false;
        super.onPause();
    }

    private void openCamera() {
        // Both resumes and a permission grant call this, so a camera already open is kept and a
        // finishing screen opens none.
        if (camera != null || isFinishing()) {
            return;
        }
        try {
            // Camera.open can throw or return null; either way the check below leads to
            // cameraError.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            cameraError();
            return;
        }
        // The preview is turned a quarter turn for the portrait screen; this does not change the
        // frame bytes, which is why decode rotates them itself.
        camera.setDisplayOrientation(90);
        // Registered before the preview starts, so the first frames already reach onPreviewFrame.
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    /**
     * Called only with a non-null camera and an existing surface, from openCamera or
     * surfaceCreated.
     */
    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            cameraError();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is removed first, so no frame arrives for a camera that is being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void cameraError() {
        Toast.makeText(this, R.string.capture_camera_error, Toast.LENGTH_LONG).show();
        // finish closes the screen, and the onPause that follows releases anything already opened.
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Hands a frame to the decoding thread unless it is still busy with the one before.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // found stops all decoding once a code is taken; decoding keeps at most one frame at the
        // decode thread.
        if (decoding || found || data == null) {
            return;
        }
        // The size is read on each frame and captured in finals, because the runnable reads it on
        // the other thread.
        Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        // Set before posting and cleared only in the result runnable, so frames that arrive
        // meanwhile are skipped rather than queued.
        decoding = true;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the decode thread; a null result means this frame held no code.
                final Result result = decode(data, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        decoding = false;
                        // Checked again because a code may already have been taken, or the screen
                        // may have begun finishing, while this frame was decoding.
                        if (result != null && !found && !isFinishing()) {
                            onDecoded(result.getText());
                        }
                    }
                });
            }
        });
    }

    /** the frame is NV21: its first width * height bytes are the brightness zxing reads */
    private Result decode(byte[] data, int width, int height) {
        // the preview is shown turned a quarter clockwise, so turn the brightness the same way
        byte[] rotated = new byte[width * height];
        // Only the luminance plane is copied. Source pixel (x, y) lands at row x, column height -
        // 1 - y of a picture that is height wide. For example, with width 4 and height 3, (0, 0)
        // goes to index 0*3 + 3 - 1 - 0 = 2, the top right, and (3, 2) goes to 3*3 + 3 - 1 - 2 =
        // 9, the bottom left.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        // From here on, width and height describe the upright picture, which is as wide as the
        // frame was tall.
        data = rotated;
        int swap = width;
        width = height;
        height = swap;
        int left = 0;
        int top = 0;
        int cropWidth = width;
        int cropHeight = height;
        if (!config.isFullScreenScan()) {
            // Example: a 640 by 480 frame becomes 480 by 640, so side = (int) (480 * 0.7) = 336,
            // left = (480 - 336) / 2 = 72 and top = (640 - 336) / 2 = 152.
            int side = (int) (Math.min(width, height) * FRAME_SHARE);
            left = (width - side) / 2;
            top = (height - side) / 2;
            cropWidth = side;
            cropHeight = side;
        }
        try {
            // The rotated brightness is read as it stands (no horizontal flip), limited to the
            // crop rectangle worked out above.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    left, top, cropWidth, cropHeight, false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // Either failure means this frame held no readable code, and the caller simply waits
            // for the next frame.
            return null;
        } finally {
            // Runs after success and failure alike, so no state carries over from one frame to the
            // next.
            reader.reset();
        }
    }

    private void onDecoded(String text) {
        // Set before anything else, so any later result is refused by the check in the result
        // runnable.
        found = true;
        if (config.isPlayBeep()) {
            try {
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            } catch (RuntimeException e) {
                // no sound to be had: the scan still counts
            }
        }
        if (config.isShake()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
        }
        Intent next = new Intent();
        // setClassName with this context uses the app's own package name, so the named class must
        // be part of this app.
        next.setClassName(this, BIND_ACTIVITY);
        next.putExtra(EXTRA_IMEI, text);
        startActivity(next);
        // The scan screen is removed, so going back from the binding screen does not return to it.
        finish();
    }

    /**
     * The scan frame over the preview: a square in the middle, drawn in the config's line colour
     * with corners in its corner colour.
     */
    private class ScanFrameView extends View {

        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shadePaint = new Paint();

        ScanFrameView(Context context) {
            super(context);
            // color() falls back when the config holds 0, which is ZxingConfig's value for a
            // colour that was never set.
            linePaint.setColor(color(config.getFrameLineColor(), 0xFFFFFFFF));
            linePaint.setStyle(Paint.Style.STROKE);
            // dp() scales by the screen density; for example, dp(1) is 2 pixels on a density-2
            // screen.
            linePaint.setStrokeWidth(dp(1));
            cornerPaint.setColor(color(config.getReactColor(), 0xFF4CAF50));
            shadePaint.setColor(0x60000000);
        }

        /**
         * A resId of 0 means no colour was set; any other value is looked up as a colour resource.
         */
        private int color(int resId, int fallback) {
            return resId != 0 ? getResources().getColor(resId) : fallback;
        }

        private float dp(float dp) {
            return dp * getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // Same share as the crop in decode, but taken of the view's size. For example, a 1080
            // by 1920 view gives side 756, left 162 and top 582.
            float side = Math.min(w, h) * FRAME_SHARE;
            float left = (w - side) / 2;
            float top = (h - side) / 2;
            float right = left + side;
            float bottom = top + side;
            // Four shade bands cover everything outside the square without overlapping: full-width
            // strips above and below it, then left and right pieces only between top and bottom.
            canvas.drawRect(0, 0, w, top, shadePaint);
            canvas.drawRect(0, bottom, w, h, shadePaint);
            canvas.drawRect(0, top, left, bottom, shadePaint);
            canvas.drawRect(right, top, w, bottom, shadePaint);
            canvas.drawRect(left, top, right, bottom, linePaint);
            // Each corner is two rectangles, one horizontal and one vertical bar of length len and
            // thickness thick, that meet at the corner point to form an L.
            float len = dp(18);
            float thick = dp(4);
            canvas.drawRect(left, top, left + len, top + thick, cornerPaint);
            canvas.drawRect(left, top, left + thick, top + len, cornerPaint);
            canvas.drawRect(right - len, top, right, top + thick, cornerPaint);
            canvas.drawRect(right - thick, top, right, top + len, cornerPaint);
            canvas.drawRect(left, bottom - thick, left + len, bottom, cornerPaint);
            canvas.drawRect(left, bottom - len, left + thick, bottom, cornerPaint);
            canvas.drawRect(right - len, bottom - thick, right, bottom, cornerPaint);
            canvas.drawRect(right - thick, bottom - len, right, bottom, cornerPaint);
        }
    }
}
