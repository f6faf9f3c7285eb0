package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Agora's RtcEngine (the served SDK is native code for devices only). No media flows:
 * joining and leaving a channel are answered through the IRtcEngineEventHandler on the main
 * thread, and the watch at the far end (played by the signalling stand-in, AgoraAPIOnlySignal,
 * through remoteJoined and remoteLeft) is reported joining, showing its first video frame when
 * video is on, and going offline. The video and audio settings have nothing to act on.
 */
public class RtcEngine {

    private static RtcEngine sEngine;
    /** The channels the far end waits in, with its uid. */
    private static final Map<String, Integer> sRemotes = new HashMap<>();

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final IRtcEngineEventHandler mHandler;
    private String mChannel;
    private boolean mVideo;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        sEngine = new RtcEngine(handler);
        return sEngine;
    }

    public static synchronized void destroy() {
        sEngine = null;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public synchronized int joinChannel(String token, final String channelName, String optionalInfo, int uid) {
        mChannel = channelName;
        // Agora's SDK assigns a uid of its own when 0 is passed; this stub reports 1 in that case.
        final int self = uid != 0 ? uid : 1;
        mMain.post(() -> mHandler.onJoinChannelSuccess(channelName, self, 0));
        Integer remote = sRemotes.get(channelName);
        if (remote != null) remoteArrives(remote);
        return Constants.ERR_OK;
    }

    public synchronized int leaveChannel() {
        if (mChannel != null) sRemotes.remove(mChannel);
        mChannel = null;
        mMain.post(() -> mHandler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        return Constants.ERR_OK;
    }

    /** The far end joins a channel; if we are in it, we hear of it. */
    public static synchronized void remoteJoined(String channelName, int uid) {
        sRemotes.put(channelName, uid);
        if (sEngine != null && channelName.equals(sEngine.mChannel)) sEngine.remoteArrives(uid);
    }

    /** The far end leaves a channel; if we are in it, it goes offline for us. */
    public static synchronized void remoteLeft(String channelName) {
        final Integer uid = sRemotes.remove(channelName);
        final RtcEngine engine = sEngine;
        if (uid != null && engine != null && channelName.equals(engine.mChannel)) {
            engine.mMain.post(() -> engine.mHandler.onUserOffline(uid, 0));
        }
    }

    private void remoteArrives(final int uid) {
        final boolean video = mVideo;
        mMain.post(() -> {
            mHandler.onUserJoined(uid, 0);
            // The first frame is always reported as 240 by 240 here, while Agora's SDK reports the
            // stream's real size.
            if (video) mHandler.onFirstRemoteVideoDecoded(uid, 240, 240, 0);
        });
    }

    public int enableVideo() {
        mVideo = true;
        return Constants.ERR_OK;
    }

    public int disableVideo() {
        mVideo = false;
        return Constants.ERR_OK;
    }

    public int setLogFile(String filePath) {
        return Constants.ERR_OK;
    }

    public int setChannelProfile(int profile) {
        return Constants.ERR_OK;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        return Constants.ERR_OK;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return Constants.ERR_OK;
    }

    public int setupLocalVideo(VideoCanvas local) {
        return Constants.ERR_OK;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return Constants.ERR_OK;
    }

    public int startPreview() {
        return Constants.ERR_OK;
    }

    public int stopPreview() {
        return Constants.ERR_OK;
    }

    public int monitorHeadsetEvent(boolean monitor) {
        return Constants.ERR_OK;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return Constants.ERR_OK;
    }

    public int muteLocalAudioStream(boolean muted) {
        return Constants.ERR_OK;
    }

    public int stopAudioRecording() {
        return Constants.ERR_OK;
    }
}
