/*
 * Read-only reply record; nothing here checks status, so callers must test it for 0 before using
 * download or content.
 */
package com.brasavel.capsule.bean;

/**
 * Reply of common/checkUpdate: status 0 means no update; download is the package URL, content the release notes.
 */
public class CheckUpdateBean {

    private int status;
    private String download;
    private String content;

    public int getStatus() {
        return status;
    }

    public String getDownload() {
        return download;
    }

    public String getContent() {
        return content;
    }
}
