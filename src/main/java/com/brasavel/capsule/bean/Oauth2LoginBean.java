/*
 * Read-only member record. mobile and tel are separate fields, gender is text to be compared as a
 * string, and memberId is 0 until parsing sets it.
 */
package com.brasavel.capsule.bean;

/**
 * The signed-in member as oauth2/createUserAndToken and member/get return it.
 */
public class Oauth2LoginBean {

    private long memberId;
    private String nickName;
    private String mobile;
    private String avatar;
    private String gender;
    private String tel;

    public long getMemberId() {
        return memberId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getGender() {
        return gender;
    }

    public String getTel() {
        return tel;
    }
}
