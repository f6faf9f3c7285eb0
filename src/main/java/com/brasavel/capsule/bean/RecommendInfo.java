/*
 * Serializable record of a holder id, an update count and an array of file strings, with plain
 * accessors.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

public class RecommendInfo implements Serializable {
    private static final long serialVersionUID = 5205725209997933527L;
    private long holderId;
    private int fileUpdateNum;
    private String[] fileList;

    public long getHolderId() {
        return holderId;
    }

    /**
     * Spelled setHolderID while the getter is getHolderId; both use holderId.
     */
    public void setHolderID(long holderId) {
        this.holderId = holderId;
    }

    public int getFileUpdateNum() {
        return fileUpdateNum;
    }

    public void setFileUpdateNum(int fileUpdateNum) {
        this.fileUpdateNum = fileUpdateNum;
    }

    public String[] getFileList() {
        return fileList;
    }

    /**
     * The array is stored and returned by reference, so callers share it and can change it.
     */
    public void setFileList(String[] fileList) {
        this.fileList = fileList;
    }
}
