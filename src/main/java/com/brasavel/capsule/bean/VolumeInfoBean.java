/*
 * Serializable volume entry with an id, a level, start and end time strings, a repeat expression
 * and a status flag, all set through plain accessors.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

public class VolumeInfoBean implements Serializable {

    /**
     * Bounds for the level, 0 to 7; setVolumeValue stores whatever it is given without applying
     * them.
     */
    public static final int MaxValue = 7;
    public static final int MinValue = 0;

    private long id;
    /**
     * A new entry starts at the maximum level, 7.
     */
    private int volumeNum = MaxValue;
    private String startTime;
    private String endTime;
    private String repeatExpression;
    private boolean status;

    /**
     * Named for volumeId but act on the id field; toString also prints it as volumeId.
     */
    public long getVolumeId() {
        return id;
    }

    public void setVolumeId(long id) {
        this.id = id;
    }

    public int getVolumeValue() {
        return volumeNum;
    }

    public void setVolumeValue(int volumeNum) {
        this.volumeNum = volumeNum;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getRepeatExpression() {
        return repeatExpression;
    }

    public void setRepeatExpression(String repeatExpression) {
        this.repeatExpression = repeatExpression;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "VolumeInfoBean{" +
                "volumeId=" + id +
                ", volumeNum='" + volumeNum + '\'' +
                ", startTime='" + startTime + '\'' +
                ",endTime='" + endTime + '\'' +
                ", repeatExpression='" + repeatExpression + '\'' +
                ", status=" + status +
                '}';
    }
}
