/*
 * Hosts one H5 page in a WebView and gives its JavaScript native features through a single JSON
 * command entry point exposed as "androidJSBridge". Each command's type and command fields choose
 * an action: proxied HTTP GET or POST, MQTT connect and publish for one or several devices, cache
 * mode, saved key-value data, dialing, location, QR scanning, network configuration, or picking,
 * compressing and uploading an image. Every result goes back to the page through appCallH5, which
 * builds an action, idflag and data object and runs the page's appCallH5 function on the UI
 * thread. MQTT payloads, image chunks and connection-loss events arrive through EventBus between
 * onViewCreated and onDestroy. A loss event starts reconnect attempts every 10 seconds through
 * mqttHandler, and isMqttMultipleDevices decides whether MqttManager or MqttManagerV2 handles
 * release, reconnect and subscribe.
 */
package com.eltefen.h5.app.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eltefen.h5.app.H5Application;
import com.eltefen.h5.app.R;
import com.eltefen.h5.app.models.ResponseBean;
import com.eltefen.h5.app.models.UserBean;
import com.eltefen.h5.app.models.WeatherModel;
import com.eltefen.h5.app.services.mqtt.DataSynEvent;
import com.eltefen.h5.app.services.mqtt.MqttManager;
import com.eltefen.h5.app.services.mqtt.MqttManagerV2;
import com.eltefen.h5.app.services.mqtt.MqttMessageWithTopic;
import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.ui.pages.ConfigureNetAirKissActivity;
import com.eltefen.h5.app.ui.pages.ScannerActivityV2;
import com.eltefen.h5.app.ui.system.LoginActivity;
import com.eltefen.h5.app.utils.AppUtils;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.DisplayUtil;
import com.eltefen.h5.app.utils.ImageHexTool;
import com.eltefen.h5.app.utils.MobileUtil;
import com.eltefen.h5.app.utils.ToastUtil;
import com.eltefen.h5.app.utils.http.OkHttpUtils;
import com.eltefen.h5.app.utils.http.WeatherRetrofit;
import com.eltefen.h5.app.views.dialogs.NetLoadingDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 基础 h5的fragment
 *
 */
public class BaseH5FragmentV2 extends BaseFragment {

    /**
     * Request code for ConfigureNetAirKissActivity; onActivityResult matches it and reads the
     * "device_bssid" extra.
     */
    public static final int CODE_CONFIG_NET = 1000;//设备配网

    /**
     * Message code posted to mqttHandler, which starts reConnectMqtt for any message it handles.
     * Every removeMessages(CODE_LOST) call cancels the pending retry.
     */
    private static final int CODE_LOST = 100;//设备连接丢失

    /**
     * Request code for ScannerActivityV2; onActivityResult matches it to read the scanned text.
     */
    private static final int CODE_QRCODE = 999;//二维码

    /**
     * Message "what" that mUIHandler acts on; its arg1 carries the cache mode that the page asked
     * for.
     */
    private static final int SET_CACHE_MODE = 123;//设置代理缓存模式

    private static final String TAG = "BaseH5FragmentV2";

    /**
     * Token passed to every OkHttpUtils call. onViewCreated sets it from the first stored
     * UserBean, and it stays "" when no user row exists.
     */
    protected String auth = "";

    /**
     * idflag of the latest type "2" command. The scan result arrives later in onActivityResult and
     * is returned to the page under this value.
     */
    protected String qrCodeIdFlag;//扫描二维码的id标识

    /**
     * Last value from the page's setCacheMode command. The value 1 picks network-aware caching;
     * any other value turns caching off.
     */
    private int cacheMode;

    private WebView mWebView;

    private RelativeLayout rl_loading;

    private RelativeLayout rl_loading_failed;

    /**
     * Set by onReceivedError so that the following onPageFinished keeps the WebView hidden behind
     * the failure layout. The retry click and reLoadPage clear it.
     */
    private boolean h5HasError = false;

    /**
     * Must be set through setPageUrl before onViewCreated runs, because the page load and the
     * WebViewClient are set up there only when this is non-null.
     */
    private String pageUrl;

    /**
     * Upload endpoint named by the imageFromAlbum or imageFromCamera command. onActivityResult
     * reads it once the picture comes back.
     */
    protected String imageUrl;

    /**
     * Set true when an MQTT connect fails or a DataSynEvent arrives. reConnectMqtt does nothing
     * while it is false.
     */
    private boolean isNetLostFlag = false; //网络是否丢失

    /**
     * Cleared in onPause and set in onResume. H5CallApp drops every command while it is false, so
     * a paused page cannot trigger native actions.
     */
    private boolean isPageVisible = true;

