/*
 * Keeps a local message store for each user and friend pair in step with the server.
 * getChatMsgList fetches newer messages, and GetChatListCallback stores them as incoming rows,
 * then starts file downloads for voice and image types. sendMessage stores an outgoing row,
 * uploads a voice recording first when needed, posts the message, and records the result through
 * SendChatMsgCallback. Sends and downloads run on a bounded worker pool, while loading and finish
 * events are reposted to the main thread for the registered listener. MAX_CHATMESSAGEID is shared
 * by fetches and sends as the lowest message id a fetch starts from.
 */
package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.FileApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.chat.ChatDatabase.ChatConstants;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Single shared instance obtained through getManager; it implements the listener interface itself
 * so its own code can call onLoading and onFinish and have them relayed to the UI listener.
 */
public class AmrManager implements OnLoadMessageListener {

    /**
     * Highest server message id seen in this process, raised after each fetch and each successful
     * send; getChatMsgList never asks the server for anything below it.
     */
    public static long MAX_CHATMESSAGEID = 0;

    /**
     * Only one listener is held; setting a new one replaces the old one, and null turns the
     * relayed events off.
     */
    private OnLoadMessageListener messageListener;

    public void setOnLoadMessageListener(OnLoadMessageListener listener) {
        this.messageListener = listener;
    }

    /**
     * Relayed through mainThread, so the listener always runs on the main looper whichever worker
     * thread raised the event.
     */
    @Override
    public void onLoading() {
        if (messageListener != null) {
            mainThread.execute(() -> messageListener.onLoading());
        }
    }

    @Override
    public void onFinish() {
        if (messageListener != null) {
            mainThread.execute(() -> {
                messageListener.onFinish();
            });
        }
    }

    /**
     * Download tasks keyed by file URL, so a second download call for the same URL while a task is
     * stored adds no new work.
     */
    private HashMap<String, DownloadTask> mTaskMap = new HashMap<>();

