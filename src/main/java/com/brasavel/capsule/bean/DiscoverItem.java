package com.brasavel.capsule.bean;

/**
 * One item of the discover list (content/list.json); no screen reads its fields yet.
 */
public class DiscoverItem {
}
