/*
 * Links an EditText to a clear button: tapping the button empties the field, and the watcher shows
 * the button only while the field has text. The constructor sets up the button's click but does
 * not register the watcher, so the caller must add it to the EditText for the visibility to follow
 * the text.
 */
package com.brasavel.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * 为 EditText 设置清空功能
 * <br>
 * Filename:     ClearTextWatcher.java
 */
public class ClearTextWatcher implements TextWatcher {
    private View button;
    private EditText editText;

    public ClearTextWatcher(final EditText editText, View button) {
        this.editText = editText;
        this.button = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text triggers onTextChanged, which hides the button if this
                // watcher is registered.
                editText.setText("");
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Reads the whole field instead of the change arguments, so the result depends only on the
        // current text.
        String textString = editText.getText().toString();
        if (!"".equals(textString) && textString != null) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
