/*
 * Adds nothing to EditText; layout inflation uses the two-argument constructor, which passes the
 * XML attributes straight to the platform's.
 */
package com.vellelia.truelifelogin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The SDK's text field, used in its layouts.
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
