/*
 * Shows an SOS alert dialog for a pushed message, with a text naming the sender, its time and an
 * address. setContent reads the PushMessageData from the intent extras, both at creation and for
 * each new intent. It either shows the stored address or geocodes one on a background thread,
 * which saves the result to the database. The look button opens a detail map with the same extras
 * when both coordinates are usable, marks the message read by time and holder, and finishes. Close
 * only finishes.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;

import java.util.List;

public class SOSDialogActivity extends Activity {
    private long holderId;
    @ViewInject(R.id.tv_message)
    private TextView tv_message;
    @ViewInject(R.id.tv_time)
    private TextView tv_time;

    private String time;
    private Bundle bundle;
    @ViewInject(R.id.tv_adress)
    private TextView tv_adress;
    private PushMessageData data = null;
    private String lat;
    private String lon;

    public SOSDialogActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_baidu_sos_dialog);
        ViewUtils.inject(this);
        // Touches outside the dialog do not dismiss it, so only the two buttons close it.
        setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        setContent(intent);

    }

    private void setContent(Intent intent) {
        bundle = intent.getExtras();
        if (null != bundle) {
            data = (PushMessageData) bundle.getSerializable("messagedata");
            String string = String.format(getString(R.string.act_sos_meeage), data.getName());
            time = data.getDatatime();
            holderId = data.getHolderId();
            lat = data.getLatitude();
            lon = data.getLongitude();
            String adress=data.getAddress();
            tv_message.setText(string);
            tv_time.setText(time);
            data.setDatatime(time);
            // An explicit messageId extra overrides the id carried in the data; without that
            // extra, the data's own id is kept.
            data.setMessageId(bundle.getLong("messageId", data.getMessageId()));
            // A stored address longer than one character is shown as is; otherwise, when lat and lon
            // are present, it is geocoded from them, and those strings must parse as doubles.
            if(adress!=null&&adress.length()>1){
            	tv_adress.setText(adress);
            }else if(!StringUtil.isEmpty(lat)&&!StringUtil.isEmpty(lon)){
            	getAddress(Double.parseDouble(lat),Double.parseDouble(lon));
            }
           
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setContent(intent);
    }

    @OnClick({ R.id.btn_close, R.id.btn_look })
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_close:
                // 处理退出事件
                finish();
                break;
            case R.id.btn_look:
            	int longitude = 0;
            	int latitude = 0;
            	// Coordinates become integers in millionths of a degree, and an empty string
            	// counts as 0. For example, lat "39.9" gives 39900000, while any value smaller
            	// than 0.000001 in magnitude truncates to 0 and shows the coordinate toast instead
            	// of the map.
            	longitude =(int) (Double.parseDouble(StringUtil.isEmpty(lon)? "0":lon) * 1E6);
            	latitude =(int) (Double.parseDouble(!StringUtil.isEmpty(lat)?lat:"0") * 1E6);
            	if(longitude == 0 || latitude == 0){
            		ToastUtil.show(this,getString(R.string.coordinate_info) );
            	}else{
            		Intent intent = new Intent(SOSDialogActivity.this, PushMsgDetailMapActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
            	}
            	// This runs in both branches, so the message is marked read even when the map is
            	// not opened.
            	DBAdapter.updateIsReadBy(SOSDialogActivity.this,time,holderId);
            	finish();
                break;
        }

    }

    private void getAddress(double lat, double lon) {
    	// The one-element array lets the lambda append to the address while the variable itself
    	// stays effectively final. target pins the message data this lookup belongs to.
    	final String[] saddress = { "" };
    	final PushMessageData target = data;
		// Coordinates on or beyond the bounds, such as a latitude of exactly 90, start no lookup
		// and leave the address view unchanged.
		if (lat > -90 && lat < 90 && lon > -180 && lon < 180) {
			new Thread(() -> {
				try {
					Geocoder ge = new Geocoder(this);
					// The Geocoder lookup blocks, which is why it runs on its own thread. At most
					// one result is requested, and its address lines are joined with newlines.
					List<android.location.Address> list = ge.getFromLocation(lat, lon, 1);
					if (list != null && !list.isEmpty()) {
						android.location.Address adress = list.get(0);

						for (int i = 0; i <= adress.getMaxAddressLineIndex(); i++) {
							saddress[0] += i == 0 ? adress.getAddressLine(i) : ("\n" + adress.getAddressLine(i));
						}
					} 
					runOnUiThread(()->{
						// The address is saved for the original message even when it is empty. The
						// view is updated only if no new intent has replaced data in the meantime.
						DBAdapter.updateMessageAdress(this, saddress[0], target);
						if (data == target) {
							tv_adress.setText(saddress[0]);
						}
					});
				} catch (Exception e) {
					// views may only be touched on the UI thread
					runOnUiThread(() -> {
						if (data == target) {
							tv_adress.setText(R.string.adress_loading);
						}
					});
				}

			}).start();
		}
    }

}
