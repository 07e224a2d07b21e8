/*
 * Application entry point that initializes LitePal at process start and holds static, process-wide
 * state that pages share: the last location fix, the last configured device and the H5 message
 * queue.
 */
package com.eltefen.h5.app;

import android.app.Application;

import com.eltefen.h5.app.h5.H5MessageTool;
import com.eltefen.h5.app.models.WeatherModel;

import org.litepal.LitePal;

/**
 * 应用入口: 初始化 LitePal, 保存各页面共用的定位和设备信息
 */
public class H5Application extends Application {

    public static WeatherModel.AddressComponent addressComponent;//最近一次定位的地址
    /**
     * Stays 0.0, like lng, until some code assigns a location; putGpsInfo sends the value as it
     * is.
     */
    public static double lat;
    public static double lng;
    public static String nation;
    public static String device_bssid;//最近一次配网的设备
    public static H5MessageTool h5MessageTool = new H5MessageTool();//X5WebView 收到的 H5 消息

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity is created, so LitePal is ready before any page uses the
        // database.
        LitePal.initialize(this);
    }
}
