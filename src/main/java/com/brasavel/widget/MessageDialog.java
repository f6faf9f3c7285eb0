/*
 * Puts the caller's view in a themed dialog whose window is centred on the screen; everything the
 * content does belongs to the view passed in.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

/**
 * A dialog in the middle of the screen showing the caller's view; the caller wires its buttons.
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context, int theme, View view) {
        super(context, theme);
        setContentView(view);
        getWindow().setGravity(Gravity.CENTER);
    }
}
