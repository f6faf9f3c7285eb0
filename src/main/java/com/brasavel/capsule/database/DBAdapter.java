/*
 * Wraps the app's reads and writes against its local DbUtils database for three kinds of records:
 * tracked holders, their position fixes and push messages. Each call reaches the database through
 * App.getDataBase(context). All public methods are static, and most catch DbException, log it
 * through FileLogger and return a fallback such as 0, -1, false, null or an empty list instead of
 * throwing. The migration entry point reads rows from the legacy SQLite file through the private
 * readers below and hands the beans to DbUtils in bulk. Several writers that touch the current
 * holder (choose = 1) also post local broadcasts so screens showing that holder can refresh.
 */
package com.brasavel.capsule.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.TableUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.orhanobut.hawk.Hawk;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.SystemPushMessageData;
import com.brasavel.capsule.constants.Constants;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.utils.AES;
import com.brasavel.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;

public class DBAdapter {

    /**
     * No instances: every member is static and takes the Context it needs on each call.
     */
    private DBAdapter() {
    }

    // One-time migration of the legacy SQLite database into the DbUtils tables.
    public static void convertOldDbToDbUtils(Context context) {
        // Migration runs only when the legacy file exists and the Hawk flag still holds its
        // default of true. On a fresh install the first test fails and nothing is read.
        boolean hasDb = context.getDatabasePath(DBConstants.DATABASE_NAME).exists();
        boolean isOld = Hawk.get("isOld", true);
        if (hasDb && isOld) {
            // The flag is cleared before any copying starts, so a failure part-way through is
            // logged and not retried on a later call.
            Hawk.put("isOld", false);
            // The helper is built on the application context, so it holds no reference to a
            // short-lived caller context.
            DBHelper oldDb = new DBHelper(context.getApplicationContext());
            List<HolderBean> holderBeans = readAllHolderBean(oldDb);
            // Each bulk save is skipped for an empty list and fails on its own. If saving the
            // holders throws a DbException, it is logged and the positions and messages are still
            // copied.
            if (holderBeans.size() > 0) {
                try {
                    App.getDataBase(context).saveAll(holderBeans);
                } catch (DbException e) {
                    FileLogger.e("convertOldDb->HolderBean", e);
                }
            }

            List<HolderPositionDto> HolderPositionDtos = readAllPositions(oldDb);
            if (HolderPositionDtos.size() > 0) {
                try {
                    App.getDataBase(context).saveAll(HolderPositionDtos);
                } catch (DbException e) {
                    FileLogger.e("convertOldDb->HolderPositionDto", e);
                }
            }

            List<PushMessageData> PushMessageDatas = readOldPushDatas(oldDb);
            // Legacy system messages are mapped onto PushMessageData as well, so both legacy
            // tables end up in the one push message table through a single saveAll.
            PushMessageDatas.addAll(readOldSystemMsgs(oldDb));
            if (PushMessageDatas.size() > 0) {
                try {
                    App.getDataBase(context).saveAll(PushMessageDatas);
                } catch (DbException e) {
                    FileLogger.e("convertOldDb->PushMessageData", e);
                }
            }

            // Settings come from the first app_set row. The history-line switch is kept in
            // SharedPreferences instead, so it is merged in before the bean is stored through
            // AppSetDB.
            AppSetDB.AppSetBean appSetBean = readOldAppSet(oldDb);
            SharedPreferences prefs = context.getSharedPreferences("capsuleset", Context.MODE_PRIVATE);
            boolean isline = prefs.getBoolean("isline", false);
            appSetBean.setIsHisLine(isline);
            AppSetDB.saveAppSet(context, appSetBean);
            // The helper is closed only after every reader has run, because each reader opens this
            // same helper's readable database.
            oldDb.close();
            context.getDatabasePath(DBConstants.DATABASE_NAME).deleteOnExit();
        }
    }

