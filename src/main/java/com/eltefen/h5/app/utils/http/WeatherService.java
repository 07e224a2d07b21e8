package com.eltefen.h5.app.utils.http;

import com.eltefen.h5.app.models.WeatherModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WeatherService {

    /**
     * 根据 经纬度获取 地址信息
     * @param output json
     * @param location 经纬度 "纬度,经度"
     * @param ak 服务密钥
     * @return
     */
    @GET("/geocoder")
    Call<WeatherModel> getLocInfo(@Query("output") String output,
                                  @Query("location") String location,
                                  @Query("ak") String ak);
}
