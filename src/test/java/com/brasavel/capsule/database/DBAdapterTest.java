/*
 * Each test runs on a fresh Robolectric application, so the database starts empty. The tests drive
 * DBAdapter's static calls and read the results back through the same class; the last test first
 * writes old tables through DBHelper.
 */
package com.brasavel.capsule.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The watches (holders) and pushed messages the app keeps in its database (DbUtils) are found again
 * as stored, and updates change the stored rows rather than adding new ones.
 */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static HolderBean holder(long holderId, String name, String imei) {
        HolderBean h = new HolderBean();
        h.setHolderId(holderId);
        h.setHolderName(name);
        h.setImei(imei);
        return h;
    }

    @Test
    public void holdersAreStoredOnceAndOneOfThemIsCurrent() {
        // The apostrophe in the second holder's name checks that names with quotes are stored and
        // matched unchanged.
        DBAdapter.updateAllHolders(context, Arrays.asList(holder(11, "Ann", "861"), holder(22, "Bob O'Neil", "862")));
        // The first stored holder becomes current when none is marked.
        assertEquals(11, DBAdapter.getCurrentHolder(context).getHolderId());

        // A list from the server with the same holders replaces their rows.
        HolderBean renamed = holder(11, "Annie", "861");
        renamed.setRelation("mother");
        // The same ids are sent again, so the count below stays 2, not 4.
        DBAdapter.updateAllHolders(context, Arrays.asList(renamed, holder(22, "Bob O'Neil", "862")));
        DBAdapter.updateFreHolder(context, DBAdapter.getHolderById(context, 11), 5);
        List<HolderBean> holders = DBAdapter.getHolders(context);
        assertEquals(2, holders.size());
        HolderBean ann = DBAdapter.getHolderById(context, 11);
        assertEquals("Annie", ann.getHolderName());
        assertEquals("mother", ann.getRelation());
        assertEquals(5, ann.getFrequency());

        DBAdapter.setCurrentHolder(context, DBAdapter.getHolderByIMEI(context, "862"));
        assertEquals("Bob O'Neil", DBAdapter.getCurrentHolder(context).getHolderName());
        // Listing with the current holder first puts holder 22 at the head.
        assertEquals(22, DBAdapter.getHoldersByFirstCurrent(context).get(0).getHolderId());

        // Deleting the current holder makes the remaining one current.
        assertEquals(1L, DBAdapter.delHolder(context, DBAdapter.getCurrentHolder(context)));
        // The 1 above is the number of rows delHolder removed, and holder 22 must no longer be
        // found.
        assertFalse(DBAdapter.isHolderExits(context, 22));
        assertEquals(11, DBAdapter.getCurrentHolder(context).getHolderId());
    }

    private static PushMessageData message(long messageId, int type, String date) {
        PushMessageData m = new PushMessageData();
        m.setMessageId(messageId);
        m.setHolderId(11);
        m.setType(type);
        m.setDate(date);
        m.setIspush(1);
        m.setMsg("message " + messageId);
        return m;
    }

    @Test
    public void pushedMessagesAreCountedUntilReadAndListedNewestFirst() {
        // savePushData returns the number of rows written, which is 1 for each new message.
        assertEquals(1L, DBAdapter.savePushData(context, message(1, 12, "2024-05-01 08:00:00")));
        assertEquals(1L, DBAdapter.savePushData(context, message(2, 14, "2024-05-03 08:00:00")));
        assertEquals(1L, DBAdapter.savePushData(context, message(3, 12, "2024-05-02 08:00:00")));
        assertEquals(3, DBAdapter.countAllPushData(context, 11));
        // Counts are per holder, and all three messages belong to holder 11.
        assertEquals(0, DBAdapter.countAllPushData(context, 22));

        // Sorted newest date first with a limit of 2, this gives message 2 and then message 3;
        // message 1, the oldest, is cut, so the order of saving does not decide the list.
        List<PushMessageData> page = DBAdapter.getPushMessageDatas_limit(context, 11, 2);
        assertEquals(2, page.size());
        assertEquals(2, page.get(0).getMessageId());
        assertEquals(3, page.get(1).getMessageId());
        assertEquals("message 2", page.get(0).getMsg());

        // A message that comes again from the server (same type and id) replaces the stored one.
        PushMessageData again = message(3, 12, "2024-05-02 08:00:00");
        again.setAddress("School gate");
        DBAdapter.savePushDataList(context, Arrays.asList(again), 11);
        // Re-saving message 3 replaces its row, so there are still three.
        assertEquals(3, DBAdapter.readPushDatas(context).size());
        assertEquals("School gate", DBAdapter.getPushMessageByType(context, 11, 12).get(0).getAddress());

        // Three rows are marked read; countAllPushData counts only unread ones, so it drops to 0.
        assertEquals(3, DBAdapter.updatePushDataToRead(context, 11));
        assertEquals(0, DBAdapter.countAllPushData(context, 11));

        DBAdapter.deletePushData(context, 2);
        assertFalse(DBAdapter.isHasPushMessage(context, message(2, 14, null)));
        // The lookup goes by type and id: message 2 is gone, while message 1, never deleted, is
        // still found.
        assertTrue(DBAdapter.isHasPushMessage(context, message(1, 12, null)));
    }

    @Test
    public void aLegacyDatabaseWithAPositionMissingItsLongitudeStillHasItsWatchMigrated() {
        // Writes rows straight into the legacy capsule and position tables, with every value as
        // text, as an old install would have left them.
        SQLiteDatabase old = new DBHelper(context).getWritableDatabase();
        ContentValues watch = new ContentValues();
        watch.put("holderId", "33");
        watch.put("holderName", "Cat");
        watch.put("monitorId", "7");
        watch.put("imei", "863");
        old.insert("capsule", null, watch);
        ContentValues position = new ContentValues();
        position.put("holderId", "33");
        position.put("latitude", "13.75");
        position.put("date", "2024-05-01 08:00:00");
        // The position row has a latitude but no longitude value.
        old.insert("position", null, position);
        old.close();

        DBAdapter.convertOldDbToDbUtils(context);
        // The migration must carry the watch over even though its only position is incomplete.
        assertEquals("Cat", DBAdapter.getHolderById(context, 33).getHolderName());
        assertEquals("863", DBAdapter.getHolderById(context, 33).getImei());
    }
}
