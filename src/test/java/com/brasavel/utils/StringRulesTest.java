/*
 * Pins the string helpers' edge cases as plain input and output pairs, with no screen involved;
 * Robolectric is needed because formatDate takes an application Context.
 */
package com.brasavel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The StringUtil and CommonUtils rules that screens branch on.
 */
@RunWith(RobolectricTestRunner.class)
public class StringRulesTest {

    @Test
    public void aWatchIsAddedByItsImeiOrItsBindCodeOnly() {
        // 15 digits pass and 14 fail; 16 letters and digits pass, but a string with other
        // characters fails, and null gives false rather than throwing.
        assertTrue(StringUtil.isIMEIOrBindCode("358240051111110"));
        assertTrue(StringUtil.isIMEIOrBindCode("a1b2c3d4e5f6g7h8"));
        assertFalse(StringUtil.isIMEIOrBindCode("35824005111111"));
        assertFalse(StringUtil.isIMEIOrBindCode("code=a1b2c3d4e5f6"));
        assertFalse(StringUtil.isIMEIOrBindCode(null));
    }

    @Test
    public void emptyIsUntrimmedValidNeedsText() {
        // isEmpty does not trim, so " " is not empty, while isValid trims and needs something
        // left.
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty(""));
        assertFalse(StringUtil.isEmpty(" "));
        assertFalse(StringUtil.isValid(" "));
        assertTrue(StringUtil.isValid(" 1 "));
    }

    @Test
    public void numbersFallBackToTheDefault() {
        // toLong trims the leading space; null and unparsable text fall back to the default given.
        assertEquals(1001L, StringUtil.toLong(" 1001", 0));
        assertEquals(0L, StringUtil.toLong(null, 0));
        assertEquals(4, StringUtil.toInt("x", 4));
        assertEquals(22.5, StringUtil.toDouble("22.5", 0), 0);
        // Blanks are removed everywhere, not only at the ends: " a,\tb\n" gives "a,b".
        assertEquals("a,b", StringUtil.replaceBlank(" a,\tb\n"));
    }

    @Test
    public void accountNamesTravelWithHashForAt() {
        // '@' becomes '$' and back again, so an address survives the round trip.
        assertEquals("mum$example.com", CommonUtils.respaceAtoJ("mum@example.com"));
        assertEquals("mum@example.com", CommonUtils.respaceJtoA("mum$example.com"));
        assertTrue(CommonUtils.isEmail("mum@example.com"));
        assertFalse(CommonUtils.isEmail("13800000000"));
    }

    @Test
    public void datesAreTodayYesterdayOrMonthDay() {
        long now = System.currentTimeMillis();
        // Exactly 24 h back lands on yesterday, so getDay gives 1, while today's date gives 0.
        long yesterday = now - 24L * 3600 * 1000;
        assertEquals(0, CommonUtils.getDay(CommonUtils.time2Date(now, "yyyy-MM-dd")));
        assertEquals(1, CommonUtils.getDay(CommonUtils.time2Date(yesterday, "yyyy-MM-dd")));
        // Today is shown as HH:mm alone; yesterday is shown as some prefix followed by HH:mm.
        assertEquals(CommonUtils.time2Date(now, "HH:mm"),
                CommonUtils.formatDate(RuntimeEnvironment.getApplication(), now).toString());
        assertTrue(CommonUtils.formatDate(RuntimeEnvironment.getApplication(), yesterday).toString()
                .endsWith(CommonUtils.time2Date(yesterday, "HH:mm")));
        // An unparsable date gives 0, not an exception.
        assertEquals(0, CommonUtils.getDateLong("not a date"));
    }
}
