/*
 * Holds one holder's time-range setting: two spans, a repeat expression, a frequency and an on/off
 * status, with defaults set by the constructor. The two convert methods reformat an "HH:mm-HH:mm"
 * span between 12-hour and 24-hour forms by shifting both hours by 12. Each is guarded by its
 * private regex check and returns the input unchanged when the check fails.
 */
package com.brasavel.capsule.bean;

import com.brasavel.utils.StringUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeRangeSetting {

    private long memberId;
    private long holderId;
    private String amSec;
    private String pmSec;
    private String repeatExpression;
    private int frequency;
    private boolean status;

    /**
     * Defaults cover the whole day, 00:00-12:00 and 12:00-24:00, with a seven-character repeat
     * expression of all ones, frequency 3 and status off.
     */
    public TimeRangeSetting() {
        amSec = "00:00-12:00";
        pmSec = "12:00-24:00";
        repeatExpression = "1111111";
        frequency = 3;
        status = false;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public String getAmSec() {
        return amSec;
    }

    public void setAmSec(String amSec) {
        this.amSec = amSec;
    }

    public String getPmSec() {
        return pmSec;
    }

    public void setPmSec(String pmSec) {
        this.pmSec = pmSec;
    }

    public String getRepeatExpression() {
        return repeatExpression;
    }

    public void setRepeatExpression(String repeatExpression) {
        this.repeatExpression = repeatExpression;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    /**
     * Minutes are copied as written; "01:30-06:00" becomes "13:30-18:00", while "13:00-18:00"
     * fails the pattern and comes back unchanged.
     */
    public String convertTo24HourClock(String clock) {
        if (is12HourClock(clock)) {
            String[] split = clock.split("-");
            String[] split1 = split[0].split(":");
            String[] split2 = split[1].split(":");
            int i = Integer.valueOf(split1[0]);
            int j = Integer.valueOf(split2[0]);
            // Hours allowed by the 12-hour pattern run 0 to 12, so after adding 12 they are 12 to
            // 24 and always two digits without padding.
            clock = (i + 12) + ":" + split1[1] + "-" + (j + 12) + ":" + split2[1];
        }
        return clock;
    }

    /**
     * For example "13:00-18:30" gives hours 1 and 6 after subtracting 12, and padding turns it
     * into "01:00-06:30".
     */
    public String convertTo12HourClock(String clock) {
        if (is24HourClock(clock)) {
            StringBuilder sb = new StringBuilder();
            String[] split = clock.split("-");
            String[] split1 = split[0].split(":");
            String[] split2 = split[1].split(":");
            int i = Integer.valueOf(split1[0]);
            int j = Integer.valueOf(split2[0]);
            i = i - 12;
            // Values below 10 get a leading zero, so 1 becomes "01"; 23 - 12 = 11 is appended as
            // is.
            sb.append(i < 10 ? String.format(Locale.getDefault(), "0%d", i) : i).append(":").append(split1[1]).append("-");
            j = j - 12;
            sb.append(j < 10 ? String.format(Locale.getDefault(), "0%d", j) : j).append(":").append(split2[1]);
            clock = sb.toString();
        }
        return clock;
    }

    /**
     * Start hours 00 to 23 and end hours 00 to 24 pass, so an end of "24:00" converts to 12.
     */
    private boolean is24HourClock(String clock) {
        if (StringUtil.isEmpty(clock)) return false;
        Pattern p = Pattern.compile("^(([0-1][0-9])|2[0-3]):[0-5][0-9]-(([0-1][0-9])|2[0-4]):[0-5][0-9]$");
        Matcher matcher = p.matcher(clock);
        return matcher.matches();
    }

    private boolean is12HourClock(String clock) {
        if (StringUtil.isEmpty(clock)) return false;
        Pattern p = Pattern.compile("^(0[0-9]|1[0-2]):[0-5][0-9]-(0[0-9]|1[0-2]):[0-5][0-9]$");
        Matcher matcher = p.matcher(clock);
        return matcher.matches();
    }

    @Override
    public String toString() {
        return "TimeRangeSetting{" +
                "memberId=" + memberId +
                ", holderId=" + holderId +
                ", amSec='" + amSec + '\'' +
                ", pmSec='" + pmSec + '\'' +
                ", repeatExpression='" + repeatExpression + '\'' +
                ", status=" + status +
                '}';
    }
}
