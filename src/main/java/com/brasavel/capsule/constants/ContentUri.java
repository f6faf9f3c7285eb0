/*
 * Builds content URIs from one provider authority. The position and holder URIs each append a path
 * segment to AUTHORITY_URI, so changing AUTHORITY moves both. It also names the default picture
 * files.
 */
package com.brasavel.capsule.constants;

import android.net.Uri;

public class ContentUri {
    public static final String AUTHORITY = "com.uemox.babywei";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri POSITION_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "position");
    public static final Uri HOLDER_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "holder");

    // default pic
    public static final String PIC_1 = "default_1.jpg";
    public static final String PIC_2 = "default_2.jpg";
    public static final String PIC_3 = "default_3.jpg";
    public static final String PIC_4 = "default_4.jpg";
}
