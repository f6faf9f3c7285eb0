/*
 * An EditText whose keyboard can offer the field's IME action on the Enter key even when the text
 * is multi-line.
 */
package com.brasavel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * <p>描述: 支持多行文本的EditText<br>
 */
public class MultiLineEditext extends EditText {
    public MultiLineEditext(Context context) {
        super(context);
    }

    public MultiLineEditext(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLineEditext(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // super fills outAttrs first, and for multi-line text it sets IME_FLAG_NO_ENTER_ACTION.
        // Clearing that bit afterwards turns 0x40000006 (the flag plus actionDone) into 6.
        int imeActions = outAttrs.imeOptions &  ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        outAttrs.imeOptions = imeActions;
        return connection;
    }
}
