/*
 * Downloads an APK from a URL given in the start intent, shows its progress in a notification and,
 * once the stream ends, opens the system installer for it. onStartCommand starts a worker thread
 * that streams the file to external storage and posts DOWNLOAD and DOWNLOAD_FINISH messages to
 * mHandler. The handler redraws the notification for each DOWNLOAD and, on DOWNLOAD_FINISH,
 * cancels it and calls installApk. The worker and handler share progress and mSavePath.
 * App.isDownload is set while progress messages arrive and cleared when the download finishes.
 */
package com.brasavel.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainTabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * 
 * @ClassName: DownloadService
 * @Description: 下载应用版本
 */
public class DownloadService extends Service {
	/* 下载保存路径 */
	private String mSavePath;
	/* 记录进度条数量 */
	private int progress;
	/* 是否取消更新 */
	private boolean cancelUpdate = false;
	private String apkName = "Capsule.apk";
	/**
	 * Message codes the worker thread sends to mHandler: DOWNLOAD after each read, DOWNLOAD_FINISH
	 * once a read returns no data.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	
	public static final int down_notification_id = 10;

	NotificationManager nm;
	Notification notification;

	private String downloadUrl;

	@Override
	public void onCreate() {

		// 获取apk存储的外部路径
		mSavePath = getDownloadDir(this);
		super.onCreate();
	}

	/**
	 * The start intent must carry extras holding downloadUrl. initNotification runs after the
	 * thread starts, but mHandler and onStartCommand both run on the main thread, so no message is
	 * handled before the notification object exists. Each start with a non-null intent launches
	 * another worker writing the same file.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// 获得升级包下载地址url
			downloadUrl = intent.getExtras().getString("downloadUrl");

			// 根据url下载升级包
			downloadApk();
			// 初始化notification
			initNotification();

		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 通过网络地址来下载APK文件
	 */
	private void downloadApk() {
		new downloadApkThread().start();
	}

	/**
	 * 获取apk存储的外部路径
	 */
	public static String getDownloadDir(Context context) {
		String filepath = "";
		try {
			String externalStorageDirectory = Environment
					.getExternalStorageDirectory().getAbsolutePath();
			filepath = externalStorageDirectory + "/Capsule/Download/";

		} catch (Exception e) {
			filepath = context.getCacheDir().getAbsolutePath()
					+ "/Capsule/Download/";
		}
		return filepath;

	}

	/**
	 * handleMessage runs on the thread that built the service, so it can touch the notification
	 * without locking. progress is read as the worker last set it, which may be newer than the
	 * message being handled.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				App.isDownload = true;
				// 进度为偶数时才刷新通知，减少刷新次数
				if(progress%2==0){
						// Reached only while progress is even: a read landing on 49% causes no
						// redraw, while every read at 50% rebuilds the RemoteViews.
						notification.contentView = new RemoteViews(
								getPackageName(), R.layout.download_newversion_view);
						notification.contentView.setProgressBar(R.id.pb_download, 100,
								progress, false);
						notification.contentView.setTextViewText(R.id.tv_loadprogress,
								progress + "%");
						showNotification();
				}
				break;

			// The notification is removed before installApk, so a failed install check still
			// leaves no progress bar behind.
			case DOWNLOAD_FINISH:
				// 取消通知栏
				cancleNotification(); // 删除通知栏提示
				App.isDownload = false;
				// 安装APK
				installApk();
				break;
			default:
				break;
			}
		}
	};

	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// Recomputed here so the file is written to the same directory that installApk
					// reads through mSavePath.
					mSavePath = getDownloadDir(DownloadService.this);

					// 下载地址
					URL url = new URL(downloadUrl);
					// 创建连接
					conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					is = conn.getInputStream();

					// Creates the directory chain on first use. The file is then opened without
					// append, so an earlier APK of the same name is overwritten.
					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdirs();
					}
					File apkFile = new File(mSavePath, apkName);
					if (!apkFile.exists()) {
						apkFile.createNewFile();
					}

					fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					while (true) {
						int numread = is.read(buf);
						// progress is count / length * 100, truncated, so 51200 of 102400 bytes
						// gives 50. length is the Content-Length read above.
						count += numread;
						// 计算进度条位置
						progress = (int) (((float) count / length) * 100);
						// 更新进度

						mHandler.sendEmptyMessage(DOWNLOAD);
						// A read of zero or fewer bytes ends the loop: DOWNLOAD_FINISH is posted
						// and nothing more is written.
						if (numread <= 0) {
							// 下载完成
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
						if (cancelUpdate) {
							// 下载终止
							break;
						}
					}

					fos.close();
					is.close();
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					try {
						conn.getInputStream().close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					conn.disconnect();
				}

			}
		}
	};

	// 初始化notification
	private void initNotification() {

		// 获取通知对象
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 设置通知的图标
		notification = new Notification(R.drawable.logo,
				getString(R.string.soft_updating), System.currentTimeMillis());
		// 设置通知的内容
	
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.download_newversion_view);
		// Starts the bar at 0 of 100, so the first shown state is an empty download before any
		// message arrives.
		notification.contentView.setProgressBar(R.id.pb_download, 100, 0, false);
		notification.contentView.setTextViewText(R.id.tv_loadprogress, 0 + "%");

		Intent intent = new Intent(DownloadService.this, MainTabActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, 0);

		notification.contentIntent = pendingIntent;
	}

	/**
	 * 
	 * @Title: installApk
	 * @Description: 安装APK内容
	 */
	private void installApk() {
		// Only a file that exists and passes isTrustedApk is handed to the installer; otherwise
		// the method returns silently.
		File file = new File(mSavePath, apkName);
		if (!file.exists() || !isTrustedApk(file)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context. The data
		// is a file URI of the saved APK with the package-archive MIME type.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.setDataAndType(Uri.parse("file://" + file.toString()),
				"application/vnd.android.package-archive");

		startActivity(intent);

	};

	/**
	 * Returns true only when the archive parses, declares this app's own package name, and has a
	 * signature array equal in order and content to the installed app's. If this package cannot be
	 * found, it returns false.
	 */
	private boolean isTrustedApk(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo apk = pm.getPackageArchiveInfo(file.getAbsolutePath(),
					PackageManager.GET_SIGNATURES);
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return apk != null && getPackageName().equals(apk.packageName)
					&& apk.signatures != null
					&& Arrays.equals(apk.signatures, own.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void showNotification() {
		if (nm != null) {
			nm.notify(down_notification_id, notification);
		}
	}

	public void cancleNotification() {
		if (nm != null) {
			nm.cancel(down_notification_id);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
