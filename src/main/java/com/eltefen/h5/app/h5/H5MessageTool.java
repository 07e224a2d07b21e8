package com.eltefen.h5.app.h5;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * H5 发给 app 的消息队列: X5WebView 的 JS 线程放入, BaseH5Fragment 在主线程取出
 */
public class H5MessageTool {

    /**
     * The JS bridge thread adds and the main thread polls, so a concurrent queue is used. Messages
     * come out in arrival order.
     */
    private final ConcurrentLinkedQueue<String> receiveMsgs = new ConcurrentLinkedQueue<>();

    public void addReceiveMsg(String msg) {
        receiveMsgs.add(msg);
    }

    public int getReceiveMsgCount() {
        return receiveMsgs.size();
    }

    /**
     * 取出最早的一条消息, 没有时返回 null
     */
    public String getReceiveMsg() {
        return receiveMsgs.poll();
    }
}