    /**
     * Obtained in onViewCreated. getAddrInfos reads provider state from it, doCoarseLocation
     * registers with it, and onDestroy removes updates from it.
     */
    LocationManager locationManager;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. Bridge
     * calls run on a WebView background thread, so they reach WebSettings through this handler.
     */
    Handler mUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Worked cases: arg1 1 while offline gives LOAD_CACHE_ELSE_NETWORK, and arg1 1 while
            // online gives LOAD_DEFAULT. Any other arg1, such as 0 or 2, gives LOAD_NO_CACHE.
            if (msg.what == SET_CACHE_MODE) {
                WebSettings webSettings = mWebView.getSettings();
                if (msg.arg1 == 1) {
                    if (!isNetworkConnected(mContext)) {
                        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    } else {
                        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                    }
                } else {
                    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                }
            }
        }

    };

    /**
     * Set true by mqttInfo2AppMultiDevices when it gets at least one device, and false by
     * mqttInfo2App. Release, reconnect and subscribe choose MqttManagerV2 when it is true and
     * MqttManager when it is false.
     */
    private boolean isMqttMultipleDevices = false;

    /**
     * Every message this handler receives starts a reconnect, whatever its what value. The shown
     * code posts only CODE_LOST, delayed by 10 seconds.
     */
    Handler mqttHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            reConnectMqtt();
        }
    };

    /**
     * Registered under "androidJSBridge" in initWebView and removed in onDestroy. Page JavaScript
     * reaches native code only through H5CallApp.
     */
    public class MyJavaScriptInterface {

        private static final String TAG = "MyJavaScriptInterface";

        private Context mContext;

        public MyJavaScriptInterface(Context context) {
            mContext = context;
        }

        /**
         * Expects JSON such as {"type":"2","command":"gps","idflag":"a1"}. A missing type, command
         * or idflag makes getString throw. The catch at the end only prints the error, so the page
         * gets no reply.
         */
        @JavascriptInterface
        public void H5CallApp(String data) {
            Log.d(TAG, data);
            if (data == null) {
                return;
            }
            // Commands from a paused fragment are ignored, not queued.
            if (!isPageVisible) {//隐藏的页面不能接收交互
                return;
            }
            try {
                JSONObject obj = new JSONObject(data);
                String type = obj.getString("type");//v 1,2(+代理方法),3,4
                String command = obj.getString("command");
                String idFlag = obj.getString("idflag");
                String isShowLoading;
                // Only the value "1" makes getHttp and postHttp show NetLoadingDialog. When the
                // field is absent, the dialog is shown.
                if (obj.has("isShowLoading")) {
                    isShowLoading = obj.getString("isShowLoading");
                } else {
                    isShowLoading = "1";//默认显示
                }
                // Type "4" covers the proxied network calls and the MQTT commands.
                if ("4".equals(type)) {
                    if ("http".equals(command) || "https".equals(command)) {
                        JSONObject objData = obj.getJSONObject("data");
                        String url = objData.getString("url");
                        String method = objData.getString("method");
                        JSONObject objParam = objData.getJSONObject("param");
                        Iterator<String> iterator = objParam.keys();
                        // Method matching ignores case. A GET turns every parameter into a string,
                        // so {"page":1} is sent as page=1. A method that is neither GET nor POST
                        // sends nothing.
                        if ("get".equalsIgnoreCase(method)) {
                            Map<String, String> paramsMaps = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                paramsMaps.put(key, objParam.getString(key));
                            }
                            getHttp(url, idFlag, isShowLoading, paramsMaps);
                        } else if ("post".equalsIgnoreCase(method)) {
                            // A POST becomes a JSON body. Strings stay as they are, arrays become
                            // lists of strings, nested objects become Gson trees, and other values
                            // pass through. For example {"ids":[1,2],"n":"a"} is sent as
                            // {"ids":["1","2"],"n":"a"}.
                            Map<String, Object> paramsMaps = new HashMap<>();
                            // Re-parses param from its string form. Keys come from objParam and
                            // values from this copy, and both hold the same entries.
                            JSONObject objParam2 = new JSONObject(objData.getString("param"));
                            Iterator<String> iterator2 = objParam.keys();
                            while (iterator2.hasNext()) {
                                String key = iterator2.next();
                                Object object = objParam2.get(key);
                                if (object instanceof String) {
                                    paramsMaps.put(key, object);
                                } else if (object instanceof JSONArray) {
                                    JSONArray jsonArray = (JSONArray) object;
                                    List<String> list = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        list.add(jsonArray.getString(i));
                                    }
                                    paramsMaps.put(key, list);
                                } else if (object instanceof JSONObject) {//嵌套对象按 JSON 传
                                    // Converting to Gson's own JsonObject lets toJson write it as
                                    // a plain nested object rather than reflecting over an
                                    // org.json object.
                                    paramsMaps.put(key, new Gson().fromJson(object.toString(), JsonObject.class));
                                } else {
                                    paramsMaps.put(key, objParam2.get(key));
                                }
                            }
                            String jsonStringHttp = new Gson().toJson(paramsMaps);
                            // The body is declared as UTF-8 JSON. postHttp adds auth and language
                            // through OkHttpUtils.
                            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonStringHttp);
                            postHttp(url, idFlag, isShowLoading, requestBody);
                        }
                    } else if ("mqtt".equals(command)) {
                        JSONObject objData = obj.getJSONObject("data");
                        String info = objData.getString("info");
                        buildRAMReadMsg(info);
                    } else if ("mqttInfo2App".equals(command)) {
                        JSONObject objData = obj.getJSONObject("data");
                        JSONObject objDeviceDetail = objData.getJSONObject("deviceDetail");
                        String userTopic = objDeviceDetail.getString("user_topic");
                        String userSendTopic = objDeviceDetail.getString("user_send_topic");
                        JSONObject objMqttInfo = objDeviceDetail.getJSONObject("mqtt_info");
                        String broker = objMqttInfo.getString("mqtt_server");
                        String port = objMqttInfo.getString("mqtt_port"); //服务器, 端口
                        String username = objMqttInfo.getString("mqtt_user");
                        String password = objMqttInfo.getString("mqtt_pw");
                        buildMqttConnect(broker, port, username, password, userTopic, userSendTopic);
                        isMqttMultipleDevices = false;
                    } else if ("mqttMultiDevices".equals(command)) {
                        JSONObject objData = obj.getJSONObject("data");
                        String jsonRAM = objData.getString("info");
                        String topic = objData.getString("topic");
                        buildRAMReadMsgMultiple(topic, jsonRAM);
                    } else if ("mqttInfo2AppMultiDevices".equals(command)) {
                        JSONObject objData = obj.getJSONObject("data");
                        JSONArray deviceDetail = objData.getJSONArray("deviceDetail");
                        if (deviceDetail.length() > 0) {
                            isMqttMultipleDevices = true;
                            JSONObject objDeviceDetail = (JSONObject) deviceDetail.get(0);
                            JSONObject objMqttInfo = objDeviceDetail.getJSONObject("mqtt_info");
                            String broker = objMqttInfo.getString("mqtt_server");
                            String port = objMqttInfo.getString("mqtt_port"); //服务器, 端口
                            String username = objMqttInfo.getString("mqtt_user");
                            String password = objMqttInfo.getString("mqtt_pw");
                            List<String> userSendTopics = new ArrayList<>();
                            for (int i = 0; i < deviceDetail.length(); i++) {
                                JSONObject jsonObject = (JSONObject) deviceDetail.get(i);
                                String userSendTopic = jsonObject.getString("user_send_topic");
                                userSendTopics.add(userSendTopic);
                            }
                            buildMqttConnectV2(broker, port, username, password, userSendTopics);
                        }
                    }
                } else if ("3".equals(type)) {


                } else if ("2".equals(type)) {
                    // Every type "2" command overwrites this, not just qrcode, so a scan result
                    // answers under the idflag of the latest type "2" call.
                    qrCodeIdFlag = idFlag;
                    if ("setCacheMode".equals(command)) {
                        JSONObject objData = obj.getJSONObject("data");
                        // getInt throws when setCacheMode is missing or not numeric, and the catch
                        // below swallows that. A valid value is handed to the UI thread through
                        // updateCacheMode.
                        cacheMode = objData.getInt("setCacheMode");
                        updateCacheMode(cacheMode);
                    } else if ("gps".equals(command)) {
                        getAddrInfos();
                    } else if ("qrcode".equals(command)) {
                        callCamera();
                    } else if ("wifi".equals(command)) {
                        callConfigNet();
                    } else if ("setSaveData".equals(command)) {
                        JSONObject objData = obj.getJSONObject("data");
                        Iterator<String> iterator = objData.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = objData.getString(key);
                            logMessage.edit().putString(key, value).commit();
                            if ("language".equals(key) && !TextUtils.isEmpty(value)) {
                                Log.d(TAG, "Language save data key: " + key + ", value:" + value);
                                reStart(mContext);
                            }
                        }
                    } else if ("getSaveData".equals(command)) {
                        JSONObject objData = obj.getJSONObject("data");
                        Iterator<String> iterator = objData.keys();
                        ResponseBean responseBean = new ResponseBean();
                        responseBean.code = 0;
                        responseBean.message = "获取保存数据成功";
                        Map<String, Object> map = new HashMap<>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = objData.getString(key);//这里是默认值
                            map.put(key, logMessage.getString(key, value));
                        }
                        responseBean.data = map;
                        appCallH5(mWebView, "", "httpCallback", idFlag, responseBean);
                    } else if ("ringUp".equals(command)) {
                        JSONObject objData = obj.getJSONObject("data");
                        String phone = objData.getString("phone");
                        callPhone(phone);
                    } else if ("imageFromAlbum".equals(command)) {
                        JSONObject objData = obj.getJSONObject("data");
                        imageUrl = objData.getString("url");
                        selectImage(0, idFlag);
                    } else if ("imageFromCamera".equals(command)) {
                        JSONObject objData = obj.getJSONObject("data");
                        imageUrl = objData.getString("url");
                        selectImage(1, idFlag);
                    }
                } else if ("1".equals(type)) {
                    // Casts the host to MainActivityV2 before changing tab visibility. When the
                    // menu is shown, the MQTT connection in use is released and pending reconnects
                    // are cancelled.
                    if ("isShowMenu".equals(idFlag)) {
                        ((MainActivityV2) getActivity()).setTabsVisiable(command);
                        if ("show".equals(command)) {//显示底部菜单时，关闭连接
                            // Release runs off the bridge thread. The same code runs in onDestroy.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isMqttMultipleDevices) {
                                        MqttManagerV2.getInstance().release();
                                    } else {
                                        MqttManager.getInstance().release();
                                    }
                                    if (mqttHandler != null) {
                                        mqttHandler.removeMessages(CODE_LOST);
                                    }
                                }
                            }).start();
                        }
                    }
                    // Deletes every stored UserBean before opening LoginActivity. NEW_TASK with
                    // CLEAR_TASK removes the current task's activities, so Back cannot return to
                    // this page.
                    if ("logout".equals(idFlag)) { //系统命令 退出登录
                        if ("logout".equals(command)) {
                            LitePal.deleteAll(UserBean.class);
                            Intent mIntent = new Intent(mContext, LoginActivity.class);
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mIntent);
                        }
                    }
                    // The command value is passed to MainActivityV2.selectTab as the tab to show.
                    if ("switchHomeTab".equals(idFlag)) { //跳转tab存在的页面
                        ((MainActivityV2) getActivity()).selectTab(command);
                    }
                    // shopId takes precedence over goodId. When neither is given, jumpToJDApp only
                    // launches the app.
                    if ("jd".equals(idFlag) && "jd".equals(command)) {
                        JSONObject objData = obj.getJSONObject("data");
                        if (objData.has("shopId")) {
                            String shopId = objData.getString("shopId");
                            jumpToJDApp(shopId, null);
                        } else if (objData.has("goodId")) {
                            String goodId = objData.getString("goodId");
                            jumpToJDApp(null, goodId);
                        } else {
                            jumpToJDApp(null, null);
                        }

                    }
                }
            } catch (Exception e) {
                // Catches JSON errors and runtime failures from every branch above. Nothing is
                // sent back to the page in that case.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets mContext here because initWebView, called from onViewCreated, casts it to Activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        return inflater.inflate(R.layout.fragment_base_h5_v2, container, false);
    }

    /**
     * Registers for events, starts the loading animation and configures the WebView, then reads
     * the user token before any page request can need it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with unregister in onDestroy. Without it, the three onEvent handlers receive no
        // MQTT data, loss events or image chunks.
        EventBus.getDefault().register(this);//MQTT服务消息
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        rl_loading = view.findViewById(R.id.rl_loading);
        rl_loading_failed = view.findViewById(R.id.rl_loading_failed);
        ImageView iv_loading = view.findViewById(R.id.iv_loading);
        iv_loading.setBackgroundResource(R.drawable.anim_loading_h5);
        AnimationDrawable loadingAnimDrawable = (AnimationDrawable) iv_loading.getBackground();
        loadingAnimDrawable.start();
        mWebView = view.findViewById(R.id.web_view);
        initWebView(mWebView);
        // Only the first stored user is read. auth keeps its earlier value when the table is
        // empty.
        List<UserBean> users = LitePal.findAll(UserBean.class);
        if (users != null && users.size() > 0) {
            mUser = users.get(0);
            auth = mUser.auth;
        }
        // With no pageUrl, nothing is loaded and no WebViewClient is set, but the retry listener
        // below is still attached.
        if (pageUrl != null) {
            mWebView.loadUrl(pageUrl);
            rl_loading.setVisibility(View.VISIBLE);
            Log.d(TAG, "page  is : " + pageUrl);
            Log.d(TAG, "page progress is :0 ");
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    rl_loading_failed.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.INVISIBLE);
                    h5HasError = true;
                    Log.d(TAG, "onReceivedError 0000");
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.d(TAG, "onPageFinished 0000");
                    rl_loading.setVisibility(View.GONE);
                    if (!h5HasError) {
                        mWebView.setVisibility(View.VISIBLE);
                        rl_loading_failed.setVisibility(View.GONE);
                        rl_loading.setVisibility(View.GONE);
                    } else {
                        mWebView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d(TAG, "onPageStarted: " + url);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.e(TAG, "shouldOverrideUrlLoading: " + url);
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    return super.shouldInterceptRequest(view, url);
                }

            });
            mWebView.setWebChromeClient(new WebChromeClient() {//TODO  可以获取加载进度条

            });
        }
        // Retry clears the error flag before reload, so the next onPageFinished shows the page
        // again.
        rl_loading_failed.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     rl_loading.setVisibility(View.VISIBLE);
                                                     rl_loading_failed.setVisibility(View.GONE);
                                                     h5HasError = false;
                                                     mWebView.reload();
                                                 }
                                             }
        );
    }

    private void initWebView(WebView webView) {

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);//设置支持JS
        s.setDomStorageEnabled(true);//DOM存储API
        // The cast needs mContext to be an Activity, which onCreateView provides. The app cache is
        // stored in the application cache directory.
        s.setAppCachePath(((Activity) mContext).getApplication().getCacheDir().getAbsolutePath());
        s.setAppCacheEnabled(true);//启用应用缓存
        s.setUseWideViewPort(true);//设置允许加载viewport meta标签
        s.setJavaScriptCanOpenWindowsAutomatically(true);// 允许JavaScript自动打开窗口。
        // support zoom

        s.setSupportZoom(false);//设置支持缩放
        s.setBuiltInZoomControls(false);//是否显示缩放按钮，默认不显示
        s.setDisplayZoomControls(true); //显示缩放按钮（wrapcontent）, 隐藏后双指放大
        // A fixed 100 percent text zoom stops the system font-size setting from scaling the page's
        // text.
        s.setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Allows insecure subresources on a secure page in the WebView's compatibility mode.
            // The setting exists only from API 21.
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        }
        // The bridge name must match the object the page calls and the name removed in onDestroy.
        webView.addJavascriptInterface(new MyJavaScriptInterface(mContext), "androidJSBridge");

    }

    /**
     * Same rule as the arg1 1 branch of mUIHandler: cache first while offline, default loading
     * while online.
     */
    private void setCacheMode(WebView webView) {

        WebSettings s = webView.getSettings();

        if (!isNetworkConnected(mContext)) {

            s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        } else {

            s.setCacheMode(WebSettings.LOAD_DEFAULT);

        }


    }

    /**
     * Sends the mode to mUIHandler because the bridge calls this from a WebView background thread.
     */
    private void updateCacheMode(int cacheMode) {

        Message message = mUIHandler.obtainMessage();

        message.what = SET_CACHE_MODE;

        message.arg1 = cacheMode;

        mUIHandler.sendMessage(message);

    }

    /**
     * Holds the number across a permission request so that doCallPhonePermission has it once
     * permission is granted.
     */
    private String mPhone;

    /**
     *
     * @param phone 拨打电话号码
     */
    public void callPhone(String phone) {
        mPhone = phone;
        // Dials at once when CALL_PHONE is already granted. Otherwise it requests that permission
        // with Constants.CALL_PHONE as the request code.
        if (hasPermission(Manifest.permission.CALL_PHONE) ) {
            doCallPhonePermission();
        } else {
            requestPermissions(Constants.CALL_PHONE, new String[]{Manifest.permission.CALL_PHONE});
        }
    }

    @Override
    public void doCallPhonePermission() {
        // ACTION_CALL dials straight away without a dialer screen, which is why CALL_PHONE is
        // checked first. For example, "123" becomes the URI tel:123.
        Intent intent = new Intent(Intent.ACTION_CALL); //直接调用电话的意图
        //指定号码
        String myPhone = "tel:" + mPhone;
        //设置intent要访问的地址
        Uri myUri = Uri.parse(myPhone);
        //设置到intent中
        intent.setData(myUri);
        //传递intent到系统中
        startActivity(intent);
    }

    /**
     *
     * @param shopId 店铺号
     * @param goodId 商品号
     */
    private void jumpToJDApp(String shopId, String goodId) {
        // Every branch first checks that this package is installed; if it is not, nothing happens
        // and the page gets no reply.
        String jDAppPackageName = "com.jingdong.app.mall";
        if (shopId == null && goodId == null) {
            if (AppUtils.checkPackage(getActivity(), jDAppPackageName)) {
                // Opens the app's default launch screen when no shop or item is given.
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(jDAppPackageName);
                startActivity(intent);
            }
            return;
        }

        if (shopId != null) {
            if (AppUtils.checkPackage(getActivity(), jDAppPackageName)) {
                // Places shopId verbatim inside JSON carried in a custom-scheme URI, and adds
                // NEW_TASK to the intent.
                String url = "openApp.jdMobile://virtual?params={\"category\":\"jump\",\"des\":\"jshopMain\",\"shopId\":\"" + shopId + "\",\"sourceType\":\"M_sourceFrom\",\"sourceValue\":\"dp\"}";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (goodId != null) {
            if (AppUtils.checkPackage(getActivity(), jDAppPackageName)) {
                // Uses a URL-encoded JSON params value with goodId placed as skuId. This intent is
                // started without NEW_TASK.
                String url = "openapp.jdmobile://virtual?params=%7B%22sourceValue%22:%220_productDetail_97%22,%22des%22:%22productDetail%22,%22skuId%22:%22" + goodId + "%22,%22category%22:%22jump%22,%22sourceType%22:%22PCUBE_CHANNEL%22%7D";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }

    }


    /**
     * Loads pageUrl again rather than the current URL, so in-page navigation is discarded. The UI
     * is reset to the loading state.
     */
    public void reLoadPage() {
        if (pageUrl != null) {
            h5HasError = false;
            mWebView.loadUrl(pageUrl);
            rl_loading_failed.setVisibility(View.GONE);
            rl_loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the bridge, stops pending location updates and leaves EventBus before MQTT is
     * released on a background thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebView.removeJavascriptInterface("androidJSBridge");
        locationManager.removeUpdates(locationListener);//页面销毁时不再等待定位
        EventBus.getDefault().unregister(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Releases only the manager picked by the last MQTT setup command and cancels any
                // pending CODE_LOST retry.
                if (isMqttMultipleDevices) {
                    MqttManagerV2.getInstance().release();
                } else {
                    MqttManager.getInstance().release();
                }
                if (mqttHandler != null) {
                    mqttHandler.removeMessages(CODE_LOST);
                }
            }
        }).start();
    }

    /**
     * Trims the URL; a null argument throws NullPointerException.
     */
    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl.trim();
    }

    /**
     * Lets H5CallApp accept commands again after the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "page onResume ok ");
        isPageVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPageVisible = false;
    }

    /**
     * Tells the page about tab switches through appCallH5 with idflag "nativeSwitchTab", action
     * "hide" or "show", and an empty JSON object as data.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            Log.d(TAG, "onHiddenChanged hide " + pageUrl);
            ResponseBean responseBean = new ResponseBean();
            responseBean.code = 0;
            responseBean.message = "当前tab被隐藏：" + pageUrl;
            responseBean.data = new JsonObject();
            appCallH5(mWebView, "", "hide", "nativeSwitchTab", responseBean);
        } else {
            Log.d(TAG, "onHiddenChanged show " + pageUrl);
            ResponseBean responseBean = new ResponseBean();
            responseBean.code = 0;
            responseBean.message = "当前tab显示出来：" + pageUrl;
            responseBean.data = new JsonObject();
            appCallH5(mWebView, "", "show", "nativeSwitchTab", responseBean);
        }
    }

    /**
     * 初始化Mqtt
     *
     * @param broker    服务器地址
     * @param port      端口
     * @param username
     * @param password
     */
    private void buildMqttConnectV2(final String broker, final String port,
                                    final String username, final String password,
                                    final List<String> userSendTopics) {
        // Runs on its own thread because it disconnects and connects over the network. Any earlier
        // multi-device connection is closed before the new one is made.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String host = "tcp://" + broker + ":" + port;
                // The result of MobileUtil.getUniqueId4Mqtt is passed to creatConnect as its final
                // argument.
                String subTopic = MobileUtil.getUniqueId4Mqtt(mContext);  //订阅
                try {
                    // Both calls share one try, so a MqttException from disConnect skips release.
                    MqttManagerV2.getInstance().disConnect();
                    MqttManagerV2.getInstance().release();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "userSendTopics:" + userSendTopics.toString());
                List<String> newUserSendTopics = new ArrayList<>();
                for (String userSendTopic : userSendTopics) {
                    // Each send topic is passed through replaceLast with "cli" and "json", and the
                    // results form the topic array for creatConnect.
                    String jsonTopic = replaceLast(userSendTopic, "cli", "json");
                    newUserSendTopics.add(jsonTopic);
                }
                boolean isConnected = MqttManagerV2.getInstance().creatConnect(host, username, password, listToArray(newUserSendTopics), subTopic);
                // On success it subscribes and then sends idflag "mqttQuery" with an empty map,
                // telling the page it can send its query commands. A pending retry is cancelled.
                if (isConnected) {
                    MqttManagerV2.getInstance().subscribe();
                    ResponseBean responseBean = new ResponseBean();
                    responseBean.code = 0;
                    responseBean.message = "获取查询mqtt指令";
                    Map<String, Object> map = new HashMap<>();
                    responseBean.data = map;
                    appCallH5(mWebView, "", "mqttCallback", "mqttQuery", responseBean);
                    if (mqttHandler != null) {
                        mqttHandler.removeMessages(CODE_LOST);
                    }
                    Log.d(TAG, "mqtt update UI 建立连接成功：" + isConnected);
                    return;
                } else {
                    // A failed connect only sets isNetLostFlag. A retry is scheduled only when a
                    // DataSynEvent arrives.
                    Log.d(TAG, "mqtt update UI 建立连接失败：" + isConnected);
                    isNetLostFlag = true;
                }
            }
        }).start();
    }

    /**
     * 初始化Mqtt
     *
     * @param broker       服务器地址
     * @param port         端口
     * @param username
     * @param password
     * @param userTopic
     * @param userSendTopic
     */
    private void buildMqttConnect(final String broker, final String port,
                                  final String username, final String password,
                                  final String userTopic, final String userSendTopic) {

        // Single-device setup on its own thread. The previous MqttManager connection is closed
        // first, and each topic is rewritten with replaceLast before connecting.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String host = "tcp://" + broker + ":" + port;
                String subTopic = MobileUtil.getUniqueId4Mqtt(mContext);  //订阅
                try {
                    MqttManager.getInstance().disConnect();
                    MqttManager.getInstance().release();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "userTopic:" + userTopic);
                Log.d(TAG, "userSendTopic:" + userSendTopic);

                List<String> userSendTopics = new ArrayList<>();

                // Two send topics come from one: user_send_topic with "cli" replaced by "json",
                // and the same with "image". Both are given to creatConnect.
                String jsonTopic = replaceLast(userSendTopic, "cli", "json");
                String imageTopic = replaceLast(userSendTopic, "cli", "image");

                userSendTopics.add(jsonTopic);
                userSendTopics.add(imageTopic);
                // The receive topic gets the same "cli" to "json" rewrite before creatConnect.
                String userTopicFinal = replaceLast(userTopic, "cli", "json");
                boolean isConnected = MqttManager.getInstance().creatConnect(host, username, password, userTopicFinal, listToArray(userSendTopics), subTopic);
                if (isConnected) {
                    MqttManager.getInstance().subscribe();
                    ResponseBean responseBean = new ResponseBean<>();
                    responseBean.code = 0;
                    responseBean.message = "获取查询mqtt指令";
                    Map<String, Object> map = new HashMap<>();
                    responseBean.data = map;
                    appCallH5(mWebView, "", "mqttCallback", "mqttQuery", responseBean);
                    if (mqttHandler != null) {
                        mqttHandler.removeMessages(CODE_LOST);
                    }
                    Log.d(TAG, "mqtt update UI 建立连接成功：" + isConnected);
                    return;
                } else {
                    Log.d(TAG, "mqtt update UI 建立连接失败：" + isConnected);
                    isNetLostFlag = true;
                }
            }
        }).start();
    }


    /**
     * A connection-loss event sets isNetLostFlag and schedules a reconnect 10 seconds later.
     * Removing first means a burst of events leaves only one pending retry.
     */
    @Subscribe
    public void onEvent(final DataSynEvent message) {
        Log.d(TAG, "1022网络丢失啦------> " + message.getDetail());
        isNetLostFlag = true;
        if (mqttHandler != null) {
            mqttHandler.removeMessages(CODE_LOST);
            mqttHandler.sendEmptyMessageDelayed(CODE_LOST, 10000);
        }
    }

    /**
     * Each MQTT message reaches the page as data with idflag "getMqttInfo" and its topic. The
     * payload bytes are decoded with the platform default charset.
     */
    @Subscribe
    public void onEvent(MqttMessageWithTopic msgTopic) {
        MqttMessage msg = msgTopic.message;
        String topic = msgTopic.topic;
        String payload = new String(msg.getPayload());
        Log.d(TAG, "onEvent mqtt Msg: " + payload);

        ResponseBean responseBean = new ResponseBean<>();
        responseBean.code = 0;
        responseBean.message = "收到mqtt";
        responseBean.topic = topic;
        responseBean.data = payload;
        appCallH5(mWebView, "", "mqttCallback", "getMqttInfo", responseBean);
    }

    /**
     * Receives every String posted on the default EventBus and treats it as an image chunk. Hidden
     * fragments return early so that only the visible tab assembles chunks.
     */
    @Subscribe
    public void onEvent(String imageHex) {
        if (isHidden()) {//图片分包只由显示的页面拼接, 其他 tab 的页面也收到时不重复拼接
            return;
        }
        Log.d(TAG, "Image mqtt Msg: " + imageHex);
        // A null result sends nothing to the page. A non-null result has its newlines removed and
        // goes out under idflag "showPhoto".
        String picBase64 = ImageHexTool.handleImageData(imageHex);
        if (picBase64 != null) {
            picBase64 = picBase64.replaceAll("\n", "");
            Log.d(TAG, "Image result: " + picBase64);
            ResponseBean responseBean = new ResponseBean<>();
            responseBean.code = 0;
            responseBean.message = "获取设备拍照的图片成功";
            Map<String, Object> map = new HashMap<>();
            map.put("image", picBase64);
            responseBean.data = map;
            appCallH5(mWebView, "", "mqttCallback", "showPhoto", responseBean);
        }
    }


    /**
     * Called from mqttHandler on its looper thread, and does nothing unless isNetLostFlag is set.
     * A failed attempt posts another CODE_LOST 10 seconds later, so attempts repeat until one
     * succeeds or the release paths cancel them.
     */
    private void reConnectMqtt() {
        if (isNetLostFlag) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isConnected;
                    // Both the reconnect and the later subscribe go to the manager chosen by
                    // isMqttMultipleDevices.
                    if (isMqttMultipleDevices) {
                        isConnected = MqttManagerV2.reConnect();
                    } else {
                        isConnected = MqttManager.reConnect();
                    }
                    if (isConnected) {
                        if (isMqttMultipleDevices) {
                            MqttManagerV2.getInstance().subscribe();
                        } else {
                            MqttManager.getInstance().subscribe();
                        }
                        if (mqttHandler != null) {
                            mqttHandler.removeMessages(CODE_LOST);
                        }
                        Log.d(TAG, "mqtt reCon 建立连接成功：" + isConnected);
                        return;
                    } else {
                        if (mqttHandler != null) {
                            mqttHandler.removeMessages(CODE_LOST);
                            mqttHandler.sendEmptyMessageDelayed(CODE_LOST, 10000);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Offline requests show a toast and return without replying to the page. A transport failure
     * only closes the dialog, so the page gets no reply in that case either.
     */
    protected void postHttp(final String url, final String idFlag, final String isShowLoading, RequestBody requestBody) {
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
            return;
        }
        if ("1".equals(isShowLoading)) {
            NetLoadingDialog.showprogress(mContext, false);
        }
        // Reads the saved "language" with "zh" as the default, and stores it in the base class
        // field that postHttpFile also uses.
        language = logMessage.getString("language", "zh");
        OkHttpUtils.getInstance().post(auth, language, url, requestBody, new OkHttpUtils.RealCallback() {

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body can be read only once. A body that is not JSON, or that Gson cannot
                    // map to ResponseBean, lands in the catch with no reply to the page.
                    String json = response.body().string();
                    Type type = new TypeToken<ResponseBean>() {
                    }.getType();
                    ResponseBean responseBean = new Gson().fromJson(json, type);
                    String message = responseBean.message;
                    logDebug("BaseH5FragmentV2 postHttp result:", json);
                    JSONObject object = new JSONObject(json);
                    int code = responseBean.code;
                    // Either way, the parsed ResponseBean goes back to the page under the caller's
                    // idflag with action httpCallback.
                    if (response.isSuccessful() && code == 0) {
                        appCallH5(mWebView, "", "httpCallback", idFlag, responseBean);
                    } else {
                        appCallH5(mWebView, "", "httpCallback", idFlag, responseBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NetLoadingDialog.dismissprogress();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                NetLoadingDialog.dismissprogress();
            }
        });
    }

    /**
     * Same flow as postHttp with query parameters, except that the user also sees a toast for a
     * failed reply.
     */
    protected void getHttp(String url, final String idFlag, final
    String isShowLoading, Map<String, String> paramsMap) {
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
            return;
        }
        if ("1".equals(isShowLoading)) {
            NetLoadingDialog.showprogress(mContext, false);
        }
        language = logMessage.getString("language", "zh");
        OkHttpUtils.getInstance().get(auth, language, url, paramsMap, new OkHttpUtils.RealCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();
                    logDebug("BaseH5FragmentV2 getHttp result:", json);
                    Type type = new TypeToken<ResponseBean>() {
                    }.getType();
                    ResponseBean responseBean = new Gson().fromJson(json, type);
                    String message = responseBean.message;
                    appCallH5(mWebView, "", "httpCallback", idFlag, responseBean);
                    // The reply is forwarded first. A toast with the server message then follows
                    // for an HTTP error or any non-zero code, for example code 401.
                    if (!response.isSuccessful() || responseBean.code != 0) {
                        ToastUtil.toastShort(mContext, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NetLoadingDialog.dismissprogress();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                NetLoadingDialog.dismissprogress();
            }
        });
    }


    /**
     * action is left out when empty; getAddrInfos passes "" so the page then receives only idflag
     * and data. The given webView also replaces mWebView.
     */
    protected void appCallH5(final WebView webView, String url, String action, String idFlag, Object result) {
        mWebView = webView;
        Map<String, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(action)) {
            map.put("action", action);
        }
        map.put("idflag", idFlag);
        map.put("data", result);
        String json = new Gson().toJson(map);
        logDebug("BaseH5FragmentV2 appCallH5 json:", json);
        // evaluateJavascript must run on the UI thread, and this method is called from bridge,
        // MQTT and HTTP callback threads, so the call is posted to the view.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                //json 作为 JS 字符串字面量传入
                webView.evaluateJavascript("javascript:appCallH5(" + new Gson().toJson(json) + ")",
                        new ValueCallback<String>() {
                            // Only logs what the page's appCallH5 returns.
                            @Override
                            public void onReceiveValue(String s) {
                                Log.d(TAG, "onReceiveValue: " + s);
                            }
                        });
            }
        });
    }


    /**
     * 获取城市
     */
    CityLocationListener locationListener = new CityLocationListener();



    /**
     * Answers the page's gps command under idflag "getCity". When both GPS and network providers
     * are off, it replies at once with code -1 and an empty city.
     */
    public void getAddrInfos() {
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean netProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsProvider && !netProvider) {
            ResponseBean responseBean = new ResponseBean();
            responseBean.code = -1;
            responseBean.message = "手机系统定位未开启";
            Map<String, Object> map = new HashMap<>();
            map.put("city", "");
            responseBean.data = map;
            appCallH5(mWebView, "", "", "getCity", responseBean);
            return;
        }

        // A cached address with a city is reused. Otherwise, or when the activity is gone, a fresh
        // fix is requested, asking for location permission first if needed.
        if (H5Application.addressComponent == null || H5Application.addressComponent.city == null || getActivity() == null || getActivity().isDestroyed()) {
            // Requires both coarse and fine location. Otherwise it requests both with
            // Constants.COARSE_LOCATION_CODE.
            if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                doCoarseLocation();
            } else {
                requestPermissions(Constants.COARSE_LOCATION_CODE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            // This reply uses an empty action, while the reply after a fresh lookup in getCityInfo
            // uses "httpCallback"; both carry idflag "getCity".
            if (H5Application.addressComponent.city != null) {
                ResponseBean responseBean = new ResponseBean();
                responseBean.code = 0;
                responseBean.message = "获取城市名称完成";
                Map<String, Object> map = new HashMap<>();
                map.put("city", H5Application.addressComponent.city);
                map.put("district", H5Application.addressComponent.district);
                map.put("province", H5Application.addressComponent.province);
                map.put("street", H5Application.addressComponent.street);
                map.put("street_number", H5Application.addressComponent.street_number);
                map.put("direction", H5Application.addressComponent.direction);
                map.put("latitude", H5Application.lat);
                map.put("longitude", H5Application.lng);
                responseBean.data = map;
                appCallH5(mWebView, "", "", "getCity", responseBean);
            }
        }
    }


    /**
     * Registers with the network provider only, with zero minimum time and distance. Either
     * location permission is enough.
     */
    @Override
    public void doCoarseLocation() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
    }

    /**
     * The listener removes itself after the first fix, so each request yields one city lookup.
     */
    private class CityLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            StringBuilder builder = new StringBuilder();
            builder.append("onLocationChanged:").append("latitude-> ").append(location.getLatitude()).append(" ").append("Longtitude-> ").append(location.getLongitude());
            Log.d(TAG, "fragment:" + builder.toString());
            // Starts the asynchronous reverse lookup, then stops updates so that later fixes do
            // not send more requests.
            getCityInfo(location.getLatitude(), location.getLongitude());
            locationManager.removeUpdates(locationListener);
        }

        @Override
        public void onStatusChanged(String provider, int i, Bundle extra) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }


    /**
     * Sends the fix as "lat,lng", for example "31.2,121.5". A reply with status "OK" is stored in
     * H5Application's static fields so that later gps commands are answered from the cache.
     */
    private void getCityInfo(final double lat, final double lng) {
        WeatherRetrofit.getInstance().getLocInfo(lat + "," + lng, new retrofit2.Callback<WeatherModel>() {
            @Override
            public void onResponse(retrofit2.Call<WeatherModel> call, retrofit2.Response<WeatherModel> response) {
                // The body check comes first because an error reply has no body.
                if (response.body() != null && "OK".equals(response.body().status)) {//出错的回复没有 body
                    H5Application.addressComponent = response.body().result.addressComponent;
                    H5Application.lat = lat;
                    H5Application.lng = lng;
                    // Coordinates are cached even when no city is found, but the page is answered
                    // only when a city exists and the activity is still alive.
                    if (H5Application.addressComponent == null || H5Application.addressComponent.city == null || getActivity() == null || getActivity().isDestroyed()) {
                        return;
                    }
                    if (H5Application.addressComponent.city != null) {
                        ResponseBean responseBean = new ResponseBean();
                        responseBean.code = 0;
                        responseBean.message = "获取城市名称完成";
                        Map<String, Object> map = new HashMap<>();
                        map.put("city", H5Application.addressComponent.city);
                        map.put("district", H5Application.addressComponent.district);
                        map.put("province", H5Application.addressComponent.province);
                        map.put("street", H5Application.addressComponent.street);
                        map.put("street_number", H5Application.addressComponent.street_number);
                        map.put("direction", H5Application.addressComponent.direction);
                        map.put("latitude", lat);
                        map.put("longitude", lng);
                        responseBean.data = map;
                        appCallH5(mWebView, "", "httpCallback", "getCity", responseBean);
                    }
                }
            }

            // A failed lookup is only logged, so the page waits with no reply.
            @Override
            public void onFailure(retrofit2.Call<WeatherModel> call, Throwable t) {
                Log.d(TAG, "onFailure: ");
            }
        });
    }


    //----------------------相册，相机--------------------------------------

    //以下是和选择图片相关的变量
    protected int imageSource = 0;

    /**
     * Tells doCameraPermission which flow to start: 0 opens the QR scanner and 1 opens image
     * selection.
     */
    protected int actionType = 0;

    /**
     * File name under the external storage root. The camera writes its photo there, and saveBitmap
     * overwrites the same file with the compressed copy.
     */
    public String PICTURE_FILE = "test.jpg";

    /**
     * Stores the source and idflag before checking permissions, so that doCameraPermission and the
     * later upload can use them. Both album and camera require CAMERA and WRITE_EXTERNAL_STORAGE.
     */
    protected void selectImage(int type, String idFlag) {
        imageSource = type;
        imageIdFlag = idFlag;
        actionType = 1;
        if (hasPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
            doCameraPermission();
        } else {
            requestPermissions(Constants.CAMERA_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * The result, handled in onActivityResult under CODE_CONFIG_NET, carries the configured
     * device's BSSID.
     */
    protected void callConfigNet() {
        Intent intent = new Intent(mContext, ConfigureNetAirKissActivity.class);
        startActivityForResult(intent, CODE_CONFIG_NET);
    }

    /**
     * Resets actionType so that doCameraPermission opens the scanner instead of image selection.
     */
    protected void callCamera() {
        actionType = 0; //扫描二维码
        if (hasPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
            doCameraPermission();
        } else {
            requestPermissions(Constants.CAMERA_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * idflag under which postHttpFile returns the upload result to the page.
     */
    protected String imageIdFlag = "";


    /**
     * Branches on actionType and imageSource, which selectImage or callCamera set before
     * permissions are checked.
     */
    @Override
    public void doCameraPermission() {
        if (actionType == 0) {  //  扫描二维码
            Intent intent = new Intent(mContext, ScannerActivityV2.class);
            // The scan frame is 257 dp square with a 136 dp top padding, converted to pixels for
            // the extras. Scanning from a saved picture is enabled.
            intent.putExtra("scan_frame_width", DisplayUtil.dip2px(mContext, 257));
            intent.putExtra("scan_frame_height", DisplayUtil.dip2px(mContext, 257));
            intent.putExtra("scan_frame_top_padding", DisplayUtil.dip2px(mContext, 136));
            intent.putExtra("is_enable_scan_from_pic", true);
            startActivityForResult(intent, CODE_QRCODE);
        } else {
            if (imageSource == 0) { // 相册
                // Request code 102 marks an album pick in onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 102);
            } else {
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // 添加这一句表示对目标应用临时授权该Uri所代表的文件
                // 下面这句指定调用相机拍照后的照片存储的路径
                File pictureFile = new File(android.os.Environment.getExternalStorageDirectory(), PICTURE_FILE);
                Uri imageUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String packageName = mContext.getPackageName();
                    imageUri = FileProvider.getUriForFile(mContext, packageName + ".fileprovider", pictureFile);
                    List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(takePhotoIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageNameTf = resolveInfo.activityInfo.packageName;
                        mContext.grantUriPermission(packageNameTf, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } else {
                    imageUri = Uri.fromFile(pictureFile);
                }
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Request code 101 marks a camera capture. The photo goes to the URI given in
                // EXTRA_OUTPUT, not into the result data.
                startActivityForResult(takePhotoIntent, 101);
            }
        }
    }

    /**
     * Handles the album, camera, scanner and network-configuration results. Any result other than
     * RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == 102) && (resultCode == Activity.RESULT_OK)) {
            try {
                // 选择图库图片的返回信息
                Uri uri = data.getData();
                // Resolves the picked content URI to a file path through the DATA column of the
                // first row. Failures, including a missing row, are only printed.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = mContext.getContentResolver().query(uri, filePathColumn, null, null, null);
                String picturePath;
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }
                postHttpFile(imageUrl, picturePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {// 相机图片
            String picturePath = android.os.Environment.getExternalStorageDirectory() + "/" + PICTURE_FILE;
            File file = new File(picturePath);
            long length = file.length();
            // File.length is 0 when the camera wrote nothing or the file is missing, so no upload
            // is attempted.
            if (length == 0) {
                return;
            }
            postHttpFile(imageUrl, picturePath);
        } else if (requestCode == CODE_QRCODE && resultCode == Activity.RESULT_OK) {  // 扫描一维码
            if (data == null) {
                return;
            }
            // The scanner returns its text in "result_content", and the page gets it under the
            // saved qrCodeIdFlag.
            String qrCode = data.getExtras().getString("result_content");
            ResponseBean responseBean = new ResponseBean();
            responseBean.code = 0;
            responseBean.message = "扫码成功";
            Map<String, Object> map = new HashMap<>();
            map.put("qrcode", qrCode);
            responseBean.data = map;
            appCallH5(mWebView, "", "httpCallback", qrCodeIdFlag, responseBean);
        } else if (requestCode == CODE_CONFIG_NET && resultCode == Activity.RESULT_OK) {  // 配网
            // The BSSID and the fields putGpsInfo adds are sent under idflag "deviceSaveAddress".
            String bssid = data.getExtras().getString("device_bssid");
            ResponseBean responseBean = new ResponseBean();
            responseBean.code = 0;
            responseBean.message = "设备配网成功";
            Map<String, Object> map = new HashMap<>();
            map.put("device_bssid", bssid);
            putGpsInfo(map);
            responseBean.data = map;
            appCallH5(mWebView, "", "httpCallback", "deviceSaveAddress", responseBean);
        }
    }

    /**
     * Builds decode options for a given sample size; for example, 4 decodes at a quarter of the
     * width and height.
     */
    private BitmapFactory.Options getBitmapOption(int inSampleSize) {
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inSampleSize = inSampleSize;
        return options;
    }


    /**
     * 压缩照片并保存到本地
     *
     * @param picturePath 图片路径
     */
    private String compressImageAndSave(String picturePath) {
        File file = new File(picturePath);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With bounds-only decoding, outWidth and outHeight give the source size without sampling
        // applied, and no pixels are allocated.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 2;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        float realWidth = options.outWidth;
        float realHeight = options.outHeight;

        float maxWidth = 350;
        float maxHeight = 350;
        //计算压缩率
        final float widthRate = realWidth / maxWidth;
        final float heightRate = realHeight / maxHeight;

        final int widthSampleSize = (int) Math.ceil(widthRate);
        final int heightSampleSize = (int) Math.ceil(heightRate);

        if (heightSampleSize > 1 || widthSampleSize > 1) {
            if (heightSampleSize > widthSampleSize) {
                options.inSampleSize = heightSampleSize;
            } else {
                options.inSampleSize = widthSampleSize;
            }
        }

        options.inJustDecodeBounds = false;

        //根据计算出的压缩率读取缩略图
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        if (bitmap != null) {
            return saveBitmap(bitmap);
        }
        return picturePath;
    }

    /**
     * 保存到本地
     *
     * @param bitmap
     */
    public String saveBitmap(Bitmap bitmap) {
        String imageUrlPicture = android.os.Environment.getExternalStorageDirectory() + "/" + PICTURE_FILE;
        File imageCompress = new File(imageUrlPicture);
        if (imageCompress.exists()) {
            imageCompress.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(imageCompress);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);//这里读取bitmap
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageUrlPicture;
    }

    //上传文件内容及文件
    protected void postHttpFile(final String url, String picturePath) {
        File file = null;
        try {
            String compressfileUrl = compressImageAndSave(picturePath);
            file = new File(compressfileUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (file != null) {
            RequestBody imageBody = RequestBody.create(MediaType.parse("image/*"), file);
            builder.addFormDataPart("file", file.getName(), imageBody);
        }
        MultipartBody requestBody = builder.build();

        //发送请求获取返回数据
        OkHttpUtils.getInstance().postFile(auth, language, url, requestBody, new OkHttpUtils.RealCallback() {

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();
                    Type type = new TypeToken<ResponseBean>() {
                    }.getType();
                    ResponseBean responseBean = new Gson().fromJson(json, type);
                    String message = responseBean.message;
                    logDebug("BaseH5FragmentV2 postHttp result:", json);
                    JSONObject object = new JSONObject(json);
                    int code = responseBean.code;
                    // Both outcomes forward the parsed reply under imageIdFlag, so the page sees
                    // failures through the code field.
                    if (response.isSuccessful() && code == 0) {
                        appCallH5(mWebView, "", "httpCallback", imageIdFlag, responseBean);
                    } else {
                        appCallH5(mWebView, "", "httpCallback", imageIdFlag, responseBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NetLoadingDialog.dismissprogress();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                NetLoadingDialog.dismissprogress();
            }
        });
    }

    /**
     * 发送RAM读值的命令
     *
     * @param ramHex   ram 读值的命令
     */
    private void buildRAMReadMsg(final String ramHex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "send query hex value: " + ramHex);
                MqttManager.getInstance().publish(ramHex.getBytes());
            }
        }).start();

    }

    /**
     * Multi-device version: the page names the topic, and MqttManagerV2 publishes to it.
     */
    private void buildRAMReadMsgMultiple(final String topic, final String ramHex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "send query hex value: " + ramHex);
                MqttManagerV2.getInstance().publish(topic, ramHex.getBytes());
            }
        }).start();
    }

    /**
     * Returns true only after going back inside the WebView. When the current URL equals pageUrl,
     * or there is no history, it returns false and leaves Back handling to the caller.
     */
    public boolean webViewGoBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            String webUrl = mWebView.getUrl();
            if (pageUrl != null && !pageUrl.equals(webUrl)) {
                mWebView.goBack();
                return true;
            }
        }
        return false;
    }

}
