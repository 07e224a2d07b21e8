/*
 * Lazily created singleton that wraps one OkHttpClient. get, post and postFile each complete a
 * Request.Builder and pass it to enqueue, which sets the headers and queues the call without
 * blocking the caller.
 */
package com.eltefen.h5.app.utils.http;

import com.eltefen.h5.app.utils.Constants;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * H5 页面的 http 请求, 带 auth (只发给 Constants.BASE_SYSTEM_URL 的主机) 和 language 请求头; 回调在 OkHttp 的线程
 */
public class OkHttpUtils {

    private static OkHttpUtils mInstance;

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized OkHttpUtils getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpUtils();
        }
        return mInstance;
    }

    /**
     * @param params 作为 query 参数
     */
    public void get(String auth, String language, String url, Map<String, String> params, RealCallback callback) {
        // HttpUrl.get throws IllegalArgumentException for a malformed url, and params must not be
        // null. Each entry is appended as an encoded query parameter, so a name already present in
        // url appears twice.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
        }
        enqueue(new Request.Builder().url(urlBuilder.build()), auth, language, callback);
    }

    public void post(String auth, String language, String url, RequestBody body, RealCallback callback) {
        enqueue(new Request.Builder().url(url).post(body), auth, language, callback);
    }

    public void postFile(String auth, String language, String url, MultipartBody body, RealCallback callback) {
        // MultipartBody is a RequestBody, so uploads follow exactly the post path.
        post(auth, language, url, body, callback);
    }

    private void enqueue(Request.Builder builder, String auth, String language, RealCallback callback) {
        // The builder is built here only to read its host. Comparing hosts keeps auth off requests
        // to any other server, and header() replaces a value of the same name rather than adding
        // another.
        if (auth != null && builder.build().url().host().equals(HttpUrl.get(Constants.BASE_SYSTEM_URL).host())) {
            builder.header("auth", auth);
        }
        if (language != null) {
            builder.header("language", language);
        }
        client.newCall(builder.build()).enqueue(callback);
    }

    public interface RealCallback extends Callback {
    }
}
