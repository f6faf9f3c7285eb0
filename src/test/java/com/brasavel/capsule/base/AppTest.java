/*
 * Checks App's user storage and exit together. A saved user must not appear in plain text in Hawk
 * yet must read back field by field, and exitToLogin must clear it and finish every Activity App
 * was told about.
 */
package com.brasavel.capsule.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.Extras;
import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The signed-in user survives as App keeps it (encrypted in Hawk) and is gone after exitToLogin,
 * which also closes the open screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void storedUserIsEncryptedAndForgottenOnExitToLogin() {
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setId(42);
        user.setNickName("Mum");
        user.setMobile("mum#example.com");
        App.setUser(context, user);

        String stored = Hawk.get(Extras.KEY_USER_DATA);
        // Only the stored text is checked for the nickname; if it leaks, the assert message prints
        // that text.
        assertFalse(stored, stored.contains("Mum"));
        User read = App.getUser(context);
        assertEquals(42, read.getId());
        assertEquals("Mum", read.getNickName());
        assertEquals("mum#example.com", read.getMobile());

        Activity below = Robolectric.buildActivity(Activity.class).create().get();
        Activity top = Robolectric.buildActivity(Activity.class).create().get();
        App.onActivityCreate(below);
        App.onActivityCreate(top);
        // Called on the top screen only, yet both must finish, since both were registered through
        // onActivityCreate.
        App.exitToLogin(top);

        assertNull(App.getUser(context));
        assertTrue(below.isFinishing());
        assertTrue(top.isFinishing());
    }
}
