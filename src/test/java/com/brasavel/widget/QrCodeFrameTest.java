package com.brasavel.widget;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.SymbolSet;

import org.junit.Test;

/**
 * A camera frame goes through the scanner the way CameraPreview.onPreviewFrame hands it over
 * ("Y800" image of the preview size, the whole NV21 frame as data). CameraPreview itself does not
 * compile yet (it needs xUtils' LogUtils); this test should then drive it instead.
 */
public class QrCodeFrameTest {

    private static final int W = 320, H = 240;

    private static byte[] frame(String qrText) throws Exception {
        byte[] nv21 = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 0xE0);
        if (qrText != null) {
            BitMatrix qr = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 180, 180);
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    if (qr.get(x, y)) nv21[(y + 30) * W + x + 70] = 0x10;
                }
            }
        }
        return nv21;
    }

    private static SymbolSet scan(byte[] data, int expectedCount) {
        ImageScanner scanner = new ImageScanner();
        Image barcode = new Image(W, H, "Y800");
        barcode.setData(data);
        assertEquals(expectedCount, scanner.scanImage(barcode));
        return scanner.getResults();
    }

    @Test
    public void aQrCodeInTheFrameIsReadAndAnEmptyFrameGivesNothing() throws Exception {
        SymbolSet symbols = scan(frame("https://example.invalid/bind?code=860123456789012"), 1);
        assertEquals("https://example.invalid/bind?code=860123456789012", symbols.iterator().next().getData());

        assertEquals(0, scan(frame(null), 0).size());
    }
}