    private static void convertUserToPrefs(Context context) {
        AES aes = new AES(context);
        PrefsHelper oldPrefsHelper = new PrefsHelper(context);
        SQLiteDatabase oldPrefsDb = oldPrefsHelper.getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT `value` FROM profile WHERE `key`='").append("jiod23").append("'");
        String str = "";
        try {
            Cursor cursor = oldPrefsDb.rawQuery(sql.toString(), null);
            if (cursor.moveToFirst()) {
                str = cursor.getString(0);
                str = aes.decrypt(str);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (str != null) {
            Hawk.put(Extras.KEY_USER_DATA, aes.encrypt(str));
        }
    }

    /**
     * Reads every row of the legacy message_list table and maps columns by their position in the
     * array below. Reordering the array without changing the getter indices would shift values
     * into the wrong setters.
     */
    private static List<PushMessageData> readOldPushDatas(DBHelper oldDb) {
        List<PushMessageData> list = new ArrayList<>();
        String[] DBHelper_COLUMNS = new String[]{
                "holderId", "sim", "name",
                "longitude", "latitude", "date",
                "timelong", "flag", "isRead",
                "address", "ispush", "url",
                "type", "messageId", "remark"
        };
        SQLiteDatabase dbHelper = oldDb.getReadableDatabase();
        Cursor cursor = dbHelper.query("message_list",
                DBHelper_COLUMNS, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PushMessageData pmd = new PushMessageData();
                // A null or non-numeric holderId is printed and left at the bean's default. The
                // row is still kept.
                try {
                    pmd.setHolderId(Long.parseLong(cursor.getString(0)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pmd.setSim(cursor.getString(1));
                pmd.setName(cursor.getString(2));
                pmd.setLongitude(cursor.getString(3));
                pmd.setLatitude(cursor.getString(4));
                pmd.setDate(cursor.getString(5));
                pmd.setTimelong(cursor.getString(6));
                // The legacy flag column feeds the state field.
                pmd.setState(cursor.getInt(7));
                pmd.setIsRead(cursor.getInt(8));
                pmd.setAddress(cursor.getString(9));
                pmd.setIspush(cursor.getInt(10));
                pmd.setTapeurl(cursor.getString(11));
                pmd.setType(cursor.getInt(12));
                // messageId gets the same treatment: a parse failure is logged and the row is kept
                // without it.
                try {
                    pmd.setMessageId(Long.parseLong(cursor.getString(13)));
                } catch (NumberFormatException e) {
                    FileLogger.e("DB", e);
                }
                // The legacy remark column becomes the message text, not the remark field.
                pmd.setMsg(cursor.getString(14));
                list.add(pmd);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Reads the legacy system_msg table into the same bean type used for ordinary push messages,
     * so the caller can save both lists together.
     */
    private static List<PushMessageData> readOldSystemMsgs(DBHelper oldDb) {
        List<PushMessageData> list = new ArrayList<PushMessageData>();
        String[] columns = new String[]{"address", "barrierId", "date", "imei",
                "state", "latitude", "longitude", "memberId", "radius",
                "remark", "type", "messageId", "adminId", "adminMobile", "memberMobile",};
        SQLiteDatabase dbHelper = oldDb.getReadableDatabase();
        Cursor cursor = null;
        // Because of the outer try, a failed query, for example on a file without this table, or
        // any later getter error ends the reading. The rows gathered up to that point are still
        // returned.
        try {
            cursor = dbHelper.query("system_msg", columns, null, null, null,
                    null, null);
            while (cursor.moveToNext()) {
                PushMessageData pm = new PushMessageData();
                pm.setAddress(cursor.getString(0));
                try {
                    // Each numeric column is parsed only when it is non-null, and under its own
                    // try, so one bad id or radius loses only that field, not the row.
                    if (cursor.getString(1) != null) {
                        pm.setBarrierId(Long.parseLong(cursor.getString(1)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }
                pm.setDate(cursor.getString(2));
                pm.setImei(cursor.getString(3));
                pm.setState(cursor.getInt(4));
                pm.setLatitude(cursor.getString(5));
                pm.setLongitude(cursor.getString(6));

                try {
                    if (cursor.getString(7) != null) {
                        pm.setMemberId(Long.parseLong(cursor.getString(7)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }
                try {
                    if (cursor.getString(8) != null) {
                        // Radius is a double: stored text 150.5 parses to 150.5, while text like
                        // abc is logged and the setter is never called.
                        pm.setRadius(Double.parseDouble(cursor.getString(8)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }

                pm.setRemark(cursor.getString(9));
                pm.setType(cursor.getInt(10));
                try {
                    if (cursor.getString(11) != null) {
                        pm.setMessageId(Long.parseLong(cursor.getString(11)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }
                try {
                    if (cursor.getString(12) != null) {
                        pm.setAdminId(Long.parseLong(cursor.getString(12)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }

                pm.setAdminMobile(cursor.getString(13));
                pm.setMemberMobile(cursor.getString(14));
                list.add(pm);
            }
            cursor.close();
        } catch (Exception e) {
            FileLogger.e("DB", e);
        }
        return list;
    }

    /**
     * Only the first app_set row is used. With no rows, the returned bean keeps its constructor
     * defaults, so the caller still gets a bean for an empty table.
     */
    private static AppSetDB.AppSetBean readOldAppSet(DBHelper oldDb) {
        SQLiteDatabase dbHelper = oldDb.getReadableDatabase();
        Cursor cursor = dbHelper.rawQuery("select * from app_set",
                null);
        AppSetDB.AppSetBean bean = new AppSetDB.AppSetBean();
        if (cursor.moveToNext()) {
            // Unlike the other readers, this one finds columns by name, so the column order in the
            // legacy table does not matter here.
            bean.setApp_isdisturb(cursor.getString(cursor
                    .getColumnIndex("app_isdisturb")));
            bean.setApp_disturb_time(cursor.getString(cursor
                    .getColumnIndex("app_disturb_time")));
            bean.setForced_ring(cursor.getString(cursor
                    .getColumnIndex("forced_ring")));
            bean.setRemark(cursor.getString(cursor
                    .getColumnIndex("remark")));
        }
        cursor.close();
        return bean;
    }

    /**
     * Copies every legacy position row, mapping columns by their index in the array below.
     */
    private static List<HolderPositionDto> readAllPositions(DBHelper oldDb) {
        List<HolderPositionDto> HolderPositionDtos = new ArrayList<HolderPositionDto>();
        String[] DBHelper_COLUMNS = new String[]{
                "longitude", "latitude", "date",
                "station", "electric", "outrange",
                "address", "locationMode", "nearPositionCount"
        };
        SQLiteDatabase dbHelper = oldDb.getReadableDatabase();
        Cursor cursor = dbHelper
                .query("position", DBHelper_COLUMNS, null, null,
                        null, null, null);
        while (cursor.moveToNext()) {
            HolderPositionDto dto = new HolderPositionDto();
            // Double.parseDouble throws on a null or non-numeric coordinate. Such a row is
            // logged and skipped.
            try {
                dto.setLongitude(Double.parseDouble(cursor.getString(0)));
                dto.setLatitude(Double.parseDouble(cursor.getString(1)));
            } catch (Exception e) {
                FileLogger.e("DB", e);
                continue;
            }
            dto.setDate(cursor.getString(2));
            dto.setStation(cursor.getString(3));
            // electric and outrange are stored as ints, and the nearPositionCount column feeds
            // setNearbyPosition.
            dto.setElectric(cursor.getInt(4));
            dto.setOutrange(cursor.getInt(5));
            dto.setAddress(cursor.getString(6));
            dto.setLocationMode(cursor.getString(7));
            dto.setNearbyPosition(cursor.getInt(8));
            HolderPositionDtos.add(dto);
        }
        cursor.close();
        return HolderPositionDtos;
    }

    /**
     * Copies every row of the legacy capsule table into HolderBean. The choose column is kept
     * through setSelect, so the migrated current holder stays selected for getCurrentHolder.
     */
    private static List<HolderBean> readAllHolderBean(DBHelper oldDb) {
        List<HolderBean> holderBeans = new ArrayList<HolderBean>();
        String[] DBHelper_COLUMNS = new String[]{
                "holderId", "frequency",
                "holderName", "avatar",
                "monitorId", "choose",
                "sim", "admin",
                "imei", "deviceType",
                "sex", "relation",
                "height", "weight",
                "grade", "birthday",
                "isMoveRemind", "staticopen",
                "starthours", "endhours",
                "channelSms"};
        // There is no catch here, unlike the other readers, so a parse failure propagates to the
        // caller of the migration.
        Cursor cursor = null;
        try {
            SQLiteDatabase dbHelper = oldDb.getReadableDatabase();
            cursor = dbHelper.query("capsule", DBHelper_COLUMNS,
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                HolderBean bean = new HolderBean();
                // Long.parseLong on holderId and monitorId is not guarded. The finally
                // block still closes the cursor before any exception leaves the method.
                bean.setHolderId(Long.parseLong(cursor.getString(0)));
                bean.setFrequency(cursor.getInt(1));
                bean.setHolderName(cursor.getString(2));
                bean.setAvatar(cursor.getString(3));
                bean.setMonitorId(Long.parseLong(cursor.getString(4)));
                bean.setSelect(cursor.getInt(5));
                bean.setSim(cursor.getString(6));
                bean.setIsAdmin(cursor.getInt(7));
                bean.setImei(cursor.getString(8));
                bean.setDevicetype(cursor.getString(9));
                bean.setSex(cursor.getString(10));
                bean.setRelation(cursor.getString(11));
                bean.setHeight(cursor.getString(12));
                bean.setWeight(cursor.getString(13));
                bean.setGrade(cursor.getString(14));
                bean.setBirthday(cursor.getString(15));
                bean.setIsMoveRemind(cursor.getString(16));
                bean.setStaticOpen(cursor.getString(17));
                bean.setStartHours(cursor.getString(18));
                bean.setEndHours(cursor.getString(19));
                bean.setChannelSms(cursor.getString(20));
                holderBeans.add(bean);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return holderBeans;
    }

    /**
     * Marks one message read. The bean is set to 1 in memory first, then only the isRead column is
     * written to rows matching its datatime and holderId. Returns 1 whenever no DbException is
     * thrown, even if no row matched.
     */
    public static long updateIsRead(Context ctx, PushMessageData pushMessageData) {
        try {
            pushMessageData.setIsRead(1);
            App.getDataBase(ctx).update(pushMessageData, WhereBuilder.b("datatime", "=", pushMessageData.getDatatime()).and("holderId", "=", pushMessageData.getHolderId()), "isRead");
            return 1;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0;
    }


    /**
     * Works like updateIsRead but from raw keys. A fresh bean carries isRead = 1, and only that
     * column is copied into rows whose datatime equals where and whose holderId matches.
     */
    public static long updateIsReadBy(Context ctx, String where, long holderId) {
        try {
            PushMessageData pushMessageData = new PushMessageData();
            pushMessageData.setIsRead(1);
            App.getDataBase(ctx).update(pushMessageData, WhereBuilder.b("datatime", "=", where).and("holderId", "=", holderId), "isRead");
            return 1;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0;
    }

    /**
     * Returns one holder's messages of a single type, newest date first; the true flag makes
     * orderBy descending. A DbException yields an empty list.
     */
    public static List<PushMessageData> getPushMessageByType(Context context,
                                                             long holderId, int type) {
        try {
            Selector selector = Selector.from(PushMessageData.class).where("holderId", "=", holderId).and("type", "=", type).orderBy("date", true);
            return App.getDataBase(context).findAll(selector);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return new ArrayList<PushMessageData>();
    }

    /**
     * Unlike getPushMessageByType, a null from findAll is also turned into an empty list, so
     * callers can iterate without a null check.
     */
    public static List<PushMessageData> getPushMessageDatas(Context context,
                                                            long holderId) {
        List<PushMessageData> datas = null;
        try {
            Selector selector = Selector.from(PushMessageData.class).where("holderId", "=", holderId).orderBy("date", true);
            datas = App.getDataBase(context).findAll(selector);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return datas == null ? (new ArrayList<PushMessageData>()) : datas;
    }

    /**
     * Picks the newest message with ispush = 1 for the holder. Returns null when there is none or
     * when the query fails.
     */
    public static PushMessageData getLastestPushMessage(Context context, long holderId) {
        PushMessageData message = null;
        try {
            Selector selector = Selector.from(PushMessageData.class).where("holderId", "=", holderId).and("ispush", "=", 1).orderBy("date", true);
            message = App.getDataBase(context).findFirst(selector);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return message;
    }

    /**
     * Checks for a duplicate by messageId alone, across all holders. A query error reports false,
     * meaning not present.
     */
    public static boolean isHasPushMessage(Context context, PushMessageData pushMessageData) {
        try {
            Selector selector = Selector.from(PushMessageData.class).where("messageId", "=", pushMessageData.getMessageId());
            long count = App.getDataBase(context).count(selector);
            return count > 0 ? true : false;
        } catch (DbException e1) {
            FileLogger.e("DB", e1);
        }
        return false;
    }

    /**
     * Changes only the address column of every row that shares this messageId. The bean is changed
     * in memory even when the write fails.
     */
    public static long updateMessageAdress(Context context, String address, PushMessageData messageData) {
        messageData.setAddress(address);
        try {
            WhereBuilder whereBuilder = WhereBuilder.b("messageId", "=", messageData.getMessageId());
            App.getDataBase(context).update(messageData, whereBuilder, "address");
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }

        return 0L;
    }

    /**
     * Writes remark and address together in one update keyed on messageId. Returns 1 on success
     * and 0 after a logged DbException.
     */
    public static long updateMessageAdressRemark(Context context, String remark,
                                                 String address, PushMessageData messageData) {
        try {
            messageData.setAddress(address);
            messageData.setRemark(remark);
            WhereBuilder whereBuilder = WhereBuilder.b("messageId", "=", messageData.getMessageId());
            App.getDataBase(context).update(messageData, whereBuilder, "remark", "address");
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * Deletes only rows matching both messageId and holderId, so the same messageId stored under
     * another holder survives.
     */
    public static long delPushMessageDatas(Context context,
                                           PushMessageData messageData) {
        try {
            WhereBuilder builder = WhereBuilder.b("messageId", "=", messageData.getMessageId()).and("holderId", "=", messageData.getHolderId());
            App.getDataBase(context).delete(PushMessageData.class, builder);
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * Returns all holders in storage order and never returns null.
     */
    public static List<HolderBean> getHolders(Context context) {
        List<HolderBean> holders = null;
        try {
            holders = App.getDataBase(context).findAll(HolderBean.class);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return holders != null ? holders : new ArrayList<HolderBean>();
    }

    /**
     * Sorting on choose descending puts the selected holder (choose = 1) ahead of the rest (choose
     * = 0). Index 0 is therefore the current holder when one is set.
     */
    public static List<HolderBean> getHoldersByFirstCurrent(Context context) {
        List<HolderBean> holders = null;
        try {
            holders = App.getDataBase(context).findAll(Selector.from(HolderBean.class).orderBy("choose", true));
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return holders != null ? holders : new ArrayList<HolderBean>();
    }

    /**
     * Returns the holder with choose = 1. If none is marked, the first stored holder is promoted
     * and saved with choose = 1 so later calls find it directly. Returns null with no holders and
     * on a DbException.
     */
    public static HolderBean getCurrentHolder(Context context) {
        try {
            HolderBean holderBean = App.getDataBase(context).findFirst(Selector.from(HolderBean.class).where("choose", "=", 1));
            if (holderBean == null) {
                holderBean = App.getDataBase(context).findFirst(HolderBean.class);
                if (holderBean != null) {
                    holderBean.setSelect(1);
                    App.getDataBase(context).saveOrUpdate(holderBean);
                }
            }
            return holderBean;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return null;
    }

    /**
     * Makes this holder the only selected one, in two steps. Raw SQL first clears choose on every
     * other holderId, then only this holder's choose column is set to 1. Example: holders 5, 7 and
     * 9 with 7 chosen end with choose 0, 1, 0. A null argument does nothing.
     */
    public static void setCurrentHolder(Context context, HolderBean holderBean) {
        if (holderBean == null) {
            return;
        }
        holderBean.setSelect(1);
        try {
            // The table name comes from TableUtils, so the statement targets whatever table
            // DbUtils maps HolderBean to.
            String where = "UPDATE " + TableUtils.getTableName(HolderBean.class) + " SET choose=0 " + " WHERE holderId!=" + holderBean.getHolderId();
            App.getDataBase(context).execNonQuery(where);
            WhereBuilder whereBuilder = WhereBuilder.b("holderId", "=", holderBean.getHolderId());
            App.getDataBase(context).update(holderBean, whereBuilder, "choose");
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
    }

    /**
     * Looks up by holderId, not by the row id. Returns null when the holder is absent or on error.
     */
    public static HolderBean getHolderById(Context context, long id) {
        HolderBean holder = null;
        try {
            holder = App.getDataBase(context).findFirst(Selector.from(HolderBean.class).where("holderId", "=", id));
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return holder;
    }

    /**
     * Returns the first holder whose imei equals the argument, or null.
     */
    public static HolderBean getHolderByIMEI(Context context, String imei) {
        HolderBean holder = null;
        try {
            holder = App.getDataBase(context).findFirst(Selector.from(HolderBean.class).where("imei", "=", imei));
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return holder;
    }

    /**
     * Loads the holder by holderId, changes its avatar and saves the whole row back. Returns 1
     * even when no holder matched, because only a DbException yields 0.
     */
    public static long updateCurrentHolderAvatar(Context context, String holderId, String avatar) {
        HolderBean holderBean = null;
        try {
            holderBean = App.getDataBase(context).findFirst(Selector.from(HolderBean.class).where("holderId", "=", holderId));
            if (holderBean != null) {
                holderBean.setAvatar(avatar);
                App.getDataBase(context).saveOrUpdate(holderBean);
            }
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;

    }

    /**
     * The next update methods share this pattern. The stored row's id is copied onto the caller's
     * bean so that saveOrUpdate can match the existing row by id for this holderId. The whole bean
     * is written, not just the changed field. If the lookup fails, it is logged and the save still
     * runs.
     */
    public static long updateCurrentHolderRelation(Context context, String relation,
                                                   HolderBean bean) {
        HolderBean holder = null;
        try {
            holder = App.getDataBase(context).findFirst(Selector.from(HolderBean.class).where("holderId", "=", bean.getHolderId()));
            if (holder != null) {
                bean.setId(holder.getId());
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        bean.setRelation(relation);
        try {
            App.getDataBase(context).saveOrUpdate(bean);
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * Stores the static switch together with its start and end hours in one save, using the same
     * id-copy step as the methods around it.
     */
    public static long updateCurrentHolderStaticOpen(Context context, String staticOpen,
                                                     String startTime, String endTime, HolderBean bean) {
        HolderBean holder = null;
        try {
            holder = App.getDataBase(context).findFirst(Selector.from(HolderBean.class).where("holderId", "=", bean.getHolderId()));
            if (holder != null) {
                bean.setId(holder.getId());
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        bean.setStaticOpen(staticOpen);
        bean.setStartHours(startTime);
        bean.setEndHours(endTime);
        try {
            App.getDataBase(context).saveOrUpdate(bean);
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * Follows the same id-copy then saveOrUpdate path, changing only timeZone on the bean before
     * the full write.
     */
    public static long updateCurrentHolderTimeZone(Context context, String timeZone,
                                                   HolderBean holderBean) {
        HolderBean holder = null;
        try {
            holder = App.getDataBase(context).findFirst(Selector.from(HolderBean.class).where("holderId", "=", holderBean.getHolderId()));
            if (holder != null) {
                holderBean.setId(holder.getId());
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        holderBean.setTimeZone(timeZone);
        try {
            App.getDataBase(context).saveOrUpdate(holderBean);
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * Follows the same path for the audio type setting.
     */
    public static long updateCurrentHolderAduioType(Context context,
                                                    String audioType, HolderBean holderBean) {
        HolderBean holder = null;
        try {
            holder = App.getDataBase(context).findFirst(Selector.from(HolderBean.class).where("holderId", "=", holderBean.getHolderId()));
            if (holder != null) {
                holderBean.setId(holder.getId());
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        holderBean.setAduiotype(audioType);
        try {
            App.getDataBase(context).saveOrUpdate(holderBean);
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * Upserts a whole holder, then sends the global refresh_holder broadcast. The local
     * ACTION_HOLDER_INFO_CHANGE broadcast is sent only when the saved holder is the current one.
     */
    public static long updateHolder(Context context, HolderBean account) {
        HolderBean holder = null;
        try {
            holder = App.getDataBase(context).findFirst(Selector.from(HolderBean.class).where("holderId", "=", account.getHolderId()));
            if (holder != null) {
                account.setId(holder.getId());
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        try {
            App.getDataBase(context).saveOrUpdate(account);
            // This broadcast goes through the Context, so it is sent after every successful save,
            // whichever holder changed.
            context.sendBroadcast(new Intent("refresh_holder"));

            // When no holder is selected, getCurrentHolder may itself promote and save a holder,
            // so this check can also write.
            HolderBean holderBean = getCurrentHolder(context);
            boolean iscurrentupdate = false;
            if (holderBean != null && account != null) {
                if (holderBean.getHolderId() == account.getHolderId()) {
                    iscurrentupdate = true;
                }
            }

            if (iscurrentupdate) {
                LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(App.appContext);
                mLocalBroadcastManager.sendBroadcast(new Intent(Constants.ACTION_HOLDER_INFO_CHANGE));
            }

            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * Writes only the frequency column, keyed on holderId. Other fields on the bean are not
     * stored.
     */
    public static long updateFreHolder(Context context, HolderBean account,
                                       int frequency) {
        account.setFrequency(frequency);
        try {
            WhereBuilder whereBuilder = WhereBuilder.b("holderId", "=", account.getHolderId());
            App.getDataBase(context).update(account, whereBuilder, "frequency");
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * Attaches the stored row id to each incoming holder that already exists, then saves the whole
     * list in one call. A failed lookup is logged, and that bean goes to saveOrUpdateAll without a
     * copied id.
     */
    public static long updateAllHolders(Context context, List<HolderBean> holderBeans) {
        for (HolderBean holderBean : holderBeans) {
            try {
                Selector selector = Selector.from(HolderBean.class).where("holderId", "=", holderBean.getHolderId());
                HolderBean holder = App.getDataBase(context).findFirst(selector);
                if (holder != null) {
                    holderBean.setId(holder.getId());
                }
            } catch (DbException e) {
                FileLogger.e("DB", e);
            }
        }
        try {
            App.getDataBase(context).saveOrUpdateAll(holderBeans);
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * Wipes all local data. Each holder's Hawk cache keys are removed first, because the holder
     * ids that build the key names are gone once the holder table is dropped. Example: holder 42
     * loses key_cache_42, rmon_cmd_sended_42 and take_pic_cmd_sended_42.
     */
    public static void delAllData(Context context) {
        try {
            List<HolderBean> holders = getHolders(context);
            if (holders != null && !holders.isEmpty()) {
                for (HolderBean account : holders) {
                    LogUtils.e("删除【holder：" + account.getHolderId() + "】缓存数据");
                    Hawk.delete("key_cache_" + account.getHolderId());
                    Hawk.delete("rmon_cmd_sended_" + account.getHolderId());
                    Hawk.delete("take_pic_cmd_sended_" + account.getHolderId());
                }
            }
            // The three drops share one try, so the first DbException skips the drops after it.
            App.getDataBase(context).dropTable(HolderBean.class);
            App.getDataBase(context).dropTable(HolderPositionDto.class);
            App.getDataBase(context).dropTable(PushMessageData.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Sits outside the try, so it runs even if a drop failed.
        AppSetDB.saveAppSet(context, null);
    }

    /**
     * Removes the holder. When it was the selected one, the first remaining holder is promoted so
     * a selection still exists. Returns -1, not 0, on failure.
     */
    public static long delHolder(Context context, HolderBean account) {
        try {
            WhereBuilder selector = WhereBuilder.b("holderId", "=", account.getHolderId());
            App.getDataBase(context).delete(HolderBean.class, selector);
            // The choose flag is read from the caller's bean, not from the deleted row, so the
            // caller's copy decides whether to promote.
            if (account.getSelect() == 1) {
                HolderBean first = App.getDataBase(context).findFirst(HolderBean.class);
                if (first != null) {
                    first.setSelect(1);
                    App.getDataBase(context).saveOrUpdate(first);
                }
            }
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return -1L;
    }

    /**
     * Empties the holder table by dropping and recreating it. Each step logs its own failure, and
     * 1 is returned either way.
     */
    public static long deleteAllHolder(Context context) {
        try {
            App.getDataBase(context).dropTable(HolderBean.class);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        try {
            App.getDataBase(context).createTableIfNotExist(HolderBean.class);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 1L;
    }

    /**
     * Bulk upsert with no holderId lookup, unlike updateAllHolders.
     */
    public static void saveHolders(Context context, List<HolderBean> holders) {
        try {
            App.getDataBase(context).saveOrUpdateAll(holders);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
    }

    /**
     * Inserts all fixes, then fires ACTION_LOCATION_CHANGE once if any fix belongs to the current
     * holder. Example: with fixes for holders 3 and 8 and holder 8 selected, one broadcast is
     * sent; the loop keeps running, but the flag can only turn true.
     */
    public static long addPositions(Context context,
                                    List<HolderPositionDto> dtos) {
        try {
            App.getDataBase(context).saveAll(dtos);

            HolderBean holderBean = getCurrentHolder(context);
            boolean iscurrentupdate = false;
            if (holderBean != null && dtos != null && !dtos.isEmpty()) {
                for (HolderPositionDto dto : dtos) {
                    if (holderBean.getHolderId() == dto.getHolderID()) {
                        iscurrentupdate = true;
                    }
                }
            }
            if (iscurrentupdate) {
                LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(App.appContext);
                mLocalBroadcastManager.sendBroadcast(new Intent(Constants.ACTION_LOCATION_CHANGE));
            }
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return -1L;
    }

    /**
     * Single-fix version of addPositions with the same broadcast rule. -1 signals a failed save.
     */
    public static long addHolderPosition(Context context, HolderPositionDto dto) {
        try {
            App.getDataBase(context).save(dto);

            HolderBean holderBean = getCurrentHolder(context);
            boolean iscurrentupdate = false;
            if (holderBean != null && dto != null) {
                if (holderBean.getHolderId() == dto.getHolderID()) {
                    iscurrentupdate = true;
                }
            }

            if (iscurrentupdate) {
                LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(App.appContext);
                mLocalBroadcastManager.sendBroadcast(new Intent(Constants.ACTION_LOCATION_CHANGE));
            }
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return -1L;
    }

    /**
     * Returns fixes strictly between start and end, compared as strings, oldest first. A fix
     * stamped exactly at start or at end is left out. Returns an empty list on failure or when
     * findAll gives null.
     */
    public static List<HolderPositionDto> getPositionsByDate(Context context,
                                                             long holderId, String start, String end) {
        List<HolderPositionDto> data;
        try {
            Selector selector = Selector.from(HolderPositionDto.class).where("holderId", "=", holderId).and("date", ">", start);
            selector = selector.and("date", "<", end).orderBy("date");

            data = App.getDataBase(context).findAll(selector);
            if (data != null) {
                return data;
            }
        } catch (DbException e1) {
            FileLogger.e("DB", e1);
        }
        return new ArrayList<HolderPositionDto>();
    }

    /**
     * Returns the newest fix within one day. For a day string D the bounds are D 00:00:00 and D
     * 24:00:00, both exclusive. Text compares character by character, so every D hh:mm:ss with an
     * hour below 24 sorts under the upper bound, while a fix at exactly D 00:00:00 is excluded.
     */
    public static HolderPositionDto getLastPositionsByDate(Context context,
                                                           long holderId, String date) {
        HolderPositionDto data = null;
        try {
            Selector selector = Selector.from(HolderPositionDto.class).where("holderId", "=", holderId).and("date", ">", date
                    + " 00:00:00");
            selector = selector.and("date", "<", date + " 24:00:00").orderBy("date", true);

            data = App.getDataBase(context).findFirst(selector);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return data;
    }

    /**
     * Returns the newest fix for the holder by date, or null.
     */
    public static HolderPositionDto getLastPosition(Context context, long holderId) {
        HolderPositionDto data = null;
        try {
            Selector selector = Selector.from(HolderPositionDto.class).where("holderId", "=", holderId).orderBy("date", true);
            data = App.getDataBase(context).findFirst(selector);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return data;
    }

    /**
     * Inserts only if no holder has this holderId. For an existing holder, its row id is copied
     * onto the bean and nothing is written. Otherwise saveBindingId inserts the bean and the new
     * id is read back from it. Returns -1 after a DbException.
     */
    public static long addHolder(Context context, HolderBean account) {
        try {
            Selector selector = Selector.from(HolderBean.class).where("holderId", "=", account.getHolderId());
            HolderBean holder = App.getDataBase(context).findFirst(selector);
            if (holder != null) {
                account.setId(holder.getId());
                return holder.getId();
            } else {
                App.getDataBase(context).saveBindingId(account);
                return account.getId();
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return -1L;
    }

    /**
     * Rewrites only the address of every fix with this exact date, across all holders. Returns the
     * number of matching rows counted just before the update; two fixes sharing a timestamp give
     * 2.
     */
    public static long updateHolderPositionDto(Context context,
                                               HolderPositionDto dto) {
        try {
            Selector selector = Selector.from(HolderPositionDto.class).where("date", "=", dto.getDate());
            long count = App.getDataBase(context).count(selector);

            WhereBuilder whereBuilder = WhereBuilder.b("date", "=", dto.getDate());
            App.getDataBase(context).update(dto, whereBuilder, "address");
            return count;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * True when at least one holder row has this holderId; false on error.
     */
    public static boolean isHolderExits(Context context, long holderId) {
        try {
            Selector selector = Selector.from(HolderBean.class).where("holderId", "=", holderId);
            long count = App.getDataBase(context).count(selector);
            return count > 0 ? true : false;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return false;
    }

    /**
     * Duplicate check that must match all four values exactly, including double equality on the
     * coordinates, so a position stored with slightly different rounding counts as new.
     */
    public static boolean isPositionExits(Context context, String date,
                                          double longitude, double latitude, long holderId) {
        try {
            Selector selector = Selector.from(HolderPositionDto.class).where("longitude", "=", longitude).and("latitude", "=", latitude);
            selector = selector.and("holderId", "=", holderId).and("date", "=", date);
            long count = App.getDataBase(context).count(selector);
            return count > 0 ? true : false;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return false;
    }

    /**
     * Counts this holder's messages with ispush = 1 and isRead = 0. Example: 5 pushed messages, 2
     * of them already read, give 3.
     */
    public static long countAllPushData(Context context, long holderId) {
        try {
            Selector selector = Selector.from(PushMessageData.class).where("ispush", "=", 1).and("isRead", "=", 0);
            selector = selector.and("holderId", "=", holderId);
            return App.getDataBase(context).count(selector);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0;
    }

    /**
     * Marks all of the holder's messages read. Returns how many messages the holder has in total,
     * read or not, counted before the update; 4 stored with 1 unread returns 4.
     */
    public static long updatePushDataToRead(Context context, long holderId) {
        try {
            PushMessageData pushMessageData = new PushMessageData();
            pushMessageData.setIsRead(1);

            Selector selector = Selector.from(PushMessageData.class).where("holderId", "=", holderId);
            long count = App.getDataBase(context).count(selector);

            WhereBuilder b = WhereBuilder.b("holderId", "=", holderId);
            App.getDataBase(context).update(pushMessageData, b, "isRead");
            return count;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0;
    }

    /**
     * Returns every stored push message regardless of holder, or an empty list on DbException.
     */
    public static List<PushMessageData> readPushDatas(Context context) {
        try {
            return App.getDataBase(context).findAll(PushMessageData.class);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return new ArrayList<>();
    }

    /**
     * saveBindingId inserts the message and reports success. Returns 1 only when it returns true,
     * and 0 on false or on a DbException.
     */
    public static long savePushData(Context context, PushMessageData pushMessageData) {
        try {
            boolean saveBindingId = App.getDataBase(context).saveBindingId(pushMessageData);
            if (saveBindingId) {
                return 1L;
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * Stamps each message with holderId, then upserts it. A stored message with the same type and
     * messageId lends its row id, so saveOrUpdate targets that row. Errors on one item are printed
     * and the loop continues; 0 is returned in every case.
     */
    public static long savePushDataList(Context context, List<PushMessageData> pushMessageDatas, long holderId) {
        for (PushMessageData data : pushMessageDatas) {
            data.setHolderId(holderId);
            try {
                Selector selector = Selector.from(PushMessageData.class).where("type", "=", data.getType()).and("messageId", "=", data.getMessageId());
                PushMessageData targetData = App.getDataBase(context).findFirst(selector);
                if (targetData != null) {
                    data.setId(targetData.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                App.getDataBase(context).saveOrUpdate(data);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return 0L;
    }

    /**
     * Sets state on every row with this messageId through a fresh bean. Only the state column is
     * written, so the bean's other fields do not matter.
     */
    public static long updatePushDataState(Context context, long messageId, int state) {
        try {
            PushMessageData data = new PushMessageData();
            data.setState(state);
            WhereBuilder b = WhereBuilder.b("messageId", "=", messageId);
            App.getDataBase(context).update(data, b, "state");
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * Deletes every row with this messageId, across holders.
     */
    public static long deletePushData(Context context, long messageId) {
        try {
            WhereBuilder b = WhereBuilder.b("messageId", "=", messageId);
            App.getDataBase(context).delete(PushMessageData.class, b);
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * Removes all messages of one holder. Returns 1 even when none matched.
     */
    public static long deletePushDataByHolderId(Context context, long holderId) {
        try {
            WhereBuilder b = WhereBuilder.b("holderId", "=", holderId);
            App.getDataBase(context).delete(PushMessageData.class, b);
            return 1L;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0L;
    }

    /**
     * Drops the push message table. A failure here is only printed, not sent to FileLogger.
     */
    public static void clearPushMessage(Context context) {
        try {
            App.getDataBase(context).dropTable(PushMessageData.class);
        } catch (DbException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns one page of system messages, newest messageTime first. pageNum is the row limit and
     * no offset is applied, so 20 returns at most the 20 newest rows.
     */
    public static List<SystemPushMessageData> getList_limit(Context context, int pageNum) {
        List<SystemPushMessageData> messageDatas = null;
        try {
            Selector selector = Selector.from(SystemPushMessageData.class).orderBy("messageTime ", true).limit(pageNum);
            messageDatas = App.getDataBase(context).findAll(selector);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return messageDatas != null ? messageDatas : new ArrayList<SystemPushMessageData>();
    }

    /**
     * Returns the holder's newest messages, up to pageNum rows, never null.
     */
    public static List<PushMessageData> getPushMessageDatas_limit(Context context, long holderId, int pageNum) {
        List<PushMessageData> datas = null;
        try {
            Selector selector = Selector.from(PushMessageData.class).where("holderId", "=", holderId).orderBy("date", true).limit(pageNum);
            datas = App.getDataBase(context).findAll(selector);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return datas != null ? datas : new ArrayList<PushMessageData>();
    }

    private static class PrefsHelper extends SQLiteOpenHelper {

        PrefsHelper(Context context) {
            super(context, "com.brasavel.capsule.preferences.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE IF NOT EXISTS profile " +
                    "(`key` TEXT PRIMARY KEY,`value` TEXT)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
