package com.brasavel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.recyclerloadandrefresh.library.LoadRecyclerView;
import com.recyclerloadandrefresh.library.RefreshViewCreator;
import com.recyclerloadandrefresh.library.ViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The row adapter and pull-to-refresh list the message, chat and picture screens are built on,
 * used as ChatAdapter and MessageFrag use them (a layout per item, convert filling the row, a
 * click on a row, deleting an item, pulling down to refresh). Those screens do not compile yet
 * (they need App, the beans and xUtils); these tests should then go through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonRecyclerAdapterTest {

    private final List<String> clicks = new ArrayList<>();
    private final List<String> refreshEvents = new ArrayList<>();

    private class Rows extends com.recyclerloadandrefresh.library.CommonRecyclerAdapter<String> {
        Rows(Context context, List<String> items) {
            // Titles ("#...") get the two-line layout, the rest one line, as ChatAdapter picks per message.
            super(context, (item, position) -> item.startsWith("#")
                    ? android.R.layout.simple_list_item_2 : android.R.layout.simple_list_item_1, items);
        }

        @Override
        public void convert(ViewHolder holder, String item, int position, int viewType) {
            holder.setText(android.R.id.text1, item);
            holder.setItemOnClickListener(v -> clicks.add(getItemData(position) + "@" + position));
        }
    }

    private class Header implements RefreshViewCreator {
        @Override
        public View getRefreshView(Context context, ViewGroup parent) {
            TextView view = new TextView(context);
            view.setText("pull");
            view.setHeight(60);
            return view;
        }

        @Override
        public void onPull(int currentDragHeight, int refreshViewHeight, int state) {
            refreshEvents.add("pull" + state);
        }

        @Override
        public void onRefreshing() {
            refreshEvents.add("refreshing");
        }

        @Override
        public void onStopRefresh(Object result) {
            refreshEvents.add("stop " + result);
        }
    }

    private static List<String> shownTexts(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(android.R.id.text1);
            if (text != null) texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void rowsFollowTheListUnderARefreshHeaderAndAPullRefreshesUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> items = new ArrayList<>(Arrays.asList("#Today", "SOS at school", "Battery low"));
        LoadRecyclerView list = new LoadRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        Rows rows = new Rows(activity, items);
        list.setAdapter(rows);
        list.addRefreshViewCreator(new Header());
        activity.setContentView(list);
        layout(list);

        assertEquals(Arrays.asList("#Today", "SOS at school", "Battery low"), shownTexts(list));
        assertEquals(android.R.layout.simple_list_item_2, rows.getItemViewType(0));
        // Row views are the header (0) and then the items; a click reports the item's own position.
        list.getChildAt(2).performClick();
        assertEquals(Arrays.asList("SOS at school@1"), clicks);

        rows.removeData("SOS at school");
        rows.notifyDataSetChanged();
        layout(list);
        assertEquals(Arrays.asList("#Today", "Battery low"), shownTexts(list));

        touch(list, MotionEvent.ACTION_DOWN, 100);
        touch(list, MotionEvent.ACTION_MOVE, 140); // the list takes the gesture from the row here
        touch(list, MotionEvent.ACTION_MOVE, 160);
        touch(list, MotionEvent.ACTION_MOVE, 400);
        touch(list, MotionEvent.ACTION_UP, 400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("pull2", "pull3", "refreshing"), refreshEvents);
        assertTrue(list.isRefreshing());

        list.stopRefresh(true);
        assertFalse(list.isRefreshing());
        assertEquals("stop true", refreshEvents.get(3));
    }
}
