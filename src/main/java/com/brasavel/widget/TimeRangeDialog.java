/*
 * Shows a dialog with two wheels over the same string array, letting the user pick a start and an
 * end entry while keeping the start index below the end index. Each wheel's change listener moves
 * the other wheel when the two meet, and at the array edges pins the pair to the first two or last
 * two entries. show() stores the listener, presets both wheels from an "a-b" string and opens the
 * dialog. Either button dismisses the dialog and clears the listener, so each show() call must
 * supply a new one.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.OnWheelChangedListener;
import com.brasavel.widget.wheel.WheelView;

public class TimeRangeDialog extends Dialog implements View.OnClickListener {
	
	private WheelView start_time;
	private WheelView end_time;
	//相邻两个时间点要求起止时不会相同
	private String[ ] mTimeArray;
	private OnTimeRangeChooseListener mListener;
	
	/**
	 * 时间范围选择监听器
	 */
	public static interface OnTimeRangeChooseListener {
		/**
		 * 用户选择完成时间是被调用
		 */
		public void onTimeRangeChoose(int start_time_index,String start_time_name,int end_time_index,String end_time_name);
	}
	
	
	public TimeRangeDialog(Context context, int titleRsId, String[ ] array) {
		super(context, R.style.dw_dialog);
		setContentView(R.layout.dialog_add_dtime);
		mTimeArray = array;
		start_time = (WheelView) findViewById(R.id.start_time);
		end_time = (WheelView) findViewById(R.id.end_time);
		
		// A non-positive resource id leaves the layout's own title text in place.
		if (titleRsId > 0) {
			TextView titleView = (TextView) findViewById(R.id.tv_title);
			titleView.setText(titleRsId);
		}
		
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
		
		int textSize = ScreenUtils.getfontsize(getContext(), 40);
		int b_size = ScreenUtils.getfontsize(getContext(), 35);
		
		start_time.setTextSize(textSize, b_size);
		start_time.setVisibleItems(5);
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(mTimeArray);
		start_time.setAdapter(adapter);
		start_time.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// When start reaches or passes end, end moves one past it; with 10 entries and
				// start on 9, start is pulled back to 8 and end set to 9, so the array needs at
				// least two entries.
				if (newValue >= end_time.getCurrentItem()) {
					if (newValue < mTimeArray.length - 1 ) {
						end_time.setCurrentItem(newValue + 1);
					} else {
						wheel.setCurrentItem(mTimeArray.length - 2);
						end_time.setCurrentItem(mTimeArray.length - 1);
					}
				}
			}
		});
		
		end_time.setTextSize(textSize, b_size);
		end_time.setVisibleItems(5);
		adapter = new ArrayWheelAdapter<String>(mTimeArray);
		end_time.setAdapter(adapter);
		end_time.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Mirror of the start wheel rule: end at or below start drags start to one before end,
				// and end at index 0 forces the pair to 0 and 1.
				if (newValue <= start_time.getCurrentItem()) {
					if (newValue > 0 ) {
						start_time.setCurrentItem(newValue - 1);
					} else {
						start_time.setCurrentItem(0);
						wheel.setCurrentItem(1);
					}
				}
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.btn_add ) {
			int start = start_time.getCurrentItem();
			int end = end_time.getCurrentItem();
			// Names are read back through each wheel's adapter at its current index.
			String starttime = start_time.getAdapter().getItem(start);
			String endtime = end_time.getAdapter().getItem(end);
			if ( mListener != null ) {
				mListener.onTimeRangeChoose(start,starttime,end,endtime);
			}
		}
		dismiss();
		// Cleared after dismissing, so a later click cannot report to a stale listener.
		mListener = null;
	}
	
	/**
	 * 弹出对话框
	 * @param listener 监听器
	 */
	public void show(String initRange, OnTimeRangeChooseListener listener) {
		if ( listener == null ) {
			throw new NullPointerException("OnTimeRangeChooseListener cannot be null");
		}
		mListener = listener;
		if ( initRange != null ) {
			// The input must split into exactly two parts on "-"; any other shape, or a part not
			// found in the array, leaves that wheel where it was.
			final String[ ] value = initRange.split("-");
			if ( value.length == 2 ) {
				final String initial = value[0];
				final String later = value[1];
				// The loop does not stop at a match, so with duplicate entries the last matching
				// index wins.
				for (int i = 0; i < mTimeArray.length; i++) {
					if (initial.equals(mTimeArray[i])) {
						start_time.setCurrentItem(i);
					}
					if (later.equals(mTimeArray[i])) {
						end_time.setCurrentItem(i);
					}
				}
			}
		}
		super.show();
	}
}
