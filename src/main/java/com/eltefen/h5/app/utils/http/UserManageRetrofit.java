/*
 * Lazily created singleton around a Retrofit service for the system backend, with replies parsed
 * by Gson. getHomeTabs queues the tab-list request with the given language and Constants.platform,
 * then returns at once.
 */
package com.eltefen.h5.app.utils.http;

import com.eltefen.h5.app.models.response.HomeTabRsp;
import com.eltefen.h5.app.utils.Constants;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 系统接口, 地址取自创建时的 Constants.BASE_SYSTEM_URL
 */
public class UserManageRetrofit {

    private static UserManageRetrofit mInstance;

    private final UserManageService service;

    private UserManageRetrofit() {
        // The base URL is read only here, so changing Constants.BASE_SYSTEM_URL after the first
        // getInstance does not reach this instance. Retrofit also requires the URL to end with a
        // slash.
        service = new Retrofit.Builder()
                .baseUrl(Constants.BASE_SYSTEM_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(UserManageService.class);
    }

    public static synchronized UserManageRetrofit getInstance() {
        if (mInstance == null) {
            mInstance = new UserManageRetrofit();
        }
        return mInstance;
    }

    public void getHomeTabs(String language, Callback<HomeTabRsp> callback) {
        service.getTabList(language, Constants.platform).enqueue(callback);
    }
}
