package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in for Google Maps' BitmapDescriptor: a marker's icon, from a drawable resource or a bitmap. */
public final class BitmapDescriptor {

    private final int mResourceId;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    /** The drawable resource, or 0 for a bitmap icon. */
    public int getResourceId() {
        return mResourceId;
    }

    /**
     * Null for a resource icon; Google Maps' BitmapDescriptor offers no such getter.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
