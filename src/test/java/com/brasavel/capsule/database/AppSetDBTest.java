/*
 * Checks that AppSetDB reads a flag as on for "1" and off for "0" and keeps the disturb time as
 * saved. It also checks that saving null restores the defaults.
 */
package com.brasavel.capsule.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSetDBTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Hawk is built on the test application before each test, ahead of any AppSetDB call.
        Hawk.init(context).build();
    }

    @Test
    public void savedFlagsAreOnOnlyForOneAndANullBeanRestoresDefaults() {
        AppSetDB.AppSetBean bean = new AppSetDB.AppSetBean();
        bean.setApp_isdisturb("1");
        bean.setForced_ring("0");
        bean.setApp_disturb_time("21:30-07:00");
        AppSetDB.saveAppSet(context, bean);

        assertTrue(AppSetDB.isAppDisturb(context));
        assertFalse(AppSetDB.isForeRing(context));
        assertEquals("21:30-07:00", AppSetDB.getDisturbTime(context));

        // After null, do-not-disturb is off and the time is 22:00-06:00, even though 21:30-07:00
        // was saved.
        AppSetDB.saveAppSet(context, null);
        assertFalse(AppSetDB.isAppDisturb(context));
        assertEquals("22:00-06:00", AppSetDB.getDisturbTime(context));
    }
}
