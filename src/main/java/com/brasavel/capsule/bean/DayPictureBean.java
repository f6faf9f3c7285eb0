/*
 * Serializable picture record from the server, plus a selection mark that a screen can toggle
 * without touching the server fields.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * One picture of a day in the album (fileList of holderAlbum/set/list); selected is the screen's own mark.
 */
public class DayPictureBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileId;
    private String url;
    private String thumbnailUrl;
    private long uploadTime;
    /**
     * Starts false and is not part of the server data; setSelected is its only writer.
     */
    private boolean isSelected;

    public String getFileId() {
        return fileId;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }
}
