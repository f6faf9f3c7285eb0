/*
 * A camera preview surface that scans barcodes with ZBar and reports any symbols it finds to a
 * ScanCodeCallback. The surface callbacks drive the camera: surfaceCreated opens it,
 * surfaceChanged restarts the preview in portrait and starts focusing, and surfaceDestroyed
 * releases it. Each preview frame goes to onPreviewFrame, which stops the preview once the
 * callback accepts a result. Autofocus runs as a loop: onAutoFocus posts this Runnable one second
 * later, and run focuses again while previewing is true. The host activity can call pause, resume
 * and release, which share the mCamera and previewing state with the surface callbacks.
 */
package com.brasavel.widget;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lidroid.xutils.util.LogUtils;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.SymbolSet;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback,
        Camera.AutoFocusCallback, Runnable {

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private boolean previewing;
    ImageScanner scanner;
    private ScanCodeCallback callBack;

    static {
        // Runs once, when the class is initialised, so the native library is loaded before any
        // instance builds its scanner.
        System.loadLibrary("iconv");
    }

    public interface ScanCodeCallback {
        /**
         * Return true to stop the preview and scanning. Return false to keep scanning the next
         * frames.
         */
        boolean onScanSymbols(SymbolSet symbols);

        void onCameraError();
    }

    public CameraPreview(Context context, ScanCodeCallback callBack) {
        super(context);
        this.callBack = callBack;

        scanner = new ImageScanner();
        // Sets the scan density to 3 on both axes for symbology 0.
        scanner.setConfig(0, Config.X_DENSITY,3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        mHolder = getHolder();
        mHolder.addCallback(this);
        // On older Android versions a camera preview needs push buffers; newer versions ignore
        // this setting.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCamera = getCameraInstance();
        LogUtils.e("camera:" + mCamera);
        // getCameraInstance returns null when the camera can't be opened, and then no preview runs
        // and onCameraError is not called.
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewCallback(this);
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            // The camera is released on failure so it is not left held by this view.
            mCamera.release();
            mCamera = null;
            callBack.onCameraError();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cancels any pending autofocus run so it can't touch a camera that is about to be
        // released.
        removeCallbacks(this);
        if (mCamera != null) {
            try {
                // The preview callback is cleared before release so no frame arrives for a
                // released camera.
                mCamera.setPreviewCallback(null);
            } catch (Exception e) {
                callBack.onCameraError();
            }
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        removeCallbacks(this);
        if (mCamera == null) {
            return;
        }
        if (mHolder.getSurface() == null) {
            return;
        }
        try {
            // The preview may not be running yet, for example on the first surfaceChanged, so an
            // error from stopping it is ignored.
            mCamera.stopPreview();
            previewing = false;
        } catch (Exception e) {
        }
        try {
            // Rotates the preview 90 degrees to suit a portrait screen.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            previewing = true;
            // Starts the focus loop: onAutoFocus then schedules run, which focuses again.
            mCamera.autoFocus(this);
        } catch (Exception e) {
            callBack.onCameraError();
        }
    }

    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Opens the first back-facing camera. It returns null if there is none, and any
            // exception also leaves c null.
            c = Camera.open();
        } catch (Exception e) {

        }
        return c;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        // Y800 is 8-bit grayscale. The preview data begins with one luminance byte per pixel, so
        // at 640x480 the scanner reads the first 307200 bytes.
        Image barcode = new Image(size.width, size.height, "Y800");
        barcode.setData(data);
        int result = scanner.scanImage(barcode);
        // scanImage returns the number of symbols found, so zero means this frame had no code.
        if (result != 0) {
            SymbolSet syms = scanner.getResults();
            if (callBack.onScanSymbols(syms)) {
                // Once the callback accepts the result, frames stop coming and focusing is
                // cancelled. resume() is needed to scan again.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                previewing = false;
                mCamera.cancelAutoFocus();
            }
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Waits one second before focusing again, whether or not this focus succeeded.
        postDelayed(this, 1000);
    }

    @Override
    public void run() {
        try {
            // The previewing check ends the loop after pause or a successful scan.
            if (mCamera != null && previewing) {
                mCamera.autoFocus(this);
            }
        } catch (Exception e) {
            LogUtils.e("AutoFocusFailed", e);
            callBack.onCameraError();
        }
    }

    /**
     * Attaches the preview callback again, because a successful scan cleared it, and restarts the
     * preview if it had stopped.
     */
    public void resume() {
        removeCallbacks(this);
        if (mCamera != null) {
            mCamera.setPreviewCallback(this);
            if (!previewing) {
                mCamera.startPreview();
                previewing = true;
            }
            mCamera.autoFocus(this);
        }
    }

    /**
     * Stops the preview and the focus loop but keeps the camera open for resume.
     */
    public void pause() {
        removeCallbacks(this);
        if (mCamera != null && previewing) {
            mCamera.stopPreview();
            previewing = false;
        }
    }

    /**
     * After this mCamera is null, so resume does nothing until surfaceCreated opens the camera
     * again.
     */
    public void release() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }
}
