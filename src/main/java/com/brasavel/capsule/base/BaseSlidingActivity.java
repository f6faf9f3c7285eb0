/*
 * Sliding-menu counterpart of BaseActivity: it wraps a subclass layout under the act_base_abstract
 * title bar, reports the activity to App and MobclickAgent, and funnels network callbacks into
 * onApiResult. Unlike BaseActivity, onSuccess and onFailure can be overridden, a failure passes
 * the HttpException message, no token code is checked, and no swipe-back or status bar colour is
 * set. Subclasses build the screen with one setContentView overload; the title and right-button
 * setters assume it has already run.
 */
package com.brasavel.capsule.base;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.umeng.analytics.MobclickAgent;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.imageview.CircleImageView;
import com.brasavel.widget.slidingmenu.lib.app.SlidingFragmentActivity;

public class BaseSlidingActivity extends SlidingFragmentActivity implements BaseApi.AdvancedCallback {

    protected static final int MODE_NONE = 0;
    protected static final int MODE_HEAD = 1;
    protected static final int MODE_IMAGE = 2;
    protected static final int MODE_TEXT = 3;

    /**
     * These views and the protected right-side views are filled only by initContentView; the
     * setters below dereference them without null checks, so setContentView must run first.
     */
    private LinearLayout mRootView;
    private TextView mTitleTv;
    private ImageView mBackImageview;

    protected View mRightView;
    protected ImageView mHeadImg;
    protected View mUnreadFlag;
    protected ImageView mRightImgBtn;
    protected TextView mRightTextBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // App is notified before super.onCreate, the reverse of the order used in BaseActivity.
        App.onActivityCreate(this);

        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        ProgressHUD.dismissProgress(this);
        App.onActivityDestory(this);
        super.onDestroy();
    }

    @Override
    public void onStart(ApiEnum api, Object tag) {

    }

    @Override
    public void onLoading(long total, long current, ApiEnum api, Object tag) {

    }

    @Override
    public void onFailure(HttpException error, ApiEnum api, Object tag) {
        // Passes the exception's own message, and the result is null.
        onApiResult(false, error.getMessage(), api, null, tag);
    }

    @Override
    public void onSuccess(Object result, ApiEnum api, Object tag) {
        // A successful ReturnBean reports true; any other non-null result is cast to ReturnBean
        // and reported as false with its message; a null result reports false with Json Error.
        if (BaseApi.isSuccessResult(result)) {
            ReturnBean r = (ReturnBean) result;
            onApiResult(true, r.getMessage(), api, r, tag);
        } else if (result != null) {
            ReturnBean r = (ReturnBean) result;
            onApiResult(false, r.getMessage(), api, r, tag);
        } else {
            onApiResult(false, "Json Error", api, (ReturnBean<?>) result, tag);
        }
    }

    /**
     * 结果返回的最终处理
     */
    public void onApiResult(boolean success, String msg, ApiEnum api, ReturnBean<?> result, Object tag) {
    }

    private void initContentView(int layoutId) {
        // Inflates the shared frame, caches its views, wires the back arrow to onBackPressed and
        // appends the subclass layout below the title bar at MATCH_PARENT.
        mRootView = (LinearLayout) getLayoutInflater().inflate(R.layout.act_base_abstract, null);
        mTitleTv = (TextView) mRootView.findViewById(R.id.act_abs_tv_title);
        mRightView = mRootView.findViewById(R.id.act_abs_btn_right);
        mBackImageview = (ImageView) mRootView.findViewById(R.id.act_abs_btn_left);
        mBackImageview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The head view in act_base_abstract must be a CircleImageView or this cast fails.
        mHeadImg = (CircleImageView) mRootView.findViewById(R.id.act_abs_tr_head_img);
        mUnreadFlag = mRootView.findViewById(R.id.act_abs_tr_unread);
        mRightImgBtn = (ImageView) mRootView.findViewById(R.id.act_abs_tr_img);
        mRightTextBtn = (TextView) mRootView.findViewById(R.id.act_abs_tr_tv);
        View v = getLayoutInflater().inflate(layoutId, null);
        mRootView.addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContentView(mRootView);
    }

    /**
     * A titleId of 0 keeps the layout's own title; rightIconImageId is a string resource in
     * MODE_TEXT and a drawable otherwise.
     */
    protected final void setContentView(int layoutId, int titleId, int rightMode, int rightIconImageId, OnClickListener rightClickListener) {
        initContentView(layoutId);
        if (titleId != 0)
            mTitleTv.setText(titleId);

        switch (rightMode) {
            case MODE_HEAD:
                mHeadImg.setVisibility(View.VISIBLE);
                mUnreadFlag.setVisibility(View.GONE);
                mRightImgBtn.setVisibility(View.GONE);
                mRightTextBtn.setVisibility(View.GONE);
                if (rightIconImageId != 0)
                    mHeadImg.setImageResource(rightIconImageId);
                break;
            case MODE_IMAGE:
                mHeadImg.setVisibility(View.GONE);
                mUnreadFlag.setVisibility(View.GONE);
                mRightImgBtn.setVisibility(View.VISIBLE);
                mRightTextBtn.setVisibility(View.GONE);
                if (rightIconImageId != 0)
                    mRightImgBtn.setImageResource(rightIconImageId);
                break;
            case MODE_TEXT:
                mHeadImg.setVisibility(View.GONE);
                mUnreadFlag.setVisibility(View.GONE);
                mRightImgBtn.setVisibility(View.GONE);
                mRightTextBtn.setVisibility(View.VISIBLE);
                if (rightIconImageId != 0)
                    mRightTextBtn.setText(rightIconImageId);
                break;
            // Returns without touching the right area, so it keeps whatever visibility
            // act_base_abstract gives it.
            case MODE_NONE:
                return;
            default:
                break;
        }
        // Unknown modes pass through the switch unchanged but still reach this point and show the
        // right area.
        if (rightClickListener != null)
            mRightView.setOnClickListener(rightClickListener);
        mRightView.setVisibility(View.VISIBLE);

    }

    protected final void setContentView(int layoutId, int titleId) {
        setContentView(layoutId, titleId, MODE_NONE, 0, null);
    }

    protected final void setContentViewWithRightImg(int layoutId, int titleId, int rightIconImageId, OnClickListener rightClickListener) {
        setContentView(layoutId, titleId, MODE_IMAGE, rightIconImageId, rightClickListener);
    }

    protected final void setContentViewWithRightText(int layoutId, int titleId, int rightTextId, OnClickListener rightClickListener) {
        setContentView(layoutId, titleId, MODE_TEXT, rightTextId, rightClickListener);
    }

    protected final void setContentViewWithHead(int layoutId, int titleId, int rightHeadId, OnClickListener rightClickListener) {
        setContentView(layoutId, titleId, MODE_HEAD, rightHeadId, rightClickListener);
    }

    /**
     * Null text or an id of 0 is ignored, but mTitleTv is used without a check.
     */
    protected final void setTitle(String title) {
        if (title != null)
            mTitleTv.setText(title);
    }

    @Override
    public final void setTitle(int titleId) {
        if (titleId != 0)
            mTitleTv.setText(titleId);
    }

    protected final void setRightBtnText(int textId) {
        if (textId != 0)
            mRightTextBtn.setText(textId);
    }

    protected final void setRightBtnText(String text) {
        if (text != null)
            mRightTextBtn.setText(text);
    }

    protected void hideLeftBtn() {
        mRootView.findViewById(R.id.act_abs_btn_left).setVisibility(View.INVISIBLE);
    }



}
