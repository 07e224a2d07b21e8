/*
 * Supplies the read and write command-type constants and a factory for the base JSON command
 * object that callers then fill in.
 */
package com.eltefen.h5.app.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json命令构建的工具
 * */
public class BaseJsonTool {

    public static final String typeW = "WRITE";//json 命令: 写
    public static final String typeR = "READ";//json 命令: 读
    public static final String type_CMD = "__command_type";//json 命令类型

    public static JSONObject buildCommandObj(){
        JSONObject _commandObj = new JSONObject();
        try {
            // Every new command starts with room_temperature set to 0; if the put fails, the error
            // is printed and the object is returned anyway, without that key.
            _commandObj.put("room_temperature",0);//房间温度
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return _commandObj;
    }

}
