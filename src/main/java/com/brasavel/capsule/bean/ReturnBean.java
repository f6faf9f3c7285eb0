/*
 * Generic wrapper that BaseApi parses every reply into. Callers test the code through
 * BaseApi.isSuccessResult before casting getObject to the type they expect.
 */
package com.brasavel.capsule.bean;

/**
 * The envelope of every reply of the app's server: {"code":"1","message":...,"object":...}.
 * code "1" is success; object has the type named by the call's TypeToken.
 */
public class ReturnBean<T> {

    /**
     * Kept as a String, so success is checked by comparing it with "1", not as a number.
     */
    private String code;
    private String message;
    private T object;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getObject() {
        return object;
    }
}
