/*
 * Abstract base screen that wraps each subclass layout beneath a shared title bar, sets up
 * swipe-back and the status bar colour, and routes network callbacks into a single onApiResult
 * hook. Subclasses call one of the setContentView overloads after super.onCreate. That call
 * inflates the shared frame, caches its title and right-hand views in protected fields, and then
 * shows one right-hand widget chosen by mode. Lifecycle hooks notify App on create and destroy and
 * report resume and pause to MobclickAgent. onSuccess and onFailure are final, so subclasses
 * override onApiResult to receive a success flag, a message and the parsed ReturnBean, while
 * permission results pass through PermissionUtils back to onPermissionGranted.
 */
package com.brasavel.capsule.base;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.umeng.analytics.MobclickAgent;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.utils.PermissionUtils;
import com.brasavel.utils.StatusBarColorUtils;
import com.brasavel.utils.SystemBarTintManager;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public abstract class BaseActivity extends SwipeBackActivity implements BaseApi.AdvancedCallback, ActivityCompat.OnRequestPermissionsResultCallback, PermissionUtils.PermissionGrant {

    /**
     * Right-side modes read by setTitleRightMode: MODE_NONE hides the right area, MODE_HEAD shows
     * the head image, MODE_IMAGE an image button and MODE_TEXT a text button.
     */
    protected static final int MODE_NONE = 0;
    protected static final int MODE_HEAD = 1;
    protected static final int MODE_IMAGE = 2;
    protected static final int MODE_TEXT = 3;

    /**
     * The inflated act_abstract frame; the caller's layout is appended below its title bar. It
     * stays null until a setContentView overload runs, so hideLeftBtn must come after that call.
     */
    protected LinearLayout mRootView;
    protected TextView mTitleTv;
    protected View mTitleLayout;
    protected View mRightView;
    protected ImageView mHeadImg;
    protected View mUnreadFlag;
    protected ImageView mRightImgBtn;
    protected TextView mRightTextBtn;
    /**
     * Created only by initSystemBar and only on SDK 19 or newer; while it is null, applyTitleColor
     * and onRestoreInstanceState leave the bar colour alone.
     */
    protected SystemBarTintManager mTintManager;
    /**
     * Last colour sent to the tint manager, kept so onRestoreInstanceState can reapply it; it is 0
     * when the title bar is missing or not visible.
     */
    private int mTitleColor;
    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here because initContentView uses it to switch the gesture, so any
        // setContentView overload has to run after super.onCreate.
        mSwipeBackLayout = getSwipeBackLayout();
        App.onActivityCreate(this);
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
        // Dismisses any progress dialog tied to this activity before teardown, then deregisters
        // the activity from App before the framework destroys it.
        ProgressHUD.dismissProgress(this);
        App.onActivityDestory(this);
        super.onDestroy();
    }

    private void initSystemBar() {
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            // Translucent status and navigation bars let content draw beneath them; the tint
            // manager then paints coloured views behind both bars.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            mTintManager = new SystemBarTintManager(this);
            mTintManager.setStatusBarTintEnabled(true);
            mTintManager.setNavigationBarTintEnabled(true);
            applyTitleColor();
        }
    }

    /**
     * Copies the title bar's background colour to the system bar tint. The background must be a
     * ColorDrawable or the cast throws; if the title layout is absent or hidden, the tint is set
     * to 0.
     */
    protected void applyTitleColor() {
        if (mTintManager == null)
            return;

        if (Build.VERSION.SDK_INT >= 19) {
            mTitleColor = 0;
            if (mTitleLayout != null && mTitleLayout.getVisibility() == View.VISIBLE) {
                mTitleColor = ((ColorDrawable) mTitleLayout.getBackground()).getColor();
            }
            mTintManager.setTintColor(mTitleColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mTintManager != null) {
            mTintManager.setTintColor(mTitleColor);
        }
    }

    @Override
    public void onStart(ApiEnum api, Object tag) {

    }

    @Override
    public void onLoading(long total, long current, ApiEnum api, Object tag) {

    }

    @Override
    public final void onFailure(HttpException error, ApiEnum api, Object tag) {
        // The HttpException detail is discarded: subclasses get a localized generic network error
        // message and a null ReturnBean.
        onApiResult(false, getString(R.string.unknown_network_error), api, null, tag);
    }

    @Override
    public final void onSuccess(Object result, ApiEnum api, Object tag) {
        // Three outcomes: a successful ReturnBean reports true; any other non-null result is cast
        // to ReturnBean and reported as a failure with its message, except code 40102, which shows
        // a toast and leaves for login without calling onApiResult; a null result reports failure
        // with the message Json Error.
        if (BaseApi.isSuccessResult(result)) {
            ReturnBean r = (ReturnBean) result;
            onApiResult(true, r.getMessage(), api, r, tag);
        } else if (result != null) {
            ReturnBean r = (ReturnBean) result;
            if ("40102".equals(r.getCode())) {// token部分失效，重新登录
                ToastUtil.show(this, getResources().getString(R.string.invalid_token));
                App.exitToLogin(this);
            } else {
                onApiResult(false, r.getMessage(), api, r, tag);
            }
        } else {
            onApiResult(false, "Json Error", api, (ReturnBean<?>) result, tag);
        }
    }

    /**
     * Single hook for every API outcome passed on by onSuccess and onFailure; it is empty by
     * default. result is null on a network failure and on a null response.
     */
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
    }



    private void initContentView(int layoutId, boolean enableGesture) {
        // Inflated with a null parent, so the root layout params in the file are dropped;
        // initContentView adds the view again with MATCH_PARENT in both directions.
        View v = getLayoutInflater().inflate(layoutId, null);
        initContentView(v, enableGesture);
    }

    private void initContentView(View view, boolean enableGesture) {
        // Builds the shared frame, looks up each title bar view once, then appends the caller's
        // view as the last child so it sits under the title bar.
        mRootView = (LinearLayout) getLayoutInflater().inflate(R.layout.act_abstract, null);
        mTitleTv = (TextView) mRootView.findViewById(R.id.act_abs_tv_title);
        mRightView = mRootView.findViewById(R.id.act_abs_btn_right);
        mRootView.findViewById(R.id.act_abs_btn_left).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignores taps once finishing has begun, so a second tap while the screen closes
                // does not call onBackPressed again.
                if (!isFinishing())
                    BaseActivity.this.onBackPressed();
            }
        });
        mHeadImg = (ImageView) mRootView.findViewById(R.id.act_abs_tr_head_img);
        mUnreadFlag = mRootView.findViewById(R.id.act_abs_tr_unread);
        mRightImgBtn = (ImageView) mRootView.findViewById(R.id.act_abs_tr_img);
        mRightTextBtn = (TextView) mRootView.findViewById(R.id.act_abs_tr_tv);
        mTitleLayout = mRootView.findViewById(R.id.act_abs_layout_title);

        mRootView.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContentView(mRootView);
        // Swipe-back is switched per screen; when it is on, only the left edge starts the drag.
        mSwipeBackLayout.setEnableGesture(enableGesture);
        if (enableGesture) {
            mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        }
        // Every screen built through these overloads passes through here, so each gets the
        // kids_red status bar colour.
        StatusBarColorUtils.setBaseActivityStatusBarColor(this, ContextCompat.getColor(this, R.color.kids_red));
    }

    /**
     * Full form that the shorter overloads delegate to. A titleId of 0 keeps the layout's own
     * title text; rightIconImageId is a drawable for head and image modes but a string resource in
     * MODE_TEXT.
     */
    protected final void setContentView(int layoutId, int titleId, int rightMode, int rightIconImageId, OnClickListener rightClickListener, boolean enableGesture) {
        initContentView(layoutId, enableGesture);
        if (titleId != 0)
            mTitleTv.setText(titleId);

        setTitleRightMode(rightMode, rightIconImageId, rightClickListener);
    }

    protected final void setContentView(View view, int titleId, int rightMode, int rightIconImageId, OnClickListener rightClickListener, boolean enableGesture) {
        initContentView(view, enableGesture);
        if (titleId != 0)
            mTitleTv.setText(titleId);

        setTitleRightMode(rightMode, rightIconImageId, rightClickListener);
    }

    /**
     * Plain title with no right button and swipe-back turned off.
     */
    protected final void setContentView(int layoutId, int titleId) {
        setContentView(layoutId, titleId, false);
    }

    protected final void setContentView(View view, int titleId) {
        setContentView(view, titleId, MODE_NONE, 0, null, false);
    }

    protected final void setContentView(int layoutId, int titleId, boolean enableGesture) {
        setContentView(layoutId, titleId, MODE_NONE, 0, null, enableGesture);
    }

    protected final void setContentView(View view, int titleId, boolean enableGesture) {
        setContentView(view, titleId, MODE_NONE, 0, null, enableGesture);
    }

    protected final void setContentViewWithRightImg(int layoutId, int titleId, int rightIconImageId, OnClickListener rightClickListener) {
        setContentViewWithRightImg(layoutId, titleId, rightIconImageId, rightClickListener, false);
    }

    protected final void setContentViewWithRightImg(int layoutId, int titleId, int rightIconImageId, OnClickListener rightClickListener, boolean enableGesture) {
        setContentView(layoutId, titleId, MODE_IMAGE, rightIconImageId, rightClickListener, enableGesture);
    }

    protected final void setContentViewWithRightText(int layoutId, int titleId, int rightTextId, OnClickListener rightClickListener) {
        setContentViewWithRightText(layoutId, titleId, rightTextId, rightClickListener, false);
    }

    protected final void setContentViewWithRightText(int layoutId, int titleId, int rightTextId, OnClickListener rightClickListener, boolean enableGesture) {
        setContentView(layoutId, titleId, MODE_TEXT, rightTextId, rightClickListener, enableGesture);
    }

    protected final void setContentViewWithHead(int layoutId, int titleId, int rightHeadId, OnClickListener rightClickListener) {
        setContentViewWithHead(layoutId, titleId, rightHeadId, rightClickListener, false);
    }

    protected final void setContentViewWithHead(int layoutId, int titleId, int rightHeadId, OnClickListener rightClickListener, boolean enableGesture) {
        setContentView(layoutId, titleId, MODE_HEAD, rightHeadId, rightClickListener, enableGesture);
    }

    /**
     * Both setTitle versions and both setRightBtnText versions ignore calls made before
     * setContentView, while the cached views are still null, and ignore null text or a resource id
     * of 0.
     */
    protected final void setTitle(String title) {
        if (title != null && mTitleTv != null) {
            mTitleTv.setText(title);
        }
    }

    @Override
    public final void setTitle(int titleId) {
        if (titleId != 0 && mTitleTv != null) {
            mTitleTv.setText(titleId);
        }
    }

    protected final void setRightBtnText(int textId) {
        if (textId != 0 && mRightTextBtn != null) {
            mRightTextBtn.setText(textId);
        }
    }

    protected final void setRightBtnText(String text) {
        if (text != null && mRightTextBtn != null) {
            mRightTextBtn.setText(text);
        }
    }

    /**
     * Each visible mode hides the unread badge and the other two widgets. MODE_NONE makes the
     * whole right area INVISIBLE, keeping its space, and returns before any listener is attached;
     * any other value, including an unknown one that changes no child, shows the right area.
     */
    protected void setTitleRightMode(int rightMode, int rightIconImageId, OnClickListener rightClickListener) {
        switch (rightMode) {
            case MODE_HEAD:
                mHeadImg.setVisibility(View.VISIBLE);
                mUnreadFlag.setVisibility(View.GONE);
                mRightImgBtn.setVisibility(View.GONE);
                mRightTextBtn.setVisibility(View.GONE);
                if (rightIconImageId != 0) {
                    mHeadImg.setImageResource(rightIconImageId);
                }
                break;
            case MODE_IMAGE:
                mHeadImg.setVisibility(View.GONE);
                mUnreadFlag.setVisibility(View.GONE);
                mRightImgBtn.setVisibility(View.VISIBLE);
                mRightTextBtn.setVisibility(View.GONE);
                if (rightIconImageId != 0) {
                    mRightImgBtn.setImageResource(rightIconImageId);
                }
                break;
            case MODE_TEXT:
                mHeadImg.setVisibility(View.GONE);
                mUnreadFlag.setVisibility(View.GONE);
                mRightImgBtn.setVisibility(View.GONE);
                mRightTextBtn.setVisibility(View.VISIBLE);
                if (rightIconImageId != 0) {
                    mRightTextBtn.setText(rightIconImageId);
                }
                break;
            case MODE_NONE:
                mHeadImg.setVisibility(View.GONE);
                mRightView.setVisibility(View.INVISIBLE);
                return;
            default:
                break;
        }
        // A null listener leaves any listener set by an earlier call in place.
        if (rightClickListener != null) {
            mRightView.setOnClickListener(rightClickListener);
        }
        mRightView.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE, so the title keeps its position; it needs mRootView, which only
     * setContentView sets.
     */
    protected void hideLeftBtn() {
        mRootView.findViewById(R.id.act_abs_btn_left).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PermissionUtils receives this activity as the PermissionGrant callback, so granted
        // requests come back to onPermissionGranted, which is empty unless a subclass overrides
        // it.
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }

    // implements PermissionUtils.PermissionGrant
    @Override
    public void onPermissionGranted(int requestCode) {

    }
}
