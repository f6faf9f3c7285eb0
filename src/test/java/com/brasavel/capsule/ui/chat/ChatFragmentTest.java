/*
 * Drives the chat tab against the backend and object store run by World: a watch is bound, the
 * login runs, and the main screen's chat tab is opened. Messages are sent by typing, emoji,
 * stickers and held recordings, or inserted on the backend as if from the watch. Each is checked
 * against the parameters the backend received, the rows of the per-watch chat database, and the
 * chat list's views. The device type decides the route: type "21" sends through chat/sendInfo with
 * friendId, and type "15" through im/message/send with holderId.
 */
package com.brasavel.capsule.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.standin.ObjectStoreStandIn;
import com.brasavel.utils.SilentRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The chat tab of the main screen, from the login, against the backend and object-store stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ChatFragmentTest {

    /**
     * Begins with the AMR file header; the tests only compare these bytes after a download or an
     * upload.
     */
    private static final byte[] VOICE = "#!AMR\n voice of the watch".getBytes();
    /** A 4x3 PNG, as the watch's camera would give a picture. */
    private static final byte[] PICTURE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAAEElEQVR4XmMwTjsDRww4OQA/XBC9bByKiQAAAABJRU5ErkJggg==");

    @Rule
    public World world = new World();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every MediaPlayer shadow created during a test, in creation order, so the last one is the
     * player a tap started.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Created lazily by store() and stopped in tearDown; null when a test needs no file host.
     */
    private ObjectStoreStandIn store;
    private MainTabActivity main;
    /**
     * Set by bind and used by stored() and storedPath() to open that member's chat database for
     * that watch.
     */
    private long member;
    private long holder;

    @Before
    public void setUp() {
        // what the device's media framework reads from any voice note: 2 seconds of sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // Only tests that called store() have one to stop.
        if (store != null) {
            store.stop();
        }
    }

    /** The object store at the file host, where voice notes and pictures go. */
    private ObjectStoreStandIn store() throws Exception {
        // Created at most once per test; later calls reuse it.
        if (store == null) {
            store = World.fileHost(tmp.newFolder("store"));
        }
        return store;
    }

    /** A member with a watch of the given type bound. */
    private void bind(String deviceType) {
        member = world.signUp("0811111111", "pw");
        holder = world.bindWatch(member, "860000000000001", deviceType, "0899999999");
    }

    /** Signs in and opens the chat tab. */
    private void openChat() {
        LoginActivity login = World.signIn("0811111111", "pw");
        World.await(login::isFinishing);
        main = Robolectric.buildActivity(MainTabActivity.class, World.nextStarted(MainTabActivity.class)).setup().get();
        // The chat tab needs a current watch, so the holder list reply must be applied before
        // switching tabs.
        World.await(() -> main.getmCurrentHolder() != null);
        main.findViewById(R.id.rbChat).performClick();
        // refresh_view only exists once the chat fragment's view has been inflated.
        World.await(() -> main.findViewById(R.id.refresh_view) != null);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time, running the posted and delayed tasks
        // that fall due, so timed steps such as a held recording take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The message rows the chat list shows, laid out, oldest first. */
    private List<View> rows() {
        RecyclerView list = main.findViewById(R.id.refresh_view);
        // A short idle lets the RecyclerView lay out its children before they are read; children
        // without a msgContent view are left out.
        idle(20);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.msgContent) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The chat database's rows for the watch, oldest first: "direction type state msg". */
    private List<String> stored() {
        List<String> list = new ArrayList<>();
        // Rows are ordered by _id, that is, by insertion. In these tests direction 1 is sent from
        // the phone and 0 received. State 5 follows a delivered send and 6 a failed one, and a
        // received voice note goes from 3 to 2 once heard.
        Cursor c = ChatDbFactory.createDbWrapper(main, String.valueOf(member), String.valueOf(holder))
                .query(null, null, null, "_id", null);
        while (c.moveToNext()) {
            list.add(c.getInt(c.getColumnIndex("direction")) + " " + c.getInt(c.getColumnIndex("type")) + " "
                    + c.getInt(c.getColumnIndex("state")) + " " + c.getString(c.getColumnIndex("msg")));
        }
        c.close();
        return list;
    }

    /** Types the text in the chat's text input and sends it with the keyboard's send key. */
    private EditText send(String text) {
        EditText input = main.findViewById(R.id.etContent);
        input.setText(text);
        // Fires the editor action that the keyboard's send key would, which the chat treats as a
        // send.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        return input;
    }

    private String storedPath(int row) {
        Cursor c = ChatDbFactory.createDbWrapper(main, String.valueOf(member), String.valueOf(holder))
                .query(new String[]{"path"}, null, null, "_id", null);
        // row is the position in _id order, 0 being the oldest.
        c.moveToPosition(row);
        String path = c.getString(0);
        c.close();
        return path;
    }

    @Test
    public void textAndEmojiGoToAnAndroidWatchThroughChatSendInfoAndShowAsSent() {
        bind("21");
        openChat();
        // ivText switches the input bar to text entry before typing.
        main.findViewById(R.id.ivText).performClick();
        EditText input = send("Hello watch");
        World.await(() -> stored().equals(Arrays.asList("1 0 5 Hello watch")));
        Map<String, String> sent = world.backend.lastParams("chat/sendInfo");
        assertEquals(Arrays.asList("Hello watch", "0", String.valueOf(holder)),
                Arrays.asList(sent.get("msg"), sent.get("msgType"), sent.get("friendId")));

        main.findViewById(R.id.ivEmoji).performClick();
        idle(20);
        RecyclerView emojis = (RecyclerView) ((ViewGroup) main.findViewById(R.id.emojiViewPager)).getChildAt(0);
        // Cells 0 and 4 of the first emoji page add "101," and "105," to the input, each code
        // followed by a comma.
        emojis.getChildAt(0).findViewById(R.id.ivExpre).performClick();
        emojis.getChildAt(4).findViewById(R.id.ivExpre).performClick();
        assertEquals("101,105,", input.getText().toString());
        // Position 19 holds the page's send button; findViewHolderForAdapterPosition finds it by
        // adapter position rather than by child index.
        emojis.findViewHolderForAdapterPosition(19).itemView.findViewById(R.id.btSend).performClick();
        // The stored message drops the trailing comma, so "101,105," becomes "101,105", sent as
        // msgType 7.
        World.await(() -> stored().size() == 2 && stored().get(1).equals("1 7 5 101,105"));
        assertEquals("7", world.backend.lastParams("chat/sendInfo").get("msgType"));

        List<View> rows = rows();
        assertEquals(2, rows.size());
        TextView said = rows.get(0).findViewById(R.id.tv_chat_message_text);
        assertEquals("Hello watch", said.getText().toString());
        // A delivered text is drawn in opaque black with the failure mark hidden.
        assertEquals(0xFF000000, said.getCurrentTextColor());
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.item_chat_fail).getVisibility());
        Spanned faces = (Spanned) ((TextView) rows.get(1).findViewById(R.id.item_chat_img_expre)).getText();
        // There is one VerticalImageSpan per emoji code, so two for "101,105".
        assertEquals(2, faces.getSpans(0, faces.length(), VerticalImageSpan.class).length);
    }

    @Test
    public void aStickerGoesToAnOlderWatchThroughImMessageSend() {
        bind("15");
        openChat();
        main.findViewById(R.id.ivEmoji).performClick();
        idle(20);
        // For type "15" the first page is a GridView of stickers instead of emoji.
        GridView stickers = (GridView) ((ViewGroup) main.findViewById(R.id.emojiViewPager)).getChildAt(0);
        // Item position 2 sends sticker "3", with msgType 2, to im/message/send, with holderId in
        // place of friendId.
        stickers.performItemClick(stickers.getChildAt(2), 2, 0);
        World.await(() -> stored().equals(Arrays.asList("1 2 5 3")));
        Map<String, String> sent = world.backend.lastParams("im/message/send");
        assertEquals(Arrays.asList("3", "2", String.valueOf(holder)),
                Arrays.asList(sent.get("msg"), sent.get("msgType"), sent.get("holderId")));
        Spanned sticker = (Spanned) ((TextView) rows().get(0).findViewById(R.id.item_chat_img_expre)).getText();
        assertEquals(1, sticker.getSpans(0, sticker.length(), VerticalImageSpan.class).length);
    }

    /** Puts a file in the object store as the watch uploads it; returns its URL. */
    private String watchFile(String key, byte[] bytes) throws Exception {
        // Writes the file straight into the bucket folder on the store's disk, where an upload
        // would leave it. store() runs first, so the store field is set when its endpoint is read
        // below.
        File file = new File(new File(store().getFolder(), App.appContext.getString(R.string.file_bucket)), key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        // For example, key "watch/note.amr" gives endpoint + "/" + bucket + "/watch/note.amr".
        return store.getEndpoint() + "/" + App.appContext.getString(R.string.file_bucket) + "/" + key;
    }

    /** The watch has sent a voice note and a picture; the chat tab loads and downloads them. */
    private List<View> loadWatchMessages() throws Exception {
        bind("21");
        List<String> urls = Arrays.asList(watchFile("watch/note.amr", VOICE), watchFile("watch/pic.jpg", PICTURE));
        for (int i = 0; i < 2; i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("holderId", holder);
            // Row 0 is a voice note (msgType 1) and row 1 a picture (msgType 6), with msg and url
            // both holding the file's URL.
            row.put("msgType", i == 0 ? 1 : 6);
            row.put("msg", urls.get(i));
            row.put("url", urls.get(i));
            // The rows are a minute old and one second apart, so the voice note is older and
            // listed first.
            row.put("msgTime", System.currentTimeMillis() - 60000 + i * 1000);
            world.backend.insert("chat", row);
        }
        openChat();
        // Both rows are received (direction 0); the voice note is unheard at state 3, and the
        // picture is at 2.
        World.await(() -> stored().equals(Arrays.asList("0 1 3 " + urls.get(0), "0 6 2 " + urls.get(1))));
        // The chat history is requested with the watch as friendId.
        assertEquals(String.valueOf(holder), world.backend.lastParams("chat/getInfo").get("friendId"));
        return rows();
    }

    @Test
    public void theWatchsVoiceNoteAndPictureAreListedAndKeptOnThePhone() throws Exception {
        List<View> rows = loadWatchMessages();
        // The copies saved on the phone keep the exact bytes; storedPath gives where each was
        // saved.
        assertArrayEquals(VOICE, Files.readAllBytes(new File(storedPath(0)).toPath()));
        assertArrayEquals(PICTURE, Files.readAllBytes(new File(storedPath(1)).toPath()));
        assertEquals(2, rows.size());
        assertEquals("2″", text(rows.get(0), R.id.item_chat_tv_amr_length));
        // A newly received voice note shows the unread flag until it is played.
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.ivUnreadFlag).getVisibility());
        assertTrue(rows.get(1).findViewById(R.id.item_chat_pic) instanceof ChatImageView);
    }

    @Test
    public void tappingAReceivedVoiceNotePlaysTheDownloadedFileAndMarksItHeard() throws Exception {
        View note = loadWatchMessages().get(0);
        note.findViewById(R.id.msgContent).performClick();
        // 100 ms of looper time lets the tap's playback start.
        idle(100);
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(storedPath(0)), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(View.GONE, note.findViewById(R.id.ivUnreadFlag).getVisibility());
        // Playing the note marks it heard, so its state goes from 3 to 2.
        assertTrue(stored().get(0).startsWith("0 1 2 "));
    }

    @Test
    public void aPictureFromTheWatchOpensFullScreen() throws Exception {
        loadWatchMessages().get(1).findViewById(R.id.msgContent).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ViewLagerImage && dialog.isShowing());
        ImageView picture = dialog.findViewById(R.id.large_image);
        int screenWidth = main.getResources().getDisplayMetrics().widthPixels;
        // The large view scales the picture to the full screen width in pixels, which the w360dp
        // qualifier fixes.
        assertEquals(screenWidth, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    private void touchRecord(int action) {
        // Down and up both go to ivRecord at the same view-local point (100, 700), timed at the
        // current uptime.
        main.findViewById(R.id.ivRecord).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, 700, 0));
    }

    @Test
    public void aHeldRecordingIsUploadedAndSentAndATooShortOneIsRefused() throws Exception {
        // Starts the object store before the screen opens, so the upload has a host.
        store();
        bind("15");
        openChat();
        touchRecord(MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, main.findViewById(R.id.frag_chat_layout_record).getVisibility());
        // Held for only 500 ms, the recording is refused as too short: a toast is shown and the
        // overlay hidden.
        idle(500);
        touchRecord(MotionEvent.ACTION_UP);
        assertEquals(main.getString(R.string.record_time_short), World.toast());
        assertEquals(View.GONE, main.findViewById(R.id.frag_chat_layout_record).getVisibility());

        touchRecord(MotionEvent.ACTION_DOWN);
        // the microphone fills the recorder's file while the button is held
        Field recorder = ChatFragment.class.getDeclaredField("mRecorder");
        recorder.setAccessible(true);
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof ChatFragment) {
                Files.write(new File(((SilentRecord) recorder.get(tab)).getOutputFilePath()).toPath(), VOICE);
            }
        }
        // Held for 2000 ms, the recording passes the minimum, so the release uploads the file and
        // sends its URL.
        idle(2000);
        touchRecord(MotionEvent.ACTION_UP);
        World.await(() -> stored().size() == 1 && stored().get(0).startsWith("1 1 5 "));

        String url = world.backend.lastParams("im/message/send").get("msg");
        assertEquals("1 1 5 " + url, stored().get(0));
        assertEquals("1", world.backend.lastParams("im/message/send").get("msgType"));
        // The key starts at the "im/" after that slash: ".../bucket/im/a.amr" gives "im/a.amr",
        // which must hold the VOICE bytes.
        String key = url.substring(url.indexOf("/im/") + 1);
        assertArrayEquals(VOICE, store.getObject(App.appContext.getString(R.string.file_bucket), key));
        assertEquals("2″", text(rows().get(0), R.id.item_chat_tv_amr_length));
    }

    @Test
    public void aMessageThatFailedIsResentFromItsRetryMark() {
        bind("21");
        openChat();
        // Requests go to port 1 on the loopback address from here; the sends below fail, as state
        // 6 and the timeout toast show.
        App.REAL_API_HOST = "http://127.0.0.1:1/";
        main.findViewById(R.id.ivText).performClick();
        send("Are you there?");
        World.await(() -> stored().equals(Arrays.asList("1 0 6 Are you there?")));
        assertEquals(main.getString(R.string.timeout), World.toast());
        View retry = rows().get(0).findViewById(R.id.item_chat_fail);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The failed send never reached the backend, so no chat/sendInfo call was recorded.
        assertNull(world.backend.lastParams("chat/sendInfo"));

        // Restores the backend's URL so the resend can succeed.
        App.REAL_API_HOST = world.backend.getBaseUrl();
        retry.performClick();
        // The retry mark first asks for confirmation, and its right button confirms.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_send_title), ((TextView) ask.findViewById(R.id.custom_alert_title)).getText().toString());
        ask.findViewById(R.id.custom_alert_right).performClick();
        // The same row moves to state 5 rather than a new row being added, since the list stays
        // one long.
        World.await(() -> stored().equals(Arrays.asList("1 0 5 Are you there?")));
        assertEquals("Are you there?", world.backend.lastParams("chat/sendInfo").get("msg"));
        assertFalse(ask.isShowing());
        assertEquals(View.GONE, rows().get(0).findViewById(R.id.item_chat_fail).getVisibility());
    }

    @Test
    public void twoMessagesThatFailedAreBothKeptAndASentOneKeepsTheServersId() {
        bind("21");
        openChat();
        App.REAL_API_HOST = "http://127.0.0.1:1/";
        main.findViewById(R.id.ivText).performClick();
        send("Are you there?");
        World.await(() -> stored().contains("1 0 6 Are you there?"));
        send("Answer me");
        World.await(() -> stored().contains("1 0 6 Answer me"));
        // Both failed messages stay, in sending order, neither replacing the other.
        assertEquals(Arrays.asList("1 0 6 Are you there?", "1 0 6 Answer me"), stored());

        App.REAL_API_HOST = world.backend.getBaseUrl();
        send("Hello");
        World.await(() -> stored().contains("1 0 5 Hello"));
        Cursor c = ChatDbFactory.createDbWrapper(main, String.valueOf(member), String.valueOf(holder))
                .query(new String[]{"msg_id"}, "msg = ?", new String[]{"Hello"}, null, null);
        assertTrue(c.moveToNext());
        // A delivered message stores the backend's messageId in msg_id; the backend's first chat
        // row is this one, as the two failed sends never reached it.
        assertEquals(String.valueOf(world.backend.rows("chat").get(0).get("messageId")), c.getString(0));
        c.close();
    }

    @Test
    public void textEndingInHalfAnEmojiIsSentWithoutACrash() {
        bind("21");
        openChat();
        main.findViewById(R.id.ivText).performClick();
        // The text ends with an unpaired high surrogate; it is stored and sent as is, and the
        // input is cleared after the send.
        EditText input = send("hi\uD83D");
        World.await(() -> stored().equals(Arrays.asList("1 0 5 hi\uD83D")));
        assertEquals("", input.getText().toString());
    }
}
