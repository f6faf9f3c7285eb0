/*
 * Receives JPush broadcasts, reads each payload into a PushPacket, and routes it by its integer
 * cmd to system notifications, app broadcasts, activity launches and stored messages.
 * handleNotifyMessage picks one of three branches. The first is a known holder whose device type
 * App.hasMsg rejects; the second is cmd 2; the third covers all other cmds and then saves some
 * packets to the database. The three notifyToStartMain overloads all end in showNotification, with
 * a PendingIntent back to MainTabActivity and an id from createNotifyId. The alarm for cmds 14 and
 * 15 goes through playVoice, which checks the quiet-hours window and the loud-ring setting before
 * playing a raw sound on a background thread.
 */
package com.brasavel.capsule.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.SOSDialogActivity;
import com.brasavel.capsule.ui.SOSDialogNoAddressActivity;
import com.brasavel.capsule.ui.chat.AmrManager;
import com.brasavel.capsule.ui.video.IncomingActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.FileLogger;
import com.brasavel.utils.PushPacket;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.Utility;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state between messages: each broadcast is handled from the Intent extras, with App
 * flags and the database as the shared state it reads.
 */
public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = PushReceiver.class.getSimpleName();

	/**
	 * Base offset that createNotifyId adds into every notification id; changing it shifts the ids
	 * of all later notifications.
	 */
	public static int notifyId = 10;

	/**
	 * Fetched on the first onReceive of this instance; showNotification looks up its own manager
	 * instead.
	 */
	private NotificationManager nm;

	/**
	 * Chooses the handling by device type first and cmd second, so the same cmd (12, 14, 19) can
	 * act differently depending on which branch it lands in.
	 */
	private void handleNotifyMessage(Context context, Bundle bundle) {
		PushPacket pushPacket = PushPacket.fromBundle(bundle);
		int cmd = StringUtil.toInt(pushPacket.getProperty("cmd"), 0);
		FileLogger.e("推送cmd:" + cmd + ",data:" + pushPacket);

		// Falls back to the "from" property when "holderId" is absent; if neither gives a number,
		// holderId stays 0.
		long holderId = StringUtil.toLong(pushPacket.getProperty("holderId"), 0);
		if (holderId == 0) {
			holderId = StringUtil.toLong(pushPacket.getProperty("from"), 0);
		}
		// currentHolder is null when no stored holder matches, which sends every cmd except 2 to
		// the last branch.
		HolderBean currentHolder = DBAdapter.getHolderById(context, holderId);
		String holderName = pushPacket.getProperty("name");
		if (TextUtils.isEmpty(holderName) && null != currentHolder) {
			holderName = currentHolder.getHolderName();
		}
		
		// Only holders whose device type App.hasMsg rejects reach this switch; its default case
		// treats any unlisted cmd as a chat message.
		if (null != currentHolder
				&& (!App.hasMsg(currentHolder.getDevicetype()))) {
			LogUtils.e("智能设备推送消息处理");
			String notifyTile = pushPacket.getNoticeTitle();
			String notifyContent = pushPacket.getNoticeContent();
			switch (cmd) {
			// 位置信息
			case 12:
				// Passes type 0 rather than cmd, so the id is notifyId + holderId and the intent's
				// cmd extra is 0, while title and text still come from cmd 12.
				notifyToStartMain(context, 0,
						getNotifyTitle(context, cmd),
						getNotifyContent(context, cmd, holderName), holderId);
				Intent messageIntent = new Intent();
				messageIntent.setAction("refresh_position");
				messageIntent.putExtra("current_holder", currentHolder);
				context.sendBroadcast(messageIntent);
				break;

			// sos
			case 14:
				// The position refresh is broadcast before the sound and the dialog, so listeners
				// get the new location even if the activity launch is slow.
				Intent messageIntent1 = new Intent();
				messageIntent1.setAction("refresh_position");
				messageIntent1.putExtra("current_holder", currentHolder);
				context.sendBroadcast(messageIntent1);
				playVoice(context);
				Intent intent = new Intent(context,
						SOSDialogNoAddressActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("holderId", holderId);
				context.startActivity(intent);
				// 保存聊天消息
				AmrManager.getManager()
						.getChatMsgList(context, String.valueOf(holderId), true);
				break;

			// These cmds raise no notification here; they only refresh or reopen the device list.
			case 19:
			case 29:
			case 35:
				sendBroadcast2RefreshDeviceList(context);
				break;

			case 50:
				// Uses the (cmd, content, holderId) overload, so the title is the default string
				// from getNotifyTitle because 50 has no case there.
				notifyToStartMain(context, cmd, notifyContent, holderId);
				context.sendBroadcast(new Intent("refresh_record"));
				StartInComingActivity(0, context,
						pushPacket.getProperty("channel"),
						currentHolder.getImei());
				break;
			case 51:
				// Type 0 maps to the "cancel_video" action in CancelVideo; cmd 56 below passes 1
				// for "cancel_voice".
				CancelVideo(context, 0, pushPacket.getProperty("channel"),
						currentHolder.getImei());
				break;
			case 55:
				StartInComingActivity(1, context,
						pushPacket.getProperty("channel"),
						currentHolder.getImei());
				break;
			case 56:
				CancelVideo(context, 1, pushPacket.getProperty("channel"),
						currentHolder.getImei());
				break;

			default:
				// 保存聊天消息
				AmrManager.getManager()
						.getChatMsgList(context, String.valueOf(holderId), true);
				// Passes type 2, the same value as chat cmd 2, so a chat notification for this
				// holder replaces the previous one rather than stacking.
				notifyToStartMain(context, 2,
						notifyTile, notifyContent, holderId);
				MainTabActivity activity = (MainTabActivity) App
						.getActivity(MainTabActivity.class);
				// The empty branch skips the new-message mark only while the chat fragment is
				// showing this same holder; any other state sets tab 2 as new.
				if (null != activity && null != activity.getmCurrentHolder()
						&& activity.isChatFragmentVisibale()
						&& activity.getmCurrentHolder().getHolderId() == holderId) {
				} else {
					NotificationCenter.setTabNew(context, 2, true, holderId);
				}
				break;
			}

		} else if (cmd == 2) {
			// This overload takes holderName and formats it through getNotifyContent with cmd 2,
			// yielding the chat notice text.
			notifyToStartMain(context, cmd, holderId, holderName);
			MainTabActivity activity = (MainTabActivity) App
					.getActivity(MainTabActivity.class);
			if (null != activity && null != activity.getmCurrentHolder()
					&& activity.isChatFragmentVisibale()
					&& activity.getmCurrentHolder().getHolderId() == holderId) {
			} else {
				NotificationCenter.setTabNew(context, 2, true, holderId);
			}
			AmrManager.getManager()
					.getChatMsgList(context, String.valueOf(holderId), false);
		} else {
			// Built once for every cmd; cases whose text comes from another property ignore it.
			String notifyContent = getNotifyContent(context, cmd, holderName);
			switch (cmd) {
			case 1:
			case 25:
			case 27:
			case 28:
				// These cmds show the packet's raw "msg" property as the notification text.
				notifyToStartMain(context, cmd, pushPacket.getProperty("msg"),
						holderId);
				break;
			case 4:
				// The format string gets two arguments in order: the requester's mobile
				// ("frmobile") first, then the holder name.
				notifyToStartMain(
						context,
						cmd,
						String.format(context
								.getString(R.string.message_apply_attention_you),
								pushPacket.getProperty("frmobile"), holderName),
						holderId);
				break;
			case 5:
				notifyToStartMain(context, cmd, notifyContent, holderId);
				sendBroadcast2RefreshDeviceList(context);
				break;
			case 12:
				notifyToStartMain(context, cmd, notifyContent, holderId);
				Intent messageIntent = new Intent();
				messageIntent.setAction("refresh_position");
				messageIntent.putExtra("current_holder", currentHolder);
				context.sendBroadcast(messageIntent);
				break;
			case 13:
				notifyToStartMain(context, cmd, notifyContent, holderId);
				context.sendBroadcast(new Intent("refresh_record"));
				break;
			case 14:
				// Reuses messageIntent declared by case 12, since all cases share one switch
				// scope.
				messageIntent = new Intent();
				messageIntent.setAction("refresh_position");
				messageIntent.putExtra("current_holder", currentHolder);
				context.sendBroadcast(messageIntent);
				handleSos(context, pushPacket);
				break;
			case 15:
				// Plays the alarm before posting, with the same quiet-hours and mute checks as the
				// SOS path.
				playVoice(context);
				notifyToStartMain(context, cmd, notifyContent, holderId);
				break;
			case 17:
			case 21:
			case 23:
			case 26:
			case 52:
			case 53:
				notifyToStartMain(context, cmd, notifyContent, holderId);
				break;
			case 19:
				// Holder id -1 gives id 10 - 1 + 19 = 28, the same for every holder, so each new
				// cmd 19 notice replaces the last.
				notifyToStartMain(context, cmd, notifyContent, -1L);
				sendBroadcast2RefreshDeviceList(context);
				break;
			case 20:
			case 24:
				// Text is the packet's "address" property, with the title from getNotifyTitle's
				// default case.
				notifyToStartMain(context, cmd,
						pushPacket.getProperty("address"), holderId);
				break;
			case 22:
				FileLogger.e("收到推送：管理员同意关注," + cmd);
				notifyToStartMain(context, cmd, notifyContent, holderId);
				sendBroadcast2RefreshDeviceList(context);
				break;
			default:
				break;
			}
			
			// PushMessageData.isSaveMsg decides per cmd; saved packets also mark tab 1 as new for
			// this holder.
			if (PushMessageData.isSaveMsg(cmd)) {
				savePushPacket(context, cmd, pushPacket);

				NotificationCenter.setTabNew(context, 1, true, holderId);
			}
		}
		
	}

	/**
	 * When MainTabActivity is not the running activity, it is brought forward first; the broadcast
	 * is sent in both cases.
	 */
	private void sendBroadcast2RefreshDeviceList(Context context) {
		if (MainTabActivity.class.getName().equals(
				Utility.getRunningActivityName(context))) {
			context.sendBroadcast(new Intent("com.brasavel.capsule.REFRESH_DEVICE_LIST"));
		} else {
			Intent intent = new Intent(context, MainTabActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			context.startActivity(intent);
			context.sendBroadcast(new Intent("com.brasavel.capsule.REFRESH_DEVICE_LIST"));
		}

	}

	/**
	 * Title comes from getNotifyTitle(cmd) and content is used as given; the intent carries
	 * holderId and cmd for MainTabActivity to read.
	 */
	private void notifyToStartMain(Context context, int cmd, String content,
			long holderId) {

		Intent intent = new Intent(context, MainTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("holderId", holderId);
		intent.putExtra("cmd", cmd);
		showNotification(context, createNotifyId(holderId, cmd),
				getNotifyTitle(context, cmd), content, 0, intent);
	}

	/**
	 * Same as the overload above, but the caller supplies the title too.
	 */
	private void notifyToStartMain(Context context, int cmd, String title,
			String content, long holderId) {
		Intent intent = new Intent(context, MainTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("holderId", holderId);
		intent.putExtra("cmd", cmd);
		showNotification(context, createNotifyId(holderId, cmd),
				title, content, 0, intent);
	}
	
	/**
	 * Takes a holder name rather than finished text and builds both title and content from cmd.
	 */
	private void notifyToStartMain(Context context, int cmd, long holderId, String content) {
		Intent intent = new Intent(context, MainTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("holderId", holderId);
		intent.putExtra("cmd", cmd);
		showNotification(context, createNotifyId(holderId, cmd),
				getNotifyTitle(context, cmd), getNotifyContent(context, cmd, content), 0, intent);
	}

	/**
	 * Sum of base, holder and type, truncated to int: holder 7 with cmd 12 gives 10 + 7 + 12 = 29.
	 * Any other pair with the same sum reuses that id, and a notify with an existing id replaces
	 * the shown notification.
	 */
	private int createNotifyId(long holderId, int type) {
		return (int) (notifyId + holderId + type);
	}

	/**
	 * 播放声音
	 */
	private static void playVoice(Context context) {
		// Inside the quiet-hours window nothing plays. In loud mode the volume may be raised and
		// the sound plays even on a muted phone; otherwise it plays only when the phone is not
		// muted.
		if (!isNotPlayVoice(context)) {
			if (isVoice(context)) {
				LogUtils.d("静音播放SOS通知音");
				setVoice(context);
				playSOS(context);
			} else {
				LogUtils.d("播放SOS通知音");
				if (!CommonUtils.isPhoneMute(context)) {
					playSOS(context);
				}
			}
		}
	}

	/**
	 * Copies the SOS fields into a PushMessageData of type 14; "datatime" fills both the datatime
	 * and date fields, and missing numeric ids become 0.
	 */
	private static void handleSos(Context context, PushPacket pushPacket) {
		playVoice(context);
		Intent sosIntent = new Intent(context, SOSDialogActivity.class);
		sosIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sosIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		PushMessageData messageData = new PushMessageData();
		messageData.setType(14);
		messageData.setName(pushPacket.getProperty("name"));
		messageData.setAddress(pushPacket.getProperty("address"));
		messageData.setDatatime(pushPacket.getProperty("datatime"));
		messageData.setDate(pushPacket.getProperty("datatime"));
		messageData.setLatitude(pushPacket.getProperty("latitude"));
		messageData.setMessageId(StringUtil.toLong(pushPacket.getProperty("logMessageId"), 0));
		messageData.setLongitude(pushPacket.getProperty("longitude"));
		messageData.setHolderId(StringUtil.toLong(pushPacket.getProperty("holderId"), 0));
		bundle.putSerializable("messagedata", messageData);
		sosIntent.putExtras(bundle);
		context.startActivity(sosIntent);
	}

	/**
	 * resNotifyIcon is not read; the small icon is always the app's notification logo.
	 */
	private static void showNotification(Context context, int notifyId,
			String title, String newMessage, int resNotifyIcon, Intent intent) {
		
		// 创建notification对象
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.logo_notification);
		builder.setTicker(title);
		builder.setContentTitle(title);
		builder.setContentText(newMessage);
		builder.setWhen(System.currentTimeMillis());

		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setAutoCancel(true);
		builder.setOnlyAlertOnce(true);
		builder.setLights(Color.RED, 1, 1);

		// 创建PendingIntent，作为设置递交的参数
		PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The request code is the notification id, and FLAG_CANCEL_CURRENT replaces any earlier
		// PendingIntent with that code, so tapping opens with the newest holderId and cmd extras.
		builder.setContentIntent(contentIntent);

		Notification notification = null;
		// build() exists from API 16; older platforms use the deprecated getNotification().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();
		} else {
			notification = builder.getNotification(); /* 16之前执行新的notification的创建 */
		}
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notifyId, notification);

	}

	/**
	 * Maps packet properties onto a PushMessageData marked as pushed and unread, with the raw
	 * packet data as its message body.
	 */
	private static void savePushPacket(Context context, int type,
			PushPacket pushPacket) {
		PushMessageData data = new PushMessageData();

		data.setAddress(pushPacket.getProperty("address"));
		String datatime = pushPacket.getProperty("datatime");
		// With no "datatime" property, the current time formatted as yyyy-MM-dd HH:mm:ss is stored
		// instead.
		if (TextUtils.isEmpty(datatime)) {
			data.setDate(StringUtil.getFormatDate(System.currentTimeMillis(),
					"yyyy-MM-dd HH:mm:ss"));
		} else {
			data.setDate(datatime);
		}

		data.setLatitude(pushPacket.getProperty("latitude"));
		data.setLongitude(pushPacket.getProperty("longitude"));
		data.setName(pushPacket.getProperty("name"));
		data.setSim(pushPacket.getProperty("sim"));
		data.setAdminMobile(pushPacket.getProperty("frmobile"));
		data.setMemberMobile(pushPacket.getProperty("tomobile"));
		data.setHolderId(StringUtil.toLong(pushPacket.getProperty("holderId"), 0));
		data.setMessageId(StringUtil.toLong(pushPacket.getProperty("logMessageId"), 0));
		data.setTapeurl(pushPacket.getProperty("tapeurl"));
		data.setFullTapUrl(pushPacket.getProperty("fullTtapUrl"));
		data.setIspush(1);
		data.setIsRead(0);
		data.setType(type);
		data.setMsg(pushPacket.getData());

		// DBAdapter.isHasPushMessage filters duplicates, so a repeated push for the same message
		// is stored once.
		if (!DBAdapter.isHasPushMessage(context, data)) {
			DBAdapter.savePushData(context, data);
		}
	}

	/**
	 * Returns true when do-not-disturb is on and the current time falls inside the stored window
	 * "HH:mm-HH:mm". Only hour and minute are read from cal, so the one-day shift does not change
	 * the result.
	 */
	private static boolean isNotPlayVoice(Context context) {
		if (AppSetDB.isAppDisturb(context)) {
			Calendar cal = Calendar.getInstance();// 使用日历类
			cal.add(Calendar.DATE, 1);// 这里设置为当前日期的后一天
			String disturbTime = AppSetDB.getDisturbTime(context);
			String[] times = disturbTime.split("-");

			// A malformed window, such as one without exactly one "-", counts as not quiet, so the
			// sound still plays.
			if (times.length != 2) {
				return false;
			}
			int[] beginTime = createTimeArray(times[0]);
			int[] endTime = createTimeArray(times[1]);

			if (beginTime == null || endTime == null) {
				return false;
			}
			// Equal begin and end, such as "08:00-08:00", makes the whole day quiet.
			if (intEquals(beginTime, endTime)) {
				return true;
			}
			int[] nowTime = new int[] { cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE) };
			// Begin at or after end means the window spans midnight. For "22:00-07:00", 23:10
			// matches by being after begin and 06:30 by being before end; both ends are inclusive.
			if (compareTimeArray(beginTime, endTime)) {
				if (compareTimeArray(nowTime, beginTime)
						|| compareTimeArray(endTime, nowTime)) {
					return true;
				}
			} else {
				// A same-day window such as "09:00-17:00" requires now to lie between begin and
				// end.
				if (compareTimeArray(nowTime, beginTime)
						&& compareTimeArray(endTime, nowTime)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same reference, two nulls included, counts as equal; otherwise lengths and then each element
	 * are compared.
	 */
	public static boolean intEquals(int[] time1, int[] time2) {
		if (time1 == time2) {
			return true;
		}
		if (time1.length != time2.length) {
			return false;
		}
		for (int i = 0; i < time1.length; i++) {
			if (time1[i] != time2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * "08:05" splits into "08" and "05", one leading zero is dropped from each, and the result is
	 * [8, 5]; any input without exactly one ":" returns null.
	 */
	public static int[] createTimeArray(String time) {
		String[] times = time.split(":");
		if (times.length != 2) {
			return null;
		}
		int[] newTime = new int[2];
		// Parsing passes 0 as the fallback, so a part that is not a number becomes 0.
		if (times[0].startsWith("0")) {
			newTime[0] = StringUtil.toInt(times[0].substring(1,
					times[0].length()), 0);
		} else {
			newTime[0] = StringUtil.toInt(times[0], 0);
		}
		if (times[1].startsWith("0")) {
			newTime[1] = StringUtil.toInt(times[1].substring(1,
					times[1].length()), 0);
		} else {
			newTime[1] = StringUtil.toInt(times[1], 0);
		}
		return newTime;
	}

	/**
	 * True when time1 is at or after time2, comparing hours first and then minutes: [9,30] vs
	 * [9,15] gives true, [8,59] vs [9,0] gives false; a null array gives false.
	 */
	public static boolean compareTimeArray(int[] time1, int[] time2) {
		if (time1 != null && time2 != null) {
			if (time1[0] > time2[0]) {
				return true;
			} else if (time1[0] == time2[0]) {
				if (time1[1] >= time2[1]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 检查当前工作模式是否为大声
	 */
	private static boolean isVoice(Context context) {
		boolean isLoudVoiceMode = AppSetDB.isForeRing(context); // true 大声，
																// false 静音
		return isLoudVoiceMode;
	}

	/**
	 * 设置为常规（大声）模式
	 */
	private static void setVoice(Context context) {
		AudioManager audioMgr = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioMgr
				.getStreamMaxVolume(AudioManager.STREAM_RING);
		int currVolume = audioMgr
				.getStreamVolume(AudioManager.STREAM_RING);
		int musicVolume = audioMgr
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		LogUtils.d("当前声音：" + currVolume + "最大声音：" + maxVolume);
		// A silent phone (ring volume 0) or a muted music stream raises the music stream, which
		// playSOS uses, to the ring stream's maximum.
		if (currVolume == 0 || musicVolume == 0) {
			audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
		}
	}

	/**
	 * Runs on a new thread because of the half-second sleep; each call creates its own SoundPool.
	 */
	private static void playSOS(final Context context) {
		Thread thread = new Thread(new Runnable()

		{
			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public void run() {

				// Up to 10 streams on the music stream, the stream setVoice may raise.
				SoundPool pool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
				pool.load(context, R.raw.cs_alarm, 1);

				try {
					// Gives the asynchronous load time to finish before play; play does nothing if
					// the sample is not ready.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Sound id 1 is the first sample loaded into this new pool; loop 2 plays it three
				// times at full left and right volume and normal rate.
				pool.play(1, 1, 1, 1, 2, 1);

			}
		});
		thread.start();

	}

	/**
	 * Removes '-', whitespace and ':' and compares the digits as longs, so "12:30" lies between
	 * "12:00" and "13:00" (1230 within 1200..1300). Both bounds are inclusive, and a string left
	 * without digits throws NumberFormatException.
	 */
	public static boolean between(String value, String start, String end) {
		long currentTime = Long.valueOf(value.replaceAll("[-\\s:]", ""));
		long time1 = Long.valueOf(start.replaceAll("[-\\s:]", ""));
		long time2 = Long.valueOf(end.replaceAll("[-\\s:]", ""));
		return currentTime >= time1 && time2 >= currentTime;
	}

	/**
	 * Clears every notification this app posted, including those from showNotification.
	 */
	public static void cancelAll(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	/**
	 * Types without a case, including 0 and 50, get the notification_move_switch title.
	 */
	private static String getNotifyTitle(Context context, int type) {
		switch (type) {
		case 2:
			return context.getString(R.string.voice_chat);
		case 17:
			return context.getString(R.string.message_type_elect);
		case 4:
			return context.getString(R.string.message_type_apply_attention);
		case 5:
			return context.getString(R.string.invite_focused);
		case 52:
			return context.getString(R.string.message_type_pic_uploaded);
		case 53:
			return context.getString(R.string.message_type_fallen_off);
		case 12:
			return context.getString(R.string.message_track_locaiton);
		case 13:
			return context.getString(R.string.message_record);
		case 14:
			return context.getString(R.string.message_type_sos);
		case 15:
			return context.getString(R.string.message_type_fence);
		default:
			return context.getString(R.string.notification_move_switch);
		}
	}

	/**
	 * Formats the holder name into a per-type template. Types 15, 21, 22 and 23 use fixed text,
	 * and any unlisted type returns holderName itself.
	 */
	private static String getNotifyContent(Context context, int type,
			String holderName) {
		String greeting = holderName;
		switch (type) {
		case 2:
			greeting = String.format(
					context.getString(R.string.chat_message_notice), holderName);
			break;
		case 5:
			greeting = String.format(
					context.getString(R.string.message_apply_you), holderName);
			break;
		case 17:
			greeting = String.format(
					context.getString(R.string.message_electricity_shortage),
					holderName);
			break;
		case 19:
			greeting = String.format(
					context.getString(R.string.message_frie_attention),
					holderName);
			break;
		case 25:
			greeting = String.format(
					context.getString(R.string.message_call_location),
					holderName);
			break;
		case 26:
			greeting = String.format(
					context.getString(R.string.message_no_power), holderName);
			break;
		case 52:
			greeting = String.format(
					context.getString(R.string.message_pic_upload), holderName);
			break;
		case 53:
			greeting = String.format(
					context.getString(R.string.message_fall_off), holderName);
			break;
		case 12:
			greeting = String.format(
					context.getString(R.string.message_location), holderName);
			break;
		case 13:
			greeting = String.format(
					context.getString(R.string.message_record_message),
					holderName);
			break;
		case 14:
			greeting = String.format(
					context.getString(R.string.message_send_sos), holderName);
			break;
		case 15:
			greeting = context.getString(R.string.message_dence);
			break;
		case 21:
			greeting = context.getResources().getString(
					R.string.message_phone_money);
			break;
		case 22:
			greeting = context.getResources().getString(
					R.string.message_admin_agree);
			break;
		case 23:
			greeting = context.getResources().getString(
					R.string.message_admin_refuse);
			break;
		default:
			break;
		}
		return greeting;

	}

	/**
	 * Packet handling runs first for any broadcast carrying the JPush extra; the action checks
	 * after it only log.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (nm == null) {
			nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Bundle bundle = intent.getExtras();
		// getExtras() can return null, and this line dereferences it directly. Packet handling
		// runs before the action chain below and is skipped for an opened notification.
		if (bundle.get("cn.jpush.android.EXTRA") != null
				&& !JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			handleNotifyMessage(context, bundle);
		}

		// Each branch only logs; no action leads to further work here.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			Log.i(TAG, "JPush用户注册成功");

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			Log.i(TAG, "接受到推送下来的自定义消息");

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			Log.i(TAG, "接受到推送下来的通知");

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.i(TAG, "用户点击打开了通知");

		} else {
			Log.i(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * Logs the notification title, alert text and extras JSON from the bundle.
	 */
	private void receivingNotification(Context context, Bundle bundle) {
		String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		Log.i(TAG, " title : " + title);
		String message = bundle.getString(JPushInterface.EXTRA_ALERT);
		Log.i(TAG, "message : " + message);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Log.i(TAG, "extras : " + extras);
	}

	/**
	 * Parses the extras as JSON and reads "myKey"; non-JSON extras are logged and the method
	 * returns.
	 */
	private void openNotification(Context context, Bundle bundle) {
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		try {
			JSONObject extrasJson = new JSONObject(extras);
			String myKey = extrasJson.optString("myKey");

		} catch (Exception e) {
			Log.i(TAG, "Unexpected: extras is not a valid json", e);
			return;
		}
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		// Reads each key with the type it is stored as: int for the notification id, boolean for
		// the connection change, expanded JSON pairs for the extras, and string for the rest.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				if (TextUtils.isEmpty(bundle
						.getString(JPushInterface.EXTRA_EXTRA))) {
					Log.i(TAG, "This message has no Extra data");
					continue;
				}

				try {
					JSONObject json = new JSONObject(
							bundle.getString(JPushInterface.EXTRA_EXTRA));
					Iterator<String> it = json.keys();

					while (it.hasNext()) {
						String myKey = it.next().toString();
						sb.append("\nkey:" + key + ", value: [" + myKey + " - "
								+ json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					Log.e(TAG, "Get message extra JSON error!");
				}

			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	private static void StartInComingActivity(int isVoice, Context context,
			String channel, String peerUin) {
		Log.e("PushPublicUtils", String.valueOf(channel));
		// Opens the incoming screen only when no call, voice or video flag in App is set and a
		// channel is present; otherwise the push is dropped without notice.
		if (!App.isInVideoCalls() && !App.isInVoice() && !App.isInVoiceCalls()
				&& !App.isVideoing() && !App.isVoiceing()
				&& !TextUtils.isEmpty(channel)) {
			Intent i = new Intent();
			i.setClass(context, IncomingActivity.class);
			i.putExtra("channel", channel);
			i.putExtra("invitee", peerUin);
			// TYPE is 0 for cmd 50 and 1 for cmd 55, and the holder's IMEI is passed as the
			// invitee.
			i.putExtra("TYPE", isVoice);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	private static void CancelVideo(Context context, int type, String channel,
			String peerUin) {
		// With no video or voice session active there is nothing to cancel, so no broadcast is
		// sent.
		if (!App.isVideoing() && !App.isVoiceing()) {
			return;
		}
		Intent i = new Intent();
		if (type == 0)
			i.setAction("cancel_video");
		else
			i.setAction("cancel_voice");
		i.putExtra("channel", channel);
		i.putExtra("imei", peerUin);
		context.sendBroadcast(i);
	}
}
