/*
 * An abstract confirmation dialog anchored to the bottom of the screen, with a message and confirm
 * and cancel buttons. Subclasses implement onConfirm. They may override init, which runs at the
 * end of construction once the views exist, and onTitleClick, which is used only after
 * setTitleClickable(true). Every handled click dismisses the dialog.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.capsule.R;

/**
 * 简单的确认消息框
 */
public abstract class ConfirmDialog extends Dialog implements View.OnClickListener {

    protected TextView titleTV;

    protected Button confirmBtn;

    protected Button cancelBtn;

    /**
     * The title is shown as the message text and conrifmTxt as the confirm button label.
     */
    public ConfirmDialog(Context context, String title, String conrifmTxt) {
        super(context);
        createDialog(title, conrifmTxt);
        init();
    }

    public ConfirmDialog(Context context, int title, int confirmTxt) {
        super(context);
        String message = context.getString(title);
        createDialog(message, context.getString(confirmTxt));
        init();
    }

    /**
     * Turning it off later keeps the listener, so onClick checks isClickable before calling
     * onTitleClick.
     */
    public void setTitleClickable(boolean clickable) {
        this.titleTV.setClickable(clickable);
        if (clickable) {
            this.titleTV.setOnClickListener(this);
        }
    }

    /**
     * Runs from the superclass constructor, before a subclass's own field initialisers, so those
     * fields are still unset here.
     */
    protected void init() {

    }

    private void createDialog(String title, String conrifmTxt) {
        // Must come before setContentView, because window features can't be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        cancelBtn = (Button) dialogView.findViewById(R.id.btn_dialog_cancel);
        confirmBtn = (Button) dialogView.findViewById(R.id.btn_dialog_confirm);
        titleTV = (TextView) dialogView.findViewById(R.id.tv_dialog_msg);

        titleTV.setText(title);
        confirmBtn.setText(conrifmTxt);
        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);

        setContentView(dialogView);
        // Transparent background, pinned to the bottom, full width and as tall as its content.
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        wl.width = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
    }

    public abstract void onConfirm();

    protected void onTitleClick() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_dialog_cancel:
            dismiss();
            break;

        case R.id.btn_dialog_confirm:
            onConfirm();
            dismiss();
            break;
        case R.id.tv_dialog_msg:
            if (titleTV.isClickable()) {
                onTitleClick();
            }
            dismiss();
            break;
        default:
            break;
        }
    }

}
