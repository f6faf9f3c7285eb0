/*
 * Keeps app-level settings in the Hawk key-value store under fixed keys: a do-not-disturb flag and
 * time range, a forced-ring flag, a remark and a line flag. saveAppSet writes a whole AppSetBean
 * at once and turns its string flags into booleans. Each single setter overwrites one key, and
 * each getter reads its key back with a default. Hawk must be initialised before any of these
 * calls.
 */
package com.brasavel.capsule.database;

import android.content.Context;

import com.orhanobut.hawk.Hawk;

public class AppSetDB {

    /**
     * Carries settings in their received form. When saved, app_isdisturb and forced_ring count as
     * on only when they equal "1".
     */
    public static class AppSetBean {
        public AppSetBean() {
        }


        private String app_isdisturb;//disturb
        private String app_disturb_time;
        private String forced_ring;
        private String remark;
        private boolean isHisLine;

        public String getApp_isdisturb() {
            return app_isdisturb;
        }

        public void setApp_isdisturb(String app_isdisturb) {
            this.app_isdisturb = app_isdisturb;
        }

        public String getApp_disturb_time() {
            return app_disturb_time;
        }

        public void setApp_disturb_time(String app_disturb_time) {
            this.app_disturb_time = app_disturb_time;
        }

        public String getForced_ring() {
            return forced_ring;
        }

        public void setForced_ring(String forced_ring) {
            this.forced_ring = forced_ring;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public boolean isHisLine() {
            return isHisLine;
        }

        public void setIsHisLine(boolean hisLine) {
            isHisLine = hisLine;
        }
    }


    /**
     * Hawk keys. Values saved under a key stay there if its text is renamed, and the getters then
     * no longer find them. The line flag is stored as "isLine".
     */
    static final String ISDISTURB = "app_isdisturb";
    static final String DISTURB_TIME = "app_disturb_time";
    static final String FORCED_RING = "forced_ring";
    static final String REMARK = "remark";
    static final String HIS_LINE = "isLine";


    /**
     * A null Info deletes all five keys, so later reads return the getters' defaults: false, or
     * "22:00-06:00" for the disturb time. Otherwise "1" becomes true and any other value, null
     * included, becomes false. For example, a getForced_ring() of "0" stores false.
     */
    public static void saveAppSet(Context mContext, AppSetBean Info) {
        if (Info == null) {
            Hawk.delete(ISDISTURB);
            Hawk.delete(DISTURB_TIME);
            Hawk.delete(FORCED_RING);
            Hawk.delete(REMARK);
            Hawk.delete(HIS_LINE);
            return;
        }
        Hawk.put(ISDISTURB, "1".equals(Info.getApp_isdisturb()));
        Hawk.put(DISTURB_TIME, Info.getApp_disturb_time());
        Hawk.put(FORCED_RING, "1".equals(Info.getForced_ring()));
        Hawk.put(REMARK, Info.getRemark());
        Hawk.put(HIS_LINE, Info.isHisLine());
    }


    public static boolean isAppDisturb(Context mContext) {
        return Hawk.get(ISDISTURB, false);
    }

    public static void setAppDisturb(Context mContext, boolean isDisturb) {
        Hawk.put(ISDISTURB, isDisturb);
    }

    public static String getDisturbTime(Context mContext) {
        // Falls back to "22:00-06:00" when nothing is stored, so callers get a range string even
        // before the first save.
        return Hawk.get(DISTURB_TIME, "22:00-06:00");
    }

    public static void setDisturbTime(Context mContext, String disturbTime) {
        Hawk.put(DISTURB_TIME, disturbTime);
    }

    public static boolean isForeRing(Context mContext) {
        return Hawk.get(FORCED_RING, false);
    }

    public static void setForeRing(Context mContext, boolean forcedRing) {
        Hawk.put(FORCED_RING, forcedRing);
    }

    public static boolean isHisLine(Context mContext) {
        return Hawk.get(HIS_LINE, false);
    }

    public static void setHisLine(Context mContext, boolean isHisLine) {
        Hawk.put(HIS_LINE, isHisLine);
    }
}
