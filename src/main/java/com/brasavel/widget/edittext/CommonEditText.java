/*
 * Builds a one-row input widget inside a RelativeLayout. The constructor turns default sizes into
 * pixels, reads the styled XML attributes into fields, then calls init. init adds the children in
 * a fixed order: optional divider lines, left icon, left label, clear button, one right-hand view
 * chosen by type, and the EditText last, so its RIGHT_OF and LEFT_OF rules can use sibling ids
 * already known. Listeners registered on the widget sit in single fields, and the inner EditText's
 * focus, key and text listeners forward to them when set. The public setters create the EditText
 * if it is still null and return this for chaining.
 */
package com.brasavel.widget.edittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.widget.imageview.CircleImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * desc   : 由左边图标、左边文字、中间编辑、清除按钮、右边文字/按钮组成。
 */
public class CommonEditText extends RelativeLayout {

    /**
     * Kept for creating every child view and for the dp/sp-to-pixel conversions, which read its
     * display metrics.
     */
    private Context mContext;
    /**
     * Fallback text and hint colour for every colour attribute in getAttr that is absent.
     */
    private int defaultColor = Color.parseColor("#2D2D2D");
    /**
     * Fallback for ceDividerLineColor. Both divider lines take this colour once, when they are
     * created.
     */
    private int defaultDividerLineColor = Color.parseColor("#ffa9a9a9");

    /**
     * Each drawable is null when its attribute is absent. A null left icon means no icon view is
     * built. A null clear or right-button drawable falls back to a bundled resource.
     */
    private Drawable mLeftIconDrawable;
    private Drawable mClearButtonDrawable;
    private Drawable mBackgroundDrawable;
    private Drawable mRightTextViewBackgroundDrawable;
    private Drawable mRightButtonBackgroundDrawable;
    private Drawable mRightImageViewDrawable;

    /**
     * A null mLeftTextViewString means no left label is created. A null mTextString leaves the
     * EditText empty.
     */
    private CharSequence mTextString;
    private CharSequence mLeftTextViewString;
    private CharSequence mHintString;
    private CharSequence mRightTextViewString;
    private CharSequence mRightButtonString;

    /**
     * Text sizes in pixels, later applied with COMPLEX_UNIT_PX. Each defaults to defaultSize,
     * which is 16sp converted in the constructor.
     */
    private int mTextSize;
    private int mLeftTextSize;
    private int mRightTextSize;
    private int mRightButtonTextSize;

    private int mTextColor;
    private int mLeftTextColor;
    private int mHintColor;
    private int mRightTextColor;
    private int mRightButtonTextColor;
    private int mBackgroundColor = Color.WHITE;
    private int mDividerLineColor;

    /**
     * Computed in the constructor before getAttr runs, because getAttr uses them as fallbacks.
     */
    private int defaultSize;
    private int defaultMargin;
    private int defaultPadding;

    private int mLeftIconDrawablePadding;

    /**
     * The plain "Margins" value is read first and acts as the fallback for each side. Example:
     * ceLeftTextViewMargins=8px with only ceLeftTextViewMarginLeft=2px gives left 2 and top, right
     * and bottom 8.
     */
    private int mLeftTextViewMargins;
    private int mLeftTextViewMarginLeft;
    private int mLeftTextViewMarginTop;
    private int mLeftTextViewMarginRight;
    private int mLeftTextViewMarginBottom;

    /**
     * Same fallback scheme as the margins: the all-sides padding is the default for each
     * individual side.
     */
    private int mLeftTextViewPadding;
    private int mLeftTextViewPaddingLeft;
    private int mLeftTextViewPaddingTop ;
    private int mLeftTextViewPaddingRight;
    private int mLeftTextViewPaddingBottom;

    private int mEditTextMargins;
    private int mEditTextMarginLeft;
    private int mEditTextMarginTop;
    private int mEditTextMarginRight;
    private int mEditTextMarginBottom;

    private int mEditTextPadding;
    private int mEditTextPaddingLeft;
    private int mEditTextPaddingTop;
    private int mEditTextPaddingRight;
    private int mEditTextPaddingBottom;

    private int mRightViewMargins;
    private int mRightViewMarginLeft;
    private int mRightViewMarginTop;
    private int mRightViewMarginRight;
    private int mRightViewMarginBottom;

    private int mRightViewPadding;
    private int mRightViewPaddingLeft;
    private int mRightViewPaddingTop;
    private int mRightViewPaddingRight;
    private int mRightViewPaddingBottom;

    /**
     * The shared margin overrides the per-line values only for divider type BOTH, and only when it
     * is above zero.
     */
    private int mDividerLineMarginLR;
    private int mTopDividerLineMarginLR;
    private int mBottomDividerLineMarginLR;

    /**
     * Base line thickness in pixels. While the EditText has focus both lines are drawn one pixel
     * taller.
     */
    private int mDividerLineHeight;

    /**
     * These can hold the negative WRAP_CONTENT or MATCH_PARENT constants set in the constructor.
     * They pass unchanged into LayoutParams when no attribute overrides them.
     */
    private int mLeftIconWidth;
    private int mLeftIconHeight;
    private int mLeftTextViewWidth;
    private int mLeftTextViewHeight;
    private int mEditTextWidth;
    private int mEditTextHeight;
    private int mClearButtonWidth;
    private int mClearButtonHeight;
    private int mRightViewWidth;
    private int mRightViewHeight;

    /**
     * Raw integer codes from the XML enums, matched against the constants below. An unknown code
     * falls to a default branch that does nothing.
     */
    private int mDividerLineType;
    private int mInputType;
    private int mRightViewType;
    private int mTextGravity;

    /**
     * Limits for the EditText: maxEms 100, a 300-character LengthFilter, and one line. XML can
     * override each of them.
     */
    private int mMaxEms = 100;
    private int mMaxLength = 300;
    private int mLines = 1;
    private boolean mSingleLine = true;
    /**
     * Decides whether the clear button exists. The EditText's right edge also anchors to the clear
     * button in preference to the right view.
     */
    private boolean enableClearButton = false;
    private boolean mRightViewIsClickable = false;
    private boolean mTextCenterInParent = false;
    /**
     * Characters to reject. initText wraps them in a regex character class. Null or empty means no
     * extra filter.
     */
    private String mEditTextFilter;

    // region XML属性
    /**
     * 分割线类型：无分割线
     */
    private static final int NONE = 0;

    /**
     * 分割线类型：上分割线
     */
    private static final int TOP = 1;

    /**
     * 分割线类型：下分割线
     */
    private static final int BOTTOM = 2;

