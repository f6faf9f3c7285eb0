/*
 * Builds a dialog, styled with R.style.NewDialog, whose only content is a ProgressBar sized to its
 * own content; the constructor is private, so only code in this class can create one.
 */
package com.vellelia.truelifelogin.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.vellelia.truelifelogin.R;

public class DialogProgress extends Dialog {
    private DialogProgress(Context context) {
        super(context, R.style.NewDialog);
        ProgressBar pb = new ProgressBar(context);
        addContentView(pb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
