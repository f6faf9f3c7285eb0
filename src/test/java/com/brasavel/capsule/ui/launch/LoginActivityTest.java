package com.brasavel.capsule.ui.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.constants.Extras;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public World world = new World();

    @Test
    public void aKnownMemberSignsInAndTheMainScreenOpens() {
        long memberId = world.signUp("0811111111", "secret");

        LoginActivity login = World.signIn("0811111111", "secret");
        // The screen finishes only after the server accepts, so waiting on isFinishing keeps the
        // checks below from running before the user is stored.
        World.await(login::isFinishing);

        // signUp returns a long while getId is compared as an int, so the id is narrowed before
        // comparing.
        assertEquals((int) memberId, App.getUser(login).getId());
        assertEquals("com.brasavel.capsule.ui.MainTabActivity",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessageAndAnEmptyFieldBeforeAnyRequest() {
        world.signUp("0822222222", "secret");
        // The request count is taken before signing in, so the equality below proves the empty
        // password sent nothing.
        int requests = world.backend.received().size();

        LoginActivity login = World.signIn("0822222222", "");
        assertEquals(login.getString(R.string.login_password_empty), World.toast());
        assertEquals(requests, world.backend.received().size());

        ((TextView) login.findViewById(R.id.login_et_password)).setText("wrong");
        login.findViewById(R.id.login_btn_login).performClick();
        // The refusal appears in the progress dialog's message view, so the test polls the latest
        // dialog until it holds the server's text. The screen stays open and no user is stored.
        World.await(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progress_hud_message)).getText().toString().equals("Wrong password"));
        assertFalse(login.isFinishing());
        assertNull(App.getUser(login));
    }

    @Test
    public void registeringHandsTheNewAccountBackToTheFields() {
        // With both fields empty only the username message is expected, so the username is checked
        // before the password.
        LoginActivity login = World.signIn("", "");
        assertEquals(login.getString(R.string.login_username_empty), World.toast());
        login.findViewById(R.id.login_tv_register).performClick();
        Intent register = World.nextStarted(RegisterActivity.class);

        // RegisterActivity's OK result, with the new account's username and password extras, is
        // handed back to the sign-in screen, which copies them into its two fields.
        shadowOf(login).receiveResult(register, Activity.RESULT_OK, new Intent()
                .putExtra(Extras.EXTRA_USERNAME, "new@example.com").putExtra(Extras.EXTRA_PASSWORD, "pw123456"));
        assertEquals("new@example.com", World.text(login, R.id.login_et_username));
        assertEquals("pw123456", World.text(login, R.id.login_et_password));
    }
}
