/*
 * Plays one audio file at a time through a single MediaPlayer and reports start, progress, stop,
 * completion and errors to an AudioPlayCallback. start resets the player and prepares it
 * asynchronously. onPrepared then starts playback and submits this object to a one-thread
 * executor, whose run loop posts progress to the main thread every 300 ms while the state is
 * PLAYING. During playback a proximity sensor switches output between speakerphone and earpiece,
 * and a wake lock keeps the screen on. Player state changes are made under mLock, and release ends
 * use of the instance.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.brasavel.utils.LogUtil;
import com.brasavel.utils.StringUtil;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class PlayAudioTask implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SensorEventListener, Runnable {

    private Context context;
    private MediaPlayer mPlayer;
    private final Object mLock = new Object();
    private SensorManager sensormanager;
    /**
     * Volatile because the progress loop reads it on the executor thread while other threads
     * change it.
     */
    private volatile PlayerState mPlayState;
    private PowerManager.WakeLock mWakeLock;
    private String dataSource;
    private AudioPlayCallback callback;
    private final Executor mainThread = new MainThreadExecutor();
    /**
     * Single-thread executor with an unbounded queue that runs the progress loop; its threads are
     * numbered from 1.
     */
    private final ThreadPoolExecutor playThread = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(@NotNull Runnable r) {
            return new Thread(r, "Media Player Executor #" + mCount.getAndIncrement());
        }

    });
    /**
     * Handle to the running progress loop, cancelled when playback ends.
     */
    private Future playFuture;


    public enum PlayerState {
        /**
         * 空闲
         */
        PLAYER_STATE_IDLE,
        /**
         * 启动中
         */
        PLAYER_STATE_STARTED,
        /**
         * 播放
         */
        PLAYER_STATE_PLAYING,
        /**
         * 释放
         */
        PLAYER_STATE_RELEASED
    }

    public PlayAudioTask(Context context) {
        this.context = context;
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnPreparedListener(this);
        sensormanager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mPlayState = PlayerState.PLAYER_STATE_IDLE;
    }

    /**
     * 注册经过传感器的侦听器
     */
    private void registerProximitySensorLisenter() {
        Sensor sensor = sensormanager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensormanager != null && sensor != null) {
            unregisterProximitySensorLisenter();
            sensormanager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * 取消注册的接近传感器侦听器
     */
    private void unregisterProximitySensorLisenter() {
        if (sensormanager != null) {
            try {
                sensormanager.unregisterListener(this);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the distance reading. A reading at the sensor's maximum range means nothing
        // is near: output goes to the speakerphone and a one-minute wake lock is renewed. A closer
        // reading switches to earpiece mode, restarts the audio from the beginning and lets the
        // screen lock. Readings outside STARTED and PLAYING are ignored.
        float range = event.values[0];
        switch (mPlayState) {
            case PLAYER_STATE_STARTED:
            case PLAYER_STATE_PLAYING:
                if (range >= event.sensor.getMaximumRange()) {
                    setSpeakerphoneOn(true);
                    LogUtil.d("扬声器播放");
                    if (!mWakeLock.isHeld()) {
                        mWakeLock.acquire(60 * 1000L /*1 minutes*/);
                    }
                } else {
                    setSpeakerphoneOn(false);
                    LogUtil.d("听筒播放");
                    mPlayer.seekTo(0);
                    if (mWakeLock.isHeld()) {
                        // With reference counting off, this one release drops the lock however
                        // many times it was acquired.
                        mWakeLock.setReferenceCounted(false);
                        mWakeLock.release();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * 设置是否使用扬声器
     *
     * @param on true为扬声即 默认; false为听筒
     */
    private void setSpeakerphoneOn(boolean on) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return;
        if (on) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * The callback is stored before the empty check so the error can be reported. On any failure
     * the method returns with the state unchanged. reset lets a new file be set even if one is
     * loaded or playing. The state becomes STARTED only after prepareAsync is accepted, and
     * onPrepared continues once preparation ends.
     */
    public void start(String audioFile, AudioPlayCallback callback) {
        this.callback = callback;
        if (StringUtil.isEmpty(audioFile)) {
            if (null != callback)
                callback.onError("'audioFile' cannot be empty");
            return;
        }
        synchronized (mLock) {
            mPlayer.reset();
            try {
                mPlayer.setDataSource(audioFile);
            } catch (IOException e) {
                if (null != callback)
                    callback.onError(e.getMessage());
                e.printStackTrace();
                return;
            }
            try {
                mPlayer.prepareAsync();
            } catch (Exception e) {
                if (null != callback)
                    callback.onError(e.getMessage());
                e.printStackTrace();
                return;
            }
            dataSource = audioFile;
            acquireWakeLock();
            registerProximitySensorLisenter();
            mPlayState = PlayerState.PLAYER_STATE_STARTED;
        }
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        synchronized (mLock) {
            // onStart is posted to the main thread. The progress loop is submitted only after the
            // state is PLAYING, because run exits at once otherwise.
            mp.start();
            mPlayState = PlayerState.PLAYER_STATE_PLAYING;
            mainThread.execute(() -> {
                if (null != callback)
                    callback.onStart();
            });
            playFuture = playThread.submit(this);
        }
    }

    /**
     * Stops and resets the player and runs the shared cleanup, then calls onStop directly on the
     * calling thread, unlike onCompletion, which is posted to the main thread.
     */
    public void stop() {
        synchronized (mLock) {
            mPlayer.stop();
            mPlayer.reset();
            onCompletion();
            if (null != callback)
                callback.onStop();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        synchronized (mLock) {
            mp.reset();
            onCompletion();
            mainThread.execute(() -> {
                if (null != callback)
                    callback.onCompletion();
            });
        }
    }

    /**
     * Cancelling the future interrupts the loop's sleep, but run swallows the interrupt, so the
     * loop ends because the state is set to IDLE here. Output then returns to the speakerphone and
     * the wake lock is released.
     */
    private void onCompletion() {
        if (playFuture != null && !playFuture.isDone())
            playFuture.cancel(true);
        mPlayState = PlayerState.PLAYER_STATE_IDLE;
        unregisterProximitySensorLisenter();
        setSpeakerphoneOn(true);
        releaseWakeLock();
    }

    /**
     * Only a STARTED state is stopped first. The player is then released and the executor shut
     * down, so this object cannot play again.
     */
    public void release() {
        if (mPlayState == PlayerState.PLAYER_STATE_STARTED) {
            stop();
        }
        synchronized (mLock) {
            mPlayer.release();
            unregisterProximitySensorLisenter();
            mPlayState = PlayerState.PLAYER_STATE_RELEASED;
        }
        if (!playThread.isShutdown())
            playThread.shutdownNow();
    }

    /**
     * 唤醒锁定，打开屏幕
     */
    private void acquireWakeLock() {
        // The lock is created and acquired only while mWakeLock is null; after that, renewal
        // happens in onSensorChanged.
        if (null == mWakeLock) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (null != pm)
                mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getSimpleName());
            if (null != mWakeLock)
                mWakeLock.acquire(60 * 1000L /*1 minute*/);
        }
    }

    /**
     * 释放锁定，由打开到锁屏
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            try {
                mWakeLock.release();
            } catch (Exception localException) {
            }
        }
    }

    @Override
    public void run() {
        while (mPlayer != null && mPlayState == PlayerState.PLAYER_STATE_PLAYING) {
            // Progress is position over duration, so 1500 ms of 6000 ms gives 0.25; each value is
            // captured and posted to the main thread for onPlaying.
            float progress = (float) mPlayer.getCurrentPosition() / (float) mPlayer.getDuration();
            mainThread.execute(() -> {
                LogUtil.d("current play progress>>>" + progress);
                if (null != callback)
                    callback.onPlaying(progress);
            });
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    /**
     * Runs commands by posting them to a Handler on the main Looper, so callbacks reach the UI
     * thread.
     */
    private static class MainThreadExecutor implements Executor {

        private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NotNull Runnable command) {
            mainThreadHandler.post(command);
        }
    }

    public String getDataSource() {
        return dataSource;
    }

    public interface AudioPlayCallback {
        void onStart();

        void onPlaying(float progress);

        void onStop();

        void onCompletion();

        void onError(String message);
    }
}