    /**
     * 分割线类型：上下分割线
     */
    private static final int BOTH = 3;

    /**
     * 默认
     */
    private static final int DEFAULT = 2;

    /**
     * 右边扩展功能类型：无图标
     */
    private static final int RIGHTVIEW_TYPE_DEFAULT = 0;

    /**
     * 右边扩展功能类型：编辑状态字
     */
    private static final int TEXTVIEW = 1;

    /**
     * 右边扩展功能类型：编辑按钮
     */
    private static final int BUTTON = 2;

    /**
     * 右边扩展功能类型：编辑状态图标
     */
    private static final int IMAGEVIEW = 3;

    /**
     * 内容居中方向：居左
     */
    private static final int DEFAULT_Gravity = 0;

    /**
     * 内容居中方向：居左
     */
    private static final int Gravity_Left_Center = 0;

    /**
     * 内容居中方向：居中
     */
    private static final int Gravity_Center = 1;

    /**
     * 内容居中方向：居右
     */
    private static final int Gravity_Right_Center = 2;


    /**
     * 输入类型：字符
     */
    private static final int INPUT_TYPE_TEXT = 0;

    /**
     * 输入类型：邮件
     */
    private static final int INPUT_TYPE_TEXTEMAILADDRESS = 1;

    /**
     * 输入类型：密码
     */
    private static final int INPUT_TYPE_TEXTPASSWORD = 2;

    /**
     * 输入类型：数字
     */
    private static final int INPUT_TYPE_NUMBER = 3;

    /**
     * 输入类型：数字密码
     */
    private static final int INPUT_TYPE_NUMBERPASSWORD = 4;

    /**
     * 输入类型：手机号码
     */
    private static final int INPUT_TYPE_PHONE = 5;
    //endregion

    // 子控件ID
    private final static int cetLeftIconViewId = R.id.cetLeftIconViewId;
    /**
     * Ids let RelativeLayout rules point at siblings. The three right-view kinds share
     * cetRightViewId because init builds at most one of them.
     */
    private final static int cetLeftTextViewId = R.id.cetLeftTextViewId;
    private final static int cetEditTextId = R.id.cetEditTextId;
    private final static int cetClearViewId = R.id.cetClearViewId;
    private final static int cetRightViewId = R.id.cetRightViewId;

    /**
     * Each child stays null unless init or a setter created it, so every use is guarded by a null
     * check.
     */
    private View bottomLineView;
    private View topLineView;
    private ImageView clearButton;
    private ImageView leftIconImage;
    private TextView leftTextView;
    private EditText editText;
    private TextView rightTextView;
    private Button rightButton;
    private CircleImageView rightImageView;

    /**
     * One slot per listener: a later registration replaces the earlier one.
     */
    private OnCommonEditTextKeyListener onKeyListener;
    private CommonTextWatcher textWatcher;
    private OnCommonRightViewClickListener onRightViewClick;

    /**
     * Overload taking the widget's own interface. The inner EditText's key listener reads this
     * field on every key, so it can be set at any time. While it is null, keys return false and
     * the EditText handles them normally.
     */
    public void setOnKeyListener(OnCommonEditTextKeyListener l) {
        this.onKeyListener = l;
    }


