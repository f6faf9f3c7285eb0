package com.brasavel.capsule.ui.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.SOSDialogActivity;
import com.brasavel.capsule.ui.SOSDialogNoAddressActivity;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.capsule.ui.setting.AlarmRemindSetActivity;
import com.brasavel.capsule.ui.setting.SystemSettingsActivity;
import com.brasavel.capsule.ui.setting.watch.KidShortMessageActivity;
import com.brasavel.capsule.ui.setting.watch.ShortMessageActivity;
import com.brasavel.standin.BackendStandIn;
import com.brasavel.standin.ObjectStoreStandIn;
import com.brasavel.widget.wheel.WheelView;
import com.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.recyclerloadandrefresh.library.LoadRecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Pushed alerts delivered as the device delivers them (a JPush broadcast to PushReceiver, a
 * RemoteMessage to the Firebase service) and what they open from the main screen: the watch's
 * messages (paged from the backend stand-in, deleted, follow requests), the SOS alerts, the chat,
 * the watch's text-message inbox; and the alert settings the push handling reads.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Rule
    public World world = new World();

    /**
     * A controller rather than an activity, so open can deliver later intents to the same running
     * instance.
     */
    ActivityController<MainTabActivity> main;
    long holderId;
    /**
     * Watch ids in the order start received their types; holderId is the first of them.
     */
    long[] holderIds;

    /** Signs up and in with watches of these types, named Kid, Ben, ...; the main screen is up. */
    void start(String... deviceTypes) {
        long memberId = world.signUp("0811111111", "secret");
        holderIds = new long[deviceTypes.length];
        for (int i = 0; i < deviceTypes.length; i++) {
            // Each device string is a fixed prefix plus the watch's index, so the first watch gets
            // 860000000000010, the string the follow test asks to follow.
            holderIds[i] = world.bindWatch(memberId, "86000000000001" + i, deviceTypes[i], "0899999999");
            HolderDetailBean detail = new HolderDetailBean();
            detail.setHolderId(holderIds[i]);
            // Only two names exist, so more than two device types fails here with an index out of
            // bounds.
            detail.setName(new String[]{"Kid", "Ben"}[i]);
            // The name stored here is the one the tests later expect in notifications, rows and
            // titles.
            World.call(cb -> SWHttpApi.addHolderInfo(cb, detail, null));
        }
        holderId = holderIds[0];
        // Sign-in must finish before the main screen is built from the intent it started.
        World.await(World.signIn("0811111111", "secret")::isFinishing);
        main = Robolectric.buildActivity(MainTabActivity.class, World.nextStarted(MainTabActivity.class)).setup();
        World.await(() -> main.get().getmCurrentHolder() != null);
    }

    /**
     * Alternating key and value arguments go into an insertion-ordered map. Keys must be Strings,
     * and an odd count throws at the missing value.
     */
    static Map<String, Object> row(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** A JPush message as the JPush library hands it to the app: a broadcast with the extras as JSON. */
    static void jpush(String extrasJson) {
        // Passes a null alert, which is put into the intent as a null extra.
        jpush(null, extrasJson);
    }

    static void jpush(String alert, String extrasJson) {
        Intent intent = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        intent.addCategory("com.brasavel.capsule");
        intent.putExtra("cn.jpush.android.ALERT", alert);
        intent.putExtra("cn.jpush.android.EXTRA", extrasJson);
        App.appContext.sendBroadcast(intent);
        World.await(() -> true);
    }

    /** A Firebase message as Firebase hands it to the app's messaging service. */
    static void fcm(Object... data) {
        // Every value is turned into a String because RemoteMessage data holds strings only. A
        // nested notification payload is therefore passed as JSON text.
        RemoteMessage.Builder message = new RemoteMessage.Builder("server");
        for (int i = 0; i < data.length; i += 2) {
            message.addData((String) data[i], String.valueOf(data[i + 1]));
        }
        // The service is created through Robolectric and onMessageReceived is called on it
        // directly.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
        World.await(() -> true);
    }

    /** The latest notification with this title; tapping it gives its intent. */
    static Notification notification(String title) {
        NotificationManager nm = (NotificationManager) App.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification found = null;
        // The loop keeps overwriting found, so the last notification posted with the title wins.
        // The assertion message names the missing title.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                found = n;
            }
        }
        assertNotNull(title, found);
        return found;
    }

    /** Taps the notification: it brings the running main screen forward with its extras. */
    void open(Notification n) {
        // The saved intent is what a tap would send; newIntent delivers it to the running main
        // screen instead of starting another one.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainTabActivity.class.getName(), intent.getComponent().getClassName());
        main.newIntent(intent);
    }

    LoadRecyclerView list() {
        return (LoadRecyclerView) main.get().findViewById(R.id.refresh_load_recyclerView);
    }

    /** The texts of the message rows on screen, one string per row. */
    List<String> rows() {
        World.await(() -> true);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            // Only views that hold a tv_content view count as message rows, which skips any other
            // list items.
            if (row.findViewById(R.id.tv_content) != null) {
                rows.add(texts(row));
            }
        }
        return rows;
    }

    View rowWith(String text) {
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (row.findViewById(R.id.tv_content) != null && texts(row).contains(text)) {
                return row;
            }
        }
        // The failure message lists the rows on screen, showing what was there instead.
        throw new AssertionError(text + " not in " + rows());
    }

    static String texts(View view) {
        // Hidden views contribute nothing, so text inside gone or invisible views never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Each TextView adds its text, with whitespace runs turned into single spaces and a '|'
        // after it, in tree order. For example, a time view followed by a message view gives
        // 'time|message|'.
        String s = view instanceof TextView ? ((TextView) view).getText().toString().replaceAll("\\s+", " ") + "|" : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                s += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return s;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    /** The innermost view under root showing this text, or null. */
    static View find(View root, String text) {
        // Checks the view itself, then its children in order, and returns the first match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The settings grid's cell of the watch's text messages, or null. */
    View smsCell() {
        View cell = find(main.get().getWindow().getDecorView(), "Watch messages");
        // Climbs from the label to the first ancestor that also holds the unread marker, which is
        // the grid cell. A missing label gives null.
        while (cell != null && cell.findViewById(R.id.unread_sms_imageview) == null) {
            cell = (View) cell.getParent();
        }
        return cell;
    }

    /** The SMS the watch received, as the server keeps them. */
    void textMessages() {
        world.backend.insert("sms", row("messageId", 31, "holderId", holderId, "phone", "10086", "msg", "Your balance is 5.00", "msgTime", 1704100000000L));
        world.backend.insert("sms", row("messageId", 32, "holderId", holderId, "phone", "0822222222", "msg", "Come home for dinner", "msgTime", 1704200000000L));
    }

    /** Whether the watch's row in the menu of watches shows the unread dot. */
    boolean menuDot(String name) {
        // The watch list lives in the sliding menu's secondary menu.
        android.widget.ListView menu = (android.widget.ListView) main.get().getSlidingMenu().getSecondaryMenu();
        ((android.widget.BaseAdapter) ((android.widget.HeaderViewListAdapter) menu.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        World.await(() -> true);
        // A ListView creates row views only when laid out. So after notifyDataSetChanged rebuilds
        // the rows with the current unread state, the menu is measured and laid out at a fixed 400
        // by 2000.
        menu.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 400, 2000);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Matching the name followed by '|' keeps one name from matching a longer text that
            // starts with it.
            if (texts(menu.getChildAt(i)).contains(name + "|")) {
                return menu.getChildAt(i).findViewById(R.id.iv_isread).getVisibility() == View.VISIBLE;
            }
        }
        throw new AssertionError(name);
    }

    /** Pulls the list up past its end, as a finger would, to load older messages. */
    void pullUp() {
        // Scrolling to the last item first places the list at its end, where an upward drag is
        // what loads more.
        list().scrollToPosition(list().getAdapter().getItemCount() - 1);
        World.await(() -> true);
        long t = SystemClock.uptimeMillis();
        // Down at y 400, moves to 250 and 100, then up: a 300 pixel upward drag spread over 150
        // ms.
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void aBatteryAlertOpensTheWatchsMessagesWhichPageOlderOnesAndDeleteOne() {
        start("2");
        // Twenty-five alerts with ids 101 to 125 and minutes 01 to 25; the push below names the
        // newest, 125.
        for (int i = 1; i <= 25; i++) {
            world.backend.insert("logMessage", row("messageId", 100 + i, "holderId", holderId, "type", 17,
                    "msg", "Alert " + i, "date", String.format("2024-01-01 10:%02d:00", i)));
        }
        // One service notice, which the list shows alongside the alerts.
        world.backend.insert("notification", row("holderId", holderId, "notifyTitle", "Holiday hours",
                "notifyContent", "The service rests on Monday", "notifyTime", 1704067200000L));

        jpush("{\"cmd\":\"17\",\"holderId\":\"" + holderId + "\",\"logMessageId\":\"125\",\"datatime\":\"2024-01-01 10:25:00\"}");
        Notification n = notification("Low battery");
        assertEquals("The battery of Kid's watch is low.", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        open(n);
        // Both list requests must have been made and two rows shown before the list is read.
        World.await(() -> world.backend.count("log_message/get") > 0 && world.backend.count("notification/list") > 0 && rows().size() >= 2);

        assertTrue(list().isShown());
        // the alert (saved as it came) and the service's notice; nothing newer than the alert
        List<String> rows = rows();
        assertEquals(2, rows.size());
        // A row's text is the time as month-day hour:minute, then the message, each followed by
        // '|'.
        assertEquals("01-01 10:25|The battery of Kid's watch is low.|", rows.get(0));
        assertTrue(rows.get(1).endsWith("|The service rests on Monday|"));
        // The first fetch is anchored at the pushed alert's id, which is why no alert after it
        // appears.
        assertEquals("125", world.backend.lastParams("log_message/get").get("messageId"));

        pullUp();
        // Pulling up asks for older messages, marked by direction false.
        World.await(() -> "false".equals(world.backend.lastParams("log_message/get").get("direction")));
        World.await(() -> rows().toString().contains("Alert 24"));
        // The count is the first two rows, twenty older alerts (124 down to 105) and two further
        // adapter items.
        assertEquals(2 + 20 + 2, list().getAdapter().getItemCount());
        pullUp();
        World.await(() -> list().getAdapter().getItemCount() == 2 + 24 + 2);
        // The second page is anchored at 105, the oldest alert held, and brings the last four,
        // giving 2 + 24 + 2 items.
        assertEquals("105", world.backend.lastParams("log_message/get").get("messageId"));
        // Index 27 is the last of 28 items, so the oldest rows get laid out.
        list().scrollToPosition(2 + 24 + 1);
        // The trailing space keeps Alert 1 from matching Alert 10 to Alert 19.
        assertTrue(rows().toString().contains("|Alert 1 "));

        // A long press asks for confirmation; ok sends the delete with the row's id, 103.
        rowWith("Alert 3 ").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        World.await(() -> world.backend.count("log_message/delete.json") == 1);
        assertEquals("103", world.backend.lastParams("log_message/delete.json").get("messageId"));
        World.await(() -> !rows().toString().contains("Alert 3 "));
        // One alert fewer in the list, and 24 of the 25 alert rows left in the backend.
        assertEquals(2 + 23 + 2, list().getAdapter().getItemCount());
        assertEquals(24, world.backend.rows("logMessage").size());
    }

    @Test
    public void aFollowRequestIsAcceptedAndAnotherDeclinedFromTheMessages() {
        start("2");
        long bob = world.signUp("0822222222", "secret");
        long carol = world.signUp("0833333333", "secret");
        // Both new members ask to follow the first watch by its device string. Each request
        // becomes a sysMessage row, and the first row is the second member's.
        World.call(cb -> SWHttpApi.applyFollow(cb, String.valueOf(bob), "860000000000010"));
        World.call(cb -> SWHttpApi.applyFollow(cb, String.valueOf(carol), "860000000000010"));
        Object bobsRequest = world.backend.rows("sysMessage").get(0).get("messageId");

        // The push carries that first request's id as logMessageId.
        jpush("{\"cmd\":\"4\",\"holderId\":\"" + holderId + "\",\"name\":\"Kid\",\"frmobile\":\"0822222222\","
                + "\"tomobile\":\"0822222222\",\"logMessageId\":\"" + bobsRequest + "\",\"datatime\":\"2024-01-02 09:00:00\"}");
        Notification n = notification("Follow request");
        assertEquals("0822222222 asks to follow Kid.", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        open(n);
        // Waiting for the other request's row with both buttons shows the pending requests have
        // loaded.
        World.await(() -> rows().toString().contains("0833333333 asks to follow Kid.|Accept|Decline|"));

        // Accepting sends monitor/pass.json with the request's id and turns the row into an
        // accepted one.
        rowWith("0822222222 asks").findViewById(R.id.list_msg_btn_accept).performClick();
        World.await(() -> rows().toString().contains("0822222222 now follows Kid.|Accepted|"));
        assertEquals(String.valueOf(bobsRequest), world.backend.lastParams("monitor/pass.json").get("messageId"));
        rowWith("0833333333 asks").findViewById(R.id.list_msg_btn_refuse).performClick();
        World.await(() -> rows().toString().contains("0833333333 asks to follow Kid.|Declined|"));
        List<Map<String, Object>> requests = world.backend.rows("sysMessage");
        // State 1 marks the accepted request and -1 the declined one. The monitor table then has
        // two rows, the accepted member's being the second.
        assertEquals(1, requests.get(0).get("state"));
        assertEquals(-1, requests.get(1).get("state"));
        List<Map<String, Object>> followers = world.backend.rows("monitor");
        assertEquals(2, followers.size());
        assertEquals(String.valueOf(bob), String.valueOf(followers.get(1).get("memberId")));
    }

    @Test
    public void anSosOpensItsAlertWithTheAddressAndMapOrWithoutAnAddressForAnAndroidWatch() {
        // Two watches of types 2 and 21; the first gets its SOS by JPush, the second by Firebase.
        start("2", "21");
        jpush("{\"cmd\":\"14\",\"holderId\":\"" + holderId + "\",\"name\":\"Kid\",\"address\":\"12 Park Road\","
                + "\"latitude\":\"22.5\",\"longitude\":\"114.1\",\"datatime\":\"2024-01-03 08:00:00\",\"logMessageId\":\"555\"}");
        // The push itself starts the SOS dialog, which is then built from the intent it sent.
        SOSDialogActivity sos = Robolectric.buildActivity(SOSDialogActivity.class, World.nextStarted(SOSDialogActivity.class)).setup().get();
        assertEquals("Kid sent an SOS alert!", World.text(sos, R.id.tv_message));
        assertEquals("2024-01-03 08:00:00", World.text(sos, R.id.tv_time));
        assertEquals("12 Park Road", World.text(sos, R.id.tv_adress));
        sos.findViewById(R.id.btn_look).performClick();
        // Look passes the push on as a PushMessageData under messagedata, with the coordinates as
        // strings and logMessageId as the message id. The dialog then closes.
        PushMessageData shown = (PushMessageData) World.nextStarted(PushMsgDetailMapActivity.class).getSerializableExtra("messagedata");
        assertEquals("22.5", shown.getLatitude());
        assertEquals("114.1", shown.getLongitude());
        assertEquals(555, shown.getMessageId());
        assertTrue(sos.isFinishing());

        // A Firebase SOS with only a notification payload and no address opens the no-address
        // dialog instead, and triggers one chat/getInfo request.
        fcm("cmd", 14, "holderId", holderIds[1], "notification", "{\"sound\":\"default\",\"title\":\"SOS\",\"body\":\"SOS\"}");
        Intent alert = World.nextStarted(SOSDialogNoAddressActivity.class);
        World.await(() -> world.backend.count("chat/getInfo") == 1);
        SOSDialogNoAddressActivity noAddress = Robolectric.buildActivity(SOSDialogNoAddressActivity.class, alert).setup().get();
        assertEquals("Ben sent an SOS alert! No address is available yet.", World.text(noAddress, R.id.tv_message));
        // Its look button brings the main screen forward on the chat tab of that watch, titled
        // with the watch's name.
        noAddress.findViewById(R.id.btn_look).performClick();
        main.newIntent(World.nextStarted(MainTabActivity.class));
        World.await(() -> main.get().isChatFragmentVisibale());
        assertEquals("Ben", World.text(main.get(), R.id.act_abs_tv_title));
    }

    @Test
    public void anSosWithoutAddressOrPositionOpensItsAlertWhichSaysThePositionIsNotAvailable() {
        start("2");
        // An empty latitude and no address leave nothing to show, so look only shows a toast and
        // closes the dialog.
        jpush("{\"cmd\":\"14\",\"holderId\":\"" + holderId + "\",\"name\":\"Kid\",\"latitude\":\"\","
                + "\"datatime\":\"2024-01-03 08:00:00\",\"logMessageId\":\"556\"}");
        SOSDialogActivity sos = Robolectric.buildActivity(SOSDialogActivity.class, World.nextStarted(SOSDialogActivity.class)).setup().get();
        assertEquals("Kid sent an SOS alert!", World.text(sos, R.id.tv_message));
        assertEquals("2024-01-03 08:00:00", World.text(sos, R.id.tv_time));
        sos.findViewById(R.id.btn_look).performClick();
        assertEquals("The position of this record is not available.", World.toast());
        assertTrue(sos.isFinishing());
    }

    @Test
    public void aLocationMessageWithoutAddressOrCoordinatesIsListedInTheWatchsMessages() {
        start("2");
        // Empty coordinates still produce the notification and a listed row carrying the push's
        // time.
        jpush("{\"cmd\":\"12\",\"holderId\":\"" + holderId + "\",\"name\":\"Kid\",\"latitude\":\"\",\"longitude\":\"\","
                + "\"logMessageId\":\"88\",\"datatime\":\"2024-01-01 10:25:00\"}");
        Notification n = notification("Location update");
        assertEquals("Kid's position has been updated.", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        open(n);
        World.await(() -> world.backend.count("log_message/get") > 0 && rows().size() == 1);
        assertTrue(rows().get(0).startsWith("01-01 10:25|"));
    }

    @Test
    public void aSafeZoneAlertOfTheOtherWatchIsNotifiedAndMarkedUntilItsMessagesAreOpened() {
        // Two watches of the same type; the first is current, so the safe-zone push for the second
        // concerns a watch not on screen.
        start("2", "2");
        assertEquals("Kid", main.get().getmCurrentHolder().getHolderName());
        // The header's unread marker starts hidden.
        View unread = main.get().findViewById(R.id.act_abs_tr_unread);
        assertFalse(unread.isShown());
        assertFalse(menuDot("Ben"));

        jpush("{\"cmd\":\"15\",\"holderId\":\"" + holderIds[1] + "\",\"name\":\"Ben\",\"logMessageId\":\"77\"}");
        Notification n = notification("Safe zone alert");
        assertEquals("The watch has crossed a safe zone border.", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // After the push, the header marker and the second watch's menu dot show, while the first
        // watch's dot stays off.
        assertTrue(unread.isShown());
        assertTrue(menuDot("Ben"));
        assertFalse(menuDot("Kid"));

        // Opening the notification switches the current watch to the one the push named, and
        // clears both marks once its messages are shown.
        open(n);
        World.await(() -> rows().toString().contains("|Ben has left a safe zone.|"));
        World.await(() -> !menuDot("Ben"));
        assertEquals("Ben", main.get().getmCurrentHolder().getHolderName());
        assertFalse(unread.isShown());
    }

    @Test
    public void aChatPushBringsTheWatchsNewMessageIntoTheOpenChat() {
        start("21");
        // Opening the chat tab makes its first chat/getInfo request before the message is
        // inserted, so that load cannot contain it.
        main.get().findViewById(R.id.rbChat).performClick();
        World.await(() -> world.backend.count("chat/getInfo") == 1);
        View chat = main.get().findViewById(R.id.refresh_view);
        world.backend.insert("chat", row("holderId", holderId, "from", holderId, "msgType", 0, "msg", "Hi mum",
                "msgTime", System.currentTimeMillis()));
        sleep(300); // the tab's own first load is answered
        World.await(() -> true);
        assertFalse(texts(chat).contains("|Hi mum|"));

        // A chat push for the watch makes the open chat fetch again; the second chat/getInfo
        // request brings the new message.
        jpush("{\"cmd\":\"2\",\"holderId\":\"" + holderId + "\"}");
        World.await(() -> texts(chat).contains("|Hi mum|"));
        assertEquals(2, world.backend.count("chat/getInfo"));
    }

    @Test
    public void aWatchTextMessagePushOpensTheInboxWhereOneIsDeleted() {
        start("21");
        textMessages();
        // A Firebase message with a notification payload posts a notification whose tap intent
        // goes straight to ShortMessageActivity rather than to the main screen.
        fcm("cmd", 57, "holderId", holderId, "notification", "{\"sound\":\"default\",\"title\":\"New text message\",\"body\":\"Kid's watch got a text message\"}");
        Notification n = notification("New text message");
        assertEquals("Kid's watch got a text message", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ShortMessageActivity.class.getName(), tap.getComponent().getClassName());

        ShortMessageActivity inbox = Robolectric.buildActivity(ShortMessageActivity.class, tap).setup().get();
        View list = inbox.findViewById(R.id.refresh_load_recyclerView);
        World.await(() -> texts(list).contains("|0822222222|"));
        // Climbs from the message text to the row that is a direct child of the list, the view
        // that takes the long press.
        View row = find(list, "Come home for dinner");
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        // The right-hand button confirms. The delete request carries the message's id, 32, and
        // only the other message is left.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_right).performClick();
        World.await(() -> !texts(list).contains("Come home for dinner"));
        assertEquals("32", world.backend.lastParams("sms/delete").get("messageId"));
        assertTrue(texts(list).contains("|Your balance is 5.00|"));
        assertEquals(1, world.backend.rows("sms").size());
    }

    @Test
    public void theSettingsInboxIsMarkedByAWatchTextMessageListsThemAndDeletesOne() {
        start("21");
        textMessages();
        main.get().findViewById(R.id.rbSetting).performClick();
        World.await(() -> smsCell() != null);
        assertFalse(smsCell().findViewById(R.id.unread_sms_imageview).isShown());
        // Without a notification payload, the push only marks the settings cell; the wait shows
        // the dot appearing.
        fcm("cmd", 57, "holderId", holderId);
        World.await(() -> smsCell().findViewById(R.id.unread_sms_imageview).isShown());

        smsCell().performClick();
        KidShortMessageActivity inbox = Robolectric.buildActivity(KidShortMessageActivity.class,
                World.nextStarted(KidShortMessageActivity.class)).setup().get();
        View list = inbox.findViewById(R.id.lv_contact);
        World.await(() -> texts(list).contains("|Come home for dinner|"));
        View row = find(list, "Your balance is 5.00");
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        // Here each row has its own delete view; confirming deletes message 31.
        row.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_right).performClick();
        World.await(() -> !texts(list).contains("Your balance is 5.00"));
        assertEquals("31", world.backend.lastParams("sms/delete").get("messageId"));
        assertTrue(texts(list).contains("|Come home for dinner|"));
        // After the inbox is opened, the cell's unread dot is expected to be gone when the
        // settings tab shows again.
        World.await(() -> smsCell() != null && !smsCell().findViewById(R.id.unread_sms_imageview).isShown());
    }

    @Test
    public void theSosRingAndQuietHoursSetInTheAlertSettingsGovernTheAlarmOfAnSos() {
        start("2");
        main.get().findViewById(R.id.rbSetting).performClick();
        main.get().findViewById(R.id.act_abs_btn_left).performClick();
        SystemSettingsActivity settings = Robolectric.buildActivity(SystemSettingsActivity.class,
                World.nextStarted(SystemSettingsActivity.class)).setup().get();
        settings.findViewById(R.id.stvMsgRemind).performClick();
        AlarmRemindSetActivity alerts = Robolectric.buildActivity(AlarmRemindSetActivity.class,
                World.nextStarted(AlarmRemindSetActivity.class)).setup().get();
        AudioManager audio = (AudioManager) App.appContext.getSystemService(Context.AUDIO_SERVICE);
        // max is read from the ring stream and is the value the music stream is expected to reach
        // when the alarm is forced up.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        // A ring volume of 0 makes the phone silent for the first two pushes.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        String sos = "{\"cmd\":\"14\",\"holderId\":\"" + holderId + "\",\"name\":\"Kid\",\"address\":\"Park\"}";

        // the phone is silent: only the forced SOS ring turns the alarm up
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // Before the SOS ring is forced, a silent phone leaves the music stream at 2.
        jpush(sos);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Tapping the SOS row turns the forced ring on, as its checkbox shows.
        alerts.findViewById(R.id.rl_sos).performClick();
        assertTrue(((android.widget.CheckBox) alerts.findViewById(R.id.ck_voice_switch)).isChecked());
        jpush(sos);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the ring is on but the music stream, which plays the alarm, is muted
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        jpush(sos);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // quiet hours around now keep it silent, forced ring or not
        TimeZone zone = TimeZone.getDefault();
        int utcHour = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(java.util.Calendar.HOUR_OF_DAY);
        // Shifts the default zone so that the local hour is 12. Worked example: at 05 UTC the
        // offset is 12 - 5 = 7, formatted as GMT+07:00. Over all UTC hours the offset stays
        // between -11 and +12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        try {
            // Turning quiet hours on reveals the time range row.
            alerts.findViewById(R.id.rl_mdr).performClick();
            assertTrue(alerts.findViewById(R.id.ll_dtime).isShown());
            alerts.findViewById(R.id.ll_dtime).performClick();
            android.app.Dialog range = ShadowDialog.getLatestDialog();
            ((WheelView) range.findViewById(R.id.start_time)).setCurrentItem(11);
            ((WheelView) range.findViewById(R.id.end_time)).setCurrentItem(13);
            range.findViewById(R.id.btn_add).performClick();
            // Start item 11 and end item 13 give 11:00-13:00, a range that contains local noon.
            assertEquals("11:00-13:00", World.text(alerts, R.id.tv_dtime));
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
            jpush(sos);
            // Inside quiet hours the SOS leaves the music stream untouched, even with the forced
            // ring on.
            assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        } finally {
            // Restoring the zone keeps the change from reaching later tests in the same JVM.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aMessagesPhotoOpensInTheViewerAndANoticesLinkInTheBrowser() throws Exception {
        start("2");
        // A file host over a temporary folder serves the photo; stop in finally shuts it down even
        // when an assertion fails.
        ObjectStoreStandIn store = World.fileHost(java.nio.file.Files.createTempDirectory("store").toFile());
        try {
            java.io.File photo = new java.io.File(store.getFolder(), "capsule/photo/kid.png");
            photo.getParentFile().mkdirs();
            // A blank 64 by 48 PNG is written where the host serves the URL built below.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
            String url = store.getEndpoint() + "/capsule/photo/kid.png";
            // A system message with a link, listed together with the photo push.
            world.backend.insert("sysMessage", row("holderId", holderId, "type", 1, "msg", "New watch faces",
                    "fullTapUrl", "http://127.0.0.1/news", "date", "2024-01-04 09:00:00"));

            // The alert text given to jpush becomes the photo row's text, while the photo's URL
            // travels in the extras.
            jpush("A photo from the watch", "{\"cmd\":\"52\",\"holderId\":\"" + holderId + "\",\"fullTtapUrl\":\"" + url + "\",\"datatime\":\"2024-01-05 09:00:00\"}");
            Notification n = notification("New photo");
            assertEquals("Kid uploaded a new photo.", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            open(n);
            World.await(() -> rows().toString().contains("|New watch faces|"));

            rowWith("A photo from the watch").performClick();
            // Tapping the photo row opens the viewer with that URL, titled with the watch's name;
            // the test then waits for the download button to show.
            Intent viewer = World.nextStarted(PhotoViewActivity.class);
            assertEquals(url, viewer.getStringExtra("url"));
            PhotoViewActivity photoView = Robolectric.buildActivity(PhotoViewActivity.class, viewer).setup().get();
            assertEquals("Kid", World.text(photoView, R.id.act_abs_tv_title));
            World.await(() -> photoView.findViewById(R.id.ivDownload).isShown());

            sleep(1100); // a second tap within a second is taken for a double tap
            rowWith("New watch faces").performClick();
            // Tapping the notice opens its link in WebViewActivity.
            assertEquals("http://127.0.0.1/news", World.nextStarted(WebViewActivity.class).getStringExtra("url"));
        } finally {
            store.stop();
        }
    }

    @Test
    public void aNewFirebaseTokenIsKeptUntilTheMainScreenHasSentIt() {
        // A token that arrives before anyone signs in is kept in Hawk under REFRESHED_TOKEN.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        start("2");
        // The main screen sends the token with fcm/regId and the signed-in member's id, and the
        // key is then cleared.
        World.await(() -> com.orhanobut.hawk.Hawk.get(MyFirebaseMessagingService.REFRESHED_TOKEN) == null);
        assertEquals("fcm-token-1", world.backend.lastParams("fcm/regId").get("regId"));
        assertEquals(String.valueOf(App.getUser(App.appContext).getId()), world.backend.lastParams("fcm/regId").get("memberId"));
    }
}
