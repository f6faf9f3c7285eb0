/*
 * Wraps the Agora signaling-only SDK as a process-wide singleton: it logs one account in, joins
 * and leaves channels, sends and ends invitations, and turns SDK callbacks into numbered events
 * for a single SignalCallback listener. Login is a small state machine in LOGIN_STATE, guarded by
 * a one-minute timeout task on a private executor; failures retry until that task completes. The
 * login entry point, the timer and the SDK callbacks all share currentAccount, loginCount,
 * timerFuture and timerExecutor. Callers set the listener before expecting events, and log in
 * before channel calls; leaveChannel clears the listener, so later events are dropped until one is
 * set again.
 */
package com.brasavel.capsule.ui.video;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.base.App;

import io.agora.AgoraAPIOnlySignal;
import io.agora.IAgoraAPI;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK calls these overrides because initAgora registers this instance with callbackSet; most
 * of them only log, and the rest forward a numbered event.
 */
public class SignalManager implements IAgoraAPI.ICallBack {

    /**
     * Created lazily by getInstance; the constructor registers this object with the SDK, so there
     * is one registration per process.
     */
    private static SignalManager instance;


    private AgoraAPIOnlySignal signal;
    private SignalCallback callback;
    private String currentAccount;
    private CallType callType;

    /**
     * Created on demand by login(boolean) and shut down in onLoginSuccess, so a later login builds
     * a fresh executor.
     */
    private ScheduledThreadPoolExecutor timerExecutor;
    /**
     * The pending login-timeout task; onLoginFailed reads its isDone state to decide whether to
     * retry, and onLoginSuccess cancels it.
     */
    private ScheduledFuture timerFuture;
    /**
     * 登录超时时间
     */
    private static final int LOGIN_TIME_PROTECTED = 1 * 60 * 1000;
    /**
     * 第几次登录
     */
    private int loginCount = 1;

    /**
     * Moves from LOGGED_OUT to LOGGING in login(boolean); then to LOGGED_IN on success, or back to
     * LOGGED_OUT on failure, timeout, logout or an empty account.
     */
    private enum AgoraLoginState {
        LOGIN_STATE_LOGGED_OUT,
        LOGIN_STATE_LOGGING,
        LOGIN_STATE_LOGGED_IN,
    }

    /**
     * Four values that split incoming from outgoing and video from voice calls; setCallType stores
     * the chosen one.
     */
    public enum CallType {
        /**
         * 被叫-视频
         */
        INCOMING_VIDEO_CALL,
        /**
         * 被叫-音频
         */
        INCOMING_VOIP_CALL,
        /**
         * 主叫-视频
         */
        OUTGOING_VIDEO_CALL,
        /**
         * 主叫-音频
         */
        OUTGOING_VOIP_CALL;
    }

    /**
     * 登录状态
     */
    private AgoraLoginState LOGIN_STATE = AgoraLoginState.LOGIN_STATE_LOGGED_OUT;

    /**
     * Double-checked locking: only the first caller that finds the field null inside the lock
     * constructs the manager and runs initAgora.
     */
    public static SignalManager getInstance() {
        if (instance == null) {
            synchronized (SignalManager.class) {
                if (instance == null) {
                    instance = new SignalManager();
                }
            }
        }

        return instance;
    }

    /**
     * 初始化声网
     */
    private SignalManager() {
        initAgora();
    }

    private void initAgora() {
        signal = AgoraAPIOnlySignal.getInstance(App.appContext, "YOUR_AGORA_APP_ID");
        // Routes every SDK callback to this instance's overrides.
        signal.callbackSet(this);
    }

    /**
     * 呼叫类型
     */
    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    /**
     * 设置信令回调
     */
    public void setSignalListener(SignalCallback callback) {
        // Holds one listener; a later call replaces it, and leaveChannel sets it to null.
        this.callback = callback;
    }

