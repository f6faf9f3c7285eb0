// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils.http;

/** A successful reply: the body (a String from send, the File from download) and its status. */
public final class ResponseInfo<T> {

    public final T result;
    public final int statusCode;
    public final long contentLength;

    public ResponseInfo(T result, int statusCode, long contentLength) {
        this.result = result;
        this.statusCode = statusCode;
        this.contentLength = contentLength;
    }
}
