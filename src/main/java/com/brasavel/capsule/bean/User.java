/*
 * Mutable profile of the signed-in member. It is Serializable, so it can go into a Bundle, as
 * MainContentFrag.newInstance does, and every field except gender can be read back.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * The signed-in member, kept by App.getUser/setUser between runs.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sent by MainContentFrag as the member id when it asks for a watch's pictures.
     */
    private int id;
    private String nickName;
    /**
     * Sent by MainContentFrag.getLocation to identify the member in the position request.
     */
    private String mobile;
    private String tel;
    private String avatar;
    private String gender;
    private String alias;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
