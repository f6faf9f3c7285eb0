/*
 * Serializable step summary for one holder over a date range, holding totals, daily averages,
 * calories, a goal value and per-day entries. All values are set from outside; the class derives
 * nothing and checks no ranges. Daily values are therefore not recomputed when totals or dates
 * change.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java serialization computes one from the class structure;
 * adding or renaming fields breaks reading older serialized data.
 */
public class StepCount implements Serializable {

    private long holderId;

    public int getPlanValue() {
        return planValue;
    }

    public void setPlanValue(int planValue) {
        this.planValue = planValue;
    }

    /**
     * planValue and goals are separate fields; neither is set from the other here.
     */
    private int planValue;

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    /**
     * fromDate and toDate are plain strings; their format is not parsed or checked, and nothing
     * ties them to the entries in stepData.
     */
    private String fromDate;

    private String toDate;
    /**
     * 日期内的步数值
     */
    private int stepValue;
    /**
     * 每天大约步数
     */
    private int dailyValue;
    /**
     * 距离（单位：m）
     */
    private int distance;

    /**
     * 每天的平均距离（m）
     */
    private int dailyDistance;

    /**
     * 消耗卡路里
     */
    private double calory;

    /**
     * 标准值
     */
    private int goals;

    /**
     * 日期对应的步走数据，每项为逗号分隔的字符串：
     * 日期、步数、距离（m）、消耗卡路里（千卡）等
     */
    private List<String> stepData;

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public int getStepValue() {
        return stepValue;
    }

    public void setStepValue(int stepValue) {
        this.stepValue = stepValue;
    }

    public int getDailyValue() {
        return dailyValue;
    }

    public void setDailyValue(int dailyValue) {
        this.dailyValue = dailyValue;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getDailyDistance() {
        return dailyDistance;
    }

    public void setDailyDistance(int dailyDistance) {
        this.dailyDistance = dailyDistance;
    }

    public double getCalory() {
        return calory;
    }

    public void setCalory(double calory) {
        this.calory = calory;
    }

    public int getGoals() {
        return goals;
    }

    public void setGoals(int goals) {
        this.goals = goals;
    }

    public List<String> getStepData() {
        return stepData;
    }

    /**
     * The list is stored by reference, so later changes by the caller show up here.
     */
    public void setStepData(List<String> stepData) {
        this.stepData = stepData;
    }

    /**
     * Prints stepData through List.toString, so every per-day entry appears inside brackets.
     */
    @Override
    public String toString() {
        return "StepCount{" +
                "holderId=" + holderId +
                ", planValue=" + planValue +
                ", fromDate='" + fromDate + '\'' +
                ", toDate='" + toDate + '\'' +
                ", stepValue=" + stepValue +
                ", dailyValue=" + dailyValue +
                ", distance=" + distance +
                ", dailyDistance=" + dailyDistance +
                ", calory=" + calory +
                ", goals=" + goals +
                ", stepData=" + stepData +
                '}';
    }
}
