/*
 * A plain mutable pair: code and message start null until set, and nothing checks or links them.
 */
package com.vellelia.truelifelogin.utils;

/**
 * A status code and its message, as listed for a tracking action.
 */
public class StatusCodes {

    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
