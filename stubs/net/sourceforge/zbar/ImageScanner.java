package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

/**
 * Stand-in for zbar's ImageScanner (zbar is native code): hands the decoding of a grey ("Y800")
 * frame on to zxing core, which finds every QR code and barcode in it.
 */
public class ImageScanner {

    private SymbolSet mResults = new SymbolSet();

    /** Plain: zbar's settings trade accuracy for speed; zxing reads the whole frame anyway. */
    public void setConfig(int symbology, int config, int value) {
    }

    /** Returns the number of codes found; getResults holds them. */
    public int scanImage(Image image) {
        mResults = new SymbolSet();
        // The format is never checked, so any data is read as grey bytes, unlike zbar, which scans
        // only Y800 or GREY data.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(), image.getWidth(),
                image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)))) {
                mResults.add(new Symbol(result.getText()));
            }
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return mResults.size();
    }

    public SymbolSet getResults() {
        return mResults;
    }
}
