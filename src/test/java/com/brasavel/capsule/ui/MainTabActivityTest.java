package com.brasavel.capsule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.launch.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    @Rule
    public World world = new World();

    /** Signs in on the login screen and opens the main screen it starts. */
    private MainTabActivity signInToMain(String mobile) {
        LoginActivity login = World.signIn(mobile, "secret");
        World.await(login::isFinishing);
        Intent main = World.nextStarted(MainTabActivity.class);
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
        World.await(() -> rightMenu(activity).getAdapter().getCount() > 2);
        return activity;
    }

    private static ListView rightMenu(MainTabActivity activity) {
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
        assertEquals(first, main.getmCurrentHolder().getHolderId());
        assertEquals(main.getmCurrentHolder().getHolderName(), title(main));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("home") instanceof MainContentFrag);

        // switching to the second watch in the sliding list
        main.findViewById(R.id.act_abs_btn_right).performClick();
        menu.performItemClick(null, 3, 3);
        World.await(() -> main.getmCurrentHolder().getHolderId() != first);
        assertEquals(main.getmCurrentHolder().getHolderId(), DBAdapter.getCurrentHolder(main).getHolderId());
        assertEquals(main.getmCurrentHolder().getHolderName(), title(main));
    }

    @Test
    public void aNewerVersionOnTheServerIsOfferedOnTheMainScreen() {
        long member = world.signUp("0822222222", "secret");
        world.bindWatch(member, "860000000000003", "15", "0893333333");
        world.backend.publishUpdate(99, 1, App.REAL_API_HOST + "app.apk", "Faster maps");

        signInToMain("0822222222");
        World.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faster maps", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anInvalidTokenSendsTheUserBackToTheLoginScreen() {
        long member = world.signUp("0833333333", "secret");
        world.bindWatch(member, "860000000000004", "15", "0894444444");
        MainTabActivity main = signInToMain("0833333333");

        world.backend.setTokenInvalid(true);
        main.sendBroadcast(new Intent("com.brasavel.capsule.REFRESH_DEVICE_LIST"));
        World.await(main::isFinishing);
        Intent login = World.nextStarted(LoginActivity.class);
        assertTrue(login.getBooleanExtra("isLogout", false));
        assertNull(App.getUser(main));
    }

    @Test
    public void backShowsTheHintFirstAndClosesOnASecondPressWithinTwoSeconds() {
        long member = world.signUp("0844444444", "secret");
        world.bindWatch(member, "860000000000005", "15", "0895555555");
        MainTabActivity main = signInToMain("0844444444");

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.exit_program), World.toast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
