/*
 * Declares Retrofit endpoints for the tab list and for saving a device address. Each method
 * returns a Call that does nothing until it is executed or enqueued.
 */
package com.eltefen.h5.app.utils.http;

import com.eltefen.h5.app.models.response.BackModel;
import com.eltefen.h5.app.models.response.HomeTabRsp;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * The paths are relative and are resolved against the base URL of the Retrofit instance that
 * creates this interface.
 */
public interface UserManageService {

    /**
     * 首页底部 tab 选项卡接口
     */
    @GET("client/tabs/getList")
    Call<HomeTabRsp> getTabList(
            @Header("language") String language, @Header("platform") String platform);

    /**
     *
     * 保存设备所处地址
     *
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("client/device/saveAddress")
    Call<BackModel> deviceSaveAddress(
            @Header("auth") String token, @Header("platform") String platform, @Body RequestBody body);



}
