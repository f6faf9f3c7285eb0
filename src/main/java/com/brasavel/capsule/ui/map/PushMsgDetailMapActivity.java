/*
 * Shows one push message's position on a map, with a title and text chosen by message type.
 * onCreate injects the views, embeds a GoogleMapView and registers for map-ready, then initData
 * reads the serialized message, looks up its holder and builds a HolderPositionDto. Both onResume
 * and onMapReady call showPosistion, so the marker is drawn once both the data and the map are
 * ready. Save, pause, resume and destroy are forwarded to the map view. When the message has no
 * address, a background reverse geocode fills it in later.
 */
package com.brasavel.capsule.ui.map;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.utils.StringUtil;

import java.util.List;

public class PushMsgDetailMapActivity extends BaseActivity implements MapInterface.OnMapReadyListener, MapInterface.AddressCallback{

	@ViewInject(R.id.tv_remind_Info)
	private TextView tvRemid; 
	@ViewInject(R.id.tv_timer_info)
	private TextView tvTime;

	@ViewInject(R.id.ll_mapview)
	private RelativeLayout mapContent;
	
	/**
	 * Also cast to View to be added to the layout, so the implementation must be a View.
	 */
	private MapInterface mMapView;
	private PushMessageData messageData;
	private HolderBean holderBean;
	private HolderPositionDto positionDto;
	private View mMakerView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_push_msg_detail_map, R.string.position_info, true);
		ViewUtils.inject(this);
		// onMapCreate gets the saved state before the listener is set and the view is attached.
		mMapView = new GoogleMapView(this);
		mMapView.onMapCreate(savedInstanceState);
		mMapView.setOnMapReadyListener(this);
		// Index 0 puts the map beneath the layout's other children.
		mapContent.addView((View)mMapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		initData();
		Extras.NEED_REFRESH = false;
	}
	
	private void initData() {
		// Without the "messagedata" extra the activity finishes and returns early. positionDto and
		// holderBean then stay null, and the null checks in onResume and onMapReady rely on that.
		messageData = (PushMessageData) getIntent().getSerializableExtra("messagedata");
		if(messageData == null) {
			finish();
			return;
		}
		// The marker is drawn only when this lookup yields a non-null holder.
		holderBean = DBAdapter.getHolderById(PushMsgDetailMapActivity.this, messageData.getHolderId());
		positionDto = new HolderPositionDto();
		positionDto.setAddress(messageData.getAddress());
        positionDto.setLatitude(StringUtil.toDouble(messageData.getLatitude(), 0.0));
        positionDto.setLongitude(StringUtil.toDouble(messageData.getLongitude(), 0.0));
        // "Main St(LBS)" gives mode "1", and any other or null address gives "0". NavigationDialog
        // picks bd09ll or gaode for anything other than "0".
        if (messageData.getAddress() != null
                && messageData.getAddress().endsWith("(LBS)")) {
            positionDto.setLocationMode("1");
        } else {
        	positionDto.setLocationMode("0");
        }
        
        // Reverse geocoding starts only when the message carries no address.
        if(StringUtil.isEmpty(positionDto.getAddress())) {
        	setShowGeocoderAdress(positionDto, messageData);
        }
        
		// Types 14, 17, 12, 15, 25 and 26 show the address, and 14 prefixes it with the SOS text.
		// Types 24 and 20 show the message text plus a location suffix. Any other type leaves the
		// title and text unchanged.
		switch (messageData.getType()) {
		case 14:
			// 紧急呼叫
			setTitle(getResources().getString(R.string.sos_help));
			tvTime.setText(messageData.getDate());
			tvRemid.setText(Html.fromHtml(getString(R.string.sos_remide)) + "\n" +messageData.getAddress());
			break;
		case 17:
			setTitle(getResources().getString(R.string.message_type_elect));
			tvTime.setText(messageData.getDate());
			tvRemid.setText(messageData.getAddress());
			break;
		case 12:
		case 15:
			setTitle(getResources().getString(R.string.location_update));
			tvTime.setText(messageData.getDate());
			tvRemid.setText(messageData.getAddress());
			break;
		case 25:
			setTitle(getResources().getString(R.string.call_location_title));
			tvTime.setText(messageData.getDate());
			tvRemid.setText(messageData.getAddress());
			break;

		case 26:
			setTitle(getResources().getString(R.string.power_off_location_title));
			tvTime.setText(messageData.getDate());
			tvRemid.setText(messageData.getAddress());
			break;
		case 24:
			setTitle(getResources().getString(R.string.set_frag_motor_pattern));
			tvTime.setText(messageData.getDate());
			tvRemid.setText(messageData.getMsg()+getResources().getString(R.string.location_suffix));
			break;
		case 20:
			setTitle(getResources().getString(R.string.notification_static_switch));
			tvTime.setText(messageData.getDate());
			tvRemid.setText(messageData.getMsg() + getResources().getString(R.string.location_suffix));
		// Case 20 falls through to here, and default only breaks, so the result matches an
		// explicit break.
		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The map's state is written before super saves the rest of the activity state.
		mMapView.onMapSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		mMapView.onMapPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The map is resumed before the marker is drawn on it.
		mMapView.onMapResume();
		super.onResume();
		if (positionDto != null && holderBean != null) {
			mMapView.showPosistion(holderBean, positionDto);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mMapView.onMapDestroy();
		super.onDestroy();
	}
	
	/**
	 * Only stores the address, without redrawing; the coordinates and the valid flag are ignored,
	 * and a finishing activity skips even that.
	 */
	@Override
	public void onGetAddress(double gcjLat, double gcjLng, boolean valid,
			String address) {
		if (isFinishing()) {
			return;
		}
		if (positionDto != null) {
			positionDto.setAddress(address);
		}
	}
	
	@Override
	public void onGetAddressStart(double gcjLat, double gcjLng) {
	}
	
	@Override
	public void onMapReady() {
		if (isFinishing())
			return;

		if (positionDto != null && holderBean != null) {
			mMapView.showPosistion(holderBean, positionDto);
		}
	}
	
	private void setShowGeocoderAdress(final HolderPositionDto positionDto, final PushMessageData data) {
		// A one-element array lets the inner Runnable pass the text across threads, since captured
		// locals must be final.
		final String[] mFinalAddressText = new String[] { ""};
		double latitude = 0.0D, longitude = 0.0D;
		try {
			// If parsing fails, both stay 0.0, which passes the range check. The thread then
			// re-parses the same strings, throws again, and its catch ends the attempt with no
			// address.
			latitude = Double.parseDouble(data.getLatitude());
			longitude = Double.parseDouble(data.getLongitude());
		} catch (Exception e) {
		}

		// The strict bounds reject exactly ±90 latitude and ±180 longitude.
		if (latitude > -90 && latitude < 90 && longitude > -180 && longitude < 180) {

			// Reverse geocoding does blocking I/O, so it runs off the UI thread
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Geocoder geoCoder = new Geocoder(PushMsgDetailMapActivity.this);
					try {
						List<Address> addresses = geoCoder.getFromLocation(Double.parseDouble(data.getLatitude()),
								Double.parseDouble(data.getLongitude()), 1);
						if (addresses != null && !addresses.isEmpty()) {
							String mText = "";
							Address address = addresses.get(0);
							for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
								mText += i == 0 ? address.getAddressLine(i) : "\n" + address.getAddressLine(i);
							}
							mFinalAddressText[0] = mText;
							// The DTO is changed on the UI thread, the same thread showPosistion
							// runs on, but nothing redraws the marker here.
							PushMsgDetailMapActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									positionDto.setAddress(mFinalAddressText[0]);
								}
							});
						}
					} catch (Exception e) {
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Inflates the marker layout on the first call and returns the same view after that.
	 */
	private View getMakerView() {
		if (mMakerView == null) {
			mMakerView = LayoutInflater.from(PushMsgDetailMapActivity.this).inflate(R.layout.yandex_map_k7_head_icon, null);
		}
		return mMakerView;
	}
}
