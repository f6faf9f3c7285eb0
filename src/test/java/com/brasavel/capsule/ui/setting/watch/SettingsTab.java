/*
 * Drives tests through the settings tab the way the app reaches it. settingsTab signs a member in
 * on the login screen and starts the main screen from the intent the login recorded. It then waits
 * until the holder list has been fetched and stored with that member's admin flag, clicks the
 * settings button and waits for the menu grid to fill. main holds the screen opened there, and
 * menu, openMenu and openRow all read or click inside it, so settingsTab must run first in a test.
 * settle drains the main looper after each test.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.launch.LoginActivity;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The settings tab as the program reaches it: the member signs in on the login screen, the main
 * screen opens and the settings tab is chosen. The watch of WatchSettingsWorld is the member's.
 */
public abstract class SettingsTab extends WatchSettingsWorld {

    /**
     * Set by settingsTab and null until it runs; menu, openMenu and openRow all dereference it.
     */
    protected MainTabActivity main;

    /** Lets replies still on their way reach this test's screens rather than the next test's. */
    @After
    public void settle() throws InterruptedException {
        // Thirty rounds of idling with 10 ms sleeps give about 300 ms for replies from background
        // threads to reach the main looper. JUnit runs this before the inherited closeScreens, so
        // the screens are still alive while it idles.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Signs in with this login (password "pw") and opens the settings tab. */
    protected MainTabActivity settingsTab(String login) {
        // Clears the user set by WatchSettingsWorld's @Before, so the signed-in user comes from
        // this login and not from setup.
        App.setUser(App.appContext, null);
        LoginActivity screen = World.signIn(login, "pw");
        waitFor(screen::isFinishing);
        // The login screen started MainTabActivity, and building it from that recorded intent
        // gives it the extras the login put there.
        main = start(MainTabActivity.class, World.nextStarted(MainTabActivity.class));
        // Request counts add up over the whole test, so this waits for at least a second request
        // to the holder list path.
        waitFor(() -> backend.count("holder/list.json") >= 2);
        // the list the server gives this member is in the database (as admin or follower)
        int admin = login.equals("mum@example.com") ? 1 : 0;
        // Polls the locally stored current holder until its admin flag matches: 1 for the setup
        // member, 0 for any other login, such as the one follower() returns.
        waitFor(() -> DBAdapter.getCurrentHolder(App.appContext).getIsAdmin() == admin);
        main.findViewById(R.id.rbSetting).performClick();
        // An empty menu means the grid has not drawn any cells yet; menu() measures and lays it
        // out on each call.
        waitFor(() -> menu().size() > 0);
        return main;
    }

    protected MainTabActivity settingsTab() {
        return settingsTab("mum@example.com");
    }

    /** Waits until the screen has had the reply to its n-th request to path (its progress box is gone). */
    protected void loaded(String path, int n) {
        // The count only shows that the request was made, while the latest dialog going away shows
        // that its reply was handled, so both are needed.
        waitFor(() -> backend.count(path) >= n && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A second member who follows the watch; returns the login. */
    protected String follower() {
        // Inserts a second member and links them to the watch as a non-admin monitor, with the
        // same password that settingsTab signs in with.
        Map<String, Object> dad = backend.insert("member", row("mobile", "dad$example.com", "nickName", "Dad", "password", "pw"));
        backend.insert("monitor", row("holderId", holder.getHolderId(), "memberId", dad.get("memberId"), "admin", false));
        return "dad@example.com";
    }

    private RecyclerView grid() {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.gvMenus);
        if (grid == null) {
            return null;
        }
        // Measures at 1080 px wide with unbounded height and lays out at that size, so the
        // RecyclerView creates a child view for each item; otherwise getChildCount stays 0.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        return grid;
    }

    /** The entries of the menu grid, the blank cells that fill the last row included. */
    protected List<String> menu() {
        List<String> items = new ArrayList<>();
        RecyclerView grid = grid();
        // The null check lets menu return an empty list before the tab's layout exists, which the
        // wait in settingsTab relies on.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            // Each cell shows one text, so removing the separator leaves its label, and blank
            // filler cells become empty strings.
            items.add(texts(grid.getChildAt(i)).replace("|", ""));
        }
        return items;
    }

    /** Taps a menu entry; returns the screen it opens, started with the intent it was given. */
    protected <T extends Activity> T openMenu(String label, Class<T> cls) {
        RecyclerView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Compares with the trailing separator, so only a cell whose whole text is the label
            // matches.
            if (texts(grid.getChildAt(i)).equals(label + "|")) {
                grid.getChildAt(i).performClick();
                return opened(main, cls);
            }
        }
        // The message lists the current menu to show which labels were present.
        throw new AssertionError("no entry " + label + " in " + menu());
    }

    /** Taps a row of the settings tab; returns the screen it opens. */
    protected <T extends Activity> T openRow(int id, Class<T> cls) {
        main.findViewById(id).performClick();
        return opened(main, cls);
    }

    /** The screen this one started last, started with the intent it was given. */
    protected static <T extends Activity> T opened(Activity from, Class<T> cls) {
        // Takes the next recorded start from this screen and consumes it, so a second call sees
        // the start after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails, with the intent or null as the message, if nothing was started or if a different
        // screen was started.
        assertTrue(String.valueOf(intent), intent != null && intent.getComponent().getClassName().equals(cls.getName()));
        return start(cls, intent);
    }
}