    /**
     * 先登录信令服务器，成功后再加入频道
     *
     * @param account 用户账号
     */
    public void login(String account) {
        // Calls made while an attempt is running or after success are ignored. After the timeout
        // task fires, the state is LOGGED_OUT again, so a new call goes through.
        if (LOGIN_STATE == AgoraLoginState.LOGIN_STATE_LOGGING) {
            logger("当前[" + account + "]正在登录，不需要重复操作");
            return;
        }

        if (LOGIN_STATE == AgoraLoginState.LOGIN_STATE_LOGGED_IN) {
            logger("[" + account + "]已登录，不需要重复操作");
            return;
        }

        // A fresh public login restarts the attempt counter and arms a new timeout (true); retries
        // go through reLogin instead.
        loginCount = 1;
        this.currentAccount = account;
        login(true);
    }

    /**
     * Retries pass false, so they don't re-arm the timer and all of them share the first attempt's
     * one-minute window.
     */
    private void reLogin() {
        loginCount++;
        login(false);
    }

    private synchronized void login(boolean shouldTimeout) {
        // A null or empty account stops here without arming a timer, leaving the state LOGGED_OUT.
        if(TextUtils.isEmpty(currentAccount)){
            logger("帐号为空，登录失败");
            LOGIN_STATE = AgoraLoginState.LOGIN_STATE_LOGGED_OUT;
            return;
        }

        // A null executor, or one shut down by onLoginSuccess, is replaced by a single-thread
        // executor whose threads are named with a rising counter.
        if (timerExecutor == null || timerExecutor.isShutdown()) {
            timerExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                private AtomicInteger count = new AtomicInteger(0);

                @Override
                public Thread newThread(@NonNull Runnable runnable) {
                    Thread thread = new Thread(runnable);
                    thread.setName("signal-login-timer-" + count.addAndGet(1));
                    return thread;
                }
            });

