/*
 * Lets the user view and change two settings of one holder: a movement reminder switch and a
 * "static" switch with a start/end hour window. Both are read from the HolderBean passed as the
 * "current_holder" extra. Each change shows a progress HUD and is sent through SWHttpApi with the
 * activity as callback. onApiResult then either stores the new value in the bean and the database,
 * or puts the checkbox back. The window is picked in a dialog of two hour wheels and shown as a
 * same-day range, an overnight range or the whole day 00:00-23:59.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.LocationFrequenyDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.WheelView;

public class SportRemindActivity extends BaseActivity {

	@ViewInject(R.id.ck_sport)
	private CheckBox sportCB;
	@ViewInject(R.id.static_time_layout)
	private View staticTimeLayout;
	@ViewInject(R.id.ck_static)
	private CheckBox staticCB;
	@ViewInject(R.id.tv_static_time)
	private TextView staticTimeTV;
	@ViewInject(R.id.di_staic_time)
	private View staticTimeDI;
	
	private HolderBean mHolderBean;
	/**
	 * Hour-window dialog built once by initDialog and opened by tapping the time row.
	 */
	private LocationFrequenyDialog dialong;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.act_sport_remind, R.string.set_frag_motor_pattern, true);
		ViewUtils.inject(this);
		// Without the extra, setup stops here: the switches are not loaded and the dialog is not
		// built.
		mHolderBean = (HolderBean) getIntent().getSerializableExtra("current_holder");
		if (mHolderBean == null)
			return;
		// Any value other than 1 disables both switches, so only admins can change them.
		if(mHolderBean.getIsAdmin() != 1) {
			sportCB.setEnabled(false);
			staticCB.setEnabled(false);
		}
		// Flags are stored as strings, and only exactly "true" counts as on, matching the
		// String.valueOf(boolean) written back in onApiResult.
		sportCB.setChecked(("true".equals(mHolderBean.getIsMoveRemind())));
		staticCB.setChecked("true".equals(mHolderBean.getStaticOpen()));

		initDialog();

		String startTime = mHolderBean.getStartHours();
		String endTime = mHolderBean.getEndHours();
		
		// A missing, blank or "null" window, or one whose start equals its end, is shown as the
		// whole day.
		if(startTime == null || endTime == null || "".equals(startTime) || "".equals(endTime)
				|| "null".equals(startTime) || "null".equals(endTime) || startTime.equals(endTime)) {
			staticTimeTV.setText("00:00-23:59");			
		} else {			
			// e.g. 08:00 to 17:00 prints as "08:00-17:00", while 22:00 to 07:00 uses the
			// set_disturb_time1 format string.
			if(between(startTime, endTime)) {
				staticTimeTV.setText(startTime + "-"+ endTime);	
			} else {
				staticTimeTV.setText(String.format(getString(R.string.set_disturb_time1), startTime, endTime));	
			}
		}
	}

	/** 
     * 结束时间是否不早于起始时间 
     *  
     * @param start 起始时间 
     * @param end   结束时间 
     * @return 结束时间不早于起始时间返回true，否则返回false 
     */  
    public boolean between(String start, String end)  
    {  
        // Removes dashes, spaces and colons, so "22:00" becomes "2200" and "07:00" becomes "700";
        // what is left must be all digits or Long.valueOf throws NumberFormatException.
        start = start.replaceAll("[-\\s:]", "");  
       
        end = end.replaceAll("[-\\s:]", "");  
        
        long s = Long.valueOf(start);  
        long e = Long.valueOf(end);  
         
        // Equal times count as not earlier and return true; 2200 against 700 returns false.
        if (e < s) {
            return false; 
        }
        
        return true;  
    }

	/**
	 * Twenty-four whole-hour labels from 00:00 to 23:00 back both wheels, so a wheel index equals
	 * its hour.
	 */
	private static final String[] COUNTRIES = new String[] { "00:00","01:00",
		"02:00", "03:00", "04:00", "05:00", "06:00", "07:00", "08:00", "09:00",
		"10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00",
		"18:00", "19:00", "20:00", "21:00", "22:00", "23:00" };

	@OnCompoundButtonCheckedChange(R.id.ck_static)
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.ck_static:
				// Shows the time row and its divider only while the static switch is on.
				staticTimeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				staticTimeDI.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				break;
		}
	}

	@OnClick({ R.id.static_time_layout, R.id.ck_static, R.id.ck_sport })
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.static_time_layout:
				dialong.show();
				break;
			case R.id.ck_static:
				setStaticOpen();
				break;			
			case R.id.ck_sport:
				// The click has already flipped the box, so its new state is sent as "1" or "0";
				// on failure onApiResult toggles it back.
				String isOpen = sportCB.isChecked() ? "1" : "0";
				ProgressHUD.showProgress(this, R.string.submit);
				SWHttpApi.setMoveRemind(this, mHolderBean.getHolderId(), isOpen);
				break;
		}
	}

	private void setStaticOpen() {

		ProgressHUD.showProgress(this, R.string.submit);
		if (staticCB.isChecked()) {
			staticTimeLayout.setVisibility(View.VISIBLE);
		} else {
			staticTimeLayout.setVisibility(View.GONE);
		}

		// Missing, "null" or blank hours are filled with the whole-day defaults in the bean itself
		// before sending, so the request always carries a window.
		if (mHolderBean.getStartHours() == null || "null".equals(mHolderBean.getStartHours()) || "".equals(mHolderBean.getStartHours())) {
			mHolderBean.setStartHours("00:00");
		}
		if (mHolderBean.getEndHours() == null || "null".equals(mHolderBean.getEndHours()) || "".equals(mHolderBean.getEndHours())) {
			mHolderBean.setEndHours("23:59");
		}

		SWHttpApi.setStaticOpen(this, mHolderBean.getHolderId(), staticCB.isChecked() ? "1" : "0", mHolderBean.getStartHours(), mHolderBean.getEndHours());
	}

	private void initDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_add_dtime,null);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		final WheelView start_time = (WheelView) view.findViewById(R.id.start_time);
		final WheelView end_time = (WheelView) view.findViewById(R.id.end_time);
		Button cancel = (Button) view.findViewById(R.id.btn_cancel);
		Button add = (Button) view.findViewById(R.id.btn_add);
		dialong = new LocationFrequenyDialog(this,R.style.dw_dialog, view);

		// Wheel text sizes come from ScreenUtils for the current screen, and each wheel shows five
		// rows.
		int textSize = ScreenUtils.getfontsize(this,40);
		int textSize1 = ScreenUtils.getfontsize(this,35);
		start_time.setTextSize(textSize, textSize1);
		end_time.setTextSize(textSize, textSize1);
		title.setText(R.string.notification_static_time);
		start_time.setVisibleItems(5);
		start_time.setAdapter(new ArrayWheelAdapter<String>(COUNTRIES));
		end_time.setVisibleItems(5);
		end_time.setAdapter(new ArrayWheelAdapter<String>(COUNTRIES));

		String startTime = mHolderBean.getStartHours();
		String endTime = mHolderBean.getEndHours();
		if (startTime == null || endTime == null || startTime.equals("")
				|| endTime.equals("")) {
			start_time.setCurrentItem(0);
			end_time.setCurrentItem(0);
		} else {
			// Preselects each wheel on its matching label; a value not in COUNTRIES, such as an
			// end of 23:59, matches nothing, so this loop leaves that wheel unset.
			for (int i = 0; i < COUNTRIES.length; i++) {
				if (startTime.equals(COUNTRIES[i])) {
					start_time.setCurrentItem(i);
				}

				if (endTime.equals(COUNTRIES[i])) {
					end_time.setCurrentItem(i);
				}
			}
		}
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialong.dismiss();
			}
		});
		
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialong.dismiss();
				String txt = "";
				// Equal indexes mean the whole day; a start index above the end, e.g. 22 and 7,
				// gives an overnight window; otherwise the window is same-day and uses its own
				// format.
				if (start_time.getCurrentItem() == end_time.getCurrentItem()) {					 
					mHolderBean.setStartHours("00:00");
					mHolderBean.setEndHours("23:59"); 
					txt = "00:00-23:59";
				} else if (start_time.getCurrentItem() > end_time
						.getCurrentItem()) {
					mHolderBean.setStartHours(start_time.getAdapter().getItem(
							start_time.getCurrentItem()));
					mHolderBean
							.setEndHours(end_time.getAdapter().getItem(
									end_time.getCurrentItem()));
					txt = String.format(
							getString(R.string.set_disturb_time1),
							mHolderBean.getStartHours(),
							mHolderBean.getEndHours());
				} else {
					mHolderBean.setStartHours(start_time.getAdapter().getItem(
							start_time.getCurrentItem()));
					mHolderBean
							.setEndHours(end_time.getAdapter().getItem(
									end_time.getCurrentItem()));
					
					txt = String.format(getString(R.string.notification_static_time1),
							mHolderBean.getStartHours(),
							mHolderBean.getEndHours());
				}
				staticTimeTV.setText(txt);
				// Confirming a window always sends the switch as "1", with the hours just stored
				// in the bean.
				SWHttpApi.setStaticOpen(SportRemindActivity.this,
						mHolderBean.getHolderId(), "1",
						mHolderBean.getStartHours(), mHolderBean.getEndHours());
			}
		});
		
	}

	/**
	 * Runs when an API request starts and shows the submit progress HUD for it.
	 */
	@Override
	public void onStart(ApiEnum a, Object tag) {
		ProgressHUD.showProgress(this, R.string.submit);
	}

	@Override
	public void onApiResult(boolean success, String details, ApiEnum a, ReturnBean<?> returnBean, Object tag) {
		// A failure dismisses the HUD with the error text and undoes the checkbox change.
		if (!success) {
			ProgressHUD.dismissProgress(this, false, details);
			switch (a) {
				case SET_MOVE_REMIND:
					// Flips the box back, since the failed request carried the flipped state.
					sportCB.toggle();
					break;
				case SET_STATIC_OPEN:
					// Restores the static box from the stored bean flag rather than flipping it.
					staticCB.setChecked("true".equals(mHolderBean.getStaticOpen()));
					break;
				default:
					break;
			}
			return;
		}
		
		switch (a) {
			case SET_MOVE_REMIND:
				// On success, stores the current checkbox state as "true" or "false" in the bean
				// and writes the bean to the database before showing the success HUD.
				mHolderBean.setIsMoveRemind(String.valueOf(sportCB.isChecked()));
				DBAdapter.updateHolder(this, mHolderBean);
				ProgressHUD.dismissProgress(this, true, R.string.sos_set_succeed);
				break;
			case SET_STATIC_OPEN:
				mHolderBean.setStaticOpen(String.valueOf(staticCB.isChecked()));
				DBAdapter.updateHolder(this, mHolderBean);
				ProgressHUD.dismissProgress(this, true, R.string.sos_set_succeed);
				break;
			default:
				break;
		}
	}
}
