/*
 * Turns a push payload, given as a string map, into the app's reaction: a system notification,
 * broadcasts that make open screens refresh, a started call or SOS screen, or a stored record.
 * handleChatMsg reads cmd and the holder id, looks up the holder, and takes one of two dispatch
 * paths depending on whether the holder is absent or App.hasMsg accepts its device type. Every
 * notification goes through notifyToStartMain or notifyToShortMessage into showNotification, with
 * ids from createNotifyId. The alarm sound runs through playVoice, which checks the quiet-hours
 * window (isNotPlayVoice with the time-array helpers) and the forced-ring setting before playSOS.
 * The public notifyId field is shared state that offsets every notification id.
 */
package com.brasavel.utils;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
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
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.SOSDialogActivity;
import com.brasavel.capsule.ui.SOSDialogNoAddressActivity;
import com.brasavel.capsule.ui.chat.AmrManager;
import com.brasavel.capsule.ui.setting.watch.ShortMessageActivity;
import com.brasavel.capsule.ui.video.IncomingActivity;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsgUtils {

	private static final String TAG = PushMsgUtils.class.getName();

	/**
	 * Base added to every notification id by createNotifyId; because it is public and mutable,
	 * changing it shifts every id made afterwards.
	 */
	public static int notifyId = 10;

	/**
	 * Entry point for one push; tempMap must not be null. The 0 passed to StringUtil is the
	 * fallback for both cmd and holder id.
	 */
	public static void handleChatMsg(Context context,
			Map<String, String> tempMap) {

		int cmd = StringUtil.toInt(tempMap.get("cmd"), 0);
		long holderId = StringUtil.toLong(
				tempMap.get("holderId"), 0);
		// Payloads without holderId fall back to from_key, so either key identifies the holder; if
		// neither gives a value the id stays 0.
		if (holderId == 0) {
			holderId = StringUtil.toLong(tempMap.get("from_key"),
					0);
		}
		// chat may be null when no stored holder matches, and the test below then sends the push
		// down the first path.
		HolderBean chat = DBAdapter.getHolderById(context,
				holderId);
		String noteTitle = null;
		String noteMessage = null;

		String note = tempMap.get("notification");
		if (note != null) {

			JSONObject json;
			// Bad JSON or a missing title or body key stops parsing, so the notification is still
			// shown, possibly without text.
			try {
				json = new JSONObject(note);
				String sound = json.optString("sound");
				noteTitle = json.getString("title");
				noteMessage = json.getString("body");

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		String holderName = tempMap.get("name");
		if (TextUtils.isEmpty(holderName) && chat != null) {
			holderName = chat.getHolderName();
		}

		// Two dispatch tables: this first one when the holder is unknown or App.hasMsg accepts its
		// device type, the one after this block otherwise. The same cmd can act differently on
		// each path, e.g. 12 is notified with its own cmd here but with cmd 0 below.
		if (chat == null || App.hasMsg(chat.getDevicetype())) {
			// Chat message: notify, flag the chat tab unless this exact holder's chat is on
			// screen, then reload the chat list. The early return means cmd 2 never reaches
			// savePushPacket.
			if (cmd == 2) {
				notifyToStartMain(context, cmd, noteTitle, noteMessage, holderId);
				MainTabActivity mainActivity = (MainTabActivity) App
						.getActivity(MainTabActivity.class);
				if (mainActivity == null || mainActivity.getmCurrentHolder() == null
						|| !mainActivity.isChatFragmentVisibale()
						|| mainActivity.getmCurrentHolder().getHolderId()!=holderId) {
					NotificationCenter.setTabNew(context, 2,
							true,holderId);
				}
				AmrManager.getManager().getChatMsgList(context,String.valueOf(holderId), false);
				return;
			}
			switch (cmd) {
			case 1:
			case 4:
			case 17:
			case 52:
			case 53:
				notifyToStartMain(context, cmd, noteTitle, noteMessage,
						holderId);
				break;
			case 5:
				notifyToStartMain(context, cmd, noteTitle, noteMessage,
						holderId);
				sendBroadcast2RefreshDeviceList(context);
				break;
			case 12:
				notifyToStartMain(context, cmd, noteTitle, noteMessage,
						holderId);
				Intent intent1 = new Intent();
				intent1.setAction("refresh_position");
				intent1.putExtra("current_holder", chat);
				context.sendBroadcast(intent1);
				break;
			case 13:
				notifyToStartMain(context, cmd, noteTitle, noteMessage,
						holderId);
				context.sendBroadcast(new Intent("refresh_record"));
				break;
			case 14:
				Intent locIntent = new Intent();
				locIntent.setAction("refresh_position");
				locIntent.putExtra("current_holder", chat);
				context.sendBroadcast(locIntent);
				// SOS: the position refresh goes out before the dialog starts, and no notification
				// is posted for cmd 14 on this path.
				handleSos(context, tempMap);
				break;
			case 15:
				playVoice(context);
				notifyToStartMain(context, cmd, noteTitle, noteMessage,
						holderId);
				break;
			case 19:
				// Posted with holder id -1, so with notifyId 10 its notification id is 10 - 1 + 19
				// = 28 whatever the holder, and the tap intent carries holderId -1.
				notifyToStartMain(context, cmd, noteTitle, noteMessage, -1);
				sendBroadcast2RefreshDeviceList(context);
				break;
			case 20:
			case 24:
				notifyToStartMain(context, cmd, noteTitle, noteMessage,
						holderId);
				break;
			case 21:
				notifyToStartMain(context, cmd, noteTitle, noteMessage,
						holderId);
				break;
			case 22:
				FileLogger.e("\u6536\u5230\u63a8\u9001\uff1a\u7ba1\u7406\u5458\u540c\u610f\u5173\u6ce8,"+cmd);
				notifyToStartMain(context, cmd, noteTitle, noteMessage, holderId);
				sendBroadcast2RefreshDeviceList(context);
				break;
			case 23:
				notifyToStartMain(context, cmd, noteTitle, noteMessage,
						holderId);
				break;
			case 25:
			case 26:
			case 27:
			case 28:
				notifyToStartMain(context, cmd, noteTitle, noteMessage,
						holderId);
				break;

			default:
				break;
			}
			// Reached for every cmd except 2, so any kind PushMessageData.isSaveMsg accepts is
			// stored and marks tab 1 even when the switch did nothing for it.
			if (PushMessageData.isSaveMsg(cmd)) {
				savePushPacket(context, cmd, tempMap, noteMessage);
				NotificationCenter.setTabNew(context, 1,
						true,holderId);
			}
			return;
		}

		// Here cmd 12 is posted with cmd 0, giving id 10 + holderId and a tap intent whose cmd
		// extra is 0.
		if (cmd == 12) {
			notifyToStartMain(context, 0, noteTitle, noteMessage,
					holderId);
			Intent intent1 = new Intent();
			intent1.setAction("refresh_position");
			intent1.putExtra("current_holder", chat);
			context.sendBroadcast(intent1);
		} else if (cmd == 14) {
			Intent locIntent = new Intent();
			locIntent.setAction("refresh_position");
			locIntent.putExtra("current_holder", chat);
			context.sendBroadcast(locIntent);
			// Unlike handleSos, this opens the no-address dialog with only the holder id and
			// reloads the chat list with true.
			playVoice(context);

			Intent intent2 = new Intent(context,
					SOSDialogNoAddressActivity.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent2.putExtra("holderId", holderId);
			context.startActivity(intent2);
			AmrManager.getManager().getChatMsgList(context,String.valueOf(holderId), true);
		} else if (cmd == 19 || cmd == 29 || cmd == 35) {
			sendBroadcast2RefreshDeviceList(context);
		} else if (cmd == 50) {
			// cmd 50 and 51 are the video pair (type 0), 55 and 56 the voice pair (type 1); the
			// channel key carries the call's group id.
			context.sendBroadcast(new Intent(
					"incoming_video"));
			StartInComingActivity(0, context,
					tempMap.get("channel"),
					chat.getImei());
		} else if (cmd == 51) {
			CancelVideo(context, 0,
					tempMap.get("channel"),
					chat.getImei());
		} else if (cmd == 55) {
			StartInComingActivity(1, context,
					tempMap.get("channel"),
					chat.getImei());
		} else if (cmd == 56) {
			CancelVideo(context, 1,
					tempMap.get("channel"),
					chat.getImei());
		} else if (cmd == 57) {
			// Short messages are notified only for a positive holder id; otherwise cmd 57 is
			// dropped without any action.
			if (holderId > 0) {
				notifyToShortMessage(context, cmd, noteTitle, noteMessage,holderId);
				NotificationCenter.setShortMessageUnRedFlag(context, 57, true,holderId);
			}
		} else {
			// 其余推送按聊天消息处理
			AmrManager.getManager().getChatMsgList(context,String.valueOf(holderId), true);
			// Posted with cmd 2 whatever the incoming cmd, so all such pushes from one holder
			// share id 10 + holderId + 2 and replace each other.
			notifyToStartMain(context, 2, noteTitle, noteMessage, holderId);
			MainTabActivity mainActivity = (MainTabActivity) App
					.getActivity(MainTabActivity.class);
			if (mainActivity == null || mainActivity.getmCurrentHolder() == null
					|| !mainActivity.isChatFragmentVisibale()
					|| mainActivity.getmCurrentHolder().getHolderId()!=holderId) {
				NotificationCenter.setTabNew(context, 2,
						true,holderId);
			}
		}
	}

	/**
	 * Brings MainTabActivity forward when it is not the running activity, then broadcasts the
	 * refresh in both cases so the device list reloads.
	 */
	private static void sendBroadcast2RefreshDeviceList(Context context) {
		String className = Utility.getRunningActivityName(context);
		if (MainTabActivity.class.getName().equals(className)) {
			context.sendBroadcast(new Intent(
					"com.brasavel.capsule.REFRESH_DEVICE_LIST"));
		} else {
			Intent intent = new Intent(context, MainTabActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			context.startActivity(intent);
			context.sendBroadcast(new Intent(
					"com.brasavel.capsule.REFRESH_DEVICE_LIST"));
		}
	}

	/**
	 * 通知到主界面
	 * 
	 * @param context
	 * @param cmd
	 * @param noteTitle
	 * @param noteMessage
	 * @param holderId
	 */
	private static void notifyToStartMain(Context context, int cmd,
			String noteTitle, String noteMessage, long holderId) {
		// setFlags on the next line replaces BROUGHT_TO_FRONT, leaving SINGLE_TOP;
		// showNotification then adds CLEAR_TOP.
		Intent intent = new Intent(context, MainTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("holderId", holderId);
		intent.putExtra("cmd",cmd);
		showNotification(context, createNotifyId(holderId, cmd), noteTitle,
				noteMessage, 0, intent);
	}

	/**
	 * 通知到短消息界面
	 * 
	 * @param context
	 * @param cmd
	 * @param noteTitle
	 * @param noteMessage
	 * @param holderId
	 */
	private static void notifyToShortMessage(Context context, int cmd,
			String noteTitle, String noteMessage, long holderId) {
		// After setFlags and the following addFlags the intent carries SINGLE_TOP and NEW_TASK,
		// plus CLEAR_TOP from showNotification.
		Intent intent = new Intent(context, ShortMessageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("holderId", holderId);
		showNotification(context, createNotifyId(holderId, cmd), noteTitle,
				noteMessage, 0, intent);
	}

	/**
	 * Adds notifyId, holder id and cmd, then casts to int, keeping the low 32 bits. With notifyId
	 * 10, holder 5 and cmd 2 the id is 17; holder 6 with cmd 1 also gives 17, and then the later
	 * notification replaces the earlier one.
	 */
	private static int createNotifyId(long holderid, int cmd) {

		return (int) (PushMsgUtils.notifyId + holderid + cmd);

	}

	/**
	 * 播放声音
	 * 
	 * @param context
	 */
	private static void playVoice(Context context) {
		// Quiet hours take precedence: inside the window nothing plays, even when forced ringing
		// is on.
		if (isNotPlayVoice(context)) {
			return;
		}
		// Forced ringing raises the volume first and plays even on a muted phone; without it a
		// muted phone gets no sound.
		if (isVoice(context)) {
			LogUtils.d("\u9759\u97f3\u64ad\u653eSOS\u901a\u77e5\u97f3");
			setVoice(context);
			playSOS(context);

		} else {
			LogUtils.d("\u64ad\u653eSOS\u901a\u77e5\u97f3");
			if (CommonUtils.isPhoneMute(context)) {
				return;
			}
			playSOS(context);
		}
	}

	/**
	 * 处理sos推送
	 * 
	 * @param context
	 * @param tempMap
	 */
	private static void handleSos(Context context,
			Map<String, String> tempMap) {
		// Sound starts before the dialog. holderId is read only from the holderId key, without the
		// from_key fallback handleChatMsg uses.
		playVoice(context);
		Intent intent = new Intent(context, SOSDialogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle bundle = new Bundle();
		PushMessageData pushMessageData = new PushMessageData();
		pushMessageData.setType(14);
		pushMessageData.setName(tempMap.get("name"));
		pushMessageData.setAddress(tempMap.get("address"));
		pushMessageData
				.setDatatime(tempMap.get("datatime"));
		// datatime fills both the datatime and the date field of the record.
		pushMessageData.setDate(tempMap.get("datatime"));
		pushMessageData.setLatitude(tempMap
				.get("latitude"));

		long messageId = StringUtil.toLong(
				tempMap.get("logMessageId"), 0);
		pushMessageData.setMessageId(messageId);
		pushMessageData.setLongitude(tempMap
				.get("longitude"));

		long holderId = StringUtil.toLong(
				tempMap.get("holderId"), 0);
		pushMessageData.setHolderId(holderId);

		bundle.putSerializable("messagedata", pushMessageData);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Posts under the given id, which is also the request code, so only a notification with the
	 * same id replaces an earlier one.
	 */
	private static void showNotification(Context context, int id,
			String title,String content, int type, Intent intent) {
		// CLEAR_TOP is added here for both notify helpers. FLAG_ONE_SHOT lets the pending intent
		// fire once, and FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with
		// the same request code.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id,
				intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		String channelId = context.getString(R.string.default_notification_channel_id);

		Uri defSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,channelId)
				.setSmallIcon(R.drawable.logo)
				.setContentTitle(title)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setContentText(content)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setLights(Color.RED,1,1)
				.setOnlyAlertOnce(true)
				.setSound(defSoundUri)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8.0 and later drop notifications that have no channel. The channel is named
		// after its id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not change its importance, so
			// IMPORTANCE_DEFAULT applies only when the channel is first created.
			NotificationChannel mChannel = new NotificationChannel(channelId,channelId,NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(mChannel);
		}
		notificationManager.notify(id,mBuilder.build());
	}

	/**
	 * Builds a record from the payload and writes it only when DBAdapter.isHasPushMessage finds no
	 * match, so a repeated push is stored once; msg is the notification body and may be null.
	 */
	private static void savePushPacket(Context context, int type,
			Map<String, String> tempMap, String msg) {

		PushMessageData message = new PushMessageData();
		message.setAddress(tempMap
				.get("address"));
		String datatime = tempMap
				.get("datatime");
		// A missing or empty datatime is replaced by the current time in yyyy-MM-dd HH:mm:ss form.
		if(TextUtils.isEmpty(datatime)) {
			message.setDate(StringUtil.getFormatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"));
		} else {
			message.setDate(datatime);
		}
		message.setLatitude(tempMap
				.get("latitude"));
		message.setLongitude(tempMap
				.get("longitude"));
		message.setName(tempMap.get("name"));
		message.setSim(tempMap.get("sim"));
		message.setAdminMobile(tempMap
				.get("frmobile"));
		message.setMemberMobile(tempMap
				.get("tomobile"));

		message.setHolderId(StringUtil.toLong(tempMap
				.get("holderId"), 0));
		message.setMessageId(StringUtil.toLong(tempMap
				.get("logMessageId"), 0));
		message.setTapeurl(tempMap
				.get("tapeurl"));
		message.setFullTapUrl(tempMap
				.get("fullTtapUrl"));

		// Saved records start as pushed and unread.
		message.setIspush(1);
		message.setIsRead(0);
		message.setType(type);
		message.setMsg(msg);
		if (!DBAdapter.isHasPushMessage(context, message)) {
			DBAdapter.savePushData(context, message);
		}
	}

	/**
	 * 判断是否处于免打扰时段
	 * 
	 * @return
	 */
	private static boolean isNotPlayVoice(Context context) {
		// Returns true only when do-not-disturb is on and the current time lies in the stored
		// start-end window. A window that '-' does not split into exactly two parts, or a part
		// that is not of the form H:M, gives false.
		boolean isNotPlay = false;
		if (!AppSetDB.isAppDisturb(context)) {
			return false;
		}
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, 1);
		String timeStr = AppSetDB.getDisturbTime(context);
		String[] startEndTime = timeStr.split("-");
		if (startEndTime.length != 2) {
			isNotPlay = false;
		} else {
			int[] startTime = createTimeArray(startEndTime[0]);
			int[] endTime = createTimeArray(startEndTime[1]);
			if (startTime == null || endTime == null) {
				return false;
			}
			// Equal start and end means the whole day is quiet.
			if (intEquals(startTime, endTime)) {
				return true;
			}
			int[] currentTime = new int[] { date.get(Calendar.HOUR_OF_DAY),
					date.get(Calendar.MINUTE) };
			// Start at or after end means the window crosses midnight. For 22:00-07:00, 23:00 is
			// quiet because it is at or after start, and 06:30 because it is at or before end. For
			// 12:00-14:00 both tests must hold, so 13:00 is quiet and 15:00 is not. Both ends are
			// inclusive.
			if (compareTimeArray(startTime, endTime)) {
				if (compareTimeArray(currentTime, startTime)
						|| compareTimeArray(endTime, currentTime)) {
					return true;
				}
			} else {
				if (compareTimeArray(currentTime, startTime)
						&& compareTimeArray(endTime, currentTime)) {
					return true;
				}
			}
		}

		return isNotPlay;
	}

	/**
	 * The same reference counts as equal; otherwise the lengths and each element must match.
	 */
	public static boolean intEquals(int[] a, int[] a2) {
		if (a == a2)
			return true;
		if (a.length != a2.length)
			return false;

		for (int i = 0; i < a.length; i++)
			if (a[i] != a2[i])
				return false;
		return true;
	}

	/**
	 * Splits H:M at the colon and returns null unless there are exactly two parts. One leading
	 * zero is stripped before parsing, so "07:05" gives {7, 5} and "00" becomes "0"; 0 is the
	 * fallback passed to StringUtil.toInt.
	 */
	public static int[] createTimeArray(String time) {
		String[] times = time.split(":");
		if (times.length != 2) {
			return null;
		}
		int[] intTimes = new int[2];
		if (times[0].startsWith("0")) {
			intTimes[0] = StringUtil.toInt(
					times[0].substring(1, times[0].length()), 0);
		} else {
			intTimes[0] = StringUtil.toInt(times[0], 0);
		}
		if (times[1].startsWith("0")) {
			intTimes[1] = StringUtil.toInt(
					times[1].substring(1, times[1].length()), 0);
		} else {
			intTimes[1] = StringUtil.toInt(times[1], 0);
		}
		return intTimes;
	}

	/**
	 * first >= second 返回true
	 * 
	 * @return
	 */
	public static boolean compareTimeArray(int[] first, int[] second) {
		// Compares the hour first and the minute only on equal hours; {9, 30} against {9, 30} is
		// true, {8, 59} against {9, 0} is false.
		if (first == null || second == null) {
			return false;
		}
		if (first[0] > second[0]) {
			return true;
		}
		if (first[0] == second[0]) {
			if (first[1] >= second[1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否强制响铃
	 * 
	 * @param context
	 * @return
	 */
	private static boolean isVoice(Context context) {
		return AppSetDB.isForeRing(context);
	}

	/**
	 * 静音情况下，强制设置声音，确保报警声音的播放
	 */
	@SuppressWarnings("deprecation")
	private static void setVoice(Context context) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_RING);
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_RING);
		int musicVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		LogUtils.d("\u5f53\u524d\u58f0\u97f3\uff1a" + currentVolume + "\u6700\u5927\u58f0\u97f3\uff1a" + maxVolume);
		// A silent phone (ring volume 0) or a muted music stream raises the music stream, which
		// playSOS uses, to the ring stream's maximum; the two streams may have different scales.
		if (currentVolume == 0 || musicVolume == 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
					0);
		}
	}

	/**
	 * Each call starts a new thread with its own SoundPool on the music stream, the stream
	 * setVoice raises.
	 */
	private static void playSOS(final Context context) {
		new Thread(new Runnable() {
			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@SuppressWarnings("deprecation")
			public void run() {
				SoundPool sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
				sp.load(context, R.raw.cs_alarm, 1);
				try {
					// The 500 ms wait gives the asynchronous load time to finish, since play
					// yields no stream for a sound not yet loaded; the loop argument 3 repeats the
					// clip three times after the first, four plays in all.
					Thread.sleep(500l);
					// 新建的SoundPool中第一个加载的声音id为1
					sp.play(1, 1, 1, 1, 3, 1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Removes dashes, whitespace and colons and compares the remaining digits as longs, both
	 * bounds inclusive: 12:30 against 12:00 and 13:00 becomes 1230 between 1200 and 1300, so true.
	 * The three strings must share one format to order correctly, and leftover non-digits make
	 * Long.valueOf throw NumberFormatException.
	 */
	public static boolean between(String value, String startTime, String endTime) {
		value = value.replaceAll("[-\\s:]", "");
		startTime = startTime.replaceAll("[-\\s:]", "");
		endTime = endTime.replaceAll("[-\\s:]", "");
		long now = Long.valueOf(value);
		long start = Long.valueOf(startTime);
		long end = Long.valueOf(endTime);
		return now >= start && end >= now;
	}

	// 解析推送内容
	private static String printBundle(Bundle bundle) {
		// Reads each key with the getter its type needs: the notification id as int, the
		// connection flag as boolean, EXTRA expanded to one line per JSON key, and the rest as
		// strings. An empty EXTRA is logged and skipped; bad EXTRA JSON is logged and adds
		// nothing.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {

			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
					Log.i(TAG, "This message has no Extra data");
					continue;
				}

				try {
					JSONObject json = new JSONObject(
							bundle.getString(JPushInterface.EXTRA_EXTRA));
					Iterator<String> it = json.keys();

					while (it.hasNext()) {
						String myKey = it.next().toString();
						sb.append("\nkey:" + key + ", value: [" + myKey
								+ " - " + json.optString(myKey) + "]");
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

	private static void StartInComingActivity(int type, Context context,
			String groupId, String devImei) {
		// No incoming screen while any call or voice session is marked active, nor when the
		// channel is missing or empty.
		if (App.isInVideoCalls() || App.isInVoice()
				|| App.isInVoiceCalls() || App.isVideoing()
				|| App.isVoiceing()) {
			return;
		}

		if (groupId == null || "".equals(groupId)) {
			return;
		}

		Intent tent = new Intent();
		tent.setClass(context, IncomingActivity.class);
		tent.putExtra("channel", groupId);
		tent.putExtra("invitee", devImei);
		// TYPE is 0 for cmd 50 and 1 for cmd 55.
		tent.putExtra("TYPE", type);
		tent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(tent);
	}

	// type: 0 视频, 其他 语音
	private static void CancelVideo(Context context, int type, String groupId,
			String devImei) {
		// The cancel broadcast goes out only while a video or voice session is running; otherwise
		// the cancel push has no effect.
		if (App.isVideoing() || App.isVoiceing()) {

			Intent intent = new Intent();
			if (type == 0) {
				intent.setAction("cancel_video");
			} else {
				intent.setAction("cancel_voice");
			}
			intent.putExtra("channel", groupId);
			intent.putExtra("imei", devImei);
			context.sendBroadcast(intent);
		}
	}
}
