/*
 * Editable contact record: name, mobile, email, photoFlag, type and photoPath have setters, while
 * familyNumberId, photoUrl, origin and sort have none and so come only from parsing. It is
 * Serializable, so a whole contact can be written into a Bundle or stream.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * One family member or contact of a second-generation watch (familyNumber/v2/list). photoPath is the local picture chosen for upload.
 */
public class HolderMembersForBaby2 implements Serializable {

    /**
     * Kept explicit, so adding a field does not by itself break reading older serialised copies.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Server id with no setter, so a contact built on the phone keeps 0 here.
     */
    private long familyNumberId;
    private String name;
    private String mobile;
    private String email;
    private int photoFlag;
    private String photoUrl;
    /**
     * Local path of a chosen picture, separate from the server's photoUrl, so both can hold values
     * at once.
     */
    private String photoPath;
    private int type;
    private int origin;
    /**
     * Kept as text, so any ordering by it compares strings.
     */
    private String sort;

    public long getFamilyNumberId() {
        return familyNumberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getPhotoFlag() {
        return photoFlag;
    }

    public void setPhotoFlag(int photoFlag) {
        this.photoFlag = photoFlag;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrigin() {
        return origin;
    }

    public String getSort() {
        return sort;
    }
}
