/*
 * Plain serializable settings holder that CaptureActivity takes from its Intent extra and only
 * reads. Every flag defaults to true, so a fresh config beeps, vibrates, reads bar codes and
 * searches the whole picture.
 */
package com.brasavel.zxing;

import java.io.Serializable;

/**
 * Settings of the scan screen, passed to {@link CaptureActivity} as the extra
 * {@link CaptureActivity#EXTRA_CONFIG}: beep and vibrate on a find, read bar codes as well as QR
 * codes, colours (resource ids) of the scan frame's corners and lines, and whether the whole
 * picture is searched or only the frame.
 */
public class ZxingConfig implements Serializable {

    /**
     * A fixed serialVersionUID keeps the serialized form's id stable, so editing the class does
     * not by itself make a passed instance fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private boolean playBeep = true;
    private boolean shake = true;
    private boolean decodeBarCode = true;
    /**
     * A value of 0 means unset, and ScanFrameView then draws with its own fallback colour; the
     * same holds for frameLineColor.
     */
    private int reactColor;
    private int frameLineColor;
    private boolean fullScreenScan = true;

    public boolean isPlayBeep() {
        return playBeep;
    }

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public boolean isShake() {
        return shake;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }

    public boolean isDecodeBarCode() {
        return decodeBarCode;
    }

    public void setDecodeBarCode(boolean decodeBarCode) {
        this.decodeBarCode = decodeBarCode;
    }

    public int getReactColor() {
        return reactColor;
    }

    /** colour resource id of the frame's corners */
    public void setReactColor(int reactColor) {
        this.reactColor = reactColor;
    }

    public int getFrameLineColor() {
        return frameLineColor;
    }

    /** colour resource id of the frame's lines */
    public void setFrameLineColor(int frameLineColor) {
        this.frameLineColor = frameLineColor;
    }

    public boolean isFullScreenScan() {
        return fullScreenScan;
    }

    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }
}
