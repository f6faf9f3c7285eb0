/*
 * A dialog with two text fields and cancel and confirm buttons that share one click handler.
 * Confirm reads both fields as they stand, possibly empty, and gives them to the listener; either
 * button then dismisses.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.brasavel.capsule.R;

/**
 * Asks for a caption and a description for pictures to share; confirm hands both to the listener
 * and closes the dialog.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    public interface OnShareListener {
        void onConfirmButtonClick(String title, String description);
    }

    /**
     * Dismissing does not clear the fields, so showing the same instance again keeps the earlier
     * text.
     */
    private EditText mTitle;
    private EditText mDescription;
    private OnShareListener mListener;

    public ShareDialog(Context context) {
        super(context, R.style.SW_Dialog);
        setContentView(R.layout.dialog_share);
        mTitle = (EditText) findViewById(R.id.share_title);
        mDescription = (EditText) findViewById(R.id.share_desc);
        findViewById(R.id.share_cancel).setOnClickListener(this);
        findViewById(R.id.share_confirm).setOnClickListener(this);
    }

    public void setShareListener(OnShareListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, confirm closes the dialog just like cancel.
        if (v.getId() == R.id.share_confirm && mListener != null) {
            mListener.onConfirmButtonClick(mTitle.getText().toString(), mDescription.getText().toString());
        }
        dismiss();
    }
}
