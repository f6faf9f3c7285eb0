/*
 * Builds and drives the header shown while a list is pulled down to refresh, made of an arrow, a
 * tip and a progress bar. getRefreshView must be called before anything else, since the rest
 * dereference the views it stores. Dragging past the threshold flips the arrow once, and dropping
 * back below it resets the arrow. Entering the refreshing state swaps the arrow for the spinner
 * and notifies the listener. Stopping hides both and shows success or failure from the result.
 */
package com.brasavel.capsule.ui.msg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.recyclerloadandrefresh.library.RefreshViewCreator;
import com.brasavel.capsule.R;

public class ArrowRefreshViewCreator implements RefreshViewCreator {

	private View mRefreshView;
	private TextView mTipView;
	private ImageView mImageView;
	private ProgressBar mProgBar;
	private RotateAnimation mFlipAnimation;
	private OnRefreshListener mRefreshListener;
	private boolean isRotat = false;

	public void setRefreshListener(OnRefreshListener listener) {
		this.mRefreshListener = listener;
	}

	@Override
	//创建刷新视图，父视图可以从参数中传入的根视图一级一级向上找，参数：根视图的Context（推荐为Activity），根视图
	public View getRefreshView(Context context, ViewGroup parent) {
		mRefreshView = LayoutInflater.from(context).inflate(
				R.layout.arrow_refresh, parent, false);
		mTipView = (TextView) mRefreshView.findViewById(R.id.refreshview_tip);
		mImageView = (ImageView) mRefreshView.findViewById(R.id.refresh_image);
		mProgBar = (ProgressBar) mRefreshView
				.findViewById(R.id.refresh_progressbar);
		mFlipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		// The duration here is fixed at 150 ms rather than read from a field.
		mFlipAnimation.setDuration(150);
		mFlipAnimation.setFillAfter(true);
		return mRefreshView;
	}

	@Override
	//在下拉中被调用，参数：下拉的高度，超过触发刷新的偏移距离的部分，当前状态
	public void onPull(int currentDragHeight, int height, int extra) {
		// state 2: pulling, 3: released far enough to refresh
		if (extra == 2) {
			mImageView.clearAnimation();
			// Resetting the rotation and clearing the filled animation makes the arrow snap back
			// upright when the drag returns below the threshold.
			mImageView.setRotation(0);
			isRotat = false;
			mImageView.setVisibility(View.VISIBLE);
			mTipView.setText(R.string.pull_to_refresh);
			mProgBar.setVisibility(View.GONE);
		} else if (extra == 3) {
			// Guarded so repeated calls with state 3 during one drag do not restart the half turn.
			if (!isRotat) {
				mImageView.clearAnimation();
				mImageView.startAnimation(mFlipAnimation);
				isRotat = true;
			}
			mTipView.setText(R.string.release_to_refresh);
		}
	}

	@Override
	//进入刷新状态时调用
	public void onRefreshing() {
		mImageView.clearAnimation();
		isRotat = false;
		mImageView.setVisibility(View.GONE);
		mProgBar.setVisibility(View.VISIBLE);
		mTipView.setText(R.string.refreshing);
		if (mRefreshListener != null) {
			// The listener runs on a later pass of the view's message queue, not inside
			// onRefreshing.
			mRefreshView.post(() -> mRefreshListener.onRefresh());
		}
	}

	@Override
	//刷新取消时调用，参数：开发者传入的结果对象
	public void onStopRefresh(Object result) {
		mImageView.clearAnimation();
		mImageView.setRotation(0);
		isRotat = false;
		mImageView.setVisibility(View.GONE);
		mProgBar.setVisibility(View.GONE);
		// Non-Boolean or null results keep the "refreshing" tip text.
		if (result instanceof Boolean) {
			if ((Boolean) result) {
				mTipView.setText(R.string.refresh_succeed);
			} else {
				mTipView.setText(R.string.refresh_fail);
			}
		}
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

}
