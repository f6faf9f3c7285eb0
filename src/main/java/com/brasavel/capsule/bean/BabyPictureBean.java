/*
 * Groups one day's pictures for one protected person: the holder id, the day string, the list of
 * DayPictureBean entries, a total picture count, a more-pictures flag, and whether the viewer has
 * upvoted. All fields are plain mutable properties with no checks. dayNum and dayMoreFlag are
 * stored as given and are not derived from fileList, so they can differ from its size.
 */
package com.brasavel.capsule.bean;

import java.util.ArrayList;

/**
 * 被保护人图片
 */

public class BabyPictureBean {

	/**被保护人id*/
	private long holderId;
	/**日期*/
	private String day;
	/**文件列表*/
	private ArrayList<DayPictureBean> fileList;
	/**图片总个数*/
	private int dayNum;
	/**是否有更多图片*/
	private int dayMoreFlag;
	/**是否点赞过*/
	private boolean isUpvote;

	public long getHolderId() {
		return holderId;
	}

	public void setHolderId(long holderId) {
		this.holderId = holderId;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public ArrayList<DayPictureBean> getFileList() {
		return fileList;
	}

	public void setFileList(ArrayList<DayPictureBean> fileList) {
		this.fileList = fileList;
	}

	public int getDayNum() {
		return dayNum;
	}

	public void setDayNum(int dayNum) {
		this.dayNum = dayNum;
	}

	public int getDayMoreFlag() {
		return dayMoreFlag;
	}

	public void setDayMoreFlag(int dayMoreFlag) {
		this.dayMoreFlag = dayMoreFlag;
	}

	public boolean isUpvote() {
		return isUpvote;
	}

	public void setUpvote(boolean upvote) {
		isUpvote = upvote;
	}

	/**
	 * fileList prints through ArrayList.toString, so each DayPictureBean shows its own toString,
	 * and a null list prints as null.
	 */
	@Override
	public String toString() {
		return "BabyPictureBean{" +
				"holderId=" + holderId +
				", day='" + day + '\'' +
				", fileList=" + fileList +
				", dayNum=" + dayNum +
				", dayMoreFlag=" + dayMoreFlag +
				", isUpvote=" + isUpvote +
				'}';
	}
}
