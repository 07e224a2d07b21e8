/*
 * Base for server replies, carrying a status code and a message; HomeTabRsp extends it with its
 * data.
 */
package com.eltefen.h5.app.models.response;

public class BackModel {
    public int code;
    public String msg;

    @Override
    public String toString() {
        return "BackModel{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
