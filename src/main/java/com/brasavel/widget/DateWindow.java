/*
 * A bottom popup with three wheels for year, month and day, whose chosen labels are joined into a
 * "yyyy-MM-dd" string. The year wheel's index is an offset from mFirstYear, and the month wheel's
 * index is the 0-based month. Both the day count and setDate rely on this to turn values into
 * positions. Whenever the year or month wheel changes, updateDays rebuilds the day wheel with that
 * month's length and keeps the chosen day inside it. Both buttons dismiss the window; only OK
 * reports the date, and only when a listener is set.
 */
package com.brasavel.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brasavel.capsule.R;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.OnWheelChangedListener;
import com.brasavel.widget.wheel.WheelView;

import java.util.Calendar;
import java.util.Locale;

/**
 * A date picker along the bottom of the screen: year, month and day wheels; OK hands the date as
 * "yyyy-MM-dd" to the listener. The year wheel offers the given number of years up to this one.
 */
public class DateWindow extends PopupWindow implements View.OnClickListener {

    /** years a birthday may lie back */
    public static final int BIRTHDAY_YEAR_VALUE = 20;

    public interface DataListener {
        void setData(String date);
    }

    private final Activity mActivity;
    private final WheelView mYearWheel;
    private final WheelView mMonthWheel;
    private final WheelView mDayWheel;
    private final int mFirstYear;
    private DataListener mListener;

    public DateWindow(Activity activity, int years) {
        super(activity);
        mActivity = activity;
        View view = LayoutInflater.from(activity).inflate(R.layout.date_window, null);
        mYearWheel = (WheelView) view.findViewById(R.id.date_window_year);
        mMonthWheel = (WheelView) view.findViewById(R.id.date_window_month);
        mDayWheel = (WheelView) view.findViewById(R.id.date_window_day);
        view.findViewById(R.id.date_window_cancel).setOnClickListener(this);
        view.findViewById(R.id.date_window_ok).setOnClickListener(this);

        Calendar today = Calendar.getInstance();
        int thisYear = today.get(Calendar.YEAR);
        // Negative counts are treated as 0. With years 20 the wheel holds 21 entries, from 20
        // years back through the current year.
        mFirstYear = thisYear - Math.max(0, years);
        mYearWheel.setAdapter(new ArrayWheelAdapter<String>(numbers(mFirstYear, thisYear, "%d")));
        mMonthWheel.setAdapter(new ArrayWheelAdapter<String>(numbers(1, 12, "%02d")));
        mMonthWheel.setCyclic(true);
        // Only the year wheel has fixed ends; month and day wrap around.
        mDayWheel.setCyclic(true);
        OnWheelChangedListener monthLength = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays();
            }
        };
        // One listener watches both year and month, since either can change the month's length
        // (February depends on the year).
        mYearWheel.addChangingListener(monthLength);
        mMonthWheel.addChangingListener(monthLength);
        // Calendar months count from 0, hence the +1 to match setDate's 1-based month. setDate
        // calls updateDays itself, which gives the day wheel its first adapter.
        setDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
    }

    /**
     * Inclusive on both ends: numbers(1, 12, "%02d") gives "01" to "12". Locale.US keeps the
     * digits ASCII whatever the device language, so getDate's output stays parseable.
     */
    private static String[] numbers(int from, int to, String format) {
        String[] items = new String[to - from + 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.format(Locale.US, format, from + i);
        }
        return items;
    }

    private void updateDays() {
        Calendar month = Calendar.getInstance();
        month.clear();
        // clear() zeroes every field first, so only year, month and day 1 are set; the month wheel
        // index is already Calendar's 0-based month.
        month.set(mFirstYear + mYearWheel.getCurrentItem(), mMonthWheel.getCurrentItem(), 1);
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Keeps the day index inside the new month: day index 30 (the 31st), turned to a 30-day
        // month, becomes 29.
        int day = Math.min(mDayWheel.getCurrentItem(), days - 1);
        mDayWheel.setAdapter(new ArrayWheelAdapter<String>(numbers(1, days, "%02d")));
        mDayWheel.setCurrentItem(day);
    }

    public void setDataListener(DataListener listener) {
        mListener = listener;
    }

    /**
     * Turns the wheels to a "yyyy-MM-dd" date; anything else leaves them where they are, and a year
     * outside the wheel's range stops at its nearest end.
     */
    public void setDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return;
        }
        // Month and day need no zero padding; single digits parse the same.
        String[] parts = date.trim().split("-");
        if (parts.length != 3) {
            return;
        }
        try {
            setDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2].trim()));
        } catch (NumberFormatException e) {
            // not a date: the wheels stay
        }
    }

    private void setDate(int year, int month, int day) {
        int years = mYearWheel.getAdapter().getItemsCount();
        mYearWheel.setCurrentItem(Math.max(0, Math.min(years - 1, year - mFirstYear)));
        // Out-of-range values are pulled to the nearest end: month 0 becomes January and 13
        // becomes December.
        mMonthWheel.setCurrentItem(Math.max(0, Math.min(11, month - 1)));
        // Must run before the day is set, so the day wheel already has the chosen month's length
        // and the clamp below uses it.
        updateDays();
        mDayWheel.setCurrentItem(Math.max(0, Math.min(mDayWheel.getAdapter().getItemsCount() - 1, day - 1)));
    }

    private String getDate() {
        // Reads the adapters' labels, so month and day come out zero-padded.
        return mYearWheel.getAdapter().getItem(mYearWheel.getCurrentItem()) + "-"
                + mMonthWheel.getAdapter().getItem(mMonthWheel.getCurrentItem()) + "-"
                + mDayWheel.getAdapter().getItem(mDayWheel.getCurrentItem());
    }

    /**
     * Shows the window at the bottom of the screen, turned to the given date if it is one.
     */
    public void show(String date) {
        // A null, empty or unparsable date leaves the wheels on the constructor's current date or
        // on the date last shown.
        setDate(date);
        showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.date_window_ok && mListener != null) {
            mListener.setData(getDate());
        }
        dismiss();
    }
}
