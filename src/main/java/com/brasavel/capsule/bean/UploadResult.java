/*
 * Holds one url string, settable through accessors or within this package.
 */
package com.brasavel.capsule.bean;

public class UploadResult {
    String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
