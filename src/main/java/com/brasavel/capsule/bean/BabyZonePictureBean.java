/*
 * Picture record that is Serializable, so it can be written into a Bundle or stream. After
 * parsing, only the like count zanNum can change, which lets a screen update it in place after a
 * like.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * One picture of a baby centre (paipai/space/list).
 */
public class BabyZonePictureBean implements Serializable {

    /**
     * Kept explicit, so adding a field does not by itself make older serialised copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    private long paipaiId;
    private String fileId;
    private String title;
    private String url;
    private String thumbnailUrl;
    private int zanNum;
    private boolean isUpvote;
    private boolean isSpaceAdmin;

    public long getPaipaiId() {
        return paipaiId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getZanNum() {
        return zanNum;
    }

    public void setZanNum(int zanNum) {
        this.zanNum = zanNum;
    }

    public boolean isUpvote() {
        return isUpvote;
    }

    public boolean isSpaceAdmin() {
        return isSpaceAdmin;
    }
}
