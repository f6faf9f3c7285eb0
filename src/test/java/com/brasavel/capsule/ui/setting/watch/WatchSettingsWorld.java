/*
 * Sets up every watch settings test and supplies the helpers they share. Before each test it
 * inserts an admin member and one watch into the backend, then fetches the holder list through the
 * app's HTTP API and stores it locally as the current watch, so holder and user match what the
 * server lists. start builds each screen through Robolectric and records its controller in a
 * static map, so that closeScreens can destroy every screen after the test and resume can bring
 * one back. The other helpers turn view trees into "|"-separated text, and find and click views,
 * rows and dialogs by their text.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The world of the watch settings tests: a signed-in member who is the admin of one watch (the
 * current one, as the server lists it), and helpers to reach, read and click the screens.
 */
public abstract class WatchSettingsWorld {

    @Rule
    public World world = new World();

    protected BackendStandIn backend;
    protected User user;
    protected HolderBean holder;

    /** 2 = K1, a gen-2 watch; 21 = K8C, an Android watch. */
    protected String deviceType() {
        // Overridable, because it is read in signedInWithAWatch before any test body runs.
        return "2";
    }

    @Before
    public void signedInWithAWatch() {
        backend = world.backend;
        // The password pw matches the one that settingsTab signs in with.
        Map<String, Object> member = backend.insert("member", row("mobile", "mum$example.com", "nickName", "Mum", "password", "pw"));
        // Creates the only holder row, which is read back just below as row 0.
        backend.addWatch("860000000000016", deviceType());
        // admin true makes this member the watch's admin.
        backend.insert("monitor", row("holderId", backend.rows("holder").get(0).get("holderId"),
                "memberId", member.get("memberId"), "admin", true));
        user = new User();
        user.setId(((Number) member.get("memberId")).intValue());
        user.setNickName("Mum");
        user.setMobile("mum$example.com");
        App.setUser(App.appContext, user);
        // Fetches the list through the app's own API, so holder has its fields as the app parses
        // them, not as they were inserted.
        List<HolderBean> holders = (List<HolderBean>) World.call(cb -> SWHttpApi.getHolderList(cb, user.getId())).bean.getObject();
        holder = holders.get(0);
        DBAdapter.saveHolders(App.appContext, holders);
        // Saved and made current locally, so screens that read the database find this watch.
        DBAdapter.setCurrentHolder(App.appContext, holder);
    }

    /**
     * Builds an ordered map from alternating keys and values. An odd count makes kv[i + 1] go out
     * of range, and a key that is not a String fails the cast.
     */
    protected static Map<String, Object> row(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    protected static void waitFor(BooleanSupplier condition) {
        World.await(condition);
    }

    /** Starts a screen nothing in the app opens, with the extras its code reads: the watch and the user. */
    protected <T extends Activity> T start(Class<T> cls) {
        // current_holder and current_user are the extra keys these screens read.
        return start(cls, new Intent(App.appContext, cls).putExtra("current_holder", holder).putExtra("current_user", user));
    }

    /**
     * Static, so that the static start can record controllers; keyed by activity so that resume
     * can find one. It is cleared after each test.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new LinkedHashMap<>();

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        // Recorded before setup, so the screen is still closed after the test even if setup
        // throws.
        CONTROLLERS.put(controller.get(), controller);
        // setup takes the screen through create, start, post-create, resume and visible.
        return controller.setup().get();
    }

    /** The screens of a test close with it, so that none lives on into the next test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : CONTROLLERS.values()) {
            // Because the map keeps insertion order, screens are closed in the order they were
            // started.
            controller.pause().stop().destroy();
        }
        CONTROLLERS.clear();
    }

    /** The screen comes to the front again after the one it opened has closed. */
    protected static void resume(Activity activity) {
        // An activity not started through start has no controller here, so this throws a
        // NullPointerException.
        CONTROLLERS.get(activity).pause().resume();
    }

    /** Opens a screen as the user does: the main screen, its settings tab, the menu cell with this label. */
    protected static <T extends Activity> T fromMenu(int label, Class<T> cls) {
        // Each call builds a new main screen without the login flow.
        MainTabActivity main = start(MainTabActivity.class, new Intent(App.appContext, MainTabActivity.class));
        main.findViewById(R.id.rbSetting).performClick();
        View root = main.getWindow().getDecorView();
        // Waits until some view shows the label, then searches again to get that view.
        waitFor(() -> withText(root, main.getString(label)) != null);
        View cell = withText(root, main.getString(label));
        // Climbs from the text view to its nearest ancestor that has a click listener, which is
        // the menu cell.
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        Intent intent;
        // Skips other starts recorded by the application until it reaches one for cls.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return start(cls, intent);
    }

    /** Opens the screen the activity last started for a result. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Only starts made for a result are seen here, not plain starts.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** Hands a finished screen's result back to the screen that opened it. */
    protected static void back(Activity from, Activity to) {
        // The result is read from the shadow, so the screen must already have called finish.
        assertTrue(from.isFinishing());
        // Passes the child's own intent as the request, which lets Robolectric match it to the
        // request code the parent used when it started the child.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The rows a list shows now, laid out. */
    protected static List<View> rows(ListView list) {
        // Runs pending main-thread work first, so adapter changes have reached the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Lays the list out in a fixed 1080 × 4000 px area; rows that fall beyond 4000 px are not
        // laid out and so are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    protected static void clickRow(ListView list, int position) {
        // The index into the laid-out rows is used as the adapter position, which holds while the
        // list is not scrolled.
        list.performItemClick(rows(list).get(position), position, list.getItemIdAtPosition(position));
    }

    /** The visible texts under a view, each followed by "|". */
    protected static String texts(View view) {
        // A hidden or gone view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Empty texts are skipped, so blank cells add no separator.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('|');
        }
        // Walks depth-first in child order, so the string follows the order of the layout.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    protected static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the dialogs showing now (progress box outcomes, confirmations) and of the last toast. */
    protected static String shown() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs that were shown but have since been dismissed add nothing.
            sb.append(d.isShowing() ? texts(d.getWindow().getDecorView()) : "");
        }
        // If World.toast returns null, the text null is appended.
        return sb + String.valueOf(World.toast());
    }

    /** The showing dialog that holds this text. */
    protected static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Returns the first match in the order the dialogs were shown.
            if (d.isShowing() && withText(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        throw new AssertionError("no dialog shows " + text);
    }

    protected static void clickInDialog(String text) {
        withText(dialogWith(text).getWindow().getDecorView(), text).performClick();
    }

    /** The view under root showing exactly this text, or null. */
    protected static View withText(View root, String text) {
        // contentEquals compares the whole text exactly, whatever CharSequence holds it.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Depth-first, so the first match in child order wins; visibility is not checked, so a
        // hidden view can match.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = withText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
