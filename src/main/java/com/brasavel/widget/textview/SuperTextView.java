/*
 * Builds a fixed settings row in code: a left label, a right check box and a right label, plus
 * optional divider views, all placed with RelativeLayout rules. The constructor reads the XML
 * attributes once and creates the children in an order that lets the right label be placed against
 * the check box's id. It then adds the dividers through the same setters that callers use later.
 * The public setters work directly on the child views, and the check box's click listener forwards
 * taps to the single listener held in mListener.
 */
package com.brasavel.widget.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavel.capsule.R;

/**
 * A settings row: a text on the left, and on the right a text or a check box; divider lines at the
 * top and/or bottom. XML: sLeftText, sRightText, sShowCheckBox, sChecked, sDividerLine
 * (none, top, bottom, both).
 */
public class SuperTextView extends RelativeLayout {

    /**
     * Compared against the integer read from sDividerLine: 1 and 3 add the top divider, 2 and 3
     * add the bottom one, and any other value adds none.
     */
    private static final int LINE_NONE = 0;
    private static final int LINE_TOP = 1;
    private static final int LINE_BOTTOM = 2;
    private static final int LINE_BOTH = 3;

    private TextView mLeftTextView;
    private TextView mRightTextView;
    private CheckBox mRightCheckBox;
    /**
     * The divider views stay null until setLine first creates them; after that they are reused, so
     * repeated margin calls never add a second line.
     */
    private View mTopLine;
    private View mBottomLine;
    /**
     * Only one listener is kept; a later setter call replaces it, and null turns notification off.
     */
    private OnSuperTextViewClickListener mListener;

    /**
     * Told when the user taps the right check box; the box already shows its new state.
     */
    public static class OnSuperTextViewClickListener {
        /**
         * Does nothing by default, so a subclass overrides only this; it receives the row itself,
         * so the handler can read getCbisChecked.
         */
        public void onRightChoeckBoxClick(SuperTextView superTextView) {
        }
    }

    public SuperTextView(Context context) {
        this(context, null);
    }

    public SuperTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read and recycled before any child exists; a missing sLeftText or
        // sRightText gives null, which leaves that label empty.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SuperTextView);
        CharSequence leftText = a.getText(R.styleable.SuperTextView_sLeftText);
        CharSequence rightText = a.getText(R.styleable.SuperTextView_sRightText);
        boolean showCheckBox = a.getBoolean(R.styleable.SuperTextView_sShowCheckBox, false);
        boolean checked = a.getBoolean(R.styleable.SuperTextView_sChecked, false);
        int lineType = a.getInt(R.styleable.SuperTextView_sDividerLine, LINE_BOTTOM);
        a.recycle();

        int padding = dip2px(15);
        // A minHeight already applied by the super constructor, such as one set in XML, is kept;
        // only a zero minimum gets the 48dp default.
        if (getMinimumHeight() == 0) {
            setMinimumHeight(dip2px(48));
        }

        mLeftTextView = new TextView(context);
        mLeftTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mLeftTextView.setTextColor(0xFF333333);
        mLeftTextView.setText(leftText);
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        leftParams.addRule(CENTER_VERTICAL);
        leftParams.leftMargin = padding;
        addView(mLeftTextView, leftParams);

        // The box is added before the right label because the label's LEFT_OF rule needs the box's
        // generated id; the box is always added and only set to GONE when hidden.
        mRightCheckBox = new CheckBox(context);
        mRightCheckBox.setId(View.generateViewId());
        mRightCheckBox.setChecked(checked);
        mRightCheckBox.setVisibility(showCheckBox ? VISIBLE : GONE);
        // Only taps reach the listener: setCbChecked does not fire this click listener, and
        // setRightCheckboxIsClickable(false) stops taps from toggling the box or arriving here.
        mRightCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRightChoeckBoxClick(SuperTextView.this);
                }
            }
        });
        LayoutParams boxParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        boxParams.addRule(ALIGN_PARENT_RIGHT);
        boxParams.addRule(CENTER_VERTICAL);
        boxParams.rightMargin = padding;
        addView(mRightCheckBox, boxParams);

        mRightTextView = new TextView(context);
        mRightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mRightTextView.setTextColor(0xFF888888);
        mRightTextView.setText(rightText);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // With the box shown, the label's 15dp right margin is measured from the box, so the gap
        // between them is also 15dp; otherwise the label takes the box's place at the right edge.
        if (showCheckBox) {
            rightParams.addRule(LEFT_OF, mRightCheckBox.getId());
        } else {
            rightParams.addRule(ALIGN_PARENT_RIGHT);
        }
        rightParams.addRule(CENTER_VERTICAL);
        rightParams.rightMargin = padding;
        addView(mRightTextView, rightParams);

        // Dividers are added after the texts, so they are drawn over them; both start with no side
        // inset.
        if (lineType == LINE_TOP || lineType == LINE_BOTH) {
            setTopLineMargin(0);
        }
        if (lineType == LINE_BOTTOM || lineType == LINE_BOTH) {
            setBottomLineMargin(0);
        }
    }

    public void setRightString(String text) {
        mRightTextView.setText(text);
    }

    public void setCbChecked(boolean checked) {
        mRightCheckBox.setChecked(checked);
    }

    public boolean getCbisChecked() {
        return mRightCheckBox.isChecked();
    }

    public void setRightCheckboxIsClickable(boolean clickable) {
        mRightCheckBox.setClickable(clickable);
    }

    public void setOnSuperTextViewClickListener(OnSuperTextViewClickListener listener) {
        mListener = listener;
    }

    /**
     * Margins of this row in its parent, in pixels.
     */
    public SuperTextView setMargin(int left, int top, int right, int bottom) {
        // getLayoutParams is null until the row has been given params, usually by its parent, and
        // then nothing changes; params without margins are also left alone.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof MarginLayoutParams) {
            ((MarginLayoutParams) lp).setMargins(left, top, right, bottom);
            setLayoutParams(lp);
        }
        return this;
    }

    /**
     * Shows the top divider, inset marginLR dp on both sides.
     */
    public SuperTextView setTopLineMargin(int marginLR) {
        mTopLine = setLine(mTopLine, ALIGN_PARENT_TOP, marginLR);
        return this;
    }

    /**
     * Shows the bottom divider, inset marginLR dp on both sides.
     */
    public SuperTextView setBottomLineMargin(int marginLR) {
        mBottomLine = setLine(mBottomLine, ALIGN_PARENT_BOTTOM, marginLR);
        return this;
    }

    public SuperTextView setBothLineMargin(int marginLR) {
        setTopLineMargin(marginLR);
        setBottomLineMargin(marginLR);
        return this;
    }

    /**
     * Creates the line on first use, then always replaces its params: full width, pinned to the
     * parent edge named by rule, and inset equally on both sides.
     */
    private View setLine(View line, int rule, int marginLR) {
        if (line == null) {
            line = new View(getContext());
            line.setBackgroundColor(0xFFDDDDDD);
            addView(line);
        }
        // The height is at least 1 px: at density 1, 0.5dp rounds to 1 px, and at density 3 it
        // gives 2 px (1.5 + 0.5 truncated).
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dip2px(0.5f)));
        params.addRule(rule);
        params.leftMargin = dip2px(marginLR);
        params.rightMargin = params.leftMargin;
        line.setLayoutParams(params);
        return line;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.75, 15dp gives
     * 41.25 + 0.5, which truncates to 41.
     */
    private int dip2px(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
