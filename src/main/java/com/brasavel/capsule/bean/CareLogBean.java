package com.brasavel.capsule.bean;

/**
 * One care-log record (record/list.json); no screen reads its fields yet.
 */
public class CareLogBean {
}
