package com.brasavel.capsule.bean;

/**
 * Home screen data of a second-generation watch (home/get); no screen reads its fields yet.
 */
public class Baby2MainData {
}
