/*
 * Runs the screen for an incoming video or voice call. It wakes and unlocks the device, rings or
 * vibrates, shows the caller's name and avatar from the local database, and waits for the user to
 * answer or refuse. An unanswered call hangs up by itself after 60 seconds. Answering logs in to
 * the signalling service if needed, accepts the invitation and joins the signalling channel. A
 * successful join then starts the media channel, and media events place the video views and start
 * the call timer. Every ending path (hang-up, refusal, peer leaving, broadcasts, timeouts and
 * destruction) goes through exitVideo, which tears down devices, timers, channels and listeners.
 */
package com.brasavel.capsule.ui.video;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.StatusBarColorUtils;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener and as the callback for both SignalManager and MediaManager. It is
 * registered with both managers in onCreate and unregistered in exitVideo, so events arriving
 * after teardown no longer reach it.
 */
public class IncomingActivity extends BaseActivity implements View.OnClickListener, MediaManager.MediaCallback, SignalManager.SignalCallback {
    /**
     * Delay in milliseconds before the next attempt to join the signalling channel after a failed
     * join.
     */
    private static final int JOIN_DELAY = 1000; //多久再加入频道
    /**
     * Delay in milliseconds before exitVideo runs once the retries are given up or the join result
     * is unusable.
     */
    private static final int EXIT_DELAY = 2000; //多久自动退出

    @ViewInject(R.id.incoming_remote_view)
    private FrameLayout videoView;
    @ViewInject(R.id.watch_image)
    private ImageView mWatchImage;
    @ViewInject(R.id.incoming_video_answer)
    private ImageView answer;
    @ViewInject(R.id.incoming_video_hangup)
    private ImageView hangup;
    @ViewInject(R.id.incoming_video_user_name)
    private TextView babyName;

    @ViewInject(R.id.incoming_video_time)
    private TextView timeTv;
    @ViewInject(R.id.incoming_local_view)
    private FrameLayout localLayout;
    @ViewInject(R.id.voice_mute)
    private ImageView voiceMute;
    @ViewInject(R.id.voice_speaker)
    private ImageView voiceSpeaker;
    @ViewInject(R.id.bottom_linearlayout)
    private LinearLayout bottomLinearlayout;
    /**
     * Login state read in answer(). It decides whether to log in first or to accept the invitation
     * at once.
     */
    private boolean isOnline;
    private Vibrator vibrator;
    /**
     * Created in onCreate because setIncommingRing configures this instance directly. stopRingtone
     * releases it and sets it to null.
     */
    private MediaPlayer player;
    private KeyguardManager km;
    /**
     * Disabled in lightUpScreen so the call screen shows above the lock screen, and re-enabled in
     * exitVideo.
     */
    private KeyguardManager.KeyguardLock kl;
    private PowerManager pm;
    /**
     * Held from lightUpScreen until exitVideo releases it and sets it to null, so a second
     * exitVideo does not release it again.
     */
    private PowerManager.WakeLock wl;
    private User user;
    /**
     * Caller record looked up by the invitee id. It stays null when no row matches.
     */
    private HolderBean holder;
    /**
     * Selects which alerts answer() and exitVideo stop. It stays 0 only when no AudioManager was
     * obtained; each ringer-mode branch ends by setting it to 1.
     */
    private int flag = 0;
    /**
     * Stays -1 until the first decoded remote frame supplies the remote uid.
     */
    private int peerUid = -1;
    private RtcEngine rtcEngine;
    private SurfaceView localView;
    private SurfaceView remoteView;
    /**
     * Only one timer is started per call, the video countdown or the voice counter, and exitVideo
     * cancels it.
     */
    private Timer mTimer;
    private TimerTask mTask;

