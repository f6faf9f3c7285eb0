/*
 * Adds nothing to TextView; layout inflation uses the two-argument constructor, which passes the
 * XML attributes straight to the platform's.
 */
package com.vellelia.truelifelogin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The SDK's text label, used in its layouts.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
