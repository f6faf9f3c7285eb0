/*
 * Places an outgoing call from the app user to a holder's device, as video when the intent's
 * "TYPE" is 0 and as voice otherwise, and ends it from several paths. onCreate prepares views, the
 * RtcEngine and the listeners, then logs in to signaling or, if already logged in, sends the call
 * request over HTTP. A successful HTTP result leads to joining the signaling channel as creator,
 * which leads to joining the media channel and inviting the peer. Signal and media callbacks drive
 * the call state from there: each ignores events for channels other than the one built in
 * initVideoData. exitActivity tears everything down.
 */
package com.brasavel.capsule.ui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.StatusBarColorUtils;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.imageview.CircleImageView;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives click, media-engine and signaling callbacks; both callback interfaces are registered in
 * onCreate and cleared in exitActivity, so after teardown no further events reach this instance.
 */
public class AgoraVideoActivity extends BaseActivity implements View.OnClickListener, MediaManager.MediaCallback,
		SignalManager.SignalCallback {
	private String TAG = AgoraVideoActivity.class.getSimpleName();

	private Context mContext;
	@ViewInject(R.id.local_view)
	private FrameLayout localLayout;
	@ViewInject(R.id.remote_view)
	private FrameLayout remoteLayout;
	@ViewInject(R.id.video_dial_dot)
	private TextView dot;
	@ViewInject(R.id.video_time)
	private TextView time;

	@ViewInject(R.id.video_end_call)
	private ImageView endBtn;
	@ViewInject(R.id.bottom_linearlayout)
	private LinearLayout bottomLinearLayout;

	@ViewInject(R.id.video_user_name)
	private TextView babyName;
 	@ViewInject(R.id.log_text)
	private TextView logText;
 	@ViewInject(R.id.voice_mute)
	private ImageView voice_mute;
	@ViewInject(R.id.voice_speaker)
	private ImageView voice_speaker;

	@ViewInject(R.id.ivHolderAvatar)
	private CircleImageView holderAvatar;

	private SurfaceView localView;
	private SurfaceView remoteView;

	private RtcEngine rtcEngine;
	private MediaManager mediaManager;
	private SignalManager signalManager;
	private HeadSetReceiver receiver;

	private String account;
	private String peer;
	private String channel;
	/**
	 * Uid of the remote user, -1 until media event 2 (first remote frame) supplies it.
	 */
	private int peerUid = -1;
	private User user;
	private HolderBean holder;
	/**
	 * Remaining seconds of a video call; the video timer counts it down once per second and ends
	 * the call at 0, so a video call lasts at most 180 seconds.
	 */
	private int timeCount = 180;
	private long sTimeStamp = 0;
	private long eTimeStamp = 0;
	private Timer mDowntimer;
	private TimerTask mTask;
	private String callTime;
	/**
	 * Seconds elapsed in a video call, counted up by the same timer and shown as the call time.
	 */
	private int mCurrentVideoTime = 0;
	/**
	 * Timers are scheduled at tickTime * 10, that is a first tick after 1000 ms and then one tick
	 * every 1000 ms.
	 */
	private static final int tickTime = 100;
	/**
	 * Set by media event 4 when the peer joins; decides whether call time is uploaded on hang-up
	 * and stops the 60-second unanswered timer from exiting.
	 */
	private boolean isAnswer = false;
	private boolean isInvite = false;
	private boolean isFinish = false;
	private boolean isTimeEnd = false;
	private boolean isLogOn = false;
	private int mConversationType = 0;
	private long currentSecond = 0;
	/**
	 * True only while an answered video call is running; exitActivity then records the call end
	 * time for the holder through App.AddLastCallTime.
	 */
	private boolean isShowRandomCodeDialog;

	/**
	 * Registered for ACTION_SHUTDOWN at the end of onCreate, so a device shutdown tears the call
	 * down through exitActivity.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			exitActivity();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_video_call_outgoing, R.string
				.clock_edit, R.string.save, this, false);
		StatusBarColorUtils.setTranslucentStatusBar(this, true);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ViewUtils.inject(AgoraVideoActivity.this);
		mTitleLayout.setVisibility(View.GONE);
		mContext = this;
		App.setIsVideoing(true);
		user = App.getUser(this);
		// A missing "holderId" extra gives 0 and a null holder leaves account-independent fields
		// such as channel and peer unset, which makes every channel-filtered event be ignored.
		holder = DBAdapter.getHolderById(this, getIntent().getLongExtra
				("holderId", 0));
		mConversationType = getIntent().getIntExtra("TYPE", 0);
		if (holder != null) babyName.setText(holder.getHolderName());
		else babyName.setText("");
		// Logging to the screen is off, so setLogText only writes to Logcat.
		setLog(false);
		startDialAnimation();

		// 初始化视频数据
		initVideoData();
		// 注册监听手机广播事件
		registerReceiver();

		// If the peer has not answered within 60 seconds, hungUpRunnable exits the call.
		hungUpHandler.postDelayed(hungUpRunnable, 60 * 1000);

		signalManager = SignalManager.getInstance();
		mediaManager = MediaManager.getInstance();
		// The engine is owned by MediaManager; this activity only configures and uses it.
		rtcEngine = mediaManager.getRtcEngine();

		// Encoder set to 240x240 at 7 fps; the result is only logged, a failure does not stop the
		// call.
		mediaManager.enableVideo(mConversationType);

		//设置视频输出分辨率以及帧率
		if (rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_240x240,
				VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7, 0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE))
                == Constants.ERR_OK) {
			// A second profile setting is applied later, just before joining the signaling
			// channel.
			log("设置VideoProfile成功");
		} else {
			log("设置VideoProfile失败");
		}

		// Listeners must be in place before login below, because the login result arrives as
		// signal event 1.
		signalManager.setSignalListener(this);
		mediaManager.setMediaListener(this);
		// Video calls show a local preview in black-text layout; voice calls show the holder's
		// avatar instead, with a default drawable chosen by sex when the image URL fails or is
		// empty.
		if (mConversationType == 0) {
			time.setTextColor(getResources().getColor(R.color.black));
			dot.setTextColor(getResources().getColor(R.color.black));
			babyName.setTextColor(getResources().getColor(R.color.black));
			logText.setTextColor(getResources().getColor(R.color.black));
			showSelf();
		} else {
			holderAvatar.setVisibility(View.VISIBLE);
			int holderAvatarId = R.drawable.avatar_def;
			String url = "";
			if (holder != null) {
				url = holder.getFullAvatar();
				if (holder != null) {
					if (holder.getSex() == null) {
						holderAvatarId = R.drawable.avatar_1_def;
					} else if (holder.isBoy()) {
						holderAvatarId = R.drawable.avatar_1_holder_boy;
					} else holderAvatarId = R.drawable.avatar_1_holder_girl;
				} else {
					holderAvatarId = R.drawable.avatar_2_def;
				}
			}
			GlideUtil.showImage(mContext, url, holderAvatar, holderAvatarId);
		}

		// 这里判断时候已经登录了声网，如果没有登录声网，就登录；如果登录了，就直接发送通知给手表
		if (!signalManager.isLoggedIn()) {
			// Not logged in: the HTTP call request is sent later, from signal event 1 on a
			// successful login, using the account set in initVideoData.
			setLogText("APP正在登录声网...");
			signalManager.login(account);
		} else {
			// Already logged in: send the same HTTP request now; the flow then continues in
			// onApiResult.
			setLogText("APP已登录声网，跳过登陆，直接向手表发送视频通知");
			if (holder == null) {
				exitActivity();
			} else if (mConversationType == 0) {
				SWHttpApi.sendVideoRequest(this, holder.getHolderId(), user
				.getId());
			} else {
				SWHttpApi.SendVoiceChannleInvite(this, holder.getHolderId(),
						user.getId());
			}
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Shows the dialing text and starts the dot animation, which reposts itself until removed.
	 */
	private void startDialAnimation() {
		String intial = this.getResources().getString(R.string.callDialing);
		time.setText(intial);
		dialAnimHandler.post(dialAnimRunnable);
	}

	/**
	 * Must run before login and the HTTP request, since account, peer and channel are read there.
	 * The channel id is the holder IMEI plus "_" plus the current time in milliseconds, so each
	 * call gets a new channel and stale events from older channels fail isSameChannel.
	 */
	private void initVideoData() {
		if (user != null) {
			account = user.getMobile();
		}
		if (holder != null) {
			channel = holder.getImei() + "_" + System.currentTimeMillis();
			peer = holder.getImei();
		}
	}

	/**
	 * Listens for headset plug changes so speaker output follows the headset state; unregistered
	 * in onDestroy.
	 */
	private void registerReceiver() {
        receiver = new HeadSetReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(receiver, filter);
	}

	private void setLog(boolean isLogOn) {
		this.isLogOn = isLogOn;
		if (isLogOn) logText.setVisibility(View.VISIBLE);
		else logText.setVisibility(View.GONE);
	}

	/**
	 * Stamps the end time and reports the call span from sTimeStamp to eTimeStamp, with kind 2 for
	 * video and 3 for voice, then exits. With a null holder or user it returns without reporting
	 * or exiting.
	 */
	private void uploadVideoCallTime() {
		eTimeStamp = System.currentTimeMillis();
		if (holder == null || user == null) return;
		if (mConversationType == 0) {
			SWHttpApi.sendVideoCallTime(this, holder.getHolderId(), user.getId
					(), sTimeStamp, eTimeStamp, 2);
		} else {
			SWHttpApi.sendVideoCallTime(this, holder.getHolderId(), user.getId
					(), sTimeStamp, eTimeStamp, 3);
		}
		exitActivity();
	}

	@OnClick({R.id.video_end_call,R.id.voice_mute, R.id.voice_speaker})
	@Override
	public void onClick(View v) {
		// Answered calls report their time before exiting; uploadVideoCallTime also exits itself.
		switch (v.getId()) {
		case R.id.video_end_call:
			if (isAnswer) {
				uploadVideoCallTime();
				exitActivity();
			} else {
				exitActivity();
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
	 * Creates the local renderer once and places it: in remoteLayout (full screen) while dialing,
	 * in localLayout once answered. Preview is stopped and restarted around the move so the canvas
	 * is rebound to the view.
	 */
	private void showSelf() {
		bottomLinearLayout.setBackgroundResource(R.color.white);
		rtcEngine.stopPreview();
		if (localView == null) {
			rtcEngine.setChannelProfile(Constants
			.CHANNEL_PROFILE_COMMUNICATION);
			localView = RtcEngine.CreateRendererView(getApplicationContext());
		}
		// removeView before addView avoids adding a view that already has this parent.
		if (isAnswer) {
			localLayout.removeView(localView);
			localLayout.addView(localView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		} else {
			remoteLayout.removeView(localView);
			remoteLayout.addView(localView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		rtcEngine.setupLocalVideo(new VideoCanvas(localView));
		rtcEngine.startPreview();
	}

	private static final String ALERT = "40107";
	private static final String CLASS_MODE = "40405";
	private static final String OFFLINE = "40406";

	/**
	 * Handles results for the call request (video or voice invite) and for the call-time upload.
	 */
	@Override
	public void onApiResult(boolean isSuccess, String s, ApiEnum apiEnum,
			ReturnBean<?> returnBean, Object statue) {
		if (isSuccess) {
			switch (apiEnum) {
			case SEND_VIDEO_REQUEST:
			case INVITE_JOIN_VOICECHANNLE:
				// Server accepted the request: after JOIN_DELAY (3000 ms) the profile is set
				// again, headset monitoring is enabled and the signaling channel is joined as
				// creator, leading to signal event 2.
				setLogText("Contoso服务器已响应，3秒后加入信令频道");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (rtcEngine.setVideoProfile(22, false) ==
								Constants.ERR_OK) {
							log("设置VideoProfile成功");
						} else {
							log("设置VideoProfile失败");
						}

						setLogText("APP开始加入信令频道...");
						rtcEngine.monitorHeadsetEvent(true);
						signalManager.joinChannelAsCreator(channel);
					}
				}, JOIN_DELAY);
				break;
			// Result of the call-time upload: exits if isTimeEnd is set, otherwise only marks
			// isFinish.
			case SEND_VIDEO_RECORD:
				if (isTimeEnd) {
					exitActivity();
				} else {
					isFinish = true;
				}
				break;
			}
		} else {
			// Any failed call request clears isShowRandomCodeDialog so exit does not record a call
			// time.
			switch (apiEnum) {
			case SEND_VIDEO_REQUEST:
			case INVITE_JOIN_VOICECHANNLE:
				isShowRandomCodeDialog = false;
				if (returnBean == null) {
					Toast.makeText(this, R
					.string.callSendRequestFail, Toast.LENGTH_SHORT).show();
					exitActivity();
				} else {
					// Server codes decide the exit: ALERT shows the server message and exits after
					// EXIT_DELAY, CLASS_MODE exits at once, OFFLINE exits after EXIT_DELAY, any
					// other code exits at once with a generic failure toast.
					String code = returnBean.getCode();
					switch (code) {
					case ALERT:
						Toast.makeText(this, returnBean.getMessage(), Toast
						.LENGTH_LONG).show();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {exitActivity();}
						}, EXIT_DELAY);
						break;
					case CLASS_MODE:
						Toast.makeText(this, R
						.string.callInClassMode, Toast.LENGTH_SHORT).show();
						exitActivity();
						break;
					case OFFLINE:
						Toast.makeText(this, R
						.string.callDeviceOffline, Toast.LENGTH_SHORT).show();
						setLogText("对方不在线，即将退出");
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {exitActivity();}
						}, EXIT_DELAY);
						break;
					default:
						Toast.makeText(this, R
						.string.callSendRequestFail, Toast.LENGTH_SHORT)
						.show();
						exitActivity();
						break;
					}
				}
				break;
			case SEND_VIDEO_RECORD:
				if (isTimeEnd) {
					ProgressHUD.dismissProgress(this);
					exitActivity();
				} else {
					isFinish = true;
				}
				break;
			}
		}
	}

	/**
	 * Media events carry positional data: event 1 is (success, channel, uid), event 2 starts with
	 * the remote uid, event 5 starts with a delay value.
	 */
	@Override
	public void onMediaEvent(final int event, final Object... objects) {
		log("onMediaEvent："+"event = " + event + ", data = " + Arrays.toString
				(objects));
		// Handling touches views and is moved to the UI thread with runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (event) {
				case 1://加入媒体频道结果
					// This local channel shadows the field; after isSameChannel passes they are
					// equal.
					String channel = (String) objects[1];
					if (!isSameChannel(channel)) return;
					if ((boolean) objects[0]) {
						int uid = (int) objects[2];
						setLogText("加入媒体频道成功，开始邀请手表[" + peer + "]加入频道[" +
								(String) objects[1] + "]");
						// Media channel joined: the peer is invited into the same channel, and
						// speakerphone is set from whether a wired headset is on.
						signalManager.getSignal().getUserAttrAll(peer);
						signalManager.inviteUser((String) objects[1], peer);
						AudioManager audioManager = (AudioManager)
								getSystemService(Context.AUDIO_SERVICE);
						if (audioManager.isWiredHeadsetOn()) {
							//如果连接了耳机则停止扬声器输出
							rtcEngine.setEnableSpeakerphone(false);
						} else {
							//如果没有连接耳机则开始扬声器输出
							rtcEngine.setEnableSpeakerphone(true);
						}
						// The "videoing" flag is cleared and the in-call flag set once the media
						// channel is joined.
						App.setIsVideoing(false);
						App.inVideoCalls(true);
					} else {
					    //连接失败，5次
						if (joinMediaCount >= 5) {
							log("已尝试加入媒体频道5次，均失败。");
							setLogText("已尝试加入媒体频道5次，均失败。即将退出。");
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {exitActivity();}
							}, EXIT_DELAY);
						} else {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
								    joinMediaCount++;
								    setLogText("加入媒体频道失败，尝试第" +
											joinMediaCount + "次加入媒体频道");
									mediaManager.joinChannel(channel);
								}
							}, 1000);
						}
					}
					break;

				// First remote frame: the local preview leaves the full-screen area and a remote
				// renderer is created once. On API 26 and above the remote view is added before
				// showSelf re-places the preview; below 26 the order is reversed.
				case 2://收到对方第一帧视频
					remoteLayout.removeView(localView);
					if (Build.VERSION.SDK_INT >= 26) {
						if (remoteView == null) {
							SurfaceView view = RtcEngine.CreateRendererView
		                    (getApplicationContext());
							remoteLayout.addView(view, new FrameLayout
									.LayoutParams( FrameLayout
									.LayoutParams.MATCH_PARENT, FrameLayout
									.LayoutParams.MATCH_PARENT));
							remoteView = view;
						}
						showSelf();
					} else {
						showSelf();
						if (remoteView == null) {
							SurfaceView view = RtcEngine.CreateRendererView
		                    (getApplicationContext());
							remoteLayout.addView(view, new FrameLayout
									.LayoutParams(
									FrameLayout.LayoutParams
									.MATCH_PARENT, FrameLayout.LayoutParams
									.MATCH_PARENT));
							remoteView = view;
						}
					}
					// If binding the remote canvas fails (negative result), it is retried once on
					// a later pass of the main looper and the view is invalidated.
					peerUid = (int) objects[0];
					if (rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView,
							VideoCanvas.RENDER_MODE_HIDDEN, peerUid)) < 0) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								rtcEngine.setupRemoteVideo(new VideoCanvas
										(remoteView, VideoCanvas.RENDER_MODE_HIDDEN,
										peerUid));
								remoteView.invalidate();
							}
						}, 0);
					}
					log("onFirstRemoteVideoDecoded " + Arrays.toString
							(objects));
					break;
				// Peer joined the media channel: the call counts as answered, the matching timer
				// starts, the start time is stamped and the dial animation stops.
				case 4://对方已加入频道
					isAnswer = true;
					if (mConversationType == 0) {
						startRecordingVideoTime();
					} else {
						startRecordingVoiceTime();
					}
					sTimeStamp = System.currentTimeMillis();
					dialAnimHandler.removeCallbacks(dialAnimRunnable);
					dot.setVisibility(View.GONE);
					break;
				case 6://对方已离线
					Toast.makeText(AgoraVideoActivity.this, R
							.string.userHangUp, Toast.LENGTH_SHORT).show();
					exitActivity();
					break;
				case 5:
					int lastmileDelay = (int) objects[0];
					break;
				}
			}
		});

	}

	/**
	 * Signal events carry the channel id first, except login (event 1, success only) and join
	 * result (event 2: success, channel, error code); count event 12 has the session count at
	 * index 2.
	 */
	@Override
	public void onSignalEvent(final int event, final Object... objects) {
		log("onSignalEvent："+"event = " + event + ", data = " + Arrays.toString
				(objects));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (event) {
				case 9://对方已收到邀请
					String channelId = (String) objects[0];
					if (!isSameChannel(channelId)) {
						setLogText("PEER_RECEIVED：忽略状态，继续进行下一步");
						return;
					}
					// Delivery is recorded in isInvite; the call still waits for the peer to join.
					isInvite = true;
					setLogText("视频电话已拨通！等待对方接听...");
					break;
				case 3://对方接受邀请
					channelId = (String) objects[0];
					if (!isSameChannel(channelId)) {
						setLogText("PEER_ACCEPT：忽略状态，继续进行下一步");
						return;
					}
					setLogText("对方已接听！");
					break;
				// Rejection ends the call after EXIT_DELAY so the busy toast can be shown first.
				case 4://对方拒绝邀请
					channelId = (String) objects[0];
					if (!isSameChannel(channelId)) {
						setLogText("PEER_REJECT：忽略状态，继续进行下一步");
						return;
					}
					setLogText("对方拒绝接听，即将退出。");
					Toast.makeText(AgoraVideoActivity.this, R.string.callBusy,
							Toast.LENGTH_SHORT)
							.show();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							exitActivity();
						}
					}, EXIT_DELAY);
					break;
				case 10://邀请失败
					channelId = (String) objects[0];
					if (!isSameChannel(channelId)) {
						setLogText("INVITE_FAIL：忽略状态，继续进行下一步");
						return;
					}
					// sendCount starts at 1, so two retries are made. Each retry sends the invite to
					// the watch again; the media channel is kept.
					if (sendCount < 3) {
						sendCount++;
						setLogText("邀请失败，尝试第" + sendCount + "次向手表发送视频通知");
						signalManager.inviteUser(channelId, peer);
					} else {
						log("已尝试邀请3次，均失败。");
						setLogText("已尝试邀请3次，均失败。即将退出。");
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {exitActivity();}
						}, EXIT_DELAY);
					}
					break;
				// Invitation ended: exit at once, without uploading call time.
				case 7://邀请结束
					channelId = (String) objects[0];
					if (!isSameChannel(channelId)) {
						setLogText("INVITE_END：忽略状态，继续进行下一步");
						return;
					}
					exitActivity();
					break;
					//加入信令频道结果
				case 2:
					// Signaling channel joined: the media channel with the same id is joined next,
					// and its result comes back as media event 1.
					String channel = (String) objects[1];
					if (!isSameChannel(channel)) {
						return;
					}
					if ((boolean) objects[0]) {
						if (channel != null) {
							LogUtils.e("peer = " + peer);
							//创建信令频道成功后，创建媒体频道，此时在媒体频道里等待手表呼入
							setLogText("加入信令频道成功，开始加入媒体频道...");
							mediaManager.joinChannel(channel);
						} else {
							setLogText("加入信令频道成功，但频道ID为空，即将退出");
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									exitActivity();
								}
							}, EXIT_DELAY);
						}
					} else {
						//创建信令频道失败，可重复5次
						int ecode = (int) objects[2];
						log("加入信令频道失败，ecode = " + ecode);
						// joinSignalCount starts at 1 and each failed join below 5 schedules a
						// retry after 1000 ms, so at most five joins are attempted before exiting.
						if (joinSignalCount >= 5) {
							log("已尝试加入信令频道5次，均失败。");
							setLogText("已尝试加入信令频道5次，均失败。即将退出。");
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {exitActivity();}
							}, EXIT_DELAY);
						} else {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
								    joinSignalCount++;
								    setLogText("加入信令频道失败，尝试第" +
											joinSignalCount + "次加入信令频道");
									signalManager.joinChannelAsCreator(channel);
								}
							}, 1000);
						}
					}
					break;
				// Leaving the channel ends the call; answered calls upload their time first, which
				// also exits.
				case 11://离开频道
					channelId = (String) objects[0];
					if (!isSameChannel(channelId)) {
						setLogText("CHANNEL_LEAVE：忽略状态，继续进行下一步");
						return;
					}
					if (isAnswer) {
						uploadVideoCallTime();
					} else {
						exitActivity();
					}
					break;
				case 12://频道内人数
					channelId = (String) objects[0];
					if (!isSameChannel(channelId)) {
						return;
					}
					// Any session count other than 0 is treated as the peer being busy and ends
					// the call.
					int sessions = (int) objects[2];
					log("频道内人数为：" + sessions);
					if (sessions == 0) {
						break;
					}
					Toast.makeText(AgoraVideoActivity.this, R
							.string.callBusy, Toast.LENGTH_SHORT).show();
					exitActivity();
					break;
				case 1:
					//登录事件回调
					if ((boolean) objects[0]) {
						// Login succeeded: same request as the already-logged-in branch in
						// onCreate, now continuing in onApiResult.
						setLogText("登录声网成功，向手表发送视频通知");
						if (holder == null) {
							exitActivity();
						} else if (mConversationType == 0) {
							SWHttpApi.sendVideoRequest(AgoraVideoActivity
									.this, holder.getHolderId(), user.getId());
						} else {
							SWHttpApi.SendVoiceChannleInvite
									(AgoraVideoActivity.this, holder
									.getHolderId(), user.getId());
						}
					} else {
						log("登陆失败");
						// loginCount starts at 1; failures at counts 1 to 4 retry after
						// JOIN_DELAY, the failure at 5 resets the counter and exits after
						// EXIT_DELAY.
						if (loginCount >= 5) {//登录失败，5次
							loginCount = 1;
							log("已尝试登录5次，均失败。");
							setLogText("已尝试登录5次，均失败。即将退出。");
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {exitActivity();}
							}, EXIT_DELAY);
						} else {
							loginCount++;
							setLogText("登录声网失败，尝试第" + loginCount + "次" +
									"登录声网");
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {signalManager.login(account);}
							}, JOIN_DELAY);
						}
					}
					break;
				// Peer hung up: answered calls report their time before exiting.
				case 6://对方挂断
					Toast.makeText(AgoraVideoActivity.this, R.string.userHangUp,
							Toast.LENGTH_SHORT).show();
					if (isAnswer) {
						uploadVideoCallTime();
					} else {
						exitActivity();
					}
					break;
				}
			}
		});

	}

	/**
	 * Index into the four dot states, wrapped back to 0 after 3.
	 */
	private int index = 0;
	Handler dialAnimHandler = new Handler();
	Runnable dialAnimRunnable = new Runnable() {
		@Override
		public void run() {
			switch (index) {
			case 0:
				dot.setText("");
				break;
			case 1:
				dot.setText(".");
				break;
			case 2:
				dot.setText("..");
				break;
			case 3:
				dot.setText("...");
				break;
			}
			index++;
			if (index >= 4) {
				index = 0;
			}
			// The dots repeat every 500 ms as "", ".", "..", "...". They keep running until the
			// media event 4 or onDestroy removes the callback.
			dialAnimHandler.postDelayed(dialAnimRunnable, 500);
		}
	};

	/**
	 * Handlers created with the activity bind to the main looper, so these runnables run on the UI
	 * thread.
	 */
	Handler hungUpHandler = new Handler();
	Runnable hungUpRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs once 60 seconds after onCreate; only an unanswered call exits here.
			if (!isAnswer) {
				exitActivity();
			}
			hungUpHandler.removeCallbacks(hungUpRunnable);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

    /**
     * 视频通话 Time
     */
    private void startRecordingVideoTime() {
        // The timer thread only posts to the UI thread, where the counters and views change.
        LogUtils.e("记录视频通话的时间");
        isShowRandomCodeDialog = true;
        mTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Count down the cap and count up the display. Example: after 75 ticks
                        // timeCount is 105 and mCurrentVideoTime 75, shown as "01:15".
                        timeCount--;
                        // At 0 remaining seconds the call time is uploaded and the call ends.
                        if (timeCount == 0) {
                            uploadVideoCallTime();
                            exitActivity();
                        }
                        mCurrentVideoTime++;
                        if (timeCount >= 60 * 60) {
                            callTime = String.format(Locale.CHINA, "%d:%02d:%02d",
                                    mCurrentVideoTime / 3600,
                                    mCurrentVideoTime % 3600 / 60,
                                    mCurrentVideoTime % 60);
                        } else {
                            callTime = String.format(Locale.CHINA, "%02d:%02d",
                                    mCurrentVideoTime % 3600 / 60,
                                    mCurrentVideoTime % 60);
                        }
                        time.setText(callTime);
                        // A single toast warns when 30 seconds remain.
                        if (timeCount == 30) {
                            Toast.makeText(mContext, R
									.string.Arrive_Max_callTime,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
        // A new Timer per call; exitActivity cancels it with its task.
        mDowntimer = new Timer();
        mDowntimer.schedule(mTask, tickTime * 10, tickTime * 10);
    }

    /**
     * 网络电话Time
     */
    private void startRecordingVoiceTime() {
        // Voice calls do not record a last-call time on exit.
        LogUtils.e("记录网络电话的时间");
        isShowRandomCodeDialog = false;
        //重置静音和扬声器按钮状态
        voice_mute.setVisibility(View.VISIBLE);
        voice_mute.setSelected(true);
        voice_mute.performClick();

        voice_speaker.setVisibility(View.VISIBLE);
        voice_speaker.setSelected(true);
        voice_speaker.performClick();

        // Tick every 1000 ms; the value is shown through getFormatHMS as hours, minutes and
        // seconds.
        mTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        currentSecond++;
                        currentSecond = currentSecond + 1000;
                        time.setText(getFormatHMS(currentSecond));
                    }
                });
            }
        };
        mDowntimer = new Timer();
        mDowntimer.schedule(mTask, tickTime * 10, tickTime * 10);
    }

	/**
	 * Accepts only a non-null id equal to this call's channel; with a null field channel every
	 * event fails the check.
	 */
	private boolean isSameChannel(String channel) {
		log("应该的channel为：" + this.channel);
		log("实际的channel为：" + channel);
		if (channel != null && channel.equals(this.channel)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Can run more than once, for example from a callback and again from onDestroy; only finish is
	 * guarded by isFinishing.
	 */
	private void exitActivity() {
		if (mTask != null) {
			mTask.cancel();
		}
		if (mDowntimer != null) {
			mDowntimer.cancel();
		}

		// Stops local capture before leaving signaling and media, then clears both listeners so no
		// further events reach this activity during or after teardown.
		rtcEngine.stopAudioRecording();
		rtcEngine.stopPreview();
		signalManager.leaveChannel(channel, peer);
		signalManager.setSignalListener(null);
		mediaManager.setMediaListener(null);
		mediaManager.leaveChannel();
		// Logging out means the next call takes the login path in onCreate again.
		signalManager.loginOut();
		App.setIsVideoing(false);
		App.inVideoCalls(false);
        // Only set after an answered video call started; the holder id is read from holder here.
        if (isShowRandomCodeDialog) {
            App.AddLastCallTime(holder.getHolderId(), System.currentTimeMillis());
        }
		if (!isFinishing()) finish();
	}

	/**
	 * Removes both receivers and pending runnables before the final teardown, so no dial animation
	 * tick or unanswered-timeout can fire on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams
		.FLAG_KEEP_SCREEN_ON);
		unregisterReceiver(receiver);
		App.inVoiceCalls(false);
		unregisterReceiver(mReceiver);
		hungUpHandler.removeCallbacks(hungUpRunnable);
		dialAnimHandler.removeCallbacks(dialAnimRunnable);
		exitActivity();
	}

	private void log(String detail) {
		Log.e(TAG, detail);
	}

	/**
	 * Always logs; the on-screen text changes only when setLog turned logging on.
	 */
	private void setLogText(String desc) {
		log(desc);
		if (isLogOn) {
		logText.setText(desc);
		}
	}

	/**
	 * Toggles the selected state and icon; selected means the local audio stream is muted.
	 */
	public void onLocalAudioMuteClicked(View view) {
		ImageView v = (ImageView) view;
		if (v.isSelected()) {
			v.setSelected(false);
			v.setImageResource(R.drawable.btn_mute);
		} else {
			v.setImageResource(R.drawable.after_click_voice_mute);
			v.setSelected(true);
		}
		rtcEngine.muteLocalAudioStream(v.isSelected());
	}

	/**
	 * Toggles the selected state and icon; selected means speakerphone output is on.
	 */
	public void onSwitchSpeakerphoneClicked(View view) {
		ImageView v = (ImageView) view;
		if (v.isSelected()) {
			v.setImageResource(R.drawable.btn_speaker);
			v.setSelected(false);
		} else {
			v.setImageResource(R.drawable.after_click_speaker);
			v.setSelected(true);
		}
		rtcEngine.setEnableSpeakerphone(view.isSelected());
	}

    /**
     * 网络语音通话 时分秒
     *
     * @param currentTime 毫秒
     * @return format time
     */
    public static String getFormatHMS(long currentTime) {
        // Milliseconds to HH:mm:ss. Example: 3725000 ms gives 3725 s, so hour 1, minute 2, second
        // 5, "01:02:05".
        currentTime /= 1000;
        int second = (int) (currentTime % 60);
        int minute = (int) (currentTime % 3600 / 60);    // % 3600 是为了去掉小时，得到只是剩下分和秒的。
        int hour = (int) (currentTime / (60 * 60));
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

	/**
	 * Back does nothing, so the call can only be left through the end button or the teardown
	 * paths.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Retry counters start at 1, so a limit check of N allows N attempts in all.
	 */
	private int joinMediaCount = 1;
	private int loginCount = 1;
	private int joinSignalCount = 1;
	private int sendCount = 1;
	private static final int ANIM_DELAY = 500;
	/**
	 * Delay before exiting after a failure message, in milliseconds.
	 */
	private static final int EXIT_DELAY = 2000;
	/**
	 * Delay after the server response before joining signaling, also used between login retries.
	 */
	private static final int JOIN_DELAY = 3000;

	/**
	 * Plug state 1 turns speakerphone off; 0 and any other state turn it on.
	 */
	private class HeadSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// A missing "state" extra reads as 0, unplugged.
				int state = intent.getIntExtra("state", 0);
				switch (state) {
				case 0://拔出耳机
					rtcEngine.setEnableSpeakerphone(true);
					break;
				case 1://耳机接入
					rtcEngine.setEnableSpeakerphone(false);
					break;
				default:
					rtcEngine.setEnableSpeakerphone(true);
					break;
				}
			}
		}
	}
}