    private String channel;
    private String peer;
    /**
     * Sent back with the refusal in refuse().
     */
    private int peerID;
    /**
     * 0 selects the video layout and the limited countdown; any other value selects the voice
     * layout and an open-ended counter.
     */
    private int mType;
    /**
     * Seconds left in a video call, decremented once per tick. A warning shows at 30 and the call
     * ends at 0.
     */
    private int videoTime = 180; //3分钟
    private int mMaxVoice = Integer.MAX_VALUE; //最长通话时间
    /**
     * Elapsed voice-call time in milliseconds (1000 added per tick), formatted by getFormatHMS.
     */
    private int mCurrentVoiceTime;
    /**
     * Elapsed video-call time in seconds.
     */
    private int mCurrentVideoTime;
    /**
     * Set once the user answers. Hang-up then ends the call instead of refusing it, showSelf moves
     * the preview to the small view, and the 60-second auto hang-up is skipped.
     */
    private boolean isAnswer = false;
    /**
     * Number of the current login attempt; the first attempt counts as 1.
     */
    private int loginCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithRightText(R.layout.act_video_call_incoming,
                R.string.clock_edit,
                R.string.save,
                this, false);
        StatusBarColorUtils.setTranslucentStatusBar(this,true );
        // These flags turn the screen on and show the window above the lock screen while the call
        // rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        ViewUtils.inject(this);
        mTitleLayout.setVisibility(View.GONE);
        user = App.getUser(this);
        // Marks the app as busy with a call. answer() and exitVideo set this back to false.
        App.setIsVideoing(true);