            // With both policies false, shutdownNow in onLoginSuccess leaves no delayed timeout
            // task to run later.
            timerExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            timerExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        }

        if (shouldTimeout) {
            // Cancels any timeout left from an earlier public login before a new one is scheduled.
            if (timerFuture != null && !timerFuture.isCancelled()) {
                timerFuture.cancel(true);
            }

            // 登录操作在 LOGIN_TIME_PROTECTED 时间内没有返回成功或失败
            BlockingQueue<Runnable> queue = timerExecutor.getQueue();
            // Drains the executor queue, removing any cancelled task still held there, so only the
            // new timeout stays queued.
            if (queue != null && !queue.isEmpty()) {
                Runnable runnable = queue.poll();
                while (runnable != null) {
                    timerExecutor.remove(runnable);
                    runnable = queue.poll();
                }
            }

            // After 60000 ms the state becomes LOGGED_OUT. The SDK attempt itself keeps going;
            // once the task is done, onLoginFailed no longer retries.
            timerFuture = timerExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    LogUtils.e("登录声网超时");
                    LOGIN_STATE = AgoraLoginState.LOGIN_STATE_LOGGED_OUT;
                }
            }, LOGIN_TIME_PROTECTED, TimeUnit.MILLISECONDS);
        }

        logger("[" + currentAccount + "]开始第" + loginCount + "次登录");
        // The state is set to LOGGING before login2, so a public login call arriving while the SDK
        // works is rejected by the guard.
        LOGIN_STATE = AgoraLoginState.LOGIN_STATE_LOGGING;
        signal.login2("YOUR_AGORA_APP_ID", currentAccount, "_no_need_token", 0, null, 10, 5);
    }

    /**
     * Only asks the SDK to log out; LOGIN_STATE changes when onLogout arrives.
     */
    public void loginOut(){
        LogUtils.e("退出声网  loginOut");
        signal.logout();
    }

    @Override
    public void onBCCall_result(String s, String s1, String s2) {

    }

    // IAgoraAPI.ICallBack start -------------------------------------------------------------------

    @Override
    public void onInvokeRet(String s, String s1, String s2) {
        logger("RPC 远程过程调用成功回调：callID = " + s + ", err = " + s1 + ", resp = " + s2);
    }

    @Override
    public void onLogout(int i) {
        // Resets the state so a later public login is no longer rejected by the LOGGED_IN guard.
        LOGIN_STATE = AgoraLoginState.LOGIN_STATE_LOGGED_OUT;

    }

    /**
     * Reads the SDK's own online flag instead of LOGIN_STATE, so the two can differ, for example
     * while a login is still in progress.
     */
    public boolean isLoggedIn() {
        return signal.isOnline() == 1;
    }


    /**
     * 创建房间，加入频道
     **/
    public void joinChannelAsCreator(String child) {
        // Makes the same channelJoin call as joinChannelAsInvitee; the result comes back as event
        // 2 through onChannelJoined or onChannelJoinFailed.
        signal.channelJoin(child);
    }

    /**
     * 作为被叫加入房间
     *
     * @param child 房间号
     **/
    public void joinChannelAsInvitee(String child) {
        signal.channelJoin(child);
    }


    /**
     * 在频道内呼叫用户
     *
     * @param account 被叫人id
     */
    public void inviteUser(String channelID, String account) {
        // Delivery, acceptance, refusal and failure come back as events 9, 3, 4 and 10.
        signal.channelInviteUser(channelID, account, 0);
    }

    public void leaveChannel(String child, String account) {

        // Leaves the channel first, then ends the invitation to the given account.
        signal.channelLeave(child);
        signal.channelInviteEnd(child, account, 0);

        logger("离开信令频道[" + child + "]，结束对[" + account + "]的呼叫");

        // Drops the listener, so events arriving after this, such as code 11 from onChannelLeaved,
        // reach no one until setSignalListener is called again.
        callback = null;
    }


    @Override
    public void onLog(String s) {

    }

    @Override
    public void onQueryUserStatusResult(String s, String s1) {
        logger("用户状态查询回调:name=" + s + ", status=" + s1);
    }

    @Override
    public void onLoginSuccess(int i, int i1) {
        // Marks the login done, cancels the pending timeout and shuts the executor down, then
        // sends event 1 with the SDK's uid and fd values.
        LOGIN_STATE = AgoraLoginState.LOGIN_STATE_LOGGED_IN;

        logger("登陆成功：uid = " + i + ", fd = " + i1);

        if (timerFuture != null && !timerFuture.isDone()) {
            logger("取消定时任务");
            timerFuture.cancel(true);
        }

        if (timerExecutor != null && !timerExecutor.isShutdown()) {
            logger("取消定时器");
            timerExecutor.shutdownNow();
        }

        if (callback != null) {
            callback.onSignalEvent(1, true, i, i1);
        }
    }

    @Override
    public void onLoginFailed(int i) {
        // The listener gets no event here. The state goes back to LOGGED_OUT and a retry may
        // follow.
        LOGIN_STATE = AgoraLoginState.LOGIN_STATE_LOGGED_OUT;

        // 超时任务尚未结束时重新登录
        if (!(timerFuture != null && timerFuture.isDone())) {
            // Retries while timerFuture is null or still pending. For example, a failure at 20 s
            // retries with loginCount 2, while a failure after the 60 s task has run stops the
            // loop; the number of retries inside the window has no cap.
            reLogin();
        }
    }



    @Override
    public void onChannelJoined(String s) {
        logger("加入频道成功：房间号 = " + s);

        if (callback != null) {
            // Event 2 on success carries the channel id and 0; the failure path sends false with
            // the error code.
            callback.onSignalEvent(2, true, s, 0);
        }
    }

    @Override
    public void onChannelJoinFailed(String channelID, int ecode) {
        logger("加入channel失败：channelID = " + channelID + ", ecode = " + ecode);

        if (callback != null) {
            callback.onSignalEvent(2, false, channelID, ecode);
        }
    }


    @Override
    public void onInviteReceived(String channelID, String account, int uid, String s) {
        logger("收到邀请：channelID = " + channelID + ", account = " + account + ", uid = " + uid + ", s(未知参数)=" + s);
    }

    @Override
    public void onChannelUserJoined(String account, int uid) {
        logger("信令频道内有用户加入：account = " + account + ", uid = " + uid);

        if (callback != null) {
            // Event 5 for a user joining and event 6 for a user leaving both carry the account and
            // uid, with no channel id.
            callback.onSignalEvent(5, account, uid);
        }
    }

    @Override
    public void onChannelUserLeaved(String account, int uid) {
        logger("信令频道内有用户离开：account = " + account + ", uid = " + uid);

        if (callback != null) {
            callback.onSignalEvent(6, account, uid);
        }
    }

    @Override
    public void onInviteReceivedByPeer(String channelID, String account, int uid) {
        logger("远端已收到呼叫回调：Invitation received by " + account + "：" + uid);
        if (callback != null) {
            // Event 9 means the peer received the invitation; its parameters are channel id,
            // account and uid.
            callback.onSignalEvent(9, channelID, account, uid);
        }

    }

    @Override
    public void onInviteAcceptedByPeer(String channelID, String account, int uid, String s) {
        logger("远端已接受呼叫回调：channelID = " + channelID + ", account = " + account + ", uid = " + uid);
        if (callback != null) {
            // Event 3 (accepted) and event 4 (refused) use the same channel, account and uid
            // parameters.
            callback.onSignalEvent(3, channelID, account, uid);
        }
    }

    @Override
    public void onInviteRefusedByPeer(String channelID, String account, int uid, String s) {
        logger("远端已拒绝呼叫回调：channelID = " + channelID + ", account = " + account + ", uid = " + uid);

        if (callback != null) {
            callback.onSignalEvent(4, channelID, account, uid);
        }
    }

    //远端挂断
    @Override
    public void onInviteEndByPeer(String channelID, String account, int uid, String s) {
        logger("对方已结束呼叫回调：channelID = " + channelID + ", account = " + account + ", uid = " + uid);

        if (callback != null) {
            // Hang-ups from either side send event 7 with the same parameters, so the listener
            // can't tell who ended the call.
            callback.onSignalEvent(7, channelID, account, uid);
        }
    }

    //自己挂断
    @Override
    public void onInviteEndByMyself(String channelID, String account, int uid) {
        logger("本地已结束呼叫回调：channelID = " + channelID + ", account = " + account + ", uid = " + uid);

        if (callback != null) {
            callback.onSignalEvent(7, channelID, account, uid);
        }
    }

    @Override
    public void onInviteMsg(String channelID, String account, int uid, String s, String s1, String s2) {
        logger("本地已收到消息回调：channelID = " + channelID + ", account = " + account + ", uid = " + uid + ", s3 = " + s1 + ", s4 = " + s2);
    }


    //// 获取当前在频道内的人员 start -------------------------------------

    /**
     * 频道内在线用户列表回调
     */
    @Override
    public void onChannelUserList(String[] accounts, int[] uids) {
        logger("获取信令频道内用户列表回调");

        // Indexes uids by the position in accounts, so it relies on uids being at least as long as
        // accounts.
        for (int index = 0; index < accounts.length; index++) {
            logger(accounts[index] + "：" + uids[index]);
        }
    }

    @Override
    public void onChannelLeaved(String channelID, int ecode) {
        logger("离开信令频道回调：channelID = " + channelID + ", ecode = " + ecode);

        if (callback != null) {
            // Event 11 carries the channel id and the error code.
            callback.onSignalEvent(11, channelID, ecode);
        }
    }

    //// 获取当前在频道内的人员 end -------------------------------------


    //// 消息收发 start -------------------------------------

    @Override
    public void onMessageSendError(String messageID, int ecode) {
        logger("消息发送失败回调：messageID = " + messageID + ", ecode = " + ecode);
    }

    @Override
    public void onMessageSendProgress(String messageID, String s1, String s2, String s3) {
        logger("onMessageSendProgress：messageID = " + messageID + ", s1 = " + s1 + ", s2 = " + s2 + ", s3 = " + s3);
    }

    @Override
    public void onMessageSendSuccess(String messageID) {
        logger("消息已发送成功回调：messageID = " + messageID);
    }

    @Override
    public void onMessageAppReceived(String msg) {
        logger("内测接口：msg = " + msg);
    }


    //// 消息收发 end -------------------------------------


    //// 获取频道内每个人消息 start -------------------------------------
    @Override
    public void onMessageInstantReceive(String account, int uid, String msg) {
        logger("收到用户消息回调：account = " + account + ", uid = " + uid + ", msg = " + msg);
    }

    @Override
    public void onMessageChannelReceive(String channelID, String account, int uid, String msg) {
        logger("收到信令频道消息回调：channelID = " + channelID + ", account = " + account + ", uid = " + uid + ", msg = " + msg);
    }

    //// 获取频道内每个人消息 end -------------------------------------


    //// 查询频道内人数 start -------------------------------------
    @Override
    public void onChannelQueryUserNumResult(String channelID, int ecode, int num) {
        logger("返回查询的用户数量回调：channelID = " + channelID + ", ecode = " + ecode + ", num = " + num);

        if (callback != null) {
            // Event 12 carries the channel id, the error code and the user count.
            callback.onSignalEvent(12, channelID, ecode, num);
        }
    }

    //// 查询频道内人数 end -------------------------------------

    @Override
    public void onChannelQueryUserIsIn(String channelID, String account, int isIn) {
        logger("查询用户是否在频道内回调：channelID = " + channelID + ", account = " + account + ", isIn = " + isIn);
    }

    @Override
    public void onChannelAttrUpdated(String channelID, String name, String value, String type) {
        logger("频道属性发生变化回调：channelID = " + channelID + ", name = " + name + ", value = " + value + ", type = " + type);
    }

    @Override
    public void onInviteFailed(String channelID, String account, int uid, int ecode, String s) {
        logger("呼叫失败回调：channelID = " + channelID + ", account = " + account + ", uid = " + uid + ", ecode = " + ecode);

        if (callback != null) {
            // Event 10 adds the error code after channel id, account and uid.
            callback.onSignalEvent(10, channelID, account, uid, ecode);
        }
    }

    @Override
    public void onMsg(String from, String type, String msg) {
        logger("onMsg：from = " + from + ", t = " + type + ", msg = " + msg);
    }

    @Override
    public void onDbg(String s, byte[] bytes) {
    }

    @Override
    public void onUserAttrResult(String account, String name, String value) {
        logger("已获取用户属性查询结果回调：account = " + account + ", name = " + name + ", value = " + value);
    }

    @Override
    public void onUserAttrAllResult(String account, String value) {
        logger("已获取所有用户属性查询结果回调：account = " + account + ", value = " + value);
    }

    @Override
    public void onError(String source, int ecode, String reason) {
        logger("错误报告回调:s=" + source + ", ecode=" + ecode + ", reason=" + reason);
    }

    @Override
    public void onReconnecting(int i) {
    }

    @Override
    public void onReconnected(int i) {
    }

    // IAgoraAPI.ICallBack end -------------------------------------------------------------------


    public interface SignalCallback {

        /**
         * 达到code的事件
         */
        void onSignalEvent(int code, Object... params);
    }


    /**
     * Creates the SDK handle and registers this callback again if the field is null; otherwise it
     * returns the existing handle.
     */
    public AgoraAPIOnlySignal getSignal() {
        if (null == signal) {
            initAgora();

        }
        return signal;
    }

    /**
     * The body is empty, so every logger(...) call in this class produces no output; only the
     * LogUtils.e calls write anything.
     */
    private void logger(String log) {
    }
}
