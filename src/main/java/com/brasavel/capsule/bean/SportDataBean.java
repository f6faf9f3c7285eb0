package com.brasavel.capsule.bean;

/**
 * Sport data of a watch (sport/info, sport/getHisStep, sport/getGoal); no screen reads its fields yet.
 */
public class SportDataBean {
}
