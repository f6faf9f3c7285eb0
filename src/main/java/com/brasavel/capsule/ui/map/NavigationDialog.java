/*
 * Shows a full-width dialog pinned to the bottom of the screen with three map-app buttons and a
 * cancel button. It turns the held position into a directions request for whichever app is chosen.
 * The constructor inflates the layout, styles the window and wires every button to this dialog's
 * onClick. onClick picks the target by view id. It then builds an app-scheme URI when
 * isAppInstalled finds that package, or a web URL otherwise, and starts it through the owning
 * activity. Only cancel dismisses the dialog; the map buttons leave it open.
 */
package com.brasavel.capsule.ui.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.utils.CoordinateConvert;
import com.brasavel.utils.StringUtil;

public class NavigationDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * Supplies latitude, longitude and location mode for every route; onClick reads it without a
	 * null check, so it must be set before any map button is pressed.
	 */
	private HolderPositionDto positionDto;
	/**
	 * Used for the package lookup, the app_name string and starting every navigation intent.
	 */
	private Activity act;
	private static final String AMAP_PACKAGENAME = "com.autonavi.minimap";
	private static final String BAIDU_PACKAGENAME = "com.baidu.BaiduMap";
	private static final String GOOGLE_PACKAGENAME = "com.google.android.apps.maps";
	
	private View conentView;
	@ViewInject(R.id.gotoBaiduMap)
	private Button gotoBaiduMap;
	@ViewInject(R.id.gotoAmap)
	private Button gotoAmap;
	@ViewInject(R.id.gotoGoogleMap)
	private Button gotoGoogleMap;
	@ViewInject(R.id.cancel)
	private Button cancel;

	/**
	 * Destination label; onClick strips all spaces before putting it into a URI, and it stays
	 * empty when StringUtil.isEmpty reports it empty.
	 */
	private String mGeocoderPosition;

	public NavigationDialog(Activity act, HolderPositionDto positionDto, String geocoderPosition) {
		super(act);
		// Android requires window features to be requested before setContentView, so this must
		// stay ahead of the inflate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.act = act;
		this.positionDto = positionDto;
		mGeocoderPosition = geocoderPosition;
		LayoutInflater inflator = getLayoutInflater();
		conentView = inflator.inflate(R.layout.dialog_navigation, null);
		setContentView(conentView);

		// Transparent background, bottom gravity, match-parent width and wrap-content height
		// together make the dialog a sheet along the lower edge.
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.height = LayoutParams.WRAP_CONTENT;
		wl.width = LayoutParams.MATCH_PARENT;
		window.setAttributes(wl);
		// Runs last because it looks the buttons up inside conentView, which must already be
		// inflated.
		initView();
	}

	private void initView() {
		gotoBaiduMap = (Button) conentView.findViewById(R.id.gotoBaiduMap);
		gotoAmap = (Button) conentView.findViewById(R.id.gotoAmap);
		gotoGoogleMap = (Button) conentView.findViewById(R.id.gotoGoogleMap);
		cancel = (Button) conentView.findViewById(R.id.cancel);
		gotoAmap.setOnClickListener(this);
		gotoBaiduMap.setOnClickListener(this);
		gotoGoogleMap.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		double[] location = new double[2];
		String geoCoder = "";
		if(!StringUtil.isEmpty(mGeocoderPosition)) {
			geoCoder = mGeocoderPosition.replace(" ", "");
		}
		switch (v.getId()) {
		case R.id.gotoBaiduMap:
			// Mode "0" keeps wgs84, and any other value switches to bd09ll; the activity sets "1"
			// for addresses ending in "(LBS)".
			String bdLocationMode = "wgs84";
			if(!positionDto.getLocationMode().equals("0")) {
				bdLocationMode = "bd09ll";
			}
			// Both the app URI and the web URL use this converted pair, latitude first, whatever
			// coord_type says.
			double[] baiduLoc = CoordinateConvert.gcj2BD09(positionDto.getLatitude(), positionDto.getLongitude());
			if(isAppInstalled(act, BAIDU_PACKAGENAME)) {
				StringBuffer stringBuilder = new StringBuffer();
				Intent intent = new Intent();
				// The app URI sends the point as the origin and the label as the destination,
				// while the web URL below leaves origin empty and sends both as the destination.
				stringBuilder.append("baidumap://map/direction?origin=name:|latlng:");
				stringBuilder.append(baiduLoc[0]+","+baiduLoc[1]);
				stringBuilder.append("&destination="+geoCoder);
				stringBuilder.append("&coord_type="+bdLocationMode);
				stringBuilder.append("& mode=transit&sy=3&index= 0 & target=1&src=andr.baidu.openAPIdemo");
				intent.setData(Uri.parse(stringBuilder.toString()));
				act.startActivity(intent);
			} else {
				StringBuffer stringBuilder = new StringBuffer();
				stringBuilder.append("http://api.map.baidu.com/direction?origin=");
				stringBuilder.append("&destination=");
				stringBuilder.append("latlng:").append(baiduLoc[0]).append(",").append(baiduLoc[1])
						.append("|name:").append(geoCoder);
				stringBuilder.append("&output=html&mode=driving&src=") .append(act.getResources().getString(R.string.app_name));
				stringBuilder.append("&coord_type=").append(bdLocationMode);
				Uri uri = Uri.parse(stringBuilder.toString());
				Intent intent = new Intent("android.intent.action.VIEW", uri);
				act.startActivity(intent);
			}
			break;

		case R.id.gotoAmap:
			// Only the web URL reads this mode; the app URI gets the raw coordinates.
			String amLocationMode = "wgs84";
			if(!positionDto.getLocationMode().equals("0")) {
				amLocationMode = "gaode";
			}
			location[0] = positionDto.getLatitude();
			location[1] = positionDto.getLongitude();
			// The app URI passes latitude and longitude as separate dlat and dlon parameters, so
			// their order does not matter here.
			if(isAppInstalled(act, AMAP_PACKAGENAME)) {
			    Intent intent = new Intent();
			    intent.setData(Uri.parse("androidamap://route?sourceApplication="+
			    		act.getResources().getString(R.string.app_name)+"&dlat="
			            +location[0] + "&dlon="+location[1]+"&dev=0&t=1&dname="+geoCoder));
			    act.startActivity(intent);  
			}else {
				StringBuffer stringBuffer = new StringBuffer("http://uri.amap.com/navigation?");
		        stringBuffer.append("from=").append("");
		        // The web URL expects longitude first: latitude 22.5, longitude 114.0 and label
		        // Park give to=114.0,22.5,Park.
		        stringBuffer.append("&to=").append(location[1]).append(",").append(location[0]).append(",")
		                .append(geoCoder);
				stringBuffer.append("&mode=car&policy=1&src=")
				.append(act.getResources().getString(R.string.app_name)).append("&coordinate=")
				.append(amLocationMode).append("&callnative=1");
				Uri uri = Uri.parse(stringBuffer.toString());
				Intent intent = new Intent("android.intent.action.VIEW", uri);
				act.startActivity(intent);
			}
			break;

		case R.id.gotoGoogleMap:
		    location[0] = positionDto.getLatitude();
            location[1] = positionDto.getLongitude();
            // Builds the web destination, adding the label in parentheses when present, e.g.
            // 22.5,114.0(Park). The app intent below sends coordinates only.
            String lat = location[0] + ","
                    + location[1];
            if (!StringUtil.isEmpty(geoCoder)) {
                lat += "(" + geoCoder + ")";
            }
            if(isAppInstalled(act, GOOGLE_PACKAGENAME)) {
                Intent it = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + location[0] + "," + location[1]));
                it.addFlags(0);
                // Restricting the intent to the Google Maps package keeps another app from
                // handling the google.navigation scheme.
                it.setPackage(GOOGLE_PACKAGENAME);
                act.startActivity(it);
			}else{
			    Intent it = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?f=d&source=s_d" + "&daddr=" + lat));
                act.startActivity(it);
            }
			break;

		case R.id.cancel:
			dismiss();
			break;
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which maps to false. Any
	 * package that is found counts as installed, whether or not it handles the scheme used.
	 */
	private boolean isAppInstalled(Context context, String packagename) {  
        PackageInfo packageInfo = null;  
        try {  
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);  
        } catch (PackageManager.NameNotFoundException e) {  
            packageInfo = null;  
        }  
        if(packageInfo == null){  
            return false;  
        }else{  
            return true;  
        }  
    }

}
