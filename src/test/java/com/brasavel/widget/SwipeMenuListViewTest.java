/*
 * Builds a SwipeMenuListView in code on a bare Activity, with three rows and a right-hand delete
 * item on each. Every row click and menu click is recorded as a string in clicks. One gesture
 * sequence is then replayed: tap, swipe, tap the menu, tap again. The assertions read the order of
 * the entries, so each gesture depends on the state the previous one left.
 */
package com.brasavel.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.brasavel.capsule.R;
import com.brasavel.utils.CommonUtils;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The swipe list as the watch-settings lists use it (ClockListActivity and the rest, whose
 * screens do not compile yet): a delete item on the right of each row, the click handed on with
 * the row's position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SwipeMenuListViewTest {

    /**
     * Entries read "row N" or "menu N title", in the order the listeners fired.
     */
    private final List<String> clicks = new ArrayList<String>();

    private void touch(View view, int action, long down, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Each event is recycled after dispatch, since obtain takes it from the shared pool.
        event.recycle();
    }

    private void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, down, x, y);
        touch(view, MotionEvent.ACTION_UP, down, down + 50, x, y);
        // One second of looper time lets any menu open or close animation finish before the next
        // gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipedRowShowsDeleteAndItsClickReachesTheListenerWithThePosition() {
        final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeMenuListView listView = new SwipeMenuListView(act);
        listView.setAdapter(new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1,
                new String[]{"07:00 school", "12:30 lunch", "21:00 sleep"}));
        listView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(act.getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.parseColor("#999999")));
                deleteItem.setWidth(CommonUtils.dip2px(act, 90));
                deleteItem.setTitle(R.string.sos_number_delete);
                deleteItem.setTitleSize(20);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addRightMenuItem(deleteItem);
            }
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, boolean isRight, SwipeMenu menu, SwipeMenuItem item) {
                clicks.add("menu " + position + " " + item.getTitle());
                // Returning false makes the list close the menu after the click, as the last tap
                // shows.
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicks.add("row " + position);
            }
        });
        act.setContentView(listView);
        // Idling after setContentView lays the list out, so its rows have positions to aim at.
        shadowOf(Looper.getMainLooper()).idle();

        View row = listView.getChildAt(1);
        // The y middle of row 1; x sits 20 px inside the right edge, where the delete item appears
        // once the row is open.
        float y = row.getTop() + row.getHeight() / 2f;
        float right = listView.getWidth() - 20;
        // a tap on the right end of a closed row is a tap on the row
        tap(listView, right, y);

        // swipe the second row to the left, then tap where its menu came in
        long down = SystemClock.uptimeMillis();
        // Ten moves 30 ms apart, each 40 px further left, carry the finger 400 px over 300 ms; UP
        // follows at 400 ms at the same spot.
        touch(listView, MotionEvent.ACTION_DOWN, down, down, right, y);
        for (int i = 1; i <= 10; i++) {
            touch(listView, MotionEvent.ACTION_MOVE, down, down + i * 30, right - i * 40, y);
        }
        touch(listView, MotionEvent.ACTION_UP, down, down + 400, right - 400, y);
        shadowOf(Looper.getMainLooper()).idle();
        tap(listView, right, y);

        // Two entries: the first tap, then the menu click; the swipe itself produced no row click.
        assertEquals(2, clicks.size());
        assertEquals("row 1", clicks.get(0));
        assertEquals("menu 1 " + act.getString(R.string.sos_number_delete), clicks.get(1));
        // the listener returned false: the row is closed again and a tap is a row tap once more
        tap(listView, right, y);
        assertEquals(3, clicks.size());
        assertEquals("row 1", clicks.get(2));
    }
}
