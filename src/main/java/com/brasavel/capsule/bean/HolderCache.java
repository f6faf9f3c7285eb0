/*
 * Keeps per-person values that change often: the last location time, the last view time, a count
 * of updated pictures, recommended picture names, today's step count and a step rank. The class is
 * Serializable. Every number starts at 0, and the picture array starts as null.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

public class HolderCache implements Serializable {
	private static final long serialVersionUID = -808958295168172241L;

	public HolderCache() {
		super();
	}

	public long getLastLocationTime() {
		return lastLocationTime;
	}

	public void setLastLocationTime(long lastLocationTime) {
		this.lastLocationTime = lastLocationTime;
	}

	public long getLastViewTime() {
		return lastViewTime;
	}

	public void setLastViewTime(long lastViewTime) {
		this.lastViewTime = lastViewTime;
	}

	public int getFileUpdateNum() {
		return fileUpdateNum;
	}

	public void setFileUpdateNum(int fileUpdateNum) {
		this.fileUpdateNum = fileUpdateNum;
	}

	/**
	 * Returns the stored array itself, and the setter keeps the caller's array, so edits on either
	 * side show through.
	 */
	public String[] getRecommendPicList() {
		return recommendPicList;
	}

	public void setRecommendPicList(String[] recommendPicList) {
		this.recommendPicList = recommendPicList;
	}

	// 设置上一次的位置更新时间
	private long lastLocationTime = 0L;
	// 设置上一次查看更新时间
	private long lastViewTime = 0L;
	// 图片更新数量
	private int fileUpdateNum = 0;
	// 推荐图片
	private String[] recommendPicList;

	/**
	 * Today's step count and step rank both start at 0 until set.
	 */
	private int todayStepValue = 0;

	private int stepRank = 0;

	public int getTodayStepValue() {
		return todayStepValue;
	}

	public void setTodayStepValue(int todayStepValue) {
		this.todayStepValue = todayStepValue;
	}

	public int getStepRank() {
		return stepRank;
	}

	public void setStepRank(int stepRank) {
		this.stepRank = stepRank;
	}

	/**
	 * recommendPicList is an array, so it prints as a type and hash code rather than its items.
	 */
	@Override
	public String toString() {
		return "HolderCache{" +
				"lastLocationTime=" + lastLocationTime +
				", lastViewTime=" + lastViewTime +
				", fileUpdateNum=" + fileUpdateNum +
				", recommendPicList=" + recommendPicList +
				", todayStepValue=" + todayStepValue +
				", stepRank=" + stepRank +
				'}';
	}
}
