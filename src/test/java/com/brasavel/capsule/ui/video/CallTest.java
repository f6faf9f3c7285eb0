/*
 * Runs calls end to end with the real activities under Robolectric. setUp signs a member up, binds
 * a watch, signs in and stores the holder list in the local database. Outgoing tests go through
 * connect, which checks the request and waits for App to move from dialling to in-call, and then
 * hangUp, which checks the call record. Incoming tests go through push and ring, which broadcast a
 * JPush message and build the IncomingActivity that the receiver asked to start. App.isVideoing
 * and App.isInVideoCalls are the shared state every test reads to tell dialling from talking.
 */
package com.brasavel.capsule.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.standin.BackendStandIn;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls with the watch: outgoing video and voice calls from AgoraVideoActivity (started as
 * CallChooseDialog starts it) against the backend stand-in and the Agora stand-ins, which play the
 * watch answering; incoming calls pushed to PushReceiver, answered, refused and cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class CallTest {

    /**
     * Incoming channel names are built from this IMEI, and the receiver must pass it on as the
     * "invitee" extra.
     */
    private static final String IMEI = "861234567890123";

    @Rule
    public World world = new World();

    private BackendStandIn backend;
    private Application app;
    private long holderId;
    private long memberId;

    /** A signed-in member, admin of an Android watch that the phone has listed. */
    @Before
    public void setUp() {
        backend = world.backend;
        app = RuntimeEnvironment.getApplication();
        memberId = world.signUp("5550001", "secret");
        holderId = world.bindWatch(memberId, IMEI, "21", "5559999");
        // Waits until the sign-in screen has closed, so the session exists before any call is
        // made.
        World.await(World.signIn("5550001", "secret")::isFinishing);
        World.Reply list = World.call(cb -> SWHttpApi.getHolderList(cb, memberId));
        // Stored holders are what the call screen finds the watch in; an id missing from this list
        // closes the screen without a request, as one test shows.
        DBAdapter.saveHolders(app, (List<HolderBean>) list.bean.getObject());
        // Drops the activities started during sign-in, so World.nextStarted in ring sees only the
        // one started by the push.
        shadowOf(app).clearNextStartedActivities();
    }

    private AgoraVideoActivity call(int type) {
        // TYPE 0 is a video call and 1 a voice call, as the video and voice join requests in the
        // tests show.
        Intent intent = new Intent(app, AgoraVideoActivity.class).putExtra("holderId", holderId).putExtra("TYPE", type);
        // setup() takes the activity through create, start and resume, so dialling begins as the
        // screen opens.
        return Robolectric.buildActivity(AgoraVideoActivity.class, intent).setup().get();
    }

    /** the request reaches the server, 3 s later the channels are joined and the watch joins */
    private AgoraVideoActivity connect(int type, String path) throws Exception {
        AgoraVideoActivity activity = call(type);
        // Right after opening, and before any reply, App is in the dialling state.
        assertTrue(App.isVideoing());
        World.await(() -> backend.lastParams(path) != null);
        assertEquals(String.valueOf(holderId), backend.lastParams(path).get("holderId"));
        assertEquals(String.valueOf(memberId), backend.lastParams(path).get("memberId"));
        // the reply comes back; the channels are joined 3 s later
        World.await(App::isInVideoCalls);
        // Once the channels are joined the dialling flag is cleared and the dial dot is hidden.
        assertFalse(App.isVideoing());
        assertEquals(View.GONE, activity.findViewById(R.id.video_dial_dot).getVisibility());
        return activity;
    }

    private void hangUp(Activity activity, String type) throws Exception {
        // The click finishes the screen and leaves the call at once; only the call record is sent
        // later, hence the await.
        activity.findViewById(R.id.video_end_call).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(App.isInVideoCalls());
        World.await(() -> backend.lastParams("callRecords/add") != null);
        Map<String, String> record = backend.lastParams("callRecords/add");
        assertEquals(String.valueOf(holderId), record.get("holderId"));
        assertEquals(String.valueOf(memberId), record.get("memberId"));
        // The record type is "2" for the video call and "3" for the voice call, as the two tests
        // pass it.
        assertEquals(type, record.get("type"));
    }

    @Test
    public void videoCallReachesTheWatchAndIsRecordedWhenHungUp() throws Exception {
        AgoraVideoActivity activity = connect(0, "video/notifyJoinChannel");
        // the watch's picture fills the large area, our camera moves to the small one
        FrameLayout remote = activity.findViewById(R.id.remote_view);
        FrameLayout local = activity.findViewById(R.id.local_view);
        // One child each: the watch's picture in the large frame and our camera in the small one.
        assertEquals(1, remote.getChildCount());
        assertEquals(1, local.getChildCount());
        assertEquals("Kid 23", World.text(activity, R.id.video_user_name));

        hangUp(activity, "2");
    }

    @Test
    public void voiceCallShowsMuteAndSpeakerAndIsRecordedWhenHungUp() throws Exception {
        AgoraVideoActivity activity = connect(1, "video/notifyJoinVoiceChannel");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.voice_mute).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.voice_speaker).getVisibility());
        // A voice call puts no picture in the remote frame.
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.remote_view)).getChildCount());
        activity.findViewById(R.id.voice_mute).performClick();
        // The mute button toggles its selected state.
        assertTrue(activity.findViewById(R.id.voice_mute).isSelected());

        hangUp(activity, "3");
    }

    @Test
    public void serverRefusalsAreShownAndTheCallScreenCloses() throws Exception {
        // For an offline watch, the toast shows while the screen is still open, and the screen
        // closes only after 2 s of main-looper time; the test checks both sides of that delay.
        backend.setWatchOnline(IMEI, false);
        Activity activity = call(1);
        World.await(() -> app.getString(R.string.callDeviceOffline).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertFalse(App.isVideoing());
        // The watch goes back online, so the next refusals come from the watch's settings alone.
        backend.setWatchOnline(IMEI, true);

        Map<String, Object> set = new LinkedHashMap<>();
        set.put("holderId", holderId);
        set.put("forbidVideoCall", true);
        // A holderSet row with forbidVideoCall refuses video calls; its toast is matched as a
        // literal text, not a resource.
        backend.insert("holderSet", set);
        activity = call(0);
        World.await(() -> "Video calls are turned off on this watch".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());

        // class time all day (voice calls are not forbidden)
        Map<String, Object> classTime = new LinkedHashMap<>();
        classTime.put("holderId", holderId);
        classTime.put("status", 1);
        classTime.put("repeatExpression", "1111111");
        classTime.put("amSec", "00:00-12:00");
        classTime.put("pmSec", "12:00-24:00");
        backend.insert("classTime", classTime);
        activity = call(1);
        // This refusal is awaited until the screen finishes, and its toast is checked afterwards.
        World.await(activity::isFinishing);
        assertEquals(app.getString(R.string.callInClassMode), ShadowToast.getTextOfLatestToast());
        // None of the refused calls produced a call record.
        assertNull(backend.lastParams("callRecords/add"));
    }

    @Test
    public void aCallToAWatchThePhoneHasNotStoredClosesItsScreen() {
        // holderId + 1000 is an id missing from the stored holder list.
        Intent intent = new Intent(app, AgoraVideoActivity.class).putExtra("holderId", holderId + 1000).putExtra("TYPE", 0);
        AgoraVideoActivity activity = Robolectric.buildActivity(AgoraVideoActivity.class, intent).setup().get();
        World.await(activity::isFinishing);
        assertFalse(App.isVideoing());
        // The screen closed before any join request was sent.
        assertNull(backend.lastParams("video/notifyJoinChannel"));
    }

    /** The watch's call or its cancel arrives as JPush delivers it, to the app's PushReceiver. */
    private void push(int cmd, String channel) {
        // setPackage makes the broadcast go only to this app's receivers, as a delivered JPush
        // message would.
        Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName());
        // The extras carry a JSON object with cmd, holderId and channel, all as strings.
        push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"cmd\":\"" + cmd + "\",\"holderId\":\"" + holderId
                + "\",\"channel\":\"" + channel + "\"}");
        app.sendBroadcast(push);
        // Idling lets the receiver run and request its activity before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IncomingActivity ring(int cmd, String channel, int type) {
        // Gives every media source default media info, so a player the ringing screen prepares can
        // load under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        push(cmd, channel);
        Intent intent = World.nextStarted(IncomingActivity.class);
        assertEquals(channel, intent.getStringExtra("channel"));
        assertEquals(IMEI, intent.getStringExtra("invitee"));
        // In these tests cmd 50 rings with TYPE 0 and cmd 55 with TYPE 1.
        assertEquals(type, intent.getIntExtra("TYPE", -1));
        IncomingActivity incoming = Robolectric.buildActivity(IncomingActivity.class, intent).setup().get();
        // A ringing incoming call counts as the dialling state.
        assertTrue(App.isVideoing());
        assertEquals("Kid 23", World.text(incoming, R.id.incoming_video_user_name));
        return incoming;
    }

    @Test
    public void anIncomingVideoCallIsAnsweredAndHungUp() {
        IncomingActivity incoming = ring(50, IMEI + "_1", 0);
        incoming.findViewById(R.id.incoming_video_answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Answering hides the answer button, adds the watch's picture and switches App from
        // dialling to in-call.
        assertEquals(View.GONE, incoming.findViewById(R.id.incoming_video_answer).getVisibility());
        assertEquals(1, ((FrameLayout) incoming.findViewById(R.id.incoming_remote_view)).getChildCount());
        assertTrue(App.isInVideoCalls());
        assertFalse(App.isVideoing());

        incoming.findViewById(R.id.incoming_video_hangup).performClick();
        assertTrue(incoming.isFinishing());
        assertFalse(App.isInVideoCalls());
    }

    @Test
    public void anIncomingVoiceCallIsRefusedAndACancelledCallClosesItsScreen() {
        IncomingActivity incoming = ring(55, IMEI + "_2", 1);
        incoming.findViewById(R.id.incoming_video_hangup).performClick();
        assertTrue(incoming.isFinishing());
        assertFalse(App.isVideoing());

        incoming = ring(50, IMEI + "_3", 0);
        // A cancel (cmd 51) naming another channel leaves the ringing screen open; only the one
        // naming its own channel closes it.
        push(51, IMEI + "_4");
        assertFalse(incoming.isFinishing());
        push(51, IMEI + "_3");
        assertTrue(incoming.isFinishing());
        assertFalse(App.isVideoing());
    }
}
