/*
 * Keeps at most one HUD per context in a static map and reuses it, so repeated calls on one screen
 * update a single dialog instead of stacking new ones. A spinner call cancels any pending outcome
 * timer. An outcome call swaps the spinner for a success or failure mark and posts
 * mDismissRunnable for RESULT_DURATION. Every way the HUD closes funnels into notifyDismissed,
 * which drops the map entry and runs the outcome listener at most once. When the context is a
 * finishing or destroyed Activity, both entry points do nothing except return null or report null.
 */
package com.brasavel.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasavel.capsule.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A small progress box, one per screen (kept by its context): showProgress shows a spinner with a
 * message; dismissProgress(context) takes it away at once, while dismissProgress(context, success,
 * message) first shows the outcome with its mark for a moment (even when no progress was showing)
 * and then tells the listener, if any.
 */
public class ProgressHUD extends Dialog {

    public interface OnProgressDismissListener {
        void onProgressDismiss(ProgressHUD hud);
    }

    /** how long an outcome stays on screen */
    private static final long RESULT_DURATION = 1500;

    /**
     * Keyed by the context the HUD was made for; an entry is removed when its HUD is dismissed.
     */
    private static final Map<Context, ProgressHUD> sHuds = new WeakHashMap<Context, ProgressHUD>();

    private final Context mContext;
    /**
     * Uses the main looper, so the delayed dismissal runs on the UI thread whatever thread posted
     * it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressBar mProgressBar;
    private ImageView mResultIcon;
    private TextView mMessage;
    private OnProgressDismissListener mDismissListener;

    /**
     * When the HUD is showing, it closes through dismiss(), which goes through the dismiss
     * listener. When it is no longer showing, nothing would call that listener, so notifyDismissed
     * is called directly.
     */
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                dismiss();
            } else {
                notifyDismissed();
            }
        }
    };

    private ProgressHUD(Context context) {
        super(context, R.style.ProgressHUD);
        mContext = context;
        setContentView(R.layout.progress_hud);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_hud_bar);
        mResultIcon = (ImageView) findViewById(R.id.progress_hud_icon);
        mMessage = (TextView) findViewById(R.id.progress_hud_message);
        setCanceledOnTouchOutside(false);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A dismissal by back or cancel before the timer fires cancels the timer, so the
                // listener is not told twice.
                mHandler.removeCallbacks(mDismissRunnable);
                notifyDismissed();
            }
        });
    }

    private void notifyDismissed() {
        // Removes the entry only if it still points here; dismissProgress(context) may already
        // have removed it, and a newer HUD may have taken its place.
        if (sHuds.get(mContext) == this) {
            sHuds.remove(mContext);
        }
        OnProgressDismissListener listener = mDismissListener;
        // Cleared before the call so the listener runs only once, even if dismissal is reported
        // again.
        mDismissListener = null;
        if (listener != null) {
            listener.onProgressDismiss(this);
        }
    }

    private void setMessage(CharSequence message) {
        mMessage.setText(message);
        mMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    private static boolean isGone(Context context) {
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }

    private static ProgressHUD obtain(Context context) {
        ProgressHUD hud = sHuds.get(context);
        if (hud == null) {
            hud = new ProgressHUD(context);
            sHuds.put(context, hud);
        }
        return hud;
    }

    public static ProgressHUD showProgress(Context context, int messageId) {
        return showProgress(context, context.getString(messageId), true);
    }

    public static ProgressHUD showProgress(Context context, String message) {
        return showProgress(context, message, true);
    }

    public static ProgressHUD showProgress(Context context, int messageId, boolean cancelable) {
        return showProgress(context, context.getString(messageId), cancelable);
    }

    private static ProgressHUD showProgress(Context context, CharSequence message, boolean cancelable) {
        if (isGone(context)) {
            return null;
        }
        ProgressHUD hud = obtain(context);
        // Turns a HUD still showing an outcome back into a spinner: its timer is cancelled and its
        // listener dropped, so that listener never runs.
        hud.mHandler.removeCallbacks(hud.mDismissRunnable);
        hud.mDismissListener = null;
        hud.mProgressBar.setVisibility(View.VISIBLE);
        hud.mResultIcon.setVisibility(View.GONE);
        hud.setMessage(message);
        hud.setCancelable(cancelable);
        if (!hud.isShowing()) {
            hud.show();
        }
        return hud;
    }

    public static void dismissProgress(Context context) {
        // The entry is removed first and the listener cleared, so the dismiss callback that
        // follows finds nothing to notify.
        ProgressHUD hud = sHuds.remove(context);
        if (hud != null) {
            hud.mHandler.removeCallbacks(hud.mDismissRunnable);
            hud.mDismissListener = null;
            if (hud.isShowing()) {
                hud.dismiss();
            }
        }
    }

    public static void dismissProgress(Context context, boolean success, int messageId) {
        dismissProgress(context, success, context.getString(messageId), null);
    }

    public static void dismissProgress(Context context, boolean success, String message) {
        dismissProgress(context, success, message, null);
    }

    public static void dismissProgress(Context context, boolean success, int messageId, OnProgressDismissListener listener) {
        dismissProgress(context, success, context.getString(messageId), listener);
    }

    public static void dismissProgress(Context context, boolean success, String message, OnProgressDismissListener listener) {
        // Even with no screen left, the listener is called, with null, so callers waiting on it
        // always continue.
        if (isGone(context)) {
            dismissProgress(context);
            if (listener != null) {
                listener.onProgressDismiss(null);
            }
            return;
        }
        ProgressHUD hud = obtain(context);
        hud.mHandler.removeCallbacks(hud.mDismissRunnable);
        hud.mDismissListener = listener;
        hud.mProgressBar.setVisibility(View.GONE);
        hud.mResultIcon.setImageResource(success ? R.drawable.progress_hud_success : R.drawable.progress_hud_failure);
        hud.mResultIcon.setVisibility(View.VISIBLE);
        hud.setMessage(message);
        // Always cancelable here, so back closes the outcome early and the listener runs at that
        // point.
        hud.setCancelable(true);
        if (!hud.isShowing()) {
            hud.show();
        }
        // Calling again while an outcome shows restarts the 1500 ms wait, since the earlier post
        // was removed above.
        hud.mHandler.postDelayed(hud.mDismissRunnable, RESULT_DURATION);
    }
}
