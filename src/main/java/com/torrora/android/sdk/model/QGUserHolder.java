/*
 * Mutable pair of an integer state code and a message, starting as 0 and null until set.
 */
package com.torrora.android.sdk.model;

public class QGUserHolder {

    private int stateCode;
    private String msg;

    public int getStateCode() {
        return stateCode;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
