// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils.bitmap.callback;

/** Where BitmapUtils found an image. */
public enum BitmapLoadFrom {
    MEMORY_CACHE, DISK_CACHE, URI
}
