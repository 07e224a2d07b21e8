package com.eltefen.h5.app.models;

/**
 * 返回给 H5 的数据, 也是服务端 JSON 的格式
 */
public class ResponseBean<T> {
    public int code;
    public String message;
    public String topic;
    /**
     * Public fields, so a JSON mapper can fill and read them directly.
     */
    public T data;
}
