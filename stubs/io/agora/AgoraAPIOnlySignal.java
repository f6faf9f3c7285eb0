package io.agora;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.agora.rtc.RtcEngine;

/**
 * Stand-in for Agora's signalling SDK (AgoraAPIOnlySignal; the served SDK is native code for
 * devices and lacks this API). There is no signalling server: each call is answered through the
 * ICallBack set with callbackSet, on the main thread, as the service and the watch at the far end
 * would answer. The watch accepts an invite and joins the call's media channel (RtcEngine), unless
 * a run sets peerAccepts to false; peerHangsUp() plays the watch ending the call.
 */
public class AgoraAPIOnlySignal implements IAgoraAPI {

    /** Whether the watch at the far end accepts the next invite. */
    public static boolean peerAccepts = true;

    private static AgoraAPIOnlySignal sInstance;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private ICallBack mCallBack;
    private boolean mOnline;
    private String mPeerChannel, mPeerAccount;

    /**
     * The context and appId are ignored here, unlike Agora's SDK, which needs the app ID to reach
     * its signalling service.
     */
    public static synchronized AgoraAPIOnlySignal getInstance(Context context, String appId) {
        if (sInstance == null) sInstance = new AgoraAPIOnlySignal();
        return sInstance;
    }

    public void callbackSet(ICallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Login always succeeds here and ignores the token and retry settings; Agora's service can
     * answer with onLoginFailed instead.
     */
    public void login2(String appId, final String account, String token, int uid, String deviceId, int retryTimeInS, int retryCount) {
        mOnline = true;
        post(cb -> cb.onLoginSuccess(uid(account), 0));
    }

    public void logout() {
        mOnline = false;
        post(cb -> cb.onLogout(0));
    }

    public int isOnline() {
        return mOnline ? 1 : 0;
    }

    public void channelJoin(String channelID) {
        post(cb -> cb.onChannelJoined(channelID));
    }

    public void channelLeave(String channelID) {
        post(cb -> cb.onChannelLeaved(channelID, 0));
    }

    /** The watch receives the invite, then accepts it and joins the channel, or refuses it. */
    public void channelInviteUser(String channelID, String account, int uid) {
        post(cb -> cb.onInviteReceivedByPeer(channelID, account, uid));
        if (peerAccepts) {
            mPeerChannel = channelID;
            mPeerAccount = account;
            post(cb -> cb.onInviteAcceptedByPeer(channelID, account, uid, ""));
            post(cb -> cb.onChannelUserJoined(account, uid(account)));
            RtcEngine.remoteJoined(channelID, uid(account));
        } else {
            post(cb -> cb.onInviteRefusedByPeer(channelID, account, uid, ""));
        }
    }

    /** We end the call; the watch leaves the channel with us. */
    public void channelInviteEnd(String channelID, String account, int uid) {
        post(cb -> cb.onInviteEndByMyself(channelID, account, uid));
        mPeerChannel = null;
        RtcEngine.remoteLeft(channelID);
    }

    /** We answer the watch's call: the watch is already waiting in the channel. */
    public void channelInviteAccept(String channelID, String account, int uid, String extra) {
        mPeerChannel = channelID;
        mPeerAccount = account;
        RtcEngine.remoteJoined(channelID, uid(account));
    }

    /** Plain: the refusal goes to the watch, and nothing comes back. */
    public void channelInviteRefuse(String channelID, String account, int uid, String extra) {
    }

    /** Plain: the stand-in keeps no user attributes. */
    public void getUserAttrAll(String account) {
        post(cb -> cb.onUserAttrAllResult(account, "{}"));
    }

    /** The watch ends the call it shares with us. */
    public static synchronized void peerHangsUp() {
        final AgoraAPIOnlySignal signal = sInstance;
        if (signal == null || signal.mPeerChannel == null) return;
        final String channelID = signal.mPeerChannel, account = signal.mPeerAccount;
        signal.mPeerChannel = null;
        signal.post(cb -> cb.onInviteEndByPeer(channelID, account, uid(account), ""));
        signal.post(cb -> cb.onChannelUserLeaved(account, uid(account)));
        RtcEngine.remoteLeft(channelID);
    }

    private static int uid(String account) {
        return String.valueOf(account).hashCode() & 0x7fffffff;
    }

    private interface Event {
        void send(ICallBack callBack);
    }

    private void post(final Event event) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) event.send(mCallBack);
            }
        });
    }
}
