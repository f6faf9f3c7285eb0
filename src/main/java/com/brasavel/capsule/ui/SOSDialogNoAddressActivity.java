/*
 * Shows an SOS dialog for the holder named by the holderId extra, taking the holder's name from
 * the database. The look button opens the main tab screen with that holder and command 2, and both
 * buttons finish the dialog.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;

public class SOSDialogNoAddressActivity extends Activity {
    @ViewInject(R.id.tv_message)
    private TextView tv_message;
    
    private long holderId;

    public SOSDialogNoAddressActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_android_device_sos_dialog);
        ViewUtils.inject(this);
        setFinishOnTouchOutside(false);
        // A missing extra gives id 0. If no holder is found, the message view keeps its layout
        // default.
        holderId=getIntent().getLongExtra("holderId", 0L);
        HolderBean bean= DBAdapter.getHolderById(this, holderId);
        if(null!=bean){
        	 String string = String.format(getString(R.string.sosDialogMessage), bean.getHolderName());
        	 tv_message.setText(string);
        }
       
    }

    @OnClick({ R.id.btn_close, R.id.btn_look })
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_close:
                // 处理退出事件
                finish();
                break;
            case R.id.btn_look:
            	// 处理查看事件
                Intent intent=new Intent(this,MainTabActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // The flags end as exactly FLAG_ACTIVITY_SINGLE_TOP, so a main tab screen already
                // on top receives holderId and cmd through onNewIntent instead of a new instance
                // being created.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("holderId", holderId);
                intent.putExtra("cmd", 2);
                startActivity(intent);
                finish();
                break;

        }

    }

}
