/*
 * Read-only holder for one family number entry as parsed from the list reply. origin and sort are
 * passed through unchanged, with no checks in this class.
 */
package com.brasavel.capsule.bean;

/**
 * One SOS / family number of a watch (family_number/list.json).
 */
public class SOSNumberBean {

    private long familyNumberId;
    private String name;
    private String mobile;
    private String relation;
    private int origin;
    private int sort;

    public long getFamilyNumberId() {
        return familyNumberId;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getRelation() {
        return relation;
    }

    public int getOrigin() {
        return origin;
    }

    public int getSort() {
        return sort;
    }
}
