/*
 * A small menu screen for choosing a head image. Each of its three buttons finishes the activity
 * and reports the choice as a numeric result code, returning the launching intent unchanged as the
 * result data.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;

public class HeadImageChoiceActivity extends Activity {

    @ViewInject(R.id.button_choice_from_photo) private Button choicePicButton;
    @ViewInject(R.id.button_take_picture) private Button takePicButton;
    @ViewInject(R.id.button_dismiss) private Button dismissButton;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_popupmenu);
        ViewUtils.inject(this);
        intent = getIntent();
    }

    /**
     * The codes are 1 for dismiss, 2 for take picture and 3 for choose from photo. A back press
     * sets none of them, which leaves the default cancelled result.
     */
    @OnClick({ R.id.button_choice_from_photo, R.id.button_dismiss, R.id.button_take_picture })
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_take_picture:
                setResult(2, intent);
                finish();

                break;
            case R.id.button_dismiss:

                setResult(1, intent);
                finish();

                break;
            case R.id.button_choice_from_photo:
                setResult(3, intent);
                finish();

                break;
        }

    }

}
