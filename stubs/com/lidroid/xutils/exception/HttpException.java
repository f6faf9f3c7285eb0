// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils.exception;

/**
 * A failed request of HttpUtils: a transport error (the cause) or a reply with an HTTP status of 300
 * or more (the exception code).
 */
public class HttpException extends Exception {

    private int exceptionCode;

    public HttpException(Throwable cause) {
        super(cause);
    }

    public HttpException(String message) {
        super(message);
    }

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    /** The HTTP status of the reply, or 0 when no reply came. */
    public int getExceptionCode() {
        return exceptionCode;
    }
}
