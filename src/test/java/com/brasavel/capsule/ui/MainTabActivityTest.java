/*
 * Drives the main screen end to end from the login, with World supplying the backend and the
 * sign-in helpers. Accounts and watches are created through world, the login screen is run, and
 * the MainTabActivity intent it starts is built into a live activity. The tests then check the
 * watch list in the right sliding menu, the current watch and title, the update offer, logout on a
 * rejected token, the back-press exit, and the home tab's map, call, album and shared picture.
 * Replies arrive asynchronously, so checks wait through World.await.
 */
package com.brasavel.capsule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PaipaiPictureBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.capsule.ui.picture.BabyCenterActivity;
import com.brasavel.capsule.ui.picture.BabyPictureActivity;
import com.brasavel.capsule.ui.video.AgoraVideoActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    @Rule
    public World world = new World();

    /** Signs in on the login screen and opens the main screen it starts. */
    private MainTabActivity signInToMain(String mobile) {
        // signIn returns the login screen. It finishes only after a successful sign-in, so waiting
        // for that ensures the main screen's intent has been started before it is looked up.
        LoginActivity login = World.signIn(mobile, "secret");
        World.await(login::isFinishing);
        Intent main = World.nextStarted(MainTabActivity.class);
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
        // The header and add rows are always there, so a third row means the first watch from the
        // holder list reply has been applied.
        World.await(() -> rightMenu(activity).getAdapter().getCount() > 2);
        return activity;
    }

    private static ListView rightMenu(MainTabActivity activity) {
        // The sliding menu's secondary menu is the right-hand watch list, a ListView.
        return (ListView) activity.getSlidingMenu().getSecondaryMenu();
    }

    private static String title(MainTabActivity activity) {
        return World.text(activity, R.id.act_abs_tv_title);
    }

    @Test
    public void signingInShowsTheMembersWatchesAndTheCurrentOneOnTheHomeTab() {
        long member = world.signUp("0811111111", "secret");
        long first = world.bindWatch(member, "860000000000001", "15", "0891111111");
        world.bindWatch(member, "860000000000002", "15", "0892222222");

        MainTabActivity main = signInToMain("0811111111");

        ListView menu = rightMenu(main);
        // the header, the "add" row and one row per watch
        assertEquals(4, menu.getAdapter().getCount());
        // After sign-in the first watch bound becomes the current one, and its name is the title
        // bar text.
        assertEquals(first, main.getmCurrentHolder().getHolderId());
        assertEquals(main.getmCurrentHolder().getHolderName(), title(main));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("home") instanceof MainContentFrag);

        // switching to the second watch in the sliding list
        main.findViewById(R.id.act_abs_btn_right).performClick();
        // With 4 rows, position 3 is the last one; the await below shows it is a watch other than
        // the first.
        menu.performItemClick(null, 3, 3);
        World.await(() -> main.getmCurrentHolder().getHolderId() != first);
        // The switch is also written to the local database, so DBAdapter reports the same current
        // holder.
        assertEquals(main.getmCurrentHolder().getHolderId(), DBAdapter.getCurrentHolder(main).getHolderId());
        assertEquals(main.getmCurrentHolder().getHolderName(), title(main));
    }

    @Test
    public void aNewerVersionOnTheServerIsOfferedOnTheMainScreen() {
        long member = world.signUp("0822222222", "secret");
        world.bindWatch(member, "860000000000003", "15", "0893333333");
        // The update's notes text is what the check below expects as the dialog's message.
        world.backend.publishUpdate(99, 1, App.REAL_API_HOST + "app.apk", "Faster maps");

        signInToMain("0822222222");
        // The offer follows a request made after the main screen opens, so it is awaited rather
        // than checked at once.
        World.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faster maps", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anInvalidTokenSendsTheUserBackToTheLoginScreen() {
        long member = world.signUp("0833333333", "secret");
        world.bindWatch(member, "860000000000004", "15", "0894444444");
        MainTabActivity main = signInToMain("0833333333");

        // From here every request is answered as if the token were invalid. The broadcast makes
        // the main screen refresh its device list, which meets that answer.
        world.backend.setTokenInvalid(true);
        main.sendBroadcast(new Intent("com.brasavel.capsule.REFRESH_DEVICE_LIST"));
        World.await(main::isFinishing);
        Intent login = World.nextStarted(LoginActivity.class);
        // The forced logout opens the login screen with isLogout set and clears the stored user.
        assertTrue(login.getBooleanExtra("isLogout", false));
        assertNull(App.getUser(main));
    }

    @Test
    public void aHolderRefreshWhileNoWatchIsBoundLeavesTheMainScreenUpWithoutAWatch() {
        world.signUp("0866666666", "secret");
        LoginActivity login = World.signIn("0866666666", "secret");
        World.await(login::isFinishing);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, World.nextStarted(MainTabActivity.class)).setup().get();
        // Waits until the holder list has been requested at least once; with no watch bound, the
        // reply leaves no current holder.
        World.await(() -> world.backend.count("holder/list.json") > 0);
        assertNull(main.getmCurrentHolder());

        main.sendBroadcast(new Intent("refresh_holder"));
        World.await(() -> true);
        // The refresh broadcast must neither pick a holder when there is none nor close the
        // screen.
        assertNull(main.getmCurrentHolder());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backShowsTheHintFirstAndClosesOnASecondPressWithinTwoSeconds() {
        long member = world.signUp("0844444444", "secret");
        world.bindWatch(member, "860000000000005", "15", "0895555555");
        MainTabActivity main = signInToMain("0844444444");

        // The first back press only shows the exit hint toast; a second one right after it
        // finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.exit_program), World.toast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeTabShowsTheLastPositionAndOpensTheFullMapCallsTheAlbumAndASharedPicture() {
        World.phoneWithPlayServices();
        long member = world.signUp("0855555555", "secret");
        long holder = world.bindWatch(member, "860000000000006", "15", "0896666666");
        // the watch's position of a minute ago, which this phone has not stored, and a picture shared from its album
        Map<String, Object> position = new HashMap<>();
        position.put("holderId", holder);
        // Locale.US keeps the digits and separators in the pattern's form whatever the default
        // locale is.
        position.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        position.put("latitude", 13.75);
        position.put("longitude", 100.55);
        position.put("address", "Park");
        position.put("locationMode", "0");
        // The server-side position row, which the home tab must fetch because the phone has none
        // stored.
        world.backend.insert("position", position);
        Map<String, Object> shared = new HashMap<>();
        shared.put("holderId", holder);
        shared.put("memberId", member);
        shared.put("name", "Mum");
        shared.put("url", world.backend.getBaseUrl() + "files/1.jpg");
        // insert returns the stored row, including the paipaiId the backend assigned, which is
        // checked against the opened picture at the end.
        Object paipaiId = world.backend.insert("paipai", shared).get("paipaiId");

        MainTabActivity main = signInToMain("0855555555");
        GoogleMap map = World.mapOf(main.getWindow().getDecorView());
        // The marker appears once the position reply is applied; its latitude 13.75 and the "Park"
        // address prove the server row was used.
        World.await(() -> !map.getMarkers().isEmpty());
        assertEquals(13.75, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("Park", World.text(main, R.id.tv_address));

        // A click anywhere on the map opens LocationActivity with the current watch as its
        // "current_holder" extra.
        map.performMapClick(new LatLng(0, 0));
        assertEquals(holder, ((HolderBean) World.nextStarted(LocationActivity.class).getSerializableExtra("current_holder")).getHolderId());

        main.findViewById(R.id.main_btn_call).performClick();
        // The call button shows a dialog, and its video call button starts the video activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btVideoCall).performClick();
        // Setting up the video activity sends notifyJoinChannel, whose holderId parameter is the
        // watch id as a string.
        Robolectric.buildActivity(AgoraVideoActivity.class, World.nextStarted(AgoraVideoActivity.class)).setup();
        World.await(() -> world.backend.lastParams("video/notifyJoinChannel") != null);
        assertEquals(String.valueOf(holder), world.backend.lastParams("video/notifyJoinChannel").get("holderId"));

        // The album link starts BabyPictureActivity, and the home tab's own picture strip fills
        // with the one shared picture.
        main.findViewById(R.id.main_tv_album).performClick();
        World.nextStarted(BabyPictureActivity.class);
        ViewGroup pictures = main.findViewById(R.id.main_pic_list);
        World.await(() -> pictures.getChildCount() == 1);
        pictures.getChildAt(0).performClick();
        Intent center = World.nextStarted(BabyCenterActivity.class);
        // Tapping the picture opens BabyCenterActivity with a PaipaiPictureBean whose id is the
        // backend's paipaiId as a string.
        assertEquals(String.valueOf(paipaiId), ((PaipaiPictureBean) center.getSerializableExtra("PaipaiPictureBean")).getPaipaiId());
    }
}
