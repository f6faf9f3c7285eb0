/*
 * An abstract bottom dialog holding one WheelView picker. Its contents depend on the type passed
 * to the constructor: a numeric height range, a numeric weight range, time zones, grades, or the
 * two sex options. The constructor builds the wheel and adapter for that type. The setCurrent
 * variants and show(String, List) preselect a row, and the OK button reads the selected row from
 * the adapter for that type and passes it to onResult, which subclasses implement.
 */
package com.brasavel.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.TimeZone;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.NumericWheelAdapter;
import com.brasavel.widget.wheel.OnWheelClickedListener;
import com.brasavel.widget.wheel.WheelAdapter;
import com.brasavel.widget.wheel.WheelView;

import java.util.List;

/**
 * 弹出选择对话框;
 */
public abstract class ChooseDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private AlertDialog dialog;
    private AlertDialog.Builder builder;
    private TextView tvTitle;
    private TextView tvOk;
    private TextView tvCancel;
    private WheelView chooseWV;
    /**
     * Values for the type argument; each selects one branch in initDialog and in the OK handler.
     */
    public static final int TYPE_HEIGHT = 1;
    public static final int TYPE_WEIGHT = 2;
    public static final int TYPE_TIMEZONE = 3;
    public static final int TYPE_GRADE = 4;
    public static final int TYPE_SEX = 5;
    /**
     * Base text sizes for the selected row and the other rows, scaled for the screen by
     * ScreenUtils.
     */
    public static final int DEF_CUR_TEXTSIZE = 40;
    public static final int DEF_ITEM_TEXTSIZE = 35;
    private int dataType;
    /**
     * Height runs from 30 to 220 and weight from 2 to 157; both bounds are passed to
     * NumericWheelAdapter.
     */
    private static final int HEIGHT_MIN = 30;
    private static final int HEIGHT_MAX = 220;

    private static final int WEIGHT_MIN = 2;
    private static final int WEIGHT_MAX = 157;

    /**
     * Created only for the height and weight types.
     */
    private NumericWheelAdapter adapter;
    private TimeZoneAdapter mTimeZoneAdapter;
    private ArrayWheelAdapter<String> stringAdapter;

    /**
     * Lowest value in the numeric range, subtracted in setCurrent to turn a value into a row
     * index. It stays 0 for the non-numeric types.
     */
    private int minValue;
    private String[] gradeList;

    /**
     * Unit suffixes read from resources, stripped from text before it is parsed as a number.
     */
    private String hightUnit;
    private String weightUnit;

    public ChooseDialog(Context context, int type) {
        super(context, R.style.SW_Dialog);
        this.context = context;
        dataType = type;
        hightUnit = context.getResources().getString(R.string.hight_hint);
        weightUnit = context.getResources().getString(R.string.weight_hint);
        initDialog();

    }




    private void initDialog() {

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_choose, null);
        chooseWV = (WheelView) view.findViewById(R.id.wv_choose);
        tvCancel = (TextView) view.findViewById(R.id.setting_cancel);
        tvOk = (TextView) view.findViewById(R.id.setting_ok);
        tvTitle = (TextView) view.findViewById(R.id.setting_title);
        tvOk.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        // The wheel wraps around from the last row to the first; only the sex type turns this off.
        chooseWV.setCyclic(true);
        setContentView(view);

        int curTextSize = ScreenUtils.getfontsize(context, DEF_CUR_TEXTSIZE);//40
        int itemTextSize = ScreenUtils.getfontsize(context, DEF_ITEM_TEXTSIZE);//35
        chooseWV.setTextSize(curTextSize, itemTextSize);
        chooseWV.setOnClickListener(this);

        switch (dataType) {
        case TYPE_HEIGHT:
            tvTitle.setText(R.string.choose_dialog_title_hight);
            minValue = HEIGHT_MIN;
            adapter = new NumericWheelAdapter(minValue, HEIGHT_MAX, "%1s " + context.getString(R.string.hight_hint));
            chooseWV.setAdapter(adapter);
            // Index 50 is a height of 80, by the value-minus-minimum mapping that setCurrent uses.
            chooseWV.setCurrentItem(HEIGHT_MIN+20);
            chooseWV.setVisibleItems(5);

            break;

        case TYPE_WEIGHT:

            tvTitle.setText(R.string.choose_dialog_title_weight);
            minValue = WEIGHT_MIN;
            adapter = new NumericWheelAdapter(minValue, WEIGHT_MAX, "%1s " + context.getString(R.string.weight_hint),11);
            chooseWV.setAdapter(adapter);
            chooseWV.setCurrentItem(20);
            chooseWV.setVisibleItems(5);
            break;
        case TYPE_TIMEZONE:
            tvTitle.setText(R.string.holderdetail_time_zone_title);
            mTimeZoneAdapter = new TimeZoneAdapter(context.getResources().getStringArray(
                    R.array.time_zone_value));
            chooseWV.setAdapter(mTimeZoneAdapter);
            chooseWV.setCurrentItem(0);
            chooseWV.setVisibleItems(9);
            // Nine time-zone rows are shown, with text 5 and 10 smaller than the scaled item size.
            chooseWV.setTextSize(itemTextSize-5, itemTextSize-10);

            break;
        case TYPE_GRADE:
            tvTitle.setText(R.string.add_capsule_grade);
            stringAdapter = new ArrayWheelAdapter<>(context.getResources().getStringArray(
                    R.array.add_capsule_grade));
            chooseWV.setAdapter(stringAdapter);
            chooseWV.setCurrentItem(0);
            chooseWV.setVisibleItems(5);
            break;
            case TYPE_SEX:
                tvTitle.setText(R.string.add_capsule_sex);

                stringAdapter = new ArrayWheelAdapter<>(new String[]{context.getString(R.string.add_capsule_m),
                        context.getString(R.string.add_capsule_w),});
                chooseWV.setAdapter(stringAdapter);
                chooseWV.setCurrentItem(0);
                chooseWV.setVisibleItems(3);
                chooseWV.setCyclic(false);

                break;

        default:
            break;
        }
        // Tapping a row scrolls the wheel to it with animation.
        chooseWV.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        });
        Window window = getWindow();
        // The background is transparent so only the layout's own drawing shows. The window is
        // pinned to the bottom, as wide as the display and as tall as its content.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        window.setGravity(Gravity.BOTTOM);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        wl.width = display.getWidth();
        window.setAttributes(wl);

    }

    /**
     * Takes a value such as "170 cm" in the height unit: the unit and the rest are cut off,
     * leaving 170, and 170 minus 30 gives row 140. Text containing ".." keeps only the part before
     * the first dot. Text that doesn't parse falls back to minValue, which gives row 0. A negative
     * row, from a value below the minimum, leaves the wheel unchanged.
     */
    public void setCurrent(String item){

        if (!StringUtil.isValid(item)) {
            return;
        }
        if (item.contains("..")) {
            item = item.split("\\.")[0];
        }else if (item.contains(hightUnit)){
            item=item.split(hightUnit)[0];
        }

        int pos = StringUtil.toInt(item.trim(), minValue) - minValue;

        if (pos>=0){
            chooseWV.setCurrentItem(pos);
        }
    }
    public void setCurrent(int pos){

        if (pos>=0){
            chooseWV.setCurrentItem(pos);
        }
    }
    /**
     * Empty text selects row 25. Weights of 10 or less use half steps: 5 gives (5-2)/0.5-1 = 5,
     * and 10 gives 15. Heavier weights use whole steps from row 15: 20 gives 20-10+15 = 25. Text
     * that is still not a number after the unit is removed makes Float.valueOf throw
     * NumberFormatException.
     */
    public void setWeightCurrent(String item){

        if (!StringUtil.isValid(item)) {
            chooseWV.setCurrentItem(25);
            return;
        }

        Float i =Float.valueOf(item.replace(weightUnit,""));
        int pos;
        if (i<=10){
            pos=(int)((i-2)/0.5)-1;
        }else pos=(int)(i-10+15);

        chooseWV.setCurrentItem(pos);

    }
    /**
     * Selects the grade that matches the text exactly, or row 0 if there is no match; empty text
     * leaves the wheel as it is.
     */
    public void setGradeCurrent(String item){

        if (!StringUtil.isValid(item)) {
            return;
        }
        gradeList =context.getResources().getStringArray(
                R.array.add_capsule_grade);

        for (int i=0;i<gradeList.length;i++){
            if(item.equals(gradeList[i])){
                chooseWV.setCurrentItem(i);
                return;
            }
        }
        chooseWV.setCurrentItem(0);
    }
    /**
     * Returns the text before the first space of the numeric row, so "170 cm" gives "170". It
     * reads the height/weight adapter whatever the type.
     */
    public String getCurrent(){


        int pos = chooseWV.getCurrentItem();
        if (pos>=0) {
            String item = adapter.getItem(pos);
            return item.split(" ")[0];
        }else {
        return "";
        }
    }

    @Override
    public void onClick(View v) {
        int vID = v.getId();
        switch (vID) {
        case R.id.setting_cancel:
            dismiss();
            break;
        // Reads the selected text from the adapter for this type. Height, weight and any other
        // type use the numeric adapter.
        case R.id.setting_ok:
            String resultString = null;

            int currItem = chooseWV.getCurrentItem();
            if (dataType == TYPE_TIMEZONE) {
                resultString = mTimeZoneAdapter.getItem(currItem);
            }else if (dataType == TYPE_GRADE||dataType==TYPE_SEX){
                resultString =stringAdapter.getItem(currItem);
            } else {// 高度和体重
                resultString = adapter.getItem(currItem);
            }
            // The subclass gets the result before the dialog closes.
            onResult(dataType, resultString, currItem);
            dismiss();
            break;

        default:
            break;
        }
    }

    protected abstract void onResult(int dataType, String resultString, int currItem);

    /**
     * Serves rows from the string array until show sets mTimeZoneList. From then on the list is
     * used for both the count and the text, each row formatted as "name(gmt)".
     */
    class TimeZoneAdapter implements WheelAdapter {
        /**
         * 时间
         */
        private String[] mTimeZoneArray;
        /**
         * 具体时间
         */
        private List<TimeZone> mTimeZoneList;

        public TimeZoneAdapter(String[] timeZoneArray) throws NullPointerException {
            super();
            if (timeZoneArray == null) {
                throw new NullPointerException("TimeZoneArray cannot be null");
            }

            mTimeZoneArray = timeZoneArray;
        }

        @Override
        public int getItemsCount() {

            if (mTimeZoneList != null) {
                return mTimeZoneList.size();
            }
            return mTimeZoneArray.length;
        }

        @Override
        public int getMaximumLength() {
            return -1;
        }

        @Override
        public String getItem(int index) {
            if (mTimeZoneList != null) {
                TimeZone timeZone = mTimeZoneList.get(index);
                return String.format("%s(%s)", timeZone.getName(), timeZone.getGmt());
            }
            return mTimeZoneArray[index];
        }
    }

    /*
     * 自定义 timezone
     */
    public void show(String oldTimezone,List<TimeZone>list) {
        // Needs a dialog built as TYPE_TIMEZONE, since only that type creates mTimeZoneAdapter.
        // The adapter is set again so the wheel picks up the new list. The first row that equals
        // or contains oldTimezone is selected, or row 0 if none does.
        if (list!=null){
            mTimeZoneAdapter.mTimeZoneList= list;
            chooseWV.setAdapter(mTimeZoneAdapter);
        }
        if (!TextUtils.isEmpty(oldTimezone)) {
            int itemCount = mTimeZoneAdapter.getItemsCount();
            int currIndex = 0;
            for (int i = 0; i < itemCount; i++) {
                String item = mTimeZoneAdapter.getItem(i);
                if (item.equals(oldTimezone)|| item.contains(oldTimezone)) {
                    currIndex = i;
                    break;
                }

            }
            chooseWV.setCurrentItem(currIndex, false);
        }
        super.show();
    }

}
