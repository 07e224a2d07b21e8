/*
 * Pairs a chunk of data with its position so that chunks can be sorted back into order.
 */
package com.eltefen.h5.app.utils;

// 数据封装类
public class DataBean implements Comparable<DataBean> {
    public int index;
    public String data;

    public DataBean(String sort, String data) {
        // The position arrives as hex text, so "0A" becomes 10; text that is not hex throws
        // NumberFormatException.
        index = Integer.parseInt(sort, 16);
        this.data = data;
    }

    @Override
    public String toString() {
        return "DataBean [index=" + index + ", data=" + data + "]";
    }


    /**
     * 按 index 升序排序
     */
    @Override
    public int compareTo(DataBean o) {
        return this.index - o.index;
    }
}
