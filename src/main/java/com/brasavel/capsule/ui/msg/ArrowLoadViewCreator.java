/*
 * Builds and drives the footer shown while a list is pulled up to load more, made of an arrow, a
 * tip and a progress bar. getLoadView must run first, because the other methods use the views and
 * animation it assigns. onPull flips the arrow and swaps the tip. onLoading shows the spinner and
 * hands the work to the listener. onStopLoad hides both and reports the outcome, and isRotat
 * tracks whether the arrow is flipped.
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

import com.recyclerloadandrefresh.library.LoadViewCreator;
import com.brasavel.capsule.R;

public class ArrowLoadViewCreator implements LoadViewCreator {

	private View mLoadView;
	private TextView mTipView;
	private ImageView mImageView;
	private ProgressBar mProgBar;
	/**
	 * A half turn about the arrow's centre; fill-after keeps it reversed until clearAnimation
	 * resets it.
	 */
	private RotateAnimation mFlipAnimation;
	private int mRotateAniTime = 150;
	private OnLoadListener mLoadListener;
	private boolean isRotat = false;

	public void setLoadListener(OnLoadListener listener) {
		this.mLoadListener = listener;
	}

	@Override
	//创建加载视图，参数：最上级父视图的Context（推荐使用Activity），父视图
	public View getLoadView(Context context, ViewGroup parent) {
		mLoadView = LayoutInflater.from(context).inflate(R.layout.arrow_load,
				parent, false);
		mTipView = (TextView) mLoadView.findViewById(R.id.load_tip);
		mImageView = (ImageView) mLoadView.findViewById(R.id.load_image);
		mProgBar = (ProgressBar) mLoadView
				.findViewById(R.id.load_progressbar);

		mFlipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(mRotateAniTime);
		mFlipAnimation.setFillAfter(true);
		return mLoadView;
	}

	@Override
	//在下拉中被调用，参数：下拉的高度，超过触发加载的偏移距离的部分，当前状态
	public void onPull(int currentDragHeight, int height, int extra) {
		// state 2: pulling, 3: released far enough to load
		if (extra == 2) {
			mImageView.clearAnimation();
			mImageView.setRotation(0);
			isRotat = false;
			mImageView.setVisibility(View.VISIBLE);
			mTipView.setText(R.string.pullup_to_load);
			mProgBar.setVisibility(View.GONE);
		} else if (extra == 3) {
			// onPull repeats for every drag step past the threshold, so the flag starts the flip
			// only once instead of restarting it from 0 degrees each step.
			if (!isRotat) {
				mImageView.clearAnimation();
				mImageView.startAnimation(mFlipAnimation);
				isRotat = true;
			}
			mTipView.setText(R.string.release_to_load);
		}
	}

	@Override
	//进入加载状态时调用
	public void onLoading() {
		mImageView.clearAnimation();
		isRotat = false;
		mImageView.setVisibility(View.GONE);
		mProgBar.setVisibility(View.VISIBLE);
		mTipView.setText(R.string.now_loading);
		if (mLoadListener != null) {
			// Posting defers the callback to the view's message queue, so it runs after onLoading
			// has returned to the library.
			mLoadView.post(() -> mLoadListener.onLoad());
		}
	}

	@Override
	//加载取消时调用，参数：开发者传入的结果对象
	public void onStopLoad(Object result) {
		mImageView.clearAnimation();
		mImageView.setRotation(0);
		isRotat = false;
		mImageView.setVisibility(View.GONE);
		mProgBar.setVisibility(View.GONE);
		// A result that is not a Boolean, null included, leaves the "loading" tip in place.
		if (result instanceof Boolean) {
			if ((Boolean) result) {
				mTipView.setText(R.string.load_succeed);
			} else {
				mTipView.setText(R.string.load_fail);
			}
		}
	}

	public interface OnLoadListener {
		public void onLoad();
	}

}