    private AmrManager() {
        // Worked sizes: with 8 processors the pool keeps max(2, min(7, 4)) = 4 core threads and
        // grows to 17; with 2 processors it keeps max(2, min(1, 4)) = 2 and grows to 5. Extra
        // threads start only once 128 tasks are already queued.
        final int workCount = Runtime.getRuntime().availableProcessors();
        diskIO = new ThreadPoolExecutor(Math.max(2, Math.min(workCount - 1, 4)), workCount * 2 + 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128), new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "AmrManager Executor #" + mCount.getAndIncrement());
            }
        });

        mainThread = new MainThreadExecutor();
    }

    /**
     * Executor that posts each command to a Handler on the main looper, so commands run later, in
     * post order, on the UI thread.
     */
    private static class MainThreadExecutor implements Executor {
        private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NotNull Runnable command) {
            mainThreadHandler.post(command);
        }
    }

    /**
     * Holder class: sManager is built when getManager first touches this class, and the JVM's
     * class initialisation makes that happen once.
     */
    private static class InstanceHolder {
        private static AmrManager sManager = new AmrManager();
    }

    public static AmrManager getManager() {
        return InstanceHolder.sManager;
    }

    /**
     * Does nothing without a logged-in user or when targetId is "0". gen3 picks the newer list
     * call; the older one is sent with the extra arguments 100 and 1 and has every message it
     * returns treated as voice.
     */
    public void getChatMsgList(Context context, String targetId, boolean gen3) {
        User user = App.getUser(context);
        if (user == null || "0".equals(targetId)) {
            return;
        }
        long lastMsgId = queryLastMsgId(context, String.valueOf(user.getId()), String.valueOf(targetId));
        // Starts from whichever is higher: e.g. last stored id 120 and MAX_CHATMESSAGEID 150 give
        // 150, so messages seen earlier in this run are not fetched again.
        long csId = (lastMsgId < MAX_CHATMESSAGEID) ? MAX_CHATMESSAGEID : lastMsgId;

        if (gen3) {
            BaseApi.SampleCallback callback = new GetChatListCallback(context,
                    String.valueOf(user.getId()), targetId, true);
            SWHttpApi.getChatList2(callback, user.getId(), StringUtil.toLong(targetId, 0), csId);
        } else {
            BaseApi.SampleCallback callback = new GetChatListCallback(context,
                    String.valueOf(user.getId()), targetId, false);
            SWHttpApi.getChatList(callback, user.getId(), StringUtil.toLong(targetId, 0), csId, 100, 1);
        }
    }

    /**
     * Returns the msg_id of the first row the query yields for this pair, or 0 when there is no
     * database or no row; a stored msg_id that is not numeric makes Long.parseLong throw.
     */
    private long queryLastMsgId(Context context, String user, String friend) {
        ChatDatabase db = ChatDbFactory.createDbWrapper(context, user, friend);
        if (db != null) {
            Cursor cursor = db.query(new String[]{"msg_id"}, null, null, "time DESC limit 2", null);
            String lastMsgId = "";
            if (cursor != null && cursor.moveToNext()) {
                lastMsgId = cursor.getString(cursor.getColumnIndex(ChatDatabase.ChatConstants.MSG_ID));
                cursor.close();
            }
            if (lastMsgId == "") {
                return 0;
            }
            return Long.parseLong(lastMsgId);
        }
        return 0;
    }

    /**
     * Counts rows whose state is 3, the value of STATE_UNREAD, meaning downloaded but not yet
     * read.
     */
    public long countUnreadMsg(Context context, String user, String friend) {
        ChatDatabase db = ChatDbFactory.createDbWrapper(context, user, friend);
        String selection = ChatDatabase.ChatConstants.STATE + "=?";
        String[] selectArgs = new String[]{"3"};
        Cursor cursor = db.query(new String[]{"msg_id"}, selection, selectArgs, null, null);
        long count = cursor.getCount();
        cursor.close();
        return count;
    }

    private final Executor diskIO;
    private final Executor mainThread;

    /**
     * Ignores beans without a URL. If the file is already on disk, only the row is updated;
     * otherwise at most one task per URL is queued on diskIO.
     */
    public void download(Context context, final ChatMsgBean bean) {

        if (bean != null && !TextUtils.isEmpty(bean.getUrl())) {
            ///check whether file has been downloaded
            String path = checkFileExists(context, bean);
            if (StringUtil.isEmpty(path)) {
                DownloadTask task = mTaskMap.get(bean.getUrl());
                if (task == null) {
                    task = new DownloadTask(bean);
                    mTaskMap.put(bean.getUrl(), task);
                    // The task is looked up again when the worker runs, so calling
                    // removeDownloadTask before then makes this queued run do nothing.
                    diskIO.execute(() -> {
                        if (mTaskMap.get(bean.getUrl()) != null)
                            mTaskMap.get(bean.getUrl()).run();
                    });
                }
            } else {
                // Reads the duration from the existing file so the row gets a length even though
                // no download ran.
                bean.setLength(Utility.getFileDuration(path));
                LogUtils.e("文件已经下载，不需要重新下载，直接更新状态");
                updateInMessageById(context, bean);
            }
        }
    }

    /**
     * check whether input message's file has exists
     *
     * @return file path or null
     */
    private String checkFileExists(Context context, ChatMsgBean msg) {
        // Returns null when there is no database, no row with this message id, an empty stored
        // path, or a path whose file is gone; only an existing file's path is returned.
        String path = "";
        ChatDatabase db = ChatDbFactory.createDbWrapper(context, msg.getFrom(), msg.getTo());
        if (db == null) {
            return null;
        }
        String selection = ChatConstants.MSG_ID + " = ?";
        String[] selectionArgs = new String[]{msg.getMessageId()};
        Cursor cursor = db.query(new String[]{ChatConstants._ID, ChatConstants.PATH}, selection, selectionArgs, null, null);
        if (cursor != null && cursor.moveToNext()) {
            path = cursor.getString(cursor.getColumnIndex(ChatConstants.PATH));
            cursor.close();
        }

        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * All work, including the database writes, runs on diskIO, so this call returns at once and is
     * safe to make from the UI thread.
     */
    public void sendMessage(final Context context, final ChatMsgBean msg, boolean isAndroidDevice) {

        diskIO.execute(() -> {
            // The row is saved as sending before any network step, so it appears in the list even
            // if the upload or post later fails.
            msg.setState(ChatDatabase.ChatConstants.STATE_SENDING);
            saveOutMessageToDb(context, msg);
            onLoading();
            // Uploads first only for a voice message with a local path and no text yet; after a
            // successful upload msg holds the file URL, so sending the same bean again skips the
            // upload.
            if (msg.getMsgType() == ChatDatabase.MSG_TYPE_AMR && !StringUtil.isEmpty(msg.getPath()) && StringUtil.isEmpty(msg.getMsg())) {
                uploadVoiceFile(context, msg, isAndroidDevice);
            } else {
                sendChatMessage(context, msg, isAndroidDevice);
            }
        });
    }

    /**
     * Uploads the recording under a date-based remote name, then on success posts the chat message
     * whose body is the returned URL; on failure the row is marked send failed and the cycle ends.
     */
    private void uploadVoiceFile(final Context context, final ChatMsgBean bean, final boolean androidDeviceFlag) {
        String path = bean.getPath();
        // Extension is the text after the last dot, e.g. "/rec/voice.amr" gives "amr"; a path with
        // no dot yields the whole path.
        String type = path.substring(path.lastIndexOf(".") + 1);
        if (StringUtil.isEmpty(type)) {
            type = ".amr";
        }
        long currentTime = System.currentTimeMillis();
        // Remote name has the form im/yyyyMM/dd/<random UUID>.<type>, so names never collide even
        // for uploads made in the same second.
        String filename = String.format("im/%s/%s/%s.%s",
                Utility.long2DateString(currentTime, "yyyyMM"),
                Utility.long2DateString(currentTime, "dd"), UUID.randomUUID(), type);
        FileApi.UploadCallback callback = new FileApi.UploadCallback() {
            @Override
            public void onFailure(Exception e, Object o) {
                LogUtils.e("发送语聊文件失败回调:" + e);
                bean.setState(ChatDatabase.ChatConstants.STATE_SEND_FAILED);
                saveOutMessageToDb(context, bean);
                onFinish();
            }

            @Override
            public void onSuccess(String url, Object o) {
                LogUtils.d("发送语聊文件成功回调:" + url);
                // Saving the URL before posting means a failed post leaves a row that already
                // points at the uploaded file.
                bean.setMsg(url);
                saveOutMessageToDb(context, bean);
                sendChatMessage(context, bean, androidDeviceFlag);
            }
        };
        FileApi.uploadFileAsync(filename, path, callback, path);
    }

    /**
     * The flag only chooses between the two server endpoints; both report back through the same
     * SendChatMsgCallback.
     */
    private void sendChatMessage(Context context, ChatMsgBean bean, boolean androidDeviceFlag) {
        BaseApi.SampleCallback callback = new SendChatMsgCallback(context, bean);
        if (androidDeviceFlag) {
            SWHttpApi.sendChatMsg2(callback, bean);
        } else {
            SWHttpApi.sendChatMsg(callback, bean);
        }
    }

    /**
     * update local message
     *
     * @return true-success<br>
     * false-failed
     */
    @WorkerThread
    private boolean saveOutMessageToDb(Context context, ChatMsgBean msg) {
        // Writes one outgoing row: updates the row with the bean's local _ID when that id is set,
        // otherwise inserts a new row. Returns false when there is no database for the pair.
        ChatDatabase db = ChatDbFactory.createDbWrapper(context, msg.getFrom(), msg.getTo());
        if (db == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(ChatDatabase.ChatConstants.DIRECTION, ChatDatabase.ChatConstants.DIRECTION_OUT);
        // The server's id once the send callback has set it; until then the local row id, which
        // keeps the unique msg_id column from replacing another unsent row.
        values.put(ChatDatabase.ChatConstants.MSG_ID, StringUtil.toLong(msg.getMessageId(), 0) > 0 ? msg.getMessageId() : String.valueOf(msg.getId()));
        values.put(ChatDatabase.ChatConstants.TIME, msg.getMsgTime());
        values.put(ChatDatabase.ChatConstants.PATH, msg.getPath());
        values.put(ChatDatabase.ChatConstants.LENGTH, msg.getLength());
        values.put(ChatDatabase.ChatConstants.MSG_TYPE, msg.getMsgType());
        values.put(ChatDatabase.ChatConstants.MSG, msg.getMsg());
        values.put(ChatDatabase.ChatConstants.STATE, msg.getState());
        values.put(ChatDatabase.ChatConstants.STATE, msg.getState());
        if (msg.getId() > 0) {
            //update
            return db.update(values, ChatConstants._ID + " = ?", new String[]{msg.getId() + ""}) > 0;
        } else {
            // Storing the new row id in the bean turns every later save of this bean (sending,
            // then sent or failed) into an update of the same row.
            int id = (int) db.insert(values);
            msg.setId(id);
            return id > 0;
        }
    }

    /**
     * Targets a row by server msg_id, e.g. after a push about a known message; does nothing when
     * the pair has no database.
     */
    public void updateMessageStateByMsgId(Context context, String from, String to, String msgId, int state) {
        ChatDatabase db = ChatDbFactory.createDbWrapper(context, from, to);
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(ChatDatabase.ChatConstants.STATE, state);
        db.update(values, ChatDatabase.ChatConstants.MSG_ID + " = ?", new String[]{msgId});
    }

    /**
     * Same state change as above but matched by the local _ID, for rows that do not yet have a
     * server id.
     */
    public void updateMessageStateById(Context context, String from, String to, long id, int state) {
        ChatDatabase db = ChatDbFactory.createDbWrapper(context, from, to);
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(ChatDatabase.ChatConstants.STATE, state);
        db.update(values, ChatConstants._ID + " = ?", new String[]{id + ""});
    }

    /**
     * Drops the whole table for this pair, removing every message of that conversation.
     */
    public void clearMessage(Context context, String userId, String friendId) {
        ChatDatabase db = ChatDbFactory.createDbWrapper(context, userId, friendId);
        if (db != null) {
            db.dropTable();
        }
    }

    /**
     * insert received message
     *
     * @return true-success<br>
     * false-failed
     */
    @WorkerThread
    private boolean saveInMessageToDb(Context context, ChatMsgBean msg) {
        // Inserts one incoming row. It returns false only when the pair has no database; after an
        // insert it always returns true, whatever insert returned.
        ChatDatabase db = ChatDbFactory.createDbWrapper(context, msg.getFrom(), msg.getTo());
        if (db == null) {
            return false;
        }
        ChatMsgBean.MessageDetail detail = null;
        // Types 4, 8 and 10 match MSG_TYPE_SOS_ADDRESS, MSG_TYPE_OUT_SAFE_ZONE and
        // MSG_TYPE_POWER_OFF_LOCATION; for these and system messages the text is JSON carrying
        // location and notice fields.
        if (msg.getMsgType() == 4 || msg.getMsgType() == 8 || msg.getMsgType() == 10 || msg.getMsgType() == ChatDatabase.MSG_TYPE_SYSTEM_MSG) {
            detail = JsonUtil.toBean(msg.getMsg(), ChatMsgBean.MessageDetail.class);
        }
        ContentValues values = new ContentValues();
        values.put(ChatConstants.MSG_ID, msg.getMessageId());
        values.put(ChatConstants.DIRECTION, ChatConstants.DIRECTION_IN);
        values.put(ChatConstants.TIME, msg.getMsgTime());
        values.put(ChatConstants.MSG, msg.getMsg());
        values.put(ChatConstants.MSG_TYPE, msg.getMsgType());
        values.put(ChatConstants.URL, msg.getUrl());
        if (detail != null) {
            values.put(ChatConstants.LATITUDE, detail.getLatitude());
            values.put(ChatConstants.LONGITUDE, detail.getLongitude());
            values.put(ChatConstants.REPORT_TIME, detail.getReportTime());
            values.put(ChatConstants.ADDRESS, detail.getAddress());
            values.put(ChatConstants.TITLE, detail.getTitle());
            values.put(ChatConstants.CONTENT, detail.getContent());
            if (detail.isTarget()) {
                values.put(ChatConstants.TARGET, 1);
            } else {
                values.put(ChatConstants.TARGET, 0);
            }
            values.put(ChatConstants.CONTENT_URL, detail.getUrl());
        }
        // Voice, SOS voice and type 6 (MSG_TYPE_STATIC_IMAGE) start as downloading because a file
        // still has to be fetched; all other types are stored as already done.
        if (msg.getMsgType() == ChatDatabase.MSG_TYPE_AMR
                || msg.getMsgType() == ChatDatabase.MSG_TYPE_SOS_AMR
                || msg.getMsgType() == 6) {
            values.put(ChatConstants.STATE, ChatConstants.STATE_DOWNLOADING);
        } else {
            values.put(ChatConstants.STATE, ChatConstants.STATE_DOWNLOAD);
        }
        db.insert(values);
        LogUtils.e("接收到的文件存入数据库++msgId=" + msg.getMessageId());
        return true;
    }

    /**
     * Called after a download attempt: an empty path marks the row download failed; an image
     * becomes done with its path; voice becomes unread with path and length. The row is found by
     * msg_id, then onFinish is raised.
     */
    void updateInMessageById(Context context, ChatMsgBean msg) {
        ChatDatabase db = ChatDbFactory.createDbWrapper(context, msg.getFrom(), msg.getTo());
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        if (StringUtil.isEmpty(msg.getPath())) {
            values.put(ChatConstants.STATE, ChatConstants.STATE_DOWNLOAD_FAILED);
        } else {
            if (msg.getMsgType() == 6) {
                values.put(ChatConstants.STATE, ChatConstants.STATE_DOWNLOAD);
                values.put(ChatConstants.PATH, msg.getPath());
            } else {
                values.put(ChatConstants.STATE, ChatConstants.STATE_UNREAD);
                values.put(ChatConstants.PATH, msg.getPath());
                values.put(ChatConstants.LENGTH, msg.getLength());
            }
        }
        db.update(values, ChatConstants.MSG_ID + " = ?", new String[]{msg.getMessageId() + ""});
        onFinish();
    }

    /**
     * Uses the message time as the key, so every row of the pair with exactly that time is
     * deleted; returns false when nothing matched or there is no database.
     */
    public boolean deleteMessage(Context context, String from, String to, long msgTime) {
        ChatDatabase db = ChatDbFactory.createDbWrapper(context, from, to);
        int count = 0;
        if (db != null) {
            count = db.delete(ChatDatabase.ChatConstants.TIME + " = ?", new String[]{String.valueOf(msgTime)});
        }
        return count > 0;
    }

    public void removeDownloadTask(String url) {
        mTaskMap.remove(url);
    }

    /**
     * Handles a fetched message list for one pair. Each message is stored as incoming, then either
     * downloaded or finished at once, so the listener may get one onFinish per message.
     */
    private class GetChatListCallback extends BaseApi.SampleCallback {

        private Context context;
        private String user, friend;
        private boolean isGen3;

        GetChatListCallback(Context context, String user, String friend, boolean isGen3) {
            this.context = context;
            this.user = user;
            this.friend = friend;
            this.isGen3 = isGen3;
        }

        @Override
        public void onApiResult(boolean isOK, String url, ApiEnum api, ReturnBean<?> ret, Object extra) {
            if (isOK) {
                List<ChatMsgBean> list = (List<ChatMsgBean>) ret.getObject();
                if (list != null && list.size() > 0) {
                    for (ChatMsgBean b : list) {
                        // Every fetched message is stamped with the same user and friend so it
                        // lands in this pair's database regardless of who sent it.
                        b.setFrom(user);
                        b.setTo(friend);
                        if (!isGen3) {
                            b.setMsgType(ChatDatabase.MSG_TYPE_AMR);
                        }

                        int msgType = b.getMsgType();
                        saveInMessageToDb(context, b);
                        boolean download = msgType == ChatDatabase.MSG_TYPE_AMR
                                || msgType == ChatDatabase.MSG_TYPE_SOS_AMR
                                || msgType == 6;
                        if (download) {
                            download(context, b);
                        } else {
                            onFinish();
                        }
                    }
                    // The last item's id becomes the new fetch floor; a non-numeric id here throws
                    // from Long.parseLong.
                    AmrManager.MAX_CHATMESSAGEID = Long.parseLong(list.get(list.size() - 1).getMessageId());
                } else {
                    onFinish();
                }
            } else {
                onFinish();
            }
        }
    }

    /**
     * Finishes a send: a null result shows a timeout toast; a result without a message object
     * counts as failed. On success the server id is stored in the bean before the final save.
     */
    private class SendChatMsgCallback extends BaseApi.SampleCallback {

        private Context context;
        private ChatMsgBean msgBean;

        SendChatMsgCallback(Context context, ChatMsgBean bean) {
            this.context = context;
            this.msgBean = bean;
        }

        @Override
        public void onApiResult(boolean isOK, String url, ApiEnum api, ReturnBean<?> ret, Object extra) {
            boolean success = false;
            if (ret == null) {
                ToastUtil.show(App.appContext, R.string.timeout);
            } else {
                ChatMsgBean bean = (ChatMsgBean) ret.getObject();
                if (bean != null) {
                    msgBean.setMessageId(bean.getMsgId());
                    AmrManager.MAX_CHATMESSAGEID = Long.parseLong(msgBean.getMessageId());
                    success = true;
                }
            }
            // This save updates the row created in sendMessage, because the bean already holds its
            // local id.
            msgBean.setState(success ? ChatDatabase.ChatConstants.STATE_SENT : ChatDatabase.ChatConstants.STATE_SEND_FAILED);
            saveOutMessageToDb(context, msgBean);
            onFinish();
        }
    }
}
