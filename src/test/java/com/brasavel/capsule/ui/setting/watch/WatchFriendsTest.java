package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.brasavel.capsule.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The watch's friends (WatchFriendActivity, the settings menu's "Watch friends" of an Android watch,
 * with AddAndSetMemberActivity), the friend made by the watch, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFriendsTest extends Set2World {

    @Override
    protected String deviceType() {
        return "21";
    }

    @Before
    public void watchMadeAFriend() {
        backend.insert("watchFriend", row("holderId", holder.getHolderId(), "imUserID", "w-16", "imFriendID", "w-99",
                "nick", "Leo", "mobile", "0877000111", "photoFlag", 2));
    }

    private WatchFriendActivity open() {
        WatchFriendActivity screen = fromMenu(R.string.watch_friend, WatchFriendActivity.class);
        waitFor(() -> listView(screen).getCount() == 1);
        return screen;
    }

    private static ListView listView(WatchFriendActivity screen) {
        return (ListView) screen.findViewById(R.id.listView);
    }

    @Test
    public void friendIsListedAndRenamed() {
        WatchFriendActivity screen = open();
        assertTrue(texts(rows(listView(screen)).get(0)).contains("Leo|0877000111|"));
        clickRow(listView(screen), 0);
        AddAndSetMemberActivity form = next(screen, AddAndSetMemberActivity.class);
        EditText nickname = (EditText) form.findViewById(R.id.et_nickname_about_member);
        nickname.setText("");
        form.findViewById(R.id.bt_confirm_about_member).performClick();
        assertEquals(form.getString(R.string.member_no_nickname), ShadowToast.getTextOfLatestToast());
        nickname.setText("Leo Jr");
        form.findViewById(R.id.bt_confirm_about_member).performClick();
        back(form, screen);
        waitFor(() -> texts(rows(listView(screen)).get(0)).contains("Leo Jr|0877000111|"));
        assertEquals("Leo Jr", backend.rows("watchFriend").get(0).get("nick"));
    }

    @Test
    public void friendIsDeletedAfterAskingFirst() {
        WatchFriendActivity screen = open();
        withText(rows(listView(screen)).get(0), screen.getString(R.string.sos_number_delete)).performClick();
        assertTrue(shown().contains(screen.getString(R.string.watch_friend_delete_content)));
        clickInDialog(screen.getString(R.string.ok));
        waitFor(() -> screen.findViewById(R.id.noDataLayout).isShown());
        assertTrue(backend.rows("watchFriend").isEmpty());
        assertTrue(texts(screen.findViewById(R.id.noDataLayout)).contains(screen.getString(R.string.no_friend)));
    }
}
