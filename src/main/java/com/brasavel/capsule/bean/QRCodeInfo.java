/*
 * Holds the two values of the QR code reply; there are no setters, so both fields keep the values
 * they were parsed with.
 */
package com.brasavel.capsule.bean;

/**
 * Reply of holder/getQrCode.json: the code another parent scans to follow the watch.
 */
public class QRCodeInfo {

    private String bindCode;
    private String imei;

    public String getBindCode() {
        return bindCode;
    }

    public String getImei() {
        return imei;
    }
}
