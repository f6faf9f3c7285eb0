/*
 * Wraps one Agora RtcEngine in a lazily created singleton that is also the engine's event handler.
 * The engine is built in the constructor with video turned on, and getRtcEngine builds it again if
 * it was destroyed or creation failed. Engine callbacks pass a description to logger. A subset is
 * also forwarded to the single registered MediaCallback as a MediaCode.MediaManager code plus an
 * Object array of the callback's arguments. Register the listener with setMediaListener before
 * joinChannel to see JOIN_CHANNEL, because leaveChannel clears it again.
 */
package com.brasavel.capsule.ui.video;

import android.os.Environment;

import com.brasavel.capsule.base.App;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

public class MediaManager extends IRtcEngineEventHandler {

    /**
     * Shared instance, built on the first getInstance call.
     */
    private static MediaManager instance;
    private RtcEngine rtcEngine;
    private MediaCallback callback;
    private int facing = 0;

    private MediaManager() {
        initRtcEngine();
    }

    public static MediaManager getInstance() {
        // The null check runs both outside and inside the class lock. Only the first callers take
        // the lock, and only one of them constructs the manager.
        if (instance == null) {
            synchronized (MediaManager.class) {
                if (instance == null) {
                    instance = new MediaManager();
                }
            }
        }
        return instance;
    }

    /**
     * Creates the engine with this object as its handler, points the engine log at a file under
     * external storage, and enables video. On any exception the field is reset to null, leaving no
     * half-configured engine, and getRtcEngine can retry later.
     */
    private synchronized void initRtcEngine() {
        if (rtcEngine == null) {
            synchronized (MediaManager.class) {
                if (rtcEngine == null) {
                    try {
                        rtcEngine = RtcEngine.create(App.appContext, "YOUR_AGORA_APP_ID", this);
                        rtcEngine.setLogFile(Environment.getExternalStorageDirectory() + "/log/agora-rtc.log");
                        rtcEngine.enableVideo();
                    } catch (Exception e) {
                        e.printStackTrace();
                        rtcEngine = null;
                    }
                }
            }
        }
    }

    // 0 enables video, any other value disables it
    public void enableVideo(int enable) {
        if (enable == 0) {
            rtcEngine.enableVideo();
        } else {
            rtcEngine.disableVideo();
        }
    }

    /**
     * RtcEngine.destroy is static and releases the engine. Clearing the field lets getRtcEngine
     * create a fresh one on the next request.
     */
    public void destoryRtcEngine() {
        if (rtcEngine != null) {
            RtcEngine.destroy();
            rtcEngine = null;
        }
    }

    private int getFacing() {
        return facing;
    }

    /**
     * Only one listener is held; each call replaces the previous one, and passing null stops
     * forwarding.
     */
    public void setMediaListener(MediaCallback callback) {
        this.callback = callback;
    }

    /**
     * event is one of the MediaCode.MediaManager constants. objs holds that callback's values in
     * order; for example, USER_JOINED carries {uid, elapsed}.
     */
    public interface MediaCallback {
        void onMediaEvent(int event, Object... objs);
    }

    public void joinChannel(String channelName) {
        // A null token and null extra info are passed, and uid 0 leaves the engine to assign the
        // user id. That id is reported later through onJoinChannelSuccess.
        rtcEngine.joinChannel(null, channelName, null, 0);
    }