        channel = getIntent().getStringExtra("channel");
        peer = getIntent().getStringExtra("invitee");
        // A missing int extra defaults to 0; for "TYPE" that means the video layout.
        peerID = getIntent().getIntExtra("inviteeID", 0);
        mType = getIntent().getIntExtra("TYPE",0);
        Log.i("视频通话参数","channel == "+channel+" peer= "+peer+ " mType= "+mType);
        // The invitee string is used as the IMEI key. A null result leaves the caller name blank
        // in setData.
        holder = DBAdapter.getHolderByIMEI(this, peer);
        setData();
        // 点亮屏幕
        lightUpScreen();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The player must exist before the ringer switch, because setIncommingRing uses it without
        // creating one.
        player = new MediaPlayer();
        if (null != audioManager) {
            // Vibrate mode only vibrates. Normal mode vibrates and also plays the bundled ring.
            // Any other mode, such as silent, still vibrates.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    flag = 1;
                    startVibrate();
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    flag = 2;
                    flag = 1;
                    startVibrate();
                    setIncommingRing();
                    break;
                default:
                    flag = 2;
                    flag = 1;
                    startVibrate();
                    break;
            }
        }
        // Schedules the 60000 ms auto hang-up. onDestroy removes it.
        handler.postDelayed(runnable,60000);
        // Listeners are set before any login or join, so the first result events already reach
        // this activity.
        SignalManager.getInstance().setSignalListener(this);
        MediaManager.getInstance().setMediaListener(this);

        rtcEngine = MediaManager.getInstance().getRtcEngine();
        MediaManager.getInstance().enableVideo(mType);
        int r = MediaManager.getInstance().getRtcEngine().setVideoProfile(22, false);
        // A zero return means success. Failure is only logged and the call continues.
        if (r == 0) {
            log("设置VideoProfile成功");
        } else {
            log("设置VideoProfile失败");
        }
        //注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("cancel_video");
        filter.addAction("cancel_voice");
        // On API 33 and above, a runtime receiver must declare its export state. Not exported
        // limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    /**
     * The vibrator is fetched once and reused, so stopViberate can cancel the same instance.
     */
    private void startVibrate() {
        if (null == vibrator) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        long[] pattern = {1000, 1400};
        // The pattern alternates off and on: wait 1000 ms, vibrate 1400 ms. Repeat index 0 loops
        // the whole pattern until cancel() is called.
        vibrator.vibrate(pattern, 0);
    }

    /**
     * Shows the caller's name and avatar. The avatar uses the default image when the sex is
     * unknown, otherwise the boy or girl image, and that resource is passed to GlideUtil as the
     * fallback for the remote avatar.
     */
    private void setData() {
        if (holder != null) {
            babyName.setText(holder.getHolderName());
            int holder_image_id;
            if (holder != null) {
                if (holder.getSex() == null) {
                    holder_image_id = R.drawable.avatar_1_def;
                } else {
                    holder_image_id = holder.isBoy() ? R.drawable.avatar_1_holder_boy : R.drawable.avatar_1_holder_girl;
                }
            }else {
                holder_image_id = R.drawable.avatar_def;
            }
            mWatchImage.setVisibility(View.VISIBLE);
            GlideUtil.showImage(this, holder.getFullAvatar(),  mWatchImage, holder_image_id);
        } else {
            babyName.setText("");
        }
    }

    /**
     * The wake lock has no timeout, so the screen stays on until exitVideo releases it.
     */
    private void lightUpScreen() { // 点亮屏幕
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Tag");
        wl.acquire();
        km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("unLock");
        kl.disableKeyguard();
    }
    Handler handler = new Handler();
    //播放来电铃
    private void playRingtone() {
        try {
            player = new MediaPlayer();
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            player.setDataSource(this, uri);
            player.setAudioStreamType(AudioManager.STREAM_RING);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the answer button and switches the layout by call type. It then stops the alerts and
     * either logs in or accepts and joins. After a deferred login succeeds, onSignalEvent event 1
     * performs the same accept and join.
     */
    public void answer() {
        isAnswer = true;
        answer.setVisibility(View.GONE);
        if (mType != 0) {
            voiceMute.setVisibility(View.VISIBLE);
            voiceSpeaker.setVisibility(View.VISIBLE);
            mWatchImage.setVisibility(View.VISIBLE);
        }else {
            // Video calls reveal the remote video container and hide the caller's avatar.
            bottomLinearlayout.setBackgroundResource(R.color.white);
            videoView.setVisibility(View.VISIBLE);
            mWatchImage.setVisibility(View.INVISIBLE);
        }

        // 关闭来电铃声和振动
        switch (flag) {
            case 0:
                break;
            case 1:
                if (null != player)
                    stopRingtone();
                stopViberate();
                break;
            case 2:
                if (null != vibrator) {
                    stopViberate();
                }
                stopRingtone();
                break;
        }

        App.setIsVideoing(false);
        // 判断声网是否已登录
        isOnline = SignalManager.getInstance().isLoggedIn();
        // When not logged in, accepting and joining wait for the login result in onSignalEvent.
        if (!isOnline) {
            // 登录声网
            SignalManager.getInstance().login(user.getMobile());
        } else {
            SignalManager.getInstance().getSignal().channelInviteAccept(channel, peer, 0, "");
            SignalManager.getInstance().joinChannelAsInvitee(channel);
        }
    }

    public void hangUp() {
        exitVideo();
    }

    /**
     * The refusal is sent before exitVideo, which leaves the channel and logs out of the
     * signalling service.
     */
    private void refuse() {
        SignalManager.getInstance().getSignal().channelInviteRefuse(channel, peer,peerID,"");
        exitVideo();
    }

    @Override
    @OnClick({R.id.incoming_video_answer, R.id.incoming_video_hangup, R.id.voice_mute, R.id.voice_speaker})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.incoming_video_answer:
                answer();
                break;
            case R.id.incoming_video_hangup:
                // Before answering, the hang-up button refuses the invitation; after answering, it
                // ends the call.
                if (isAnswer) {
                    hangUp();
                } else {
                    refuse();
                }
                break;
            case R.id.voice_mute:
                onLocalAudioMuteClicked(v);
                break;
            case R.id.voice_speaker:
                onSwitchSpeakerphoneClicked(v);
                break;
        }
    }

    /**
     * The button's selected state holds the mute state: selected means muted. The icon and the
     * engine call both follow the flipped state.
     */
    public void onLocalAudioMuteClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setImageResource(R.drawable.btn_mute);
            iv.setSelected(false);
        } else {
            iv.setImageResource(R.drawable.after_click_voice_mute);
            iv.setSelected(true);
        }
        rtcEngine.muteLocalAudioStream(iv.isSelected());
    }

    /**
     * Selected means the speakerphone is on. view and iv are the same object, so the engine gets
     * the newly flipped state.
     */
    public void onSwitchSpeakerphoneClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setImageResource(R.drawable.btn_speaker);
            iv.setSelected(false);
        } else {
            iv.setImageResource(R.drawable.after_click_speaker);
            iv.setSelected(true);
        }
        rtcEngine.setEnableSpeakerphone(view.isSelected());
    }

    @Override
    public void onMediaEvent(final int event, final Object... data) {
        log("onMediaEvent：event = " + event + ", data = " + Arrays.toString(data));
        // Manager callbacks may arrive off the main thread, so handling moves to the UI thread
        // before any view is touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case 1: // 加入媒体频道
                        // For event 1, data[0] is the success flag and data[1] is the channel
                        // name. Results for other channels are ignored.
                        String mChannelName = (String) data[1];
                        if (!isSameChannel(mChannelName)) {
                            log("忽略状态");
                            return;
                        }
                        boolean isSuccess = (boolean) data[0];
                        if (isSuccess) {
                                // Routes audio to the earpiece when a wired headset is plugged in,
                                // otherwise to the speaker.
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                if (audioManager.isWiredHeadsetOn()) {
                                    MediaManager.getInstance().getRtcEngine().setEnableSpeakerphone(false);
                                } else {
                                    MediaManager.getInstance().getRtcEngine().setEnableSpeakerphone(true);
                                }
                            App.inVideoCalls(true);
                        }
                        break;
                    case 4: // 对方加入
                        // Video calls start the countdown in black text; voice calls start the
                        // open-ended counter.
                        if (mType == 0) {
                            timeTv.setTextColor(getResources().getColor(R.color.black));
                            babyName.setTextColor(getResources().getColor(R.color.black));
                            startRecodingVideoTime();
                        }else {
                            startRecordingVoiceTime();
                        }

                        break;
                    case 2: // 远程视频首帧解码
                        //移除本地视频的画面
                        videoView.removeView(localView);
                        //由于版本问题
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            //加载远程视频
                            if (null == remoteView) {
                                FrameLayout container = (FrameLayout) findViewById(R.id.incoming_remote_view);
                                SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
                                container.addView(surface, new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                                remoteView = surface;
                            }
                            //显示本地视频
                            showSelf();

                        }else {
                            //显示本地视频
                            showSelf();
                            //加载远程视频
                            if (null == remoteView) {
                                FrameLayout container = (FrameLayout) findViewById(R.id.incoming_remote_view);
                                SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
                                container.addView(surface, new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                                remoteView = surface;
                            }
                        }

                        // For event 2, data[0] is the remote uid, which binds the remote view.
                        peerUid = (int) data[0];
                        // A negative return means binding failed. It is retried once after 10 ms,
                        // and the view is invalidated to redraw.
                        if (MediaManager.getInstance().getRtcEngine().
                            setupRemoteVideo(new VideoCanvas(remoteView, 1, peerUid )) < 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //重新设置远程视频
                                    MediaManager.getInstance().getRtcEngine().
                                        setupRemoteVideo(new VideoCanvas(remoteView, 1, peerUid));
                                    remoteView.invalidate();
                                }
                            }, 10);
                        }
                        log("onFirstRemoteVideoDecoded " + Arrays.toString(data));
                        break;
                    case 5:
                        ((Integer) data[0]).intValue();
                        break;
                    // The peer went offline, so the user is told and the call ends.
                    case 6: // 对方离线
                        Toast.makeText(IncomingActivity.this, R.string.userHangUp, Toast.LENGTH_SHORT).show();
                        exitVideo();
                        break;
                }
            }
        });
    }

    /**
     * Event 2 carries the join success in data[0] and the channel in data[1]. Events 4, 7 and 11
     * carry the channel in data[0] and end the call only when it matches. Event 6 ends the call
     * without a channel check. Event 1 is the login result.
     */
    @Override
    public void onSignalEvent(final int event, final Object... data) {
        log("onSignalEvent：event = " + event + ", data = " + Arrays.toString(data));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case 2: // 加入信令频道
                        String mChannelName = (String) data[1];
                        if (!isSameChannel(mChannelName)) {
                            log("忽略状态");
                            return;
                        }
                        boolean isSuccess = (boolean) data[0];
                        if (isSuccess) {
                            String channelID = (String) data[1];
                            if (channelID != null) {
                                log("加入信令频道成功，开始加入媒体频道...");
                                // The media channel is joined only after the signalling join
                                // succeeds, using the same channel name.
                                MediaManager.getInstance().joinChannel(channelID);
                            } else {
                                log("加入信令频道成功，但频道ID为空，即将退出");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitVideo();
                                    }
                                }, EXIT_DELAY);
                            }
                        } else {
                            log("加入频道失败");
                            // joinSignalCount starts at 1 and grows before each retry. Failures at
                            // counts 1 to 4 retry after JOIN_DELAY; a failure at count 5 gives up,
                            // so there are at most five join attempts.
                            if (joinSignalCount >= 5) {
                                log("已尝试加入信令频道5次，均失败。即将退出。");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitVideo();
                                    }
                                }, EXIT_DELAY);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        joinSignalCount += 1;
                                        log("加入信令频道失败，尝试第" + joinSignalCount + "次加入信令频道");
                                        SignalManager.getInstance().joinChannelAsInvitee(channel);
                                    }
                                }, JOIN_DELAY);
                            }
                        }
                        break;
                    case 4: // 对方拒绝
                        String mChannelName2 = (String) data[0];
                        if (isSameChannel(mChannelName2)) {
                            log(peer + " Refused");
                            exitVideo();
                        } else {
                            log("忽略状态");
                        }
                        break;
                    case 6:
                        log(peer + " Left");
                        exitVideo();
                        break;
                    case 7: // 对方离开频道
                        String mChannelName3 = (String) data[0];
                        if (isSameChannel(mChannelName3)) {
                            log(peer + " Left");
                            exitVideo();
                        } else {
                            log("忽略状态");
                        }
                        break;
                    case 11: // 邀请被取消
                        String mChannelName4 = (String) data[0];
                        if (isSameChannel(mChannelName4)) {
                            exitVideo();
                        } else {
                            log("忽略状态");
                        }
                        break;
                    case 1: // 登录结果
                        // A successful login does the same accept and join that answer() does when
                        // already logged in.
                        if ((boolean)data[0]) {
                            log("登录声网成功，向手表发送视频通知");
                            // 发送消息给手表
                            SignalManager.getInstance().getSignal().channelInviteAccept(channel, peer, 0, "");
                            // 登录成功后加入声网频道
                            SignalManager.getInstance().joinChannelAsInvitee(channel);
                        } else {
                            log("登陆失败");
                            // Same scheme as the join retries, but retries come after 3000 ms. The
                            // fifth failure resets the counter to 1 and exits after EXIT_DELAY.
                            if (loginCount >= 5) {
                                loginCount = 1;
                                log("已尝试登录5次，均失败。");
                                log("已尝试登录5次，均失败。即将退出。");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitVideo();
                                    }
                                }, EXIT_DELAY);
                            } else {
                                loginCount += 1;
                                log("登录声网失败，尝试第" + loginCount + "次登录声网");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SignalManager.getInstance().login(user.getMobile());
                                    }
                                }, 3000);
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * A Timer thread fires every second after a one-second delay, and the counters change on the
     * UI thread. Worked example: after 150 ticks videoTime is 30 and mCurrentVideoTime is 150, so
     * a toast shows and the text reads "0:02:30". Other ticks show mm:ss, such as "00:01" on the
     * first. Tick 180 reaches 0 and ends the call.
     */
    private void startRecodingVideoTime() {
        mTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoTime--;
                        mCurrentVideoTime += 1;
                        if (videoTime == 30) {
                            Toast.makeText(IncomingActivity.this, R.string.Arrive_Max_callTime, Toast.LENGTH_SHORT).show();
                            String time = String.format(Locale.CHINA,
                                "%d:%02d:%02d",
                                mCurrentVideoTime / 3600,
                                mCurrentVideoTime % 3600 / 60,
                                mCurrentVideoTime % 60);
                            timeTv.setText(time);
                        } else if (videoTime == 0) {
                            exitVideo();
                        } else {
                            String time = String.format(Locale.CHINA,
                                "%02d:%02d",
                                mCurrentVideoTime % 3600 / 60,
                                mCurrentVideoTime % 60);
                            timeTv.setText(time);
                        }
                    }
                });
            }
        };
        mTimer = new Timer();
        mTimer.schedule(mTask, 1000, 1000);
    }

    /**
     * Shows the mute and speaker buttons and starts a counter with no upper limit.
     */
    private void startRecordingVoiceTime() { //开始计算通话时间
        voiceMute.setVisibility(View.VISIBLE);
        voiceSpeaker.setVisibility(View.VISIBLE);
        //点击一次，使静音和扬声器都处于关闭状态
        voiceMute.setSelected(true);
        voiceMute.performClick();
        voiceSpeaker.setSelected(true);
        voiceSpeaker.performClick();
        mTask = new TimerTask() {
            @Override
            public void run() {
                // Incremented on the timer thread in milliseconds. For example, 3725000 shows as
                // "01:02:05".
                mCurrentVoiceTime += 1000;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeTv.setText(getFormatHMS(mCurrentVoiceTime));
                    }
                });

            }
        };
        mTimer = new Timer();
        mTimer.schedule(mTask, 1000, 1000);
    }

    /**
     * Returns false for a null name, so events without a channel are ignored.
     */
    private boolean isSameChannel(String channelName) {
        return channelName != null && channelName.equals(channel);
    }

    /**
     * Can run more than once, because finish() leads to onDestroy, which calls it again. Released
     * objects are nulled or checked so repeated calls only redo idempotent steps.
     */
    private void exitVideo() {
        if (pm != null) {
            pm = null;
        }
        if (wl != null) {
            wl.release();
            wl = null;
        }
        if (kl != null) {
            kl.reenableKeyguard();
        }
        switch (flag) {
            case 0:
                break;
            case 1:
                stopViberate();
                if (null != player) {
                    stopRingtone();
                }
                break;
            case 2:
                stopRingtone();
                if (null != vibrator) {
                    stopViberate();
                }
                break;
        }
        // Cancelling both the task and the timer stops the timer thread, so no tick touches views
        // after the activity finishes.
        if (mTask != null) {
            mTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }

        rtcEngine.stopAudioRecording();
        rtcEngine.stopPreview();

        // Leaves the signalling channel, then the media channel. Listeners are cleared right after
        // each, so late events are not handled.
        SignalManager.getInstance().leaveChannel(channel, peer);
        SignalManager.getInstance().setSignalListener(null);

        MediaManager.getInstance().leaveChannel();
        MediaManager.getInstance().setMediaListener(null);

        SignalManager.getInstance().loginOut();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        App.setIsVideoing(false);
        App.inVideoCalls(false);

        // Skips finish() when it is already in progress, such as when called from onDestroy.
        if (!isFinishing()) {
            finish();
        }
    }

    private void stopViberate() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Acts only while the player is playing. It then stops, resets, releases and sets player to
     * null, so later null checks skip it.
     */
    private void stopRingtone() {
        if (player != null && player.isPlaying()) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Unregisters the receiver and cancels the pending auto hang-up before the final teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        handler.removeCallbacks(runnable);
        exitVideo();
    }

    /**
     * Back is ignored, so the screen can only be left through the buttons, call events or the
     * timeout.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private String TAG = "IncomingActivity";
    private int joinSignalCount = 1;

    private void log(String info) {
        Log.e(TAG, info);
    }

    /**
     * The renderer view is created once. Before answering, the preview fills the main container;
     * after answering, it moves to the small local view. Removing it first avoids adding a view
     * that already has that parent.
     */
    private void showSelf() {
        rtcEngine.stopPreview();
        if (null == localView) {
            rtcEngine.setChannelProfile(0);
            localView = RtcEngine.CreateRendererView(getApplicationContext());
        }
        if (!isAnswer) {
            videoView.removeView(localView);
            videoView.addView(localView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            localLayout.removeView(localView);
            localLayout.addView(localView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The canvas is bound before startPreview, so the preview renders into localView.
        rtcEngine.setupLocalVideo(new VideoCanvas(localView));
        rtcEngine.startPreview();
    }

    /**
     * For the cancel actions, the call ends only when both the "channel" and "imei" extras match
     * this call; otherwise the broadcast is ignored. Any other action ends the call
     * unconditionally.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "cancel_voice":
                case "cancel_video":
                case "android.intent.action.ACTION_SHUTDOWN"://关机事件
                    if (intent.getExtras().getString("channel").equals(IncomingActivity.this.channel)
                            && intent.getExtras().getString("imei").equals(IncomingActivity.this.peer)) {
                        exitVideo();
                        log("onReceive 对方拒绝,退出视频邀请");
                    }
                    return;
                default:
                    break;
            }
            //不管啥事，直接退出
            exitVideo();
        }
    };

    /**
     * 以最大媒体音量循环播放来电铃声
     */
    public void setIncommingRing() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        try {
            AssetFileDescriptor fileDescriptor = getAssets().openFd("callalarm.wav");
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回格式化时分秒
     */
    public static String getFormatHMS(long time) {
        time = time / 1000;//总秒数
        int s = (int) (time % 60);//秒
        int m = (int) (time / 60 % 60);//分
        int h = (int) (time / 3600);//时
        return String.format("%02d:%02d:%02d", h, m, s);
    }
    /**
     * 60秒后没人接听就自动挂断
     **/
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!isAnswer) {
                hangUp();
                handler.removeCallbacks(runnable);
            }
        }
    };
}
