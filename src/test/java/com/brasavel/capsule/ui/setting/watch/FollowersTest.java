package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.brasavel.capsule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The followers of a gen-1 watch (FollowMember4Gen1Activity, opened with the watch and the user)
 * and the invitation to follow it (InviteFollowActivity), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowersTest extends Set2World {

    @Override
    protected String deviceType() {
        return "1";
    }

    private FollowMember4Gen1Activity open(int rows) {
        FollowMember4Gen1Activity list = start(FollowMember4Gen1Activity.class);
        waitFor(() -> listView(list).getCount() == rows);
        return list;
    }

    private static ListView listView(FollowMember4Gen1Activity list) {
        return (ListView) list.findViewById(R.id.listView);
    }

    private Map<String, Object> member(String name, String account) {
        return backend.insert("member", row("mobile", account, "nickName", name, "password", "pw"));
    }

    private static String invite(InviteFollowActivity form, String account) {
        ((EditText) form.findViewById(R.id.etInviteMemberUsername)).setText(account);
        form.findViewById(R.id.btInvitation).performClick();
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followersAreListedAndAMemberIsInvited() {
        member("Dad", "dad#example.com");
        FollowMember4Gen1Activity list = open(1);
        assertTrue(texts(rows(listView(list)).get(0)).contains("Mum|mum@example.com|"));

        list.findViewById(R.id.act_abs_btn_right).performClick();
        InviteFollowActivity form = next(list, InviteFollowActivity.class);
        assertEquals(form.getString(R.string.register_first_step_title), invite(form, ""));
        assertEquals(form.getString(R.string.register_first_step_false_number), invite(form, "dad"));
        assertEquals(form.getString(R.string.invite_self), invite(form, "mum@example.com"));
        invite(form, "zed@example.com");
        waitFor(() -> form.getString(R.string.no_has_member).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) form.findViewById(R.id.etInviteMsg)).setText("Please follow Ann");
        invite(form, "dad@example.com");
        waitFor(form::isFinishing);
        assertEquals("dad#example.com", backend.lastParams("monitor/invitation.json").get("mobile"));
        back(form, list);
        waitFor(() -> listView(list).getCount() == 2);
        assertTrue(texts(rows(listView(list)).get(1)).contains("Dad|dad@example.com|"));
    }

    @Test
    public void followerIsRemovedAfterAskingFirst() {
        Map<String, Object> gran = member("Gran", "gran#example.com");
        backend.insert("monitor", row("holderId", holder.getHolderId(), "memberId", gran.get("memberId"), "admin", false));
        FollowMember4Gen1Activity list = open(2);
        withText(rows(listView(list)).get(1), list.getString(R.string.sos_number_delete)).performClick();
        assertTrue(shown(), shown().contains("Stop gran@example.com (Gran) from following the watch?"));
        clickInDialog(list.getString(R.string.sos_number_delete));
        waitFor(() -> listView(list).getCount() == 1);
        assertEquals(1, backend.rows("monitor").size());
    }
}
