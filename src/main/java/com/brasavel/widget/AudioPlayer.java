/*
 * Plays one audio path at a time through a single MediaPlayer and reports start, stop and progress
 * to a listener. play stops any current playback and then prepares the new source asynchronously.
 * onPrepared starts playback and posts this Runnable, which reposts itself every second while
 * playing. isPlayed records whether the player holds a data source, so stop and startPlay know
 * when a reset is needed.
 */
package com.brasavel.widget;

import android.media.MediaPlayer;
import android.os.Handler;

import com.lidroid.xutils.util.LogUtils;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		Runnable {
	private MediaPlayer mPlayer;
	private Handler mHandler;
	private PlayListener mListener;
	private boolean isPlayed;
	
	public interface PlayListener {
		public void onPlayStop(boolean error);

		public void onPlayStart();

		public void onProgressUpdate(int currentPosition, int totalDuration);
	}

	public AudioPlayer() {
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mHandler = new Handler();
	}

	public void release() {
		mHandler.removeCallbacks(this);
		if (isPlayed)
			stop();
		// The player cannot be reused after this, so this instance must not be played again.
		mPlayer.release();
	}

	public void play(String mPath, PlayListener mListener) {
		// The previous listener receives onPlayStop(false) before the new listener replaces it.
		stop();
		this.mListener = mListener;
		startPlay(mPath);
	}

	private void startPlay(String mPath) {
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		if (isPlayed) {
			mPlayer.reset();
		}
		try {
			// The flag is set before setDataSource, so a failed load is still reset by the next
			// stop or play.
			isPlayed = true;
			mPlayer.setDataSource(mPath);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			LogUtils.e("playMedia:", e);
			if (mListener != null)
				mListener.onPlayStop(true);
		}
	}

	public void stop() {
		mHandler.removeCallbacks(this);
		if (mListener != null)
			mListener.onPlayStop(false);
		if (isPlayed) {
			mHandler.removeCallbacks(this);
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.reset();
			isPlayed = false;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Routing completion through stop notifies the listener and resets the player for the next
		// path.
		stop();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mListener != null)
			mListener.onPlayStart();
		mp.start();
		mHandler.post(this);
	}

	// reports playback progress once a second while playing
	@Override
	public void run() {
		// Rescheduling ends as soon as playback is stopped or not running.
		if (!isPlayed || !mPlayer.isPlaying())
			return;
		int position = mPlayer.getCurrentPosition();
		if (mListener != null)
			mListener.onProgressUpdate(position, mPlayer.getDuration());
		mHandler.postDelayed(this, 1000);
	}
}
