/*
 * Holds a school timetable for one protected person: a list of lesson-slot labels, plus one string
 * array per weekday from Monday to Friday, indexed by slot. The F_ constants give key names for
 * the holder id, the sections and each weekday, while the arrays themselves are named w1 to w5.
 * Getters and setters hand out and store the same array and list references, so a change to a
 * returned array changes the bean.
 */
package com.brasavel.capsule.bean;

import java.util.Arrays;
import java.util.List;

/** 课程表bean */
public class Curriculum {
	public static final String F_HOLDERID="holderId";
	public static final String F_SECTIONS="sections";
	public static final String F_MON="mon";
	public static final String F_TUES="tues";
	public static final String F_WED="wed";
	public static final String F_THURS="thurs";
	public static final String F_FRI="fri";

	public Curriculum() {
		super();
	}

	// 被保护人id
	private long holderId;
	// 节数
	private List<String> courseList;
	// 周一课程列表
	private String[] w1 = { "", "", "", "", "", "", "", "" };
	// 周二课程列表
	private String[] w2 = { "", "", "", "", "", "", "", "" };
	// 周三课程列表
	private String[] w3 = { "", "", "", "", "", "", "", "" };
	// 周四课程列表
	private String[] w4 = { "", "", "", "", "", "", "", "" };
	// 周五课程列表
	private String[] w5 = { "", "", "", "", "", "", "", "" };

	public long getHolderId() {
		return holderId;
	}

	public void setHolderId(long holderId) {
		this.holderId = holderId;
	}

	public List<String> getCourseList() {
		return courseList;
	}

	public void setCourseList(List<String> courseList) {
		this.courseList = courseList;
	}

	public String[] getW1() {
		return w1;
	}

	public void setW1(String[] w1) {
		this.w1 = w1;
	}

	public String[] getW2() {
		return w2;
	}

	public void setW2(String[] w2) {
		this.w2 = w2;
	}

	public String[] getW3() {
		return w3;
	}

	public void setW3(String[] w3) {
		this.w3 = w3;
	}

	public String[] getW4() {
		return w4;
	}

	public void setW4(String[] w4) {
		this.w4 = w4;
	}

	public String[] getW5() {
		return w5;
	}

	public void setW5(String[] w5) {
		this.w5 = w5;
	}

	/**
	 * courseList is a List, not an array, so Arrays.asList wraps it as one element and it prints
	 * nested, for example [[Math, Art]], while the weekday arrays print flat.
	 */
	@Override
	public String toString() {
		return "Curriculum{" +
				"holderId=" + holderId +
				", courseList=" + Arrays.asList(courseList) +
				", w1=" + Arrays.asList(w1) +
				", w2=" + Arrays.asList(w2) +
				", w3=" + Arrays.asList(w3) +
				", w4=" + Arrays.asList(w4) +
				", w5=" + Arrays.asList(w5) +
				'}';
	}
}
