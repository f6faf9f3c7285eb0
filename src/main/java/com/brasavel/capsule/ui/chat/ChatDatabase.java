/*
 * Defines the storage contract for one conversation's messages: insert, query, update and delete
 * take Android ContentValues, selections and Cursors, and dropTable removes the whole table. The
 * same interface fixes the column names, the numeric message type codes and the state codes that
 * callers store in rows. Incoming rows move from downloading to failed, unread or done, while
 * outgoing rows move from sending to sent or failed. Drawable arrays list the picture resources
 * for the emoji and sticker types.
 */
package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.brasavel.capsule.R;

import java.util.ArrayList;

public interface ChatDatabase {
    long insert(ContentValues values);

    /**
     * The fourth argument is a group-by clause and the fifth the ordering, matching the parameter
     * names given here.
     */
    Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String orderBy);

    int update(ContentValues values, String selection, String[] selectionArgs);

    int delete(String selection, String[] selectionArgs);

    boolean isClosed();

    /**
     * 删除表，请谨慎调用
     */
    void dropTable();

    /**
     * Callback for a schema change, given the old and new version as strings.
     */
    interface UpdateListener {

        /**
         * When database will be update this method will be called.
         *
         * @param oldVersion database old version.
         * @param newVersion database new version.
         */
        void onUpdate(String oldVersion, String newVersion);
    }

    /**
     * Type codes stored in the type column; AmrManager treats 1, 3 and 6 as messages with a file
     * to download and 4, 8, 10 and 20 as JSON detail messages.
     */
    int MSG_TYPE_TEXT = 0;
    int MSG_TYPE_EXPRE = 2;
    int MSG_TYPE_AMR = 1;
    int MSG_TYPE_SOS_AMR = 3;
    int MSG_TYPE_SOS_ADDRESS = 4;
    int MSG_TYPE_STICKER = 5;
    int MSG_TYPE_STATIC_IMAGE = 6;
    int MSG_TYPE_EMOJI = 7;
    int MSG_TYPE_OUT_SAFE_ZONE = 8;
    int MSG_TYPE_NOTIFY = 9;
    int MSG_TYPE_POWER_OFF_LOCATION = 10;
    int MSG_TYPE_LITTLE_POWER = 11;
    int MSG_TYPE_NEW_FOLLOWER = 12;
    int MSG_TYPE_WATCH_FRIEND = 13;
    int MSG_TYPE_SYSTEM_MSG = 20;

    /**
     * Implementing BaseColumns adds the standard _ID column name, which AmrManager uses as the
     * local row key.
     */
    class ChatConstants implements BaseColumns {

        /**
         * Server message id; before the server answers, outgoing rows hold their local row id here
         * instead.
         */
        public static final String MSG_ID = "msg_id";

        public static final String DIRECTION = "direction";

        /**
         * Direction values: 0 for received rows, 1 for rows sent from this device.
         */
        public static final int DIRECTION_IN = 0;

        public static final int DIRECTION_OUT = 1;

        public static final String TIME = "time";

        public static final String LENGTH = "length";

        public static final String MSG_TYPE = "type";

        public static final String MSG = "msg";

        public static final String PATH = "path";

        /**
         * using in location message
         */
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String REPORT_TIME = "reportTime";
        public static final String ADDRESS = "address";
        public static final String TITLE = "title";
        public static final String CONTENT = "content";

        /**
         * URL is the remote file of an incoming message; CONTENT_URL comes from the JSON detail of
         * notice messages.
         */
        public static final String URL = "url";
        /**
         * Stored as 1 or 0 from the detail's isTarget flag.
         */
        public static final String TARGET = "target";
        public static final String CONTENT_URL = "contentUrl";

        public static final String STATE = "state";

        /**
         * Codes 0 to 3 belong to incoming rows and 4 to 6 to outgoing ones, so one state column
         * covers both directions.
         */
        public static final int STATE_DOWNLOADING = 0;//unread
        public static final int STATE_DOWNLOAD_FAILED = 1;//unread
        public static final int STATE_DOWNLOAD = 2;//readed || local file(message readed)
        public static final int STATE_UNREAD = 3;//DOWNLOAD_OK but unread
        public static final int STATE_SENDING = 4;//local message
        public static final int STATE_SENT = 5;//local message
        public static final int STATE_SEND_FAILED = 6;//local message

        /**
         * Get the columns which can not be null and has not a default value.
         *
         * @return The required columns.
         */
        public static ArrayList<String> getRequiredColumns() {
            // Builds a new list on each call, so callers may change it without affecting later
            // calls.
            ArrayList<String> tmpList = new ArrayList<>();
            tmpList.add(MSG_ID);
            tmpList.add(DIRECTION);
            tmpList.add(TIME);
            tmpList.add(STATE);
            tmpList.add(LENGTH);
            return tmpList;
        }
    }

    /**
     * Eighteen emoji drawables; the position in the array is the index a message refers to.
     */
    int[] emoji_list = {R.drawable.chat_emoji_1, R.drawable.chat_emoji_2, R.drawable.chat_emoji_3,
            R.drawable.chat_emoji_4, R.drawable.chat_emoji_5, R.drawable.chat_emoji_6,
            R.drawable.chat_emoji_7, R.drawable.chat_emoji_8, R.drawable.chat_emoji_9,
            R.drawable.chat_emoji_10, R.drawable.chat_emoji_11,R.drawable.chat_emoji_12,
            R.drawable.chat_emoji_13,R.drawable.chat_emoji_14,R.drawable.chat_emoji_15,
            R.drawable.chat_emoji_16,R.drawable.chat_emoji_17,R.drawable.chat_emoji_18};
    /**
     * Sixteen drawables for the first sticker set.
     */
    int[] sticker_1_list =
           {R.drawable.chat_sticker_1_1, R.drawable.chat_sticker_1_2, R.drawable.chat_sticker_1_3,
            R.drawable.chat_sticker_1_4, R.drawable.chat_sticker_1_5, R.drawable.chat_sticker_1_6,
            R.drawable.chat_sticker_1_7, R.drawable.chat_sticker_1_8, R.drawable.chat_sticker_1_9,
            R.drawable.chat_sticker_1_10, R.drawable.chat_sticker_1_11, R.drawable.chat_sticker_1_12,
            R.drawable.chat_sticker_1_13, R.drawable.chat_sticker_1_14, R.drawable.chat_sticker_1_15, R.drawable.chat_sticker_1_16};
    /**
     * Sixteen drawables for the second sticker set, laid out in the same order as the first.
     */
    int[] sticker_2_list =
            {R.drawable.chat_sticker_2_1, R.drawable.chat_sticker_2_2, R.drawable.chat_sticker_2_3,
                    R.drawable.chat_sticker_2_4, R.drawable.chat_sticker_2_5, R.drawable.chat_sticker_2_6,
                    R.drawable.chat_sticker_2_7, R.drawable.chat_sticker_2_8, R.drawable.chat_sticker_2_9,
                    R.drawable.chat_sticker_2_10, R.drawable.chat_sticker_2_11, R.drawable.chat_sticker_2_12,
                    R.drawable.chat_sticker_2_13, R.drawable.chat_sticker_2_14, R.drawable.chat_sticker_2_15, R.drawable.chat_sticker_2_16};
    /**
     * Sixteen more emoji drawables, kept apart from emoji_list.
     */
    int[] K6S_emoji_list = {R.drawable.ed1, R.drawable.ed2, R.drawable.ed3, R.drawable.ed4,
                            R.drawable.ed5, R.drawable.ed6, R.drawable.ed7, R.drawable.ed8,
                            R.drawable.ed9, R.drawable.ed10, R.drawable.ed11, R.drawable.ed12,
                            R.drawable.ed13, R.drawable.ed14, R.drawable.ed15, R.drawable.ed16};
}
