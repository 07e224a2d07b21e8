/*
 * Holds shared app-wide values: a server base URL, two runtime flags, request header values,
 * response status codes and request codes.
 */
package com.eltefen.h5.app.utils;

public class Constants {
    /**
     * This field is not final, so the base URL and the two flags below can be reassigned at
     * runtime.
     */
    public static String BASE_SYSTEM_URL = "https://apiaircleaner.kydefence.com/";

    /**
     * 是否是系统浏览
     */
    public static boolean FLAG_IS_SYSTEM_WEB = true;

    /**
     * 是否是 三代网关
     */
    public static boolean IS_HBDC3D = false;

    public static final String merchantId = "002";

    public static final String platform = "10";

    /**
     * http 请求成功
     */
    public static final int HTTP_OK = 0;

    /**
     * 切换设备
     */
    public final static int HTTP_SWITCH_DEVICE = 401;
    /**
     * token失效
     */
    public final static int HTTP_TOKEN_INVALID = 402;


    /**
     * The codes 0x01 to 0x07 all differ from one another.
     */
    public static final int WRITE_EXTERNAL_CODE = 0x01;
    public static final int PHONE_CODE = 0x02;
    public static final int WIFI_PERMISSION_CODE = 0x03;

    public static final int COARSE_LOCATION_CODE = 0x04;
    public static final int CAMERA_CODE = 0x05;
    public static final int RECORD_AUDIO = 0x06;
    public static final int CALL_PHONE = 0x07;
}