    /**
     * Unlike EditText's list of watchers, only one watcher is kept; a second call replaces the
     * first. It receives the inner EditText's callbacks forwarded unchanged.
     */
    public void addTextChangedListener(CommonTextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    /**
     * Only reaches the user if ceRightViewIsClickable was true when the right view was built. The
     * click handler reads this field at click time, so registering after construction still works.
     */
    public void setOnRightViewClickListener(OnCommonRightViewClickListener l) {
        this.onRightViewClick = l;
    }

    /**
     * Code-only construction: no attributes, so every field takes its default.
     */
    public CommonEditText(Context context) {
        this(context, null);
    }

    public CommonEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters. Defaults are converted to pixels first, getAttr overrides them from XML, and
     * init then builds the views from the final values.
     */
    public CommonEditText(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;

        // defaultMargin of 0 is the fallback for the right-view margins; defaultPadding of 5dp is
        // the fallback for the left icon and right view paddings.
        defaultSize = sp2px(mContext, 16);
        defaultMargin = 0;
        defaultPadding = dip2px(mContext, 5f);

        mRightViewPadding = dip2px(mContext, 10f);
        // Example: 0.5dp at density 2.0 is (int)(1.0+0.5), which is 1px. At density 1.0 it is
        // (int)(0.5+0.5), also 1px.
        mDividerLineHeight = dip2px(mContext, 0.5f);

        // Icon and clear button both default to a 35dp square.
        mLeftIconWidth = dip2px(mContext, 35f);
        mLeftIconHeight = mLeftIconWidth;

        // WRAP_CONTENT and MATCH_PARENT are stored as defaults. getDimensionPixelSize returns the
        // default untouched when the attribute is missing, so these constants survive.
        mLeftTextViewWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        mLeftTextViewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        mEditTextWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        mEditTextHeight = ViewGroup.LayoutParams.MATCH_PARENT;

        mClearButtonWidth = mLeftIconWidth;
        mClearButtonHeight = mLeftIconWidth;

        mRightViewWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        mRightViewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Must precede init, which only reads the fields filled here.
        getAttr(attrs);

        init();
    }

    /**
     * Copies every styled attribute into fields, each with a fallback, and recycles the TypedArray
     * at the end. Any new attribute must be read before the recycle call.
     */
    private void getAttr(AttributeSet attrs) {
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.CommonEditText);

        mLeftIconDrawable = a.getDrawable(R.styleable.CommonEditText_ceLeftIconSrc);
        mClearButtonDrawable = a.getDrawable(R.styleable.CommonEditText_ceClearButtonSrc);
        mBackgroundDrawable = a.getDrawable(R.styleable.CommonEditText_ceBackground);

        mRightTextViewBackgroundDrawable = a.getDrawable(R.styleable.CommonEditText_ceRightTextViewBackground);
        mRightButtonBackgroundDrawable = a.getDrawable(R.styleable.CommonEditText_ceRightButtonBackground);
        mRightImageViewDrawable = a.getDrawable(R.styleable.CommonEditText_ceRightImageViewSrc);

        mTextString = a.getString(R.styleable.CommonEditText_ceText);
        mLeftTextViewString = a.getString(R.styleable.CommonEditText_ceLeftTextViewString);
        mHintString = a.getString(R.styleable.CommonEditText_ceHintText);
        mRightTextViewString = a.getString(R.styleable.CommonEditText_ceRightTextViewString);
        mRightButtonString = a.getString(R.styleable.CommonEditText_ceRightButtonString);

        mTextSize = a.getDimensionPixelSize(R.styleable.CommonEditText_ceTextSize, defaultSize);
        mLeftTextSize = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftTextViewTextSize, defaultSize);
        mRightTextSize = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightTextViewTextSize, defaultSize);
        mRightButtonTextSize = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightButtonTextSize, defaultSize);

        mTextColor = a.getColor(R.styleable.CommonEditText_ceTextColor, defaultColor);
        mLeftTextColor = a.getColor(R.styleable.CommonEditText_ceLeftTextColor, defaultColor);
        mHintColor = a.getColor(R.styleable.CommonEditText_ceHintTextColor, defaultColor);
        mRightTextColor = a.getColor(R.styleable.CommonEditText_ceRightTextViewTextColor, defaultColor);
        mRightButtonTextColor = a.getColor(R.styleable.CommonEditText_ceRightButtonTextColor, defaultColor);

        mDividerLineColor = a.getColor(R.styleable.CommonEditText_ceDividerLineColor, defaultDividerLineColor);

        mLeftIconDrawablePadding = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftIconDrawablePadding, defaultPadding);
        // The left-label padding defaults to 0. Each side then falls back to that all-sides value.
        mLeftTextViewPadding = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftTextViewPadding, 0);
        mLeftTextViewPaddingLeft = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftTextViewPaddingLeft, mLeftTextViewPadding);
        mLeftTextViewPaddingTop = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftTextViewPaddingTop, mLeftTextViewPadding);
        mLeftTextViewPaddingRight = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftTextViewPaddingRight, mLeftTextViewPadding);
        mLeftTextViewPaddingBottom = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftTextViewPaddingBottom, mLeftTextViewPadding);

        mEditTextPadding = a.getDimensionPixelSize(R.styleable.CommonEditText_ceEditTextPadding, 0);
        mEditTextPaddingLeft = a.getDimensionPixelSize(R.styleable.CommonEditText_ceEditTextPaddingLeft, mEditTextPadding);
        mEditTextPaddingTop = a.getDimensionPixelSize(R.styleable.CommonEditText_ceEditTextPaddingTop, mEditTextPadding);
        mEditTextPaddingRight = a.getDimensionPixelSize(R.styleable.CommonEditText_ceEditTextPaddingRight, mEditTextPadding);
        mEditTextPaddingBottom = a.getDimensionPixelSize(R.styleable.CommonEditText_ceEditTextPaddingBottom, mEditTextPadding);

        // Right-view padding falls back to defaultPadding (5dp), and each side to that result.
        mRightViewPadding = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightViewPadding, defaultPadding);
        mRightViewPaddingLeft = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightViewPaddingLeft, mRightViewPadding);
        mRightViewPaddingTop = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightViewPaddingTop, mRightViewPadding);
        mRightViewPaddingRight = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightViewPaddingRight, mRightViewPadding);
        mRightViewPaddingBottom = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightViewPaddingBottom, mRightViewPadding);

        mLeftTextViewMargins = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftTextViewMargins, 0);
        mLeftTextViewMarginLeft = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftTextViewMarginLeft, mLeftTextViewMargins);
        mLeftTextViewMarginTop = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftTextViewMarginTop, mLeftTextViewMargins);
        mLeftTextViewMarginRight = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftTextViewMarginRight, mLeftTextViewMargins);
        mLeftTextViewMarginBottom = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftTextViewMarginBottom, mLeftTextViewMargins);

        mEditTextMargins = a.getDimensionPixelSize(R.styleable.CommonEditText_ceEditTextMargins, 0);
        mEditTextMarginLeft = a.getDimensionPixelSize(R.styleable.CommonEditText_ceEditTextMarginLeft, mEditTextMargins);
        mEditTextMarginTop = a.getDimensionPixelSize(R.styleable.CommonEditText_ceEditTextMarginTop, mEditTextMargins);
        mEditTextMarginRight = a.getDimensionPixelSize(R.styleable.CommonEditText_ceEditTextMarginRight, mEditTextMargins);
        mEditTextMarginBottom = a.getDimensionPixelSize(R.styleable.CommonEditText_ceEditTextMarginBottom, mEditTextMargins);

        // Right-view margins fall back to defaultMargin, which is 0.
        mRightViewMargins = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightViewMargins, defaultMargin);
        mRightViewMarginLeft = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightViewMarginLeft, mRightViewMargins);
        mRightViewMarginTop = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightViewMarginTop, mRightViewMargins);
        mRightViewMarginRight = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightViewMarginRight, mRightViewMargins);
        mRightViewMarginBottom = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightViewMarginBottom, mRightViewMargins);

        mDividerLineMarginLR = a.getDimensionPixelSize(R.styleable.CommonEditText_ceDividerLineMarginLR, 0);
        mTopDividerLineMarginLR = a.getDimensionPixelSize(R.styleable.CommonEditText_ceTopDividerLineMarginLR, 0);
        mBottomDividerLineMarginLR = a.getDimensionPixelSize(R.styleable.CommonEditText_ceBottomDividerLineMarginLR, 0);

        // Each size falls back to the value the constructor placed in the same field.
        mLeftIconWidth = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftIconWidth, mLeftIconWidth);
        mLeftIconHeight = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftIconHeight, mLeftIconHeight);
        mLeftTextViewWidth = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftTextViewWidth, mLeftTextViewWidth);
        mLeftTextViewHeight = a.getDimensionPixelSize(R.styleable.CommonEditText_ceLeftTextViewHeight, mLeftTextViewHeight);
        mEditTextWidth = a.getDimensionPixelSize(R.styleable.CommonEditText_ceEditTextWidth, mEditTextWidth);
        mEditTextHeight = a.getDimensionPixelSize(R.styleable.CommonEditText_ceEditTextHeight, mEditTextHeight);
        mClearButtonWidth = a.getDimensionPixelSize(R.styleable.CommonEditText_ceClearButtonWidth, mClearButtonWidth);
        mClearButtonHeight = a.getDimensionPixelSize(R.styleable.CommonEditText_ceClearButtonHeight, mClearButtonHeight);
        mRightViewWidth = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightViewWidth, mRightViewWidth);
        mRightViewHeight = a.getDimensionPixelSize(R.styleable.CommonEditText_ceRightViewHeight, mRightViewHeight);

        mDividerLineHeight = a.getDimensionPixelSize(R.styleable.CommonEditText_ceDividerLineHeight, mDividerLineHeight);

        // With no ceInputType the code defaults to INPUT_TYPE_TEXTEMAILADDRESS, i.e. text plus the
        // email variation.
        mInputType = a.getInt(R.styleable.CommonEditText_ceInputType, INPUT_TYPE_TEXTEMAILADDRESS);

        mRightViewType = a.getInt(R.styleable.CommonEditText_ceRightViewType, RIGHTVIEW_TYPE_DEFAULT);

        // The gravity default is code 0, left and vertically centred. The divider default is
        // DEFAULT (2), the same value as BOTTOM, so a bottom line is drawn unless XML says
        // otherwise.
        mTextGravity = a.getInt(R.styleable.CommonEditText_ceTextGravity, DEFAULT_Gravity);
        mDividerLineType = a.getInt(R.styleable.CommonEditText_ceDividerLineType, DEFAULT);

        mSingleLine = a.getBoolean(R.styleable.CommonEditText_ceSingleLine, true);

        mMaxEms = a.getInt(R.styleable.CommonEditText_ceMaxEms, mMaxEms);
        mMaxLength = a.getInt(R.styleable.CommonEditText_ceMaxLength, mMaxLength);
        // Passed to setLines. With ceSingleLine true (the default), setSingleLine runs afterwards
        // in initText.
        mLines = a.getInt(R.styleable.CommonEditText_ceLines, 1);

        enableClearButton = a.getBoolean(R.styleable.CommonEditText_ceEnableClearButton, enableClearButton);
        mRightViewIsClickable = a.getBoolean(R.styleable.CommonEditText_ceRightViewIsClickable, mRightViewIsClickable);
        mTextCenterInParent = a.getBoolean(R.styleable.CommonEditText_ceTextCenterInParent, mTextCenterInParent);
        // getString returns null when the attribute is absent; initText treats null and empty
        // alike via TextUtils.isEmpty.
        mEditTextFilter = a.getString(R.styleable.CommonEditText_ceEditTextFilter);

        // Returns the TypedArray to the framework pool, so it must be the last access.
        a.recycle();
    }


    /**
     * Builds the children in dependency order. The left icon goes before the left label because
     * the label positions itself against the icon, and the EditText goes last because its rules
     * reference the ids of the left and right siblings.
     */
    private void init() {
        //通用的控件
        initCommonView();

        // 初始化分割线
        initLineView();

        // 初始化左边图标控件
        if (mLeftIconDrawable != null) {
            // The icon is created only when a drawable was supplied.
            initLeftImageView();
        }

        // 初始化左边文字控件
        if (mLeftTextViewString != null) {
            // The label exists only when ceLeftTextViewString was given. An empty string still
            // creates it.
            initLeftText();
        }

        // 初始化编辑框右边清除按钮
        if (enableClearButton) {
            // Created visible. The EditText's focus and text listeners then show it or hide it
            // based on focus and content.
            initClearButtonView();
        }

        // 初始化右边扩展功能控件
        switch (mRightViewType) {

            case RIGHTVIEW_TYPE_DEFAULT:
                break;

            case TEXTVIEW:
                initRightText();
                break;

            case BUTTON:
                initRightButton();
                break;

            case IMAGEVIEW:
                initRightImageView();
                break;
            default:
                break;
        }

        // Always last, so the sibling ids it anchors to are already decided.
        initCenterText();
    }


    /**
     * 初始化共有控件
     */
    private void initCommonView() {

        // Applied only when ceBackground was set; otherwise the layout keeps any background from
        // its style.
        if (mBackgroundDrawable != null) {
            this.setBackgroundDrawable(mBackgroundDrawable);
        }
    }


    /**
     * 初始化分割线
     */
    private void initLineView() {
        // Adds the divider views named by the attribute. Codes outside 0 to 3 add nothing.
        switch (mDividerLineType) {
            case NONE:
                break;

            case TOP:
                initTopLineView(mTopDividerLineMarginLR);
                break;

            case BOTTOM:
                initBottomLineView(mBottomDividerLineMarginLR);
                break;

            case BOTH:
                // Example: shared 0 and top 4px keeps top at 4px. Shared 6px sets both lines to
                // 6px. This overwrites the per-line fields, so later setLineType calls reuse the
                // new values.
                if (mDividerLineMarginLR > 0) {
                    mTopDividerLineMarginLR = mDividerLineMarginLR;
                    mBottomDividerLineMarginLR = mDividerLineMarginLR;
                }

                initTopLineView(mTopDividerLineMarginLR);
                initBottomLineView(mBottomDividerLineMarginLR);
                break;
            default:
                break;
        }

    }


    /**
     * Shared between creation, the focus listener, which rewrites its height, and
     * setTopLineMargin, which rewrites its margins.
     */
    private RelativeLayout.LayoutParams topLineParams;


    /**
     * 设置控件顶部分割线
     *
     * @param marginLR
     */
    private void initTopLineView(int marginLR) {
        // Builds the line and its params only on the first call. Later calls skip construction and
        // go straight to addView with the existing view.
        if (topLineView == null) {
            if (topLineParams == null) {
                topLineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mDividerLineHeight);
            }

            // Full-width strip pinned to the top edge, with a fixed 2px top margin and the given
            // horizontal margin on both sides.
            topLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, TRUE);
            topLineParams.setMargins(marginLR, 2, marginLR, 0);

            topLineView = new View(mContext);
            topLineView.setLayoutParams(topLineParams);

            // The colour is fixed at creation, so changing mDividerLineColor afterwards has no
            // effect on an existing line.
            topLineView.setBackgroundColor(mDividerLineColor);
        }

        this.addView(topLineView);
    }


    /**
     * Shared like topLineParams: the focus listener changes its height and setBottomLineMargin its
     * margins.
     */
    private RelativeLayout.LayoutParams bottomLineParams;


    /**
     * 设置控件底部分割线
     *
     * @param marginLR
     */
    private void initBottomLineView(int marginLR) {
        // Same structure as initTopLineView, except that the strip is pinned to the parent's
        // bottom edge.
        if (bottomLineView == null) {
            if (bottomLineParams == null) {
                bottomLineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mDividerLineHeight);
            }

            // Full-width line at the bottom, with the given horizontal margin on both sides.
            bottomLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, TRUE);
            bottomLineParams.setMargins(marginLR, 2, marginLR, 0);

            bottomLineView = new View(mContext);
            bottomLineView.setLayoutParams(bottomLineParams);

            bottomLineView.setBackgroundColor(mDividerLineColor);
        }

        this.addView(bottomLineView);
    }

    private RelativeLayout.LayoutParams leftIconParams;

    /**
     * 初始化左边ImageView
     */
    private void initLeftImageView() {
        // Pinned to the left edge and centred vertically. mLeftIconDrawablePadding (default 5dp)
        // is applied as the left margin, not as view padding.
        leftIconImage = new ImageView(mContext);
        leftIconParams = new RelativeLayout.LayoutParams(mLeftIconWidth, mLeftIconHeight);
        leftIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, TRUE);
        leftIconParams.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);
        leftIconParams.setMargins(mLeftIconDrawablePadding, 0, 0, 0);
        // CENTER draws the drawable at its intrinsic size without scaling, so an image larger than
        // the 35dp box is cropped.
        leftIconImage.setScaleType(ImageView.ScaleType.CENTER);
        leftIconImage.setId(cetLeftIconViewId);
        leftIconImage.setLayoutParams(leftIconParams);

        if (mLeftIconDrawable != null) {
            leftIconImage.setImageDrawable(mLeftIconDrawable);
        }

        addView(leftIconImage);
    }

    private RelativeLayout.LayoutParams leftTVParams;

    /**
     * 初始化左边文字
     */
    private void initLeftText() {
        // Placed right of the icon when one exists, otherwise at the parent's left edge. So it
        // depends on initLeftImageView having run first.
        leftTextView = new TextView(mContext);
        leftTVParams = new RelativeLayout.LayoutParams(mLeftTextViewWidth, mLeftTextViewHeight);

        leftTVParams.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);
        if (leftIconImage != null) {
            leftTVParams.addRule(RelativeLayout.RIGHT_OF, cetLeftIconViewId);
        } else {
            leftTVParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, TRUE);
        }

        // Per-side margins already resolved in getAttr from the all-sides fallback.
        leftTVParams.setMargins(mLeftTextViewMarginLeft, mLeftTextViewMarginTop, mLeftTextViewMarginRight, mLeftTextViewMarginBottom);

        leftTextView.setId(cetLeftTextViewId);
        leftTextView.setLayoutParams(leftTVParams);

        leftTextView.setText(mLeftTextViewString);

        leftTextView.setTextColor(mLeftTextColor);
        // The size is already in pixels from getDimensionPixelSize, so PX avoids scaling it again.
        leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLeftTextSize);
        leftTextView.setPadding(mLeftTextViewPaddingLeft, mLeftTextViewPaddingTop, mLeftTextViewPaddingRight, mLeftTextViewPaddingBottom);
        // Installed after setText above. It caps text set later on this view at 100 characters.
        leftTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        // Centred, one line, ellipsized at the end when the text is wider than the space left.
        setTextViewParams(leftTextView, true, 1, 100);

        addView(leftTextView);
    }

    private RelativeLayout.LayoutParams clearButtonParams;

    /**
     * 初始化“清除”按钮
     */
    private void initClearButtonView() {
        // Pinned to the right edge and centred vertically, in the mClearButtonWidth by
        // mClearButtonHeight box (35dp square by default).
        clearButton = new ImageView(mContext);
        clearButtonParams = new RelativeLayout.LayoutParams(mClearButtonWidth, mClearButtonHeight);

        clearButtonParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
        clearButtonParams.addRule(CENTER_VERTICAL, TRUE);

        clearButton.setScaleType(ImageView.ScaleType.CENTER);
        clearButton.setId(cetClearViewId);
        clearButton.setLayoutParams(clearButtonParams);

        // 10dp of inner padding on each side. With the 35dp default box this leaves about 15dp for
        // the icon, which CENTER scaling draws unscaled.
        int padding = dip2px(mContext, 10f);
        clearButton.setPadding(padding, padding, padding, padding);

        if (mClearButtonDrawable != null) {
            clearButton.setImageDrawable(mClearButtonDrawable);
        } else {
            // Bundled delete icon used when ceClearButtonSrc is absent.
            clearButton.setImageResource(R.drawable.icon_edit_delete);
        }

        // Goes through the widget's setText, so the EditText's afterTextChanged fires. That hides
        // this button and notifies any registered CommonTextWatcher.
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //清空文字
                setText("");
            }
        });

        addView(clearButton);
    }

    private RelativeLayout.LayoutParams rightTVParams;

    /**
     * 初始化右边文字View
     */
    private void initRightText() {
        // The right label aligns to the parent's right edge and is vertically centred. It uses the
        // shared right-view id that the EditText's LEFT_OF rule can target.
        rightTextView = new TextView(mContext);
        rightTVParams = new RelativeLayout.LayoutParams(mRightViewWidth, mRightViewHeight);

        rightTVParams.addRule(CENTER_VERTICAL, TRUE);
        rightTVParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
        rightTVParams.setMargins(mRightViewMarginLeft, mRightViewMarginTop, mRightViewMarginRight, mRightViewMarginBottom);

        rightTextView.setId(cetRightViewId);
        rightTextView.setLayoutParams(rightTVParams);

        // Text may be null when ceRightTextViewString is absent, which leaves the label empty.
        rightTextView.setText(mRightTextViewString);

        rightTextView.setTextColor(mRightTextColor);
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRightTextSize);
        rightTextView.setPadding(mLeftTextViewPaddingLeft, mLeftTextViewPaddingTop, mLeftTextViewPaddingRight, mLeftTextViewPaddingBottom);
        rightTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

        // Decided once at build time. The inner handler checks onRightViewClick at click time, so
        // a listener set later is still used.
        if (mRightViewIsClickable) {
            rightTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRightViewClick != null) {
                        onRightViewClick.onClick(v);
                    }
                }
            });
        }

        // Unlike the left label, this one may wrap to two lines before being ellipsized.
        setTextViewParams(rightTextView, false, 2, 100);

        addView(rightTextView);
    }

    private LayoutParams rightBTParams;

    /**
     * 初始化右边Button
     */
    private void initRightButton() {
        // Button variant of the right view, using the same id, size, alignment and margins as the
        // other right-view kinds.
        rightButton = new Button(mContext);
        rightBTParams = new RelativeLayout.LayoutParams(mRightViewWidth, mRightViewHeight);

        rightBTParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
        rightBTParams.addRule(CENTER_VERTICAL, TRUE);
        rightBTParams.setMargins(mRightViewMarginLeft, mRightViewMarginTop, mRightViewMarginRight, mRightViewMarginBottom);

        rightButton.setId(cetRightViewId);
        rightButton.setLayoutParams(rightBTParams);

        // Padding comes from the right-view padding fields, which default to 5dp on each side.
        rightButton.setPadding(mRightViewPaddingLeft, mRightViewPaddingTop, mRightViewPaddingRight, mRightViewPaddingBottom);
        rightButton.setText(mRightButtonString);
        rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRightButtonTextSize);
        rightButton.setTextColor(mRightButtonTextColor);

        // A supplied background replaces the bundled rounded-corner resource used otherwise.
        if (mRightButtonBackgroundDrawable != null) {
            rightButton.setBackgroundDrawable(mRightButtonBackgroundDrawable);
        } else {
            rightButton.setBackgroundResource(R.drawable.bg_corner_verification_click);
        }

        // Same click wiring as the right label: attached only when the clickable flag was set, and
        // forwarding only once a listener is registered.
        if (mRightViewIsClickable) {
            rightButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRightViewClick != null) {
                        onRightViewClick.onClick(v);
                    }
                }
            });
        }

        addView(rightButton);
    }


    private LayoutParams rightIVParams;

    /**
     * 初始化“右边图片”
     */
    private void initRightImageView() {

        // Image variant of the right view. CENTER_CROP fills the box, and the border width is set
        // to zero.
        rightImageView = new CircleImageView(mContext);
        rightIVParams = new RelativeLayout.LayoutParams(mRightViewWidth, mRightViewHeight);

        rightIVParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
        rightIVParams.addRule(CENTER_VERTICAL, TRUE);
        rightIVParams.setMargins(mRightViewMarginLeft, mRightViewMarginTop, mRightViewMarginRight, mRightViewMarginBottom);

        rightImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        rightImageView.setBorderWidth(0);
        rightImageView.setId(cetRightViewId);
        rightImageView.setLayoutParams(rightIVParams);

        rightImageView.setPadding(mRightViewPaddingLeft, mRightViewPaddingTop, mRightViewPaddingRight, mRightViewPaddingBottom);

        // Without ceRightImageViewSrc the view is still added, but with no image.
        if (mRightImageViewDrawable != null) {
            rightImageView.setImageDrawable(mRightImageViewDrawable);
        }

        // Same conditional click forwarding as the other right views.
        if (mRightViewIsClickable) {
            rightImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRightViewClick != null) {
                        onRightViewClick.onClick(v);
                    }
                }
            });
        }

        addView(rightImageView);
    }


    /**
     * Built once and reused. The rules added in initCenterText accumulate on this object.
     */
    private LayoutParams editTextParams;

    /**
     * 初始化中心文本输入框
     */
    private void initCenterText() {
        // Idempotent: it builds only while editText is null. That lets each public setter call it
        // first without creating a duplicate.
        if (editText == null) {
            if (editTextParams == null) {
                editTextParams = new RelativeLayout.LayoutParams(mEditTextWidth, mEditTextHeight);
            }

            editTextParams.addRule(CENTER_VERTICAL, TRUE);

            // Centre mode forces wrap-content size, overriding ceEditTextWidth and
            // ceEditTextHeight, and skips all sibling anchoring.
            if (mTextCenterInParent) {
                editTextParams.addRule(CENTER_IN_PARENT, TRUE);
                editTextParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                editTextParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                // The left anchor prefers the label over the icon. Example: icon plus label puts
                // the EditText right of the label, which itself sits right of the icon.
                if (leftIconImage != null && leftTextView == null) {
                    editTextParams.addRule(RelativeLayout.RIGHT_OF, cetLeftIconViewId);
                } else if (leftTextView != null) {
                    editTextParams.addRule(RelativeLayout.RIGHT_OF, cetLeftTextViewId);
                }

                // The right anchor prefers the clear button over the right view. Both align to the
                // parent's right edge, so the EditText stops at the clear button. mRightViewType
                // above 0 covers types 1 to 3.
                if (enableClearButton) {
                    editTextParams.addRule(LEFT_OF, cetClearViewId);
                } else if (mRightViewType > 0) {
                    editTextParams.addRule(LEFT_OF, cetRightViewId);
                }
            }

            editTextParams.setMargins(mEditTextMarginLeft, mEditTextMarginTop, mEditTextMarginRight, mEditTextMarginBottom);

            // initText creates, configures and adds the EditText. Padding and gravity below come
            // after it because initText zeroes the padding.
            editText = initText(editText, editTextParams, cetEditTextId, mTextColor, mTextSize);
            editText.setPadding(mEditTextPaddingLeft, mEditTextPaddingTop, mEditTextPaddingRight, mEditTextPaddingBottom);
            setTextViewGravity(editText, mTextGravity);

            // Setting the initial text fires afterTextChanged, so the clear button already shows
            // or hides based on this text.
            if (mTextString != null) {
                editText.setText(mTextString);
            }

            // The hint may be null; the hint colour falls back to defaultColor.
            editText.setHint(mHintString);
            editText.setHintTextColor(mHintColor);

            // On focus, the clear button shows only if there is text, and both divider lines grow
            // one pixel. On blur, the button hides and the lines return to base height. Example: a
            // 1px line becomes 2px while focused.
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (v.getId() == cetEditTextId) {
                        if (hasFocus) {
                            // 此处为得到焦点时的处理内容
                            if (clearButton != null) {
                                clearButton.setVisibility(editText != null && editText.length() > 0 ? VISIBLE : GONE);
                            }

                            if (topLineView != null) {
                                // The params are read back from the view rather than trusted from
                                // the field, then set again so the view is laid out anew at the
                                // new height.
                                topLineParams = (RelativeLayout.LayoutParams) topLineView.getLayoutParams();
                                topLineParams.height = mDividerLineHeight + 1;
                                topLineView.setLayoutParams(topLineParams);
                            }

                            if (bottomLineView != null) {
                                bottomLineParams = (RelativeLayout.LayoutParams) bottomLineView.getLayoutParams();
                                bottomLineParams.height = mDividerLineHeight + 1;
                                bottomLineView.setLayoutParams(bottomLineParams);
                            }
                        } else {
                            // 此处为失去焦点时的处理内容
                            if (clearButton != null) {
                                clearButton.setVisibility(GONE);
                            }

                            if (topLineView != null) {
                                topLineParams = (RelativeLayout.LayoutParams) topLineView.getLayoutParams();
                                topLineParams.height = mDividerLineHeight;
                                topLineView.setLayoutParams(topLineParams);
                            }

                            if (bottomLineView != null) {
                                bottomLineParams = (RelativeLayout.LayoutParams) bottomLineView.getLayoutParams();
                                bottomLineParams.height = mDividerLineHeight;
                                bottomLineView.setLayoutParams(bottomLineParams);
                            }
                        }
                    }
                }
            });

            // Forwards to the registered listener and returns its answer. Returning true consumes
            // the key before the EditText handles it.
            editText.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (onKeyListener != null) {
                        return onKeyListener.onKey(v, keyCode, event);
                    }
                    return false;
                }
            });

            // Forwards the three callbacks unchanged. In afterTextChanged the user's watcher runs
            // before the clear button is updated.
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (textWatcher != null) {
                        textWatcher.beforeTextChanged(s, start, count, after);
                    }
                }


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (textWatcher != null) {
                        textWatcher.onTextChanged(s, start, before, count);
                    }
                }


                @Override
                public void afterTextChanged(Editable s) {
                    if (textWatcher != null) {
                        textWatcher.afterTextChanged(s);
                    }

                    if (clearButton != null) {
                        // Visibility follows content only, regardless of focus. Example: text set
                        // in code while unfocused can make the button visible.
                        clearButton.setVisibility(s != null && s.length() > 0 ? VISIBLE : GONE);
                    }
                }
            });
        }
    }


    private RelativeLayout.LayoutParams getParams(RelativeLayout.LayoutParams layoutParams) {
        return layoutParams == null ? new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) : layoutParams;
    }


    /**
     * 初始化Text
     *
     * @param textView
     * @param params
     * @param id
     * @param textColor
     * @param textSize
     */
    private EditText initText(EditText textView, RelativeLayout.LayoutParams params, int id, int textColor, int textSize) {
        // Returns the given view untouched when it is non-null. Otherwise it builds a new
        // EditText, applies the line, length and optional character filters, clears its background
        // and padding, sets the input type, and adds it to this layout.
        if (textView == null) {
            textView = new EditText(mContext);
            textView.setId(id);
            textView.setFocusable(true);
            textView.setLayoutParams(params);
            textView.setTextColor(textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // setSingleLine runs after setLines, so with mSingleLine true the single-line setting
            // governs the line count.
            textView.setLines(mLines);
            textView.setSingleLine(mSingleLine);
            textView.setMaxEms(mMaxEms);

            // The LengthFilter comes first in the array, so input is trimmed to mMaxLength before
            // the character filter sees it.
            InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(mMaxLength);
            InputFilter[] filters;

            if (!TextUtils.isEmpty(mEditTextFilter)) {
                // The raw attribute text becomes the inside of a character class. Example: "@#"
                // gives "[@#]", which matches either character. Characters such as ']', '^', '-'
                // or '\' act as class syntax, and a malformed class makes Pattern.compile throw
                // while the view is being built.
                String regexp = "[" + mEditTextFilter + "]";

                Pattern pattern = Pattern.compile(regexp);

                InputFilter filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Checks only the chunk being inserted, not the existing text. Returning
                        // "" drops the whole chunk. Example: with filter "@", pasting "ab@c"
                        // inserts nothing.
                        Matcher matcher = pattern.matcher(source.toString());

                        // 含有被过滤字符时丢弃本次输入
                        if (matcher.find()) {
                            return "";
                        }

                        // Null tells the framework to accept the source unchanged.
                        return null;
                    }
                };

                filters = new InputFilter[]{lengthFilter, filter};
            } else {
                filters = new InputFilter[]{lengthFilter};
            }

            // 设置输入长度/正则过滤
            textView.setFilters(filters);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            // A transparent background and zero padding let the container's background and
            // dividers define the look. initCenterText then applies the attribute padding.
            textView.setBackgroundResource(R.color.transparent);
            textView.setPadding(0, 0, 0, 0);

            // Maps the XML code to InputType flags. An unknown code leaves the EditText's own
            // default.
            setTextInputType(textView, mInputType);

            // Added here so the layout owns the EditText before initCenterText attaches its
            // listeners.
            addView(textView);
        }

        return textView;
    }


    /**
     * Shared styling for the side labels: centred text, a line limit, a maxEms cap and an end
     * ellipsis.
     */
    private void setTextViewParams(TextView textView, boolean singleLine, int maxLines, int maxEms) {
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(singleLine);
        textView.setMaxLines(maxLines);
        textView.setMaxEms(maxEms);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }


    /**
     * Gravity_Left_Center has the same value as DEFAULT_Gravity, so code 0 covers both. Codes
     * other than 0, 1 and 2 leave the EditText's gravity as it is.
     */
    private void setTextViewGravity(EditText textView, int textGravity) {
        switch (textGravity) {
            case DEFAULT_Gravity:
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;

            case Gravity_Center:
                textView.setGravity(Gravity.CENTER);
                break;

            case Gravity_Right_Center:
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER);
                break;
            default:
                break;
        }
    }


    /**
     * 设置输入类型
     *
     * @param textView
     * @param inputType
     */
    private void setTextInputType(EditText textView, int inputType) {
        // Each code sets a full InputType value, replacing any previous flags. Codes above 5
        // change nothing.
        switch (inputType) {

            case INPUT_TYPE_TEXT:
                textView.setInputType(InputType.TYPE_CLASS_TEXT);
                break;

            case INPUT_TYPE_TEXTEMAILADDRESS:
                textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;

            case INPUT_TYPE_TEXTPASSWORD:
                textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;

            case INPUT_TYPE_NUMBER:
                textView.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;

            case INPUT_TYPE_NUMBERPASSWORD:
                textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                break;

            case INPUT_TYPE_PHONE:
                textView.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            default:
                break;
        }
    }


    /**
     * 设置外边距
     *
     * @param left   单位px
     * @param top    单位px
     * @param right  单位px
     * @param bottom 单位px
     */
    public CommonEditText setMargin(int left, int top, int right, int bottom) {
        // Precondition: this widget must already have LayoutParams of LinearLayout type, i.e. it
        // sits inside a LinearLayout. Otherwise the cast fails or the params are null. Values are
        // pixels.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.getLayoutParams();
        layoutParams.setMargins(left, top, right, bottom);

        return this;
    }


    /**
     * 设置分割线样式
     *
     * @param type
     */
    public CommonEditText setLineType(int type) {
        // Missing lines are created and unwanted ones set to GONE. A line that already exists is
        // neither recreated nor re-shown here.
        switch (type) {

            case NONE:
                if (topLineView != null) {
                    topLineView.setVisibility(GONE);
                }

                if (bottomLineView != null) {
                    bottomLineView.setVisibility(GONE);
                }
                break;

            case TOP:
                if (topLineView == null) {
                    initTopLineView(mTopDividerLineMarginLR);
                }

                if (bottomLineView != null) {
                    bottomLineView.setVisibility(GONE);
                }
                break;

            case BOTTOM:
                if (topLineView != null) {
                    topLineView.setVisibility(GONE);
                }

                if (bottomLineView == null) {
                    initBottomLineView(mBottomDividerLineMarginLR);
                }
                break;

            case BOTH:
                if (topLineView == null) {
                    initTopLineView(mTopDividerLineMarginLR);
                }

                if (bottomLineView == null) {
                    initBottomLineView(mBottomDividerLineMarginLR);
                }
                break;
            default:
                break;
        }

        return this;
    }


    /**
     * 设置上下分割线水平边距
     *
     * @param marginLR
     */
    public CommonEditText setBothLineMargin(int marginLR) {
        // Both values are in dp, and each line converts them separately.
        setTopLineMargin(marginLR);
        setBottomLineMargin(marginLR);

        return this;
    }


    /**
     * 设置上分割线水平边距
     *
     * @param marginLR 单位dp
     */
    public CommonEditText setTopLineMargin(int marginLR) {
        // Takes dp, unlike the px-based XML values. Example: 8 at density 2.0 gives (int)(16+0.5),
        // which is 16px. The top margin stays fixed at 2px.
        int margins = dip2px(mContext, marginLR);

        if (topLineView == null) {
            initTopLineView(margins);
        } else {
            topLineParams.setMargins(margins, 2, margins, 0);
            topLineView.setLayoutParams(topLineParams);
        }

        return this;
    }


    /**
     * 设置下分割线水平边距
     *
     * @param marginLR 单位dp
     */
    public CommonEditText setBottomLineMargin(int marginLR) {
        // Same as setTopLineMargin for the bottom line: it converts dp to px and creates the line
        // if it is missing.
        int margins = dip2px(mContext, marginLR);

        if (bottomLineView == null) {
            initBottomLineView(margins);
        } else {
            bottomLineParams.setMargins(margins, 2, margins, 0);
            bottomLineView.setLayoutParams(bottomLineParams);
        }

        return this;
    }


    /**
     * 设置编辑框四周图标
     *
     * @param left    左边图标
     * @param top     上边图标
     * @param right   右边图标
     * @param bottom  下边图标
     * @param padding 图标间距
     */
    public void setDrawable(EditText view, Drawable left, Drawable top, Drawable right, Drawable bottom, int padding) {
        // Works on whatever EditText is passed in, not necessarily this widget's. Intrinsic bounds
        // size each drawable from its own dimensions.
        view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        view.setCompoundDrawablePadding(padding);
    }


    /**
     * 设置输入文本
     */
    public CommonEditText setText(CharSequence text) {
        // Creates the EditText on demand so the call never fails on a null field.
        if (editText == null) {
            initCenterText();
        }

        editText.setText(text);

        return this;
    }


    /**
     * 占位符
     *
     * @param text 内容
     */
    public CommonEditText setHint(CharSequence text) {
        // Same on-demand creation as setText; a null hint clears it.
        if (editText == null) {
            initCenterText();
        }

        editText.setHint(text);

        return this;
    }



    /**
     * 占位符
     *
     * @param text 内容
     */
    public CommonEditText setHint(int text) {
        // The int is a string resource id, resolved by EditText.setHint.
        if (editText == null) {
            initCenterText();
        }

        editText.setHint(text);

        return this;
    }


    /**
     * 设置输入类型
     *
     * @param inputType
     */
    public CommonEditText setInputType(int inputType) {
        if (editText == null) {
            initCenterText();
        }

        // Replaces the flags that setTextInputType chose from ceInputType, so pass a full
        // InputType value.
        editText.setInputType(inputType);

        return this;
    }


    /**
     * 设置启用
     *
     * @param enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Enables or disables the inner EditText and switches the container's focusability to
        // match.
        if (editText == null) {
            initCenterText();
        }

        editText.setEnabled(enabled);

        if (enabled) {
            // 当前控件允许获取焦点
            setFocusableInTouchMode(true);
            setFocusable(true);
        } else {
            setFocusableInTouchMode(false);
            setFocusable(false);
        }
    }


    /**
     * 返回当前输入框内容
     */
    public CharSequence getText() {
        // Returns the live Editable, which keeps changing as the user types. Returns an empty
        // string when no EditText exists.
        return editText != null ? editText.getText() : "";
    }


    /**
     * 返回当前EditText
     */
    public EditText getEditText() {
        // Exposes the inner view for anything the setters don't cover. Changing its listeners
        // directly replaces the forwarding ones installed in initCenterText.
        return editText;
    }


    /**
     * Null unless ceLeftIconSrc was given.
     */
    public ImageView getLeftImageView() {
        return leftIconImage;
    }


    /**
     * Each right-view getter is null unless ceRightViewType selected that kind; for example
     * getRightButton needs type BUTTON.
     */
    public TextView getRightTextView() {
        return rightTextView;
    }


    public ImageView getRightImageView() {
        return rightImageView;
    }


    public Button getRightButton() {
        return rightButton;
    }


    /**
     * 根据手机的分辨率从dp单位转成px(像素)
     */
    public int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncation rounds to the nearest pixel. Example: 5dp at density 1.5
        // gives 7.5+0.5=8.0, so 8px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The inverse of dip2px with the same rounding. Example: 8px at density 1.5 gives 5.33+0.5,
     * truncated to 5.
     */
    public int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    //根据手机的分辨率从 sp 的单位转成为 px
    public int sp2px(Context context, float spValue) {
        // Uses scaledDensity so the user's font-size setting applies. Example: 16sp at 2.0 gives
        // 32.5, truncated to 32px.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * 接口：TextWatcher
     */
    public interface CommonTextWatcher {
        /**
         * Mirrors the three TextWatcher callbacks; the inner EditText's watcher passes each one on
         * unchanged.
         */
        void beforeTextChanged(CharSequence s, int start, int count, int after);


        void onTextChanged(CharSequence s, int start, int before, int count);


        void afterTextChanged(Editable s);
    }


    /**
     * 接口：OnKeyListener
     */
    public interface OnCommonEditTextKeyListener {
        /**
         * The return value is passed back to the EditText. True marks the key as consumed.
         */
        boolean onKey(View v, int keyCode, KeyEvent event);
    }


    /**
     * 接口：OnClickListener
     */
    public interface OnCommonRightViewClickListener {
        /**
         * Receives the right label, button or image view that was clicked.
         */
        void onClick(View v);
    }

}
