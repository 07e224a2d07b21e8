/*
 * Rebuilds an image that arrives as hex-encoded sub-frames and returns it as a PNG data URI once
 * the last sub-frame comes in. Each call parses one message header and buffers its payload in
 * static state that is shared across calls. On completion the method sorts the buffered chunks by
 * index, joins them, converts the hex to bytes and Base64-encodes the bytes.
 */
package com.eltefen.h5.app.utils;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageHexTool {

    static List<DataBean> tempData = new ArrayList<DataBean>();
    static String frameNo = "";
    static String frameSubCount = "";
    static String frameSubNo = "";


    public static String handleImageData(String msg) {

        // 整个协议分析
        if (msg.length() >= (14 + 2 + 2 + 2 + 2 + 4 + 4)) {

        } else {
            System.out.println("msg长度不够");


            return null;
        }

        String dataLen = msg.substring(0, 14);
        String other = msg.substring(14, 16);
        String frame_no = msg.substring(16, 18); // 帧序号
        String frame_sub_count = msg.substring(18, 20); // 子帧总数量
        String frame_sub_no = msg.substring(20, 22);// 子帧编号
        String inform_par = msg.substring(22, 26);
        String view_par = msg.substring(26, 30);
        String full_data = msg.substring(30);


        // A sub-frame numbered 01, or a new frame number, drops any chunks left from an earlier
        // frame and starts a fresh buffer.
        if ("01".equals(frame_sub_no) || !frameNo.equals(frame_no)) {
            tempData.clear();
            frameNo = frame_no;
            DataBean db = new DataBean(frame_sub_no, full_data);
            tempData.add(db);
        } else if (frameNo.equals(frame_no)) {
            DataBean db = new DataBean(frame_sub_no, full_data);
            tempData.add(db);
        }
        Log.d("hexTool", msg);
        Log.d("hexTool", "frame_sub_no:" + frame_sub_no);

        // Completion is a string comparison: with a count of "03", the message numbered "03"
        // triggers assembly of whatever chunks are buffered, and every other message returns null.
        if (frame_sub_count.equals(frame_sub_no)) {
            // 如果最后一包，就用封装类DataBean
            // 进行排序
            Collections.sort(tempData);

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < tempData.size(); i++) {

                sb.append(tempData.get(i).data);
            }
            full_data = sb.toString();

            byte[] data = HexTool.hexToByteArray(full_data);
            byte[] encode = Base64.encode(data, Base64.NO_WRAP);
            return "data:image/png;base64," + new String(encode);
        }
        return null;
    }
}
