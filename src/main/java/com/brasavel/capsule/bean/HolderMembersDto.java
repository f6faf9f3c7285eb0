/*
 * Read-only follower record. isAdmin is a primitive boolean, so it is false unless the parsed
 * reply sets it.
 */
package com.brasavel.capsule.bean;

/**
 * One follower of a first-generation watch (monitor/list.json).
 */
public class HolderMembersDto {

    private String mobile;
    private String nickName;
    private String relation;
    private boolean isAdmin;

    public String getMobile() {
        return mobile;
    }

    public String getNickName() {
        return nickName;
    }

    public String getRelation() {
        return relation;
    }

    public boolean isAdmin() {
        return isAdmin;
    }
}