    public void leaveChannel() {
        rtcEngine.leaveChannel();
        rtcEngine.stopPreview();
        // Dropping the listener means events that arrive after leaving reach no one. A new
        // listener must be set before the next call.
        callback = null;
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        logger("远端视频接收解码回调：uid = " + uid + ", width = " + width + ", height = " + height + ", elapsed = " + elapsed);
        // Reading the field once into a local keeps a leaveChannel on another thread from nulling
        // it between the check and the call. Each forwarding callback below does the same.
        MediaCallback callback = this.callback;
        if (callback != null) {
            callback.onMediaEvent(MediaCode.MediaManager.FIRST_REMOTE_VIDEO_DECODED, new Object[]{uid, width, height, elapsed});
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        logger("其他用户加入当前媒体频道回调：uid = " + uid + ", elapsed = " + elapsed);
        MediaCallback callback = this.callback;
        if (callback != null) {
            callback.onMediaEvent(MediaCode.MediaManager.USER_JOINED, new Object[]{uid, elapsed});
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        logger("其他用户离开当前媒体频道回调：uid = " + uid + ", reason = " + reason);
        MediaCallback callback = this.callback;
        if (callback != null) {
            callback.onMediaEvent(MediaCode.MediaManager.OFF_LINE, new Object[]{uid, reason});
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        logger("其他用户已停发/已重发视频流回调：uid = " + uid + ", muted = " + muted);
        MediaCallback callback = this.callback;
        if (callback != null) {
            callback.onMediaEvent(MediaCode.MediaManager.MUTE_VIDEO, new Object[]{uid, muted});
        }
    }

    /**
     * Statistics, rejoin, warnings, audio and network reports from here down are only passed to
     * logger and never reach the listener. The exception is onFirstLocalVideoFrame.
     */
    @Override
    public void onRtcStats(RtcStats stats) {
        logger("Rtc Engine统计数据回调：stats = " + stats);
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        logger("离开媒体频道回调：stats = " + stats);
    }

    @Override
    public void onError(int err) {
        logger("onError：err = " + err);
        MediaCallback callback = this.callback;
        if (callback != null) {
            callback.onMediaEvent(MediaCode.MediaManager.ERROR, new Object[]{err});
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        logger("加入媒体频道回调：channel = " + channel + ", uid = " + uid + ", elapsed = " + elapsed);
        MediaCallback callback = this.callback;
        if (callback != null) {
            // The leading true comes before channel, uid and elapsed, so objs[2] is the uid the
            // engine assigned, for example when joinChannel passed 0.
            callback.onMediaEvent(MediaCode.MediaManager.JOIN_CHANNEL, new Object[]{true, channel, uid, elapsed});
        }
    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
        // A rejoin is not forwarded, so the listener sees JOIN_CHANNEL only for the first
        // successful join.
        logger("重新加入媒体频道回调：channel = " + channel + ", uid = " + uid + ", elapsed = " + elapsed);
    }

    @Override
    public void onWarning(int warn) {
        logger("发生警告回调：warn = " + warn);
    }

    @Override
    public void onCameraReady() {
        logger("摄像头启用");
    }

    @Override
    public void onVideoStopped() {
        logger("视频功能停止");
    }

    @Override
    public void onAudioQuality(int uid, int quality, short delay, short lost) {
        logger("音频质量回调：uid = " + uid + ", quality = " + quality + ", delay = " + delay + ", lost = " + lost);
    }

    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        logger("说话声音音量提示回调：speakers = " + speakers + ", totalVolume = " + totalVolume);
    }

    @Override
    public void onNetworkQuality(int quality, int txQuality, int rxQuality) {
        logger("频道内网络质量报告回调：quality = " + quality+", txQuality="+txQuality+", rxQuality="+rxQuality);
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        logger("用户静音回调：uid = " + uid + ", muted = " + muted);
    }

    @Override
    public void onRemoteVideoStat(int uid, int delay, int receivedBitrate, int receivedFrameRate) {
        logger("远端视频统计回调：uid = " + uid + ", delay = " + delay + ", receivedBitrate = " + receivedBitrate + ", receivedFrameRate = " + receivedFrameRate);
    }

    @Override
    public void onLocalVideoStat(int sentBitrate, int sentFrameRate) {
        logger("本地视频统计回调：sentBitrate = " + sentBitrate + ", sentFrameRate = " + sentFrameRate);
    }

    @Override
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
        logger("远端视频显示回调：uid = " + uid + ", width = " + width + ", height = " + height + ", elapsed = " + elapsed);
    }

    @Override
    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
        logger("本地视频显示回调：width = " + width + ", height = " + height + ", elapsed = " + elapsed);
        MediaCallback callback = this.callback;
        if (callback != null) {
            // Carries width, height and elapsed for the first locally rendered frame. For example,
            // objs[0] is the width.
            callback.onMediaEvent(MediaCode.MediaManager.FIRST_LOCAL_VIDEO, new Object[]{width, height, elapsed});
        }
    }

    @Override
    public void onAudioRouteChanged(final int routing) {
        final StringBuilder builder = new StringBuilder();
        builder.append("语音路由已变更回调：");
        // Routing values 0 to 5 each select a device description. Any other value, such as -1 or
        // 6, falls through to the default text.
        switch (routing) {
            case 0: // Headset
                builder.append("使用耳机为语音路由");
                break;
            case 1: // Earpiece
                builder.append("使用听筒为语音路由");
                break;
            case 2: // Headset with no microphone
                builder.append("使用不带麦的耳机为语音路由");
                break;
            case 3: // Phone speaker
                builder.append("使用手机的扬声器为语音路由");
                break;
            case 4: // External speaker
                builder.append("使用外接的扬声器为语音路由");
                break;
            case 5: // Bluetooth headset
                builder.append("使用蓝牙耳机为语音路由");
                break;
            default:
                builder.append("使用默认的语音路由");
                break;
        }
        logger(builder.toString());
    }

    /**
     * Rebuilds the engine lazily after destoryRtcEngine or a failed creation. It can still return
     * null if creation throws again.
     */
    public RtcEngine getRtcEngine() {
        if (rtcEngine == null) {
            initRtcEngine();
        }
        return rtcEngine;
    }

    private void logger(String str) {
    }
}
