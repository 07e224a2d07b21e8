/*
 * Lazily created singleton around a Retrofit service that turns a coordinate string into an
 * address, parsed by Gson into WeatherModel. getLocInfo asks for json output and sends AK with
 * every call.
 */
package com.eltefen.h5.app.utils.http;

import com.eltefen.h5.app.models.WeatherModel;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 逆地理编码接口: 地址取自创建时的 BASE_URL, 密钥为 AK
 */
public class WeatherRetrofit {

    /**
     * Public and mutable, so the address can be redirected, but only before the first getInstance,
     * because the constructor reads it once.
     */
    public static String BASE_URL = "http://api.map.baidu.com/";

    /**
     * 服务密钥
     */
    public static String AK = "";

    private static WeatherRetrofit mInstance;

    private final WeatherService service;

    private WeatherRetrofit() {
        service = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WeatherService.class);
    }

    public static synchronized WeatherRetrofit getInstance() {
        if (mInstance == null) {
            mInstance = new WeatherRetrofit();
        }
        return mInstance;
    }

    /**
     * @param location "纬度,经度"
     */
    public void getLocInfo(String location, Callback<WeatherModel> callback) {
        service.getLocInfo("json", location, AK).enqueue(callback);
    }
}
