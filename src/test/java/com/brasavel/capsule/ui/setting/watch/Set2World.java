package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The world of the watch-settings tests: the backend stand-in, a signed-in member who is the admin
 * of one watch (the current one, as the server lists it), and helpers to wait for replies and to
 * find and click what a screen shows.
 */
public abstract class Set2World {

    protected BackendStandIn backend;
    protected User user;
    protected HolderBean holder;

    /** The device type of the watch (2 = K1, a gen-2 watch; 21 = K8C, an Android watch). */
    protected String deviceType() {
        return "2";
    }

    @Before
    public void startWorld() throws Exception {
        backend = BackendStandIn.start(0);
        App.REAL_API_HOST = backend.getBaseUrl();
        Map<String, Object> member = backend.insert("member",
                row("mobile", "mum#example.com", "nickName", "Mum", "password", "pw"));
        backend.addWatch("860000000000016", deviceType());
        Object holderId = backend.rows("holder").get(0).get("holderId");
        backend.insert("monitor", row("holderId", holderId, "memberId", member.get("memberId"), "admin", true));
        user = new User();
        user.setId(((Number) member.get("memberId")).intValue());
        user.setNickName("Mum");
        user.setMobile("mum#example.com");
        App.setUser(App.appContext, user);
        final List<HolderBean> holders = new ArrayList<>();
        SWHttpApi.getHolderList(new BaseApi.SampleCallback() {
            @Override
            public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
                holders.addAll((List<HolderBean>) result.getObject());
            }
        }, user.getId());
        waitFor(() -> !holders.isEmpty());
        holder = holders.get(0);
        DBAdapter.saveHolders(App.appContext, holders);
        DBAdapter.setCurrentHolder(App.appContext, holder);
    }

    @After
    public void stopWorld() {
        backend.stop();
    }

    protected static Map<String, Object> row(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** Runs the main looper until the condition holds (replies of the stand-in come back on it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!condition.getAsBoolean()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until the server has received n requests to path. */
    protected void waitForRequests(String path, int n) {
        waitFor(() -> count(path) >= n);
    }

    protected int count(String path) {
        int n = 0;
        for (BackendStandIn.Received r : backend.received()) {
            n += r.path.equals(path) ? 1 : 0;
        }
        return n;
    }

    /** Starts a screen with the extras the settings menu gives: the watch and the user. */
    protected <T extends Activity> T start(Class<T> cls) {
        Intent intent = new Intent(App.appContext, cls);
        intent.putExtra("current_holder", holder);
        intent.putExtra("current_user", user);
        return start(cls, intent);
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        CONTROLLERS.put(controller.get(), controller);
        return controller.setup().get();
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new java.util.WeakHashMap<>();

    /** The screen comes to the front again after the one it opened has closed. */
    protected static void resume(Activity activity) {
        CONTROLLERS.get(activity).pause().resume();
    }

    /** Opens a screen as the user does: the main screen, its settings tab, the menu cell with this label. */
    protected static <T extends Activity> T fromMenu(int label, Class<T> cls) {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.rbSetting).performClick();
        View root = main.getWindow().getDecorView();
        waitFor(() -> withText(root, main.getString(label)) != null);
        View cell = withText(root, main.getString(label));
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return start(cls, intent);
    }

    /** Opens the screen the activity last started for a result and returns it. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertTrue(started.intent.getComponent().getClassName(), started.intent.getComponent().getClassName().equals(cls.getName()));
        return start(cls, started.intent);
    }

    /** Hands a finished screen's result back to the screen that opened it. */
    protected static void back(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The rows a list shows now, laid out. */
    protected static List<View> rows(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The visible texts under a view, joined by "|". */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** The texts of the dialogs showing now (progress box outcomes, confirmations) and of the last toast. */
    protected static String shown() {
        StringBuilder sb = new StringBuilder();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                sb.append(texts(d.getWindow().getDecorView()));
            }
        }
        return sb + String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The showing dialog that holds this text. */
    protected static android.app.Dialog dialogWith(String text) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && withText(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        throw new AssertionError("no dialog shows " + text);
    }

    /** Clicks the view showing this text in a showing dialog. */
    protected static void clickInDialog(String text) {
        withText(dialogWith(text).getWindow().getDecorView(), text).performClick();
    }

    /** The view under root showing exactly this text. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Clicks a row of a list as a tap would. */
    protected static void clickRow(ListView list, int position) {
        View row = rows(list).get(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
}
