/*
 * A two-button alert whose setters return the dialog, so the title, message and button texts can
 * be chained before show(). The constructor inflates the layout and finds all four views, so every
 * setter can be called right after construction. Both buttons share one click handler. It runs the
 * right-button hook only for the right button and then always dismisses, so a subclass overriding
 * onRightBtnClick never has to close the dialog itself.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brasavel.capsule.R;

/**
 * An alert with a title, an optional message and two buttons: the left one closes it, the right
 * one calls {@link #onRightBtnClick()} (which callers override) and then closes it.
 */
public class CustomAlertDialog extends Dialog implements View.OnClickListener {

    private TextView mTitle;
    private TextView mMessage;
    private Button mLeftButton;
    private Button mRightButton;

    public CustomAlertDialog(Context context) {
        super(context, R.style.SW_Dialog);
        setContentView(R.layout.dialog_custom_alert);
        mTitle = (TextView) findViewById(R.id.custom_alert_title);
        mMessage = (TextView) findViewById(R.id.custom_alert_msg);
        mLeftButton = (Button) findViewById(R.id.custom_alert_left);
        mRightButton = (Button) findViewById(R.id.custom_alert_right);
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
    }

    public CustomAlertDialog setCusTitle(int resId) {
        mTitle.setText(resId);
        return this;
    }

    /**
     * Besides setting the text, this makes the message view visible, so the message shows whenever
     * one is given.
     */
    public CustomAlertDialog setMsg(int resId) {
        mMessage.setText(resId);
        mMessage.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setMsg(String msg) {
        mMessage.setText(msg);
        mMessage.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setLeftBtnText(int resId) {
        mLeftButton.setText(resId);
        return this;
    }

    public CustomAlertDialog setRightBtnText(int resId) {
        mRightButton.setText(resId);
        return this;
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden button gives up its space in the layout.
     */
    public CustomAlertDialog setLeftButtonVisible(boolean visible) {
        mLeftButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public void onRightBtnClick() {
    }

    @Override
    public void onClick(View v) {
        // Compares the view object, not its id; any other view sent here still dismisses the
        // dialog.
        if (v == mRightButton) {
            onRightBtnClick();
        }
        dismiss();
    }
}
