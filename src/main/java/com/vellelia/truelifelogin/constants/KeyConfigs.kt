/*
 * String keys for QR-flow messages, buttons and language codes, held in one object.
 */
package com.vellelia.truelifelogin.constants

object KeyConfigs {

    /**
     * These are keys used to look up values in a JSON message object. For example, DialogConfirmQR
     * reads the qrConfirmMsg1 and qrConfirmButton keys with getString.
     */
    const val qr                   = "qr"
    const val qrScanner            = "scanner"
    const val qrStartMsg           = "start_msg"
    const val qrScanMsg            = "scan_msg_1"
    const val qrConfirmMsg1        = "confirm_msg_1"
    const val qrConfirmMsg2        = "confirm_msg_2"
    const val qrConfirmButton      = "confirm_button"
    const val qrSuccessfulMsg1     = "successful_msg_1"
    const val qrSuccessfulMsg2     = "successful_msg_2"
    const val qrSuccessfulButton   = "successful_button"
    const val qrFailedMsg1         = "failed_msg_1"
    const val qrFailedMsg2         = "failed_msg_2"
    const val qrFailedButton       = "failed_button"
    const val langTH               = "th"
    const val langEN               = "en"
}
