package com.vellelia.truelifelogin.interfaces;

/**
 * Result of LoginService.openQRScanner: whether the scanned QR sign-in was accepted.
 */
public interface QRScanListener {

    /** The QR code was read and its sign-in accepted by the server. */
    void onQRScanSuccess(String qrData);

    /** The sign-in of a read QR code failed, or the camera could not be used. */
    void onQRScanFailed(String error);
}
