/*
 * Read-only, Serializable picture record. Unlike BabyZonePictureBean, its paipaiId is a String, so
 * ids cannot move between the two classes without conversion.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * One shared picture (paipai/list).
 */
public class PaipaiPictureBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String paipaiId;
    private String fileId;
    private String name;
    private String title;
    private String desc;
    private String url;

    public String getPaipaiId() {
        return paipaiId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }
}
