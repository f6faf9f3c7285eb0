/*
 * Shows two rows and returns the chosen sex as an int: 0 for the man row, 1 for the femail row.
 * The incoming EXTRA_SEX_VALUE, -1 when absent, decides which check flag shows first; any other
 * value shows neither. A tap on a row writes the new value into the intent that started the
 * screen, sets that intent as the RESULT_OK data and finishes.
 */
package com.brasavel.capsule.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;

/**
 * Add capsule modify sex activity
 */
public class SexChooseActivity extends BaseActivity{

    public static final String EXTRA_SEX_VALUE="sex_result";

    @ViewInject(R.id.layout_femail)
    private RelativeLayout femailChoose;
    @ViewInject(R.id.layout_man)
    private View manChoose;
    @ViewInject(R.id.femail_chose)
    private View femailChooseFlag;
    @ViewInject(R.id.male_chose)
    private View manChooseFlag;


    private int sexValue;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sex_choose, R.string.add_capsule_sex_hint, true);
        // Injection follows setContentView so the annotated views exist before showView sets their
        // visibility.
        ViewUtils.inject(this);
        getSexData();
        showView(sexValue);
    }

    private void getSexData(){
        // The launching intent is kept so setResultBack returns it, with its other extras, as the
        // result data.
        intent=getIntent();
        sexValue=intent.getIntExtra(EXTRA_SEX_VALUE,-1);
    }
    private void showView(int sex){
        if(sex==0){
            manChooseFlag.setVisibility(View.VISIBLE);
            femailChooseFlag.setVisibility(View.GONE);
        }else if(sex==1){
            femailChooseFlag.setVisibility(View.VISIBLE);
            manChooseFlag.setVisibility(View.GONE);
        }else{
            manChooseFlag.setVisibility(View.GONE);
            femailChooseFlag.setVisibility(View.GONE);
        }
    }


    @OnClick({R.id.layout_femail, R.id.layout_man})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.layout_femail:
                sexValue=1;
                setResultBack();
                break;
            case R.id.layout_man:
                sexValue=0;
                setResultBack();
                break;
        }
    }
    private void setResultBack(){
        // Overwrites the value that came in under the same key, so the caller reads the new choice
        // from the key it sent.
        intent.putExtra(EXTRA_SEX_VALUE,sexValue);
        setResult(RESULT_OK, intent);
        finish();
    }
}
