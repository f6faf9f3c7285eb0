/*
 * Drives one MediaRecorder at a time through start, stop, cancel and release, moving a
 * RecorderState and telling the listener of each change. While recording, a runnable on the
 * main-thread Handler wakes every TICK to send the microphone level and the time left, and stops
 * the recording once the maximum duration has passed. Recordings that are cancelled, fail or are
 * too short have their file deleted; only STATE_RECORD_END leaves a file at getOutputFilePath.
 * Callers should use it from the main thread, since the ticker runs there and the fields are not
 * synchronized.
 */
package com.brasavel.utils;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records a voice message as an AMR file with MediaRecorder, up to a maximum length, and reports
 * its state, the microphone level and the time left to a listener on the main thread.
 */
public class SilentRecord {

    private static final String TAG = "SilentRecord";
    /**
     * Shorter recordings are dropped.
     */
    private static final long MIN_DURATION = 1000;
    /**
     * Interval in ms between level and countdown updates.
     */
    private static final long TICK = 100;

    public enum RecorderState {
        STATE_IDLE, STATE_RECORDING, STATE_RECORD_SHORT, STATE_RECORD_END, STATE_CANCEL, STATE_ERROR
    }

    public interface RecordListener {
        void onRecordStateChanged(RecorderState previous, RecorderState current);

        /**
         * Microphone level, from 0 (silence) to about 25.
         */
        void onRecordMicStatusUpdate(int amplitude);

        /**
         * Milliseconds left before the recording stops on its own.
         */
        void onTick(long millisUntilFinished);
    }

    /**
     * Names a recording by its time, e.g. 20240101103000123.
     */
    public static class DefaultAmrNameGenerator {
        /**
         * A new formatter is made for each call; two recordings started in the same millisecond in
         * one folder would get the same name.
         */
        public String generateName(long time) {
            return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(time));
        }
    }

    private final String mDir;
    /**
     * Maximum length in ms, compared by the ticker against elapsed realtime.
     */
    private final int mMaxDuration;
    private final RecordListener mListener;
    /**
     * Bound to the main looper, so the ticker and its listener calls always run on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaRecorder mRecorder;
    private RecorderState mState = RecorderState.STATE_IDLE;
    private String mOutputFilePath;
    /**
     * Taken from elapsedRealtime, which changes to the wall clock do not affect.
     */
    private long mStartTime;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // A tick that is still queued after stop, cancel or release ends here without
            // rescheduling.
            if (mState != RecorderState.STATE_RECORDING || mRecorder == null) {
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - mStartTime;
            // Checked only on ticks, so the actual stop can come up to one TICK after
            // mMaxDuration.
            if (elapsed >= mMaxDuration) {
                stopRecord();
                return;
            }
            int level = 0;
            try {
                int amplitude = mRecorder.getMaxAmplitude();
                if (amplitude > 1) {
                    // Decibels relative to amplitude 1, divided by 3.6: the largest 16-bit value,
                    // 32767, gives about 90 dB and level 25, while amplitudes of 0 or 1 stay at 0.
                    level = (int) (20 * Math.log10(amplitude) / 3.6);
                }
            } catch (Exception e) {
                Log.w(TAG, "amplitude", e);
            }
            mListener.onRecordMicStatusUpdate(level);
            // Always positive here, because the case where elapsed reached the maximum stopped
            // above.
            mListener.onTick(mMaxDuration - elapsed);
            // Reschedules itself; the chain ends when stopRecorder removes it or the state leaves
            // recording.
            mHandler.postDelayed(this, TICK);
        }
    };

    public SilentRecord(String dir, int maxDuration, RecordListener listener) {
        mDir = dir;
        mMaxDuration = maxDuration;
        mListener = listener;
    }

    public RecorderState getState() {
        return mState;
    }

    public String getOutputFilePath() {
        return mOutputFilePath;
    }

    public void startRecord() {
        // A second start while recording is ignored, so the recorder and file already in use are
        // kept.
        if (mState == RecorderState.STATE_RECORDING) {
            return;
        }
        File dir = new File(mDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The path is set before the recorder starts, so deleteOutput can later remove a partly
        // written file.
        mOutputFilePath = new File(dir, new DefaultAmrNameGenerator().generateName(System.currentTimeMillis()) + ".amr").getAbsolutePath();
        try {
            mRecorder = new MediaRecorder();
            // The calls go source, format, encoder, file, prepare, start, the order MediaRecorder
            // requires; any other order throws.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mOutputFilePath);
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "start", e);
            // The half-built recorder is released so the microphone is not held after a failure.
            releaseRecorder();
            setState(RecorderState.STATE_ERROR);
            return;
        }
        // The start time and the ticker are set only after start succeeded, so a failed start
        // never ticks.
        mStartTime = SystemClock.elapsedRealtime();
        setState(RecorderState.STATE_RECORDING);
        mHandler.postDelayed(mTicker, TICK);
    }

    /**
     * Ends the recording: a long enough one is kept (STATE_RECORD_END), a too short one deleted.
     */
    public void stopRecord() {
        if (mState != RecorderState.STATE_RECORDING) {
            return;
        }
        // Measured before stopping, so the time spent inside stop does not count.
        long duration = SystemClock.elapsedRealtime() - mStartTime;
        boolean stopped = stopRecorder();
        // A failed stop wins over the length check: the file is deleted and STATE_ERROR is
        // reported.
        if (!stopped) {
            deleteOutput();
            setState(RecorderState.STATE_ERROR);
        } else if (duration < MIN_DURATION) {
            deleteOutput();
            setState(RecorderState.STATE_RECORD_SHORT);
        } else {
            setState(RecorderState.STATE_RECORD_END);
        }
    }

    public void cancelRecord() {
        if (mState != RecorderState.STATE_RECORDING) {
            return;
        }
        // Whether stop worked does not matter here, because the file is deleted either way.
        stopRecorder();
        deleteOutput();
        setState(RecorderState.STATE_CANCEL);
    }

    public void release() {
        // Release gives the listener no state change, unlike stop and cancel, because it sets
        // mState directly.
        if (mState == RecorderState.STATE_RECORDING) {
            stopRecorder();
            deleteOutput();
        }
        // Removed even when not recording, in case a tick is still queued.
        mHandler.removeCallbacks(mTicker);
        releaseRecorder();
        mState = RecorderState.STATE_IDLE;
    }

    private boolean stopRecorder() {
        // Removing the ticker first keeps a queued tick from running after the recorder is gone.
        mHandler.removeCallbacks(mTicker);
        boolean ok = true;
        try {
            mRecorder.stop();
        } catch (Exception e) {
            // stop() throws when no audio was captured yet
            ok = false;
        }
        // Released whether or not stop worked, so mRecorder is always null afterwards.
        releaseRecorder();
        return ok;
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void deleteOutput() {
        if (mOutputFilePath != null) {
            new File(mOutputFilePath).delete();
        }
    }

    private void setState(RecorderState state) {
        RecorderState previous = mState;
        mState = state;
        // The listener runs at once with mState already updated, so getState inside the callback
        // returns the new state.
        mListener.onRecordStateChanged(previous, state);
    }
}
