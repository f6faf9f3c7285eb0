package com.brasavel.capsule;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.chat.AmrManager;
import com.brasavel.capsule.ui.chat.ChatDbFactory;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.capsule.ui.video.MediaManager;
import com.brasavel.capsule.ui.video.SignalManager;
import com.brasavel.standin.BackendStandIn;
import com.brasavel.standin.ObjectStoreStandIn;
import com.brasavel.widget.CallChooseDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import io.agora.AgoraAPIOnlySignal;
import io.agora.rtc.RtcEngine;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.BindException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The world of a test: a fresh backend stand-in (where App.REAL_API_HOST points) and helpers to seed members and watches through
 * the app's own calls and to run the main looper until replies arrive. Use it as a @Rule.
 */
public class World extends ExternalResource {

    public BackendStandIn backend;

    @Override
    protected void before() throws Throwable {
        // a fresh app start: no chat message id seen yet, no chat database open, no call made yet
        AmrManager.MAX_CHATMESSAGEID = 0;
        ChatDbFactory.closeAllDatabases();
        // These classes keep their single instance in a static field named instance. Clearing it
        // by reflection makes the next use build a new one, so the field name must stay as
        // written.
        for (Class<?> single : new Class<?>[]{SignalManager.class, MediaManager.class, CallChooseDialog.class}) {
            ReflectionHelpers.setStaticField(single, "instance", null);
        }
        ReflectionHelpers.setStaticField(AgoraAPIOnlySignal.class, "sInstance", null);
        ReflectionHelpers.setStaticField(RtcEngine.class, "sEngine", null);
        // Restored to true each time, so a value one test set does not carry into the next.
        AgoraAPIOnlySignal.peerAccepts = true;
        App.setIsVideoing(false);
        App.inVideoCalls(false);
        backend = BackendStandIn.start(0);
        App.REAL_API_HOST = App.GEOCODE_HOST = backend.getBaseUrl();
    }

    @Override
    protected void after() {
        backend.stop();
    }

    /**
     * The object store at the file host, where FileApi's client was pointed once per process; waits
     * while another run on this machine holds the port. The caller stops it.
     */
    public static ObjectStoreStandIn fileHost(File folder) throws Exception {
        // Gives up after 120 seconds. A busy port is retried every 500 ms, about 240 tries, and
        // then the last BindException is rethrown; any other failure ends the wait at once.
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return ObjectStoreStandIn.start(URI.create(App.REAL_FILE_HOST).getPort(), folder,
                        App.appContext.getString(R.string.file_bucket));
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * Runs the main looper and its clock until the condition holds (replies come back on the main
     * thread; delayed steps run as their time comes).
     */
    public static void await(BooleanSupplier condition) {
        // The limit is 60 seconds of wall-clock time. Each round advances the looper's clock by 10
        // ms and sleeps 10 ms of real time so network threads can post their replies; a step
        // delayed by one second therefore runs after about 100 rounds.
        long end = System.currentTimeMillis() + 60000;
        // The condition is tested before any idling, so one that is already true skips the loop
        // and only the final idle runs.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the last round's tasks posted, so the screen is settled when await
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a screen's callback is given. */
    public static class Reply extends BaseApi.SampleCallback {
        public boolean done;
        public boolean success;
        public ReturnBean<?> bean;

        @Override
        public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
            this.done = true;
            this.success = success;
            this.bean = result;
        }
    }

    public interface Call {
        void send(BaseApi.Callback callback);
    }

    /** Sends one of SWHttpApi's calls and waits for the reply. */
    public static Reply call(Call call) {
        final Reply reply = new Reply();
        // The request is sent before waiting; if the callback fired during send, done is already
        // true and await returns at once.
        call.send(reply);
        await(() -> reply.done);
        return reply;
    }

    /** Registers a member with the check code the backend sent; returns the member's id. */
    public long signUp(String mobile, String password) {
        // The reply is not checked: this call only makes the backend issue the code that checkCode
        // reads next, so it must come first.
        call(cb -> SWHttpApi.getCheckCode(cb, mobile, 0));
        assertTrue(call(cb -> SWHttpApi.register(cb, mobile, "Mum", mobile, password, backend.checkCode(mobile))).success);
        Reply login = call(cb -> SWHttpApi.oauth2TokenLogin(cb, "app", "secret", mobile, password, "1", "en", "UTC", 1));
        return ((Oauth2LoginBean) login.bean.getObject()).getMemberId();
    }

    /**
     * Binds a new watch of the given device type to the member as its admin and names it "Kid" and
     * the IMEI's last two digits; returns the holder id.
     */
    public long bindWatch(long memberId, String imei, String deviceType, String simNumber) {
        backend.addWatch(imei, deviceType);
        call(cb -> SWHttpApi.getRegistCode(cb, imei));
        Reply bound = call(cb -> SWHttpApi.boundDevice(cb, String.valueOf(memberId), imei, backend.registCode(imei), "1", simNumber));
        assertTrue(bound.success);
        // The reply's object is the new holder id as text, so a non-numeric value throws
        // NumberFormatException here.
        long holderId = Long.parseLong((String) bound.bean.getObject());
        HolderDetailBean profile = new HolderDetailBean();
        profile.setHolderId(holderId);
        // For IMEI 860000000000001 the last two digits give the name Kid 01.
        profile.setName("Kid " + imei.substring(imei.length() - 2));
        assertTrue(call(cb -> SWHttpApi.addHolderInfo(cb, profile, null)).success);
        return holderId;
    }

    /** The host's part: a phone with Google Play services and its store, whose user let the app see locations. */
    public static void phoneWithPlayServices() {
        install("com.google.android.gms");
        install("com.android.vending");
        shadowOf((Application) App.appContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** An app installed on the phone. */
    public static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(App.appContext.getPackageManager()).installPackage(info);
    }

    /** Signs in on the launcher as a user would; returns the login screen (finished on success). */
    public static LoginActivity signIn(String userName, String password) {
        // Builds a new login screen each time. The click only sends the request, so callers must
        // await the finish.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_et_username)).setText(userName);
        ((TextView) login.findViewById(R.id.login_et_password)).setText(password);
        login.findViewById(R.id.login_btn_login).performClick();
        return login;
    }

    /** The next Activity the app started, of the given class. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        // Consumes one started intent, so a second call sees the one after it; a null result fails
        // the assert.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // An intent with no explicit component would throw NullPointerException here rather than
        // fail the assert.
        assertTrue(intent.toString(), intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** The stand-in map inside a screen or view (the first one). */
    public static GoogleMap mapOf(View view) {
        final GoogleMap[] map = new GoogleMap[1];
        if (view instanceof MapView) {
            ((MapView) view).getMapAsync(m -> map[0] = m);
            // The map is handed over by a posted callback, so the looper is idled to run it before
            // the result is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Searches depth-first through the children and stops at the first map found; returns null
        // when the view holds none.
        for (int i = 0; map[0] == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            map[0] = mapOf(((ViewGroup) view).getChildAt(i));
        }
        return map[0];
    }

    /** The message of the progress box, or "" while none is showing. */
    public static String hud() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog was shown, when the latest one is closed, or when it has no
        // progress message view.
        View message = d == null || !d.isShowing() ? null : d.findViewById(R.id.progress_hud_message);
        return message == null ? "" : ((TextView) message).getText().toString();
    }

    /** The text of the latest toast, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The shown text of a view of an Activity. */
    public static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Throws ClassCastException if the view is not a TextView and NullPointerException if the
        // id is not on the screen.
        return ((TextView) view).getText().toString();
    }
}
