/*
 * Maps a file's EXIF orientation tag to one of four rotation angles.
 */
package com.brasavel.utils;

import android.media.ExifInterface;

/**
 * Reads how a photo must be turned to stand upright.
 */
public class ExifUtils {

    /**
     * Rotation in degrees (0, 90, 180 or 270) from the photo's EXIF orientation; 0 when unknown.
     */
    public static int getExifRotation(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL, so an untagged file gives 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Mirrored and transposed orientations also land here, so their flip is not
                // reported.
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
