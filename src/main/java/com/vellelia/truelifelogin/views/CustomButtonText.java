/*
 * Adds nothing to Button; layout inflation uses the two-argument constructor, which passes the XML
 * attributes straight to the platform's.
 */
package com.vellelia.truelifelogin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The SDK's button, used in its layouts.
 */
public class CustomButtonText extends Button {

    public CustomButtonText(Context context) {
        super(context);
    }

    public CustomButtonText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
