/*
 * Hosts an X5 web page and acts as its bridge to native features. While the fragment is resumed
 * and visible, a 10 ms main-thread timer takes one JSON command at a time from the shared
 * H5Application.h5MessageTool queue and dispatches on its "type" and "command": HTTP requests,
 * MQTT connect and publish, location, QR scanning, network configuration, stored key-value data,
 * tab control and logout. Every result goes back to the page through appCallH5 as a JSON string
 * holding the request's idflag and data. MQTT messages and network-loss notices arrive through
 * EventBus; a loss notice starts reconnect attempts every 10 seconds through mqttHandler.
 * setPageUrl must be called before the view is created, or no page loads.
 */
package com.eltefen.h5.app.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eltefen.h5.app.H5Application;
import com.eltefen.h5.app.R;
import com.eltefen.h5.app.h5.X5WebView;
import com.eltefen.h5.app.models.ResponseBean;
import com.eltefen.h5.app.models.UserBean;
import com.eltefen.h5.app.models.WeatherModel;
import com.eltefen.h5.app.services.mqtt.DataSynEvent;
import com.eltefen.h5.app.services.mqtt.MqttManager;
import com.eltefen.h5.app.services.mqtt.MqttMessageWithTopic;
import com.eltefen.h5.app.ui.MainActivity;
import com.eltefen.h5.app.ui.pages.ConfigureNetAirKissActivity;
import com.eltefen.h5.app.ui.pages.ScannerActivityV2;
import com.eltefen.h5.app.ui.system.LoginActivity;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.DisplayUtil;
import com.eltefen.h5.app.utils.MobileUtil;
import com.eltefen.h5.app.utils.ToastUtil;
import com.eltefen.h5.app.utils.http.OkHttpUtils;
import com.eltefen.h5.app.utils.http.WeatherRetrofit;
import com.eltefen.h5.app.views.dialogs.NetLoadingDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 可载入H5的Fragment基类
 */
@Deprecated
public class BaseH5Fragment extends BaseFragment {

    private static final String TAG = "BaseH5Fragment";
    // 启动扫一扫配网界面标识
    public final static int CODE_CONFIG_NET = 1000;
    // 启动二维码请求码
    private final static int CODE_QRCODE = 999;
    /**
     * What mqttHandler carries to trigger a reconnect attempt; it is always removed before being
     * re-sent, so at most one attempt is pending.
     */
    private final static int CODE_LOST = 100;
    /**
     * Handler delays are in milliseconds, so the queue is polled about every 10 ms and each poll
     * takes at most one message.
     */
    public final static int TIME_SCAN = 10;
    /**
     * Token of the first stored UserBean, sent with every HTTP call; it stays empty when no user
     * is stored.
     */
    protected String auth = "";
    /**
     * idflag of the latest type "2" message, used when the QR scan result returns in
     * onActivityResult.
     */
    protected String qrCodeIdFlag;
    private View rootView;
    private X5WebView mWebView;
    /**
     * Read once in onViewCreated to load the page and install the listeners, and again by
     * reLoadPage; when null, neither happens.
     */
    private String pageUrl;
    private RelativeLayout rl_loading_failed, rl_loading;
    /**
     * Set by onReceivedError; while true, onPageFinished leaves the error overlay showing. Nothing
     * in this class sets it back to false.
     */
    private boolean hasError = false;
    /**
     * Set by a network-loss event or a failed connect; reConnectMqtt does nothing while it is
     * false.
     */
    private boolean isNetLostFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContext is used later by the HTTP methods, toasts, the loading dialog and the intents,
        // so it is captured here.
        mContext = getActivity();
        return inflater.inflate(R.layout.fragment_base_h5, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration lets both onEvent methods receive events; it is matched by the unregister
        // call in onDestroy.
        EventBus.getDefault().register(this);

        rl_loading = view.findViewById(R.id.rl_loading);
        rl_loading_failed = view.findViewById(R.id.rl_loading_failed);

        ImageView iv_loading = view.findViewById(R.id.iv_loading);
        iv_loading.setBackgroundResource(R.drawable.anim_loading_h5);
        // The background set just above is an animation-list, so the cast holds and the spinner
        // animates until the overlay is hidden.
        AnimationDrawable checkAnim = (AnimationDrawable) iv_loading.getBackground();
        checkAnim.start();

        this.rootView = view;
        mWebView = view.findViewById(R.id.web_view);

        // Only the first stored user is read, to supply the auth token for later HTTP calls.
        List<UserBean> list = LitePal.findAll(UserBean.class);
        if (list != null && list.size() > 0) {
            mUser = list.get(0);
            auth = mUser.auth;
        }

        // The progress and error listeners are installed only with a page URL, so without one the
        // loading overlays never change state on their own.
        if (pageUrl != null) {
            mWebView.loadUrl(pageUrl);
            rl_loading.setVisibility(View.VISIBLE);
            Log.d(TAG, "page  is : " + pageUrl);
            Log.d(TAG, "page progress is :" + 0);

            mWebView.setOnWebViewListener(new X5WebView.OnWebViewListener() {
                @Override
                public void onProgressChanged(WebView view, int progress) {

                    Log.d(TAG, "page progress is : " + progress);
                    // Progress 100 hides the spinner, even if onPageFinished has not been called
                    // yet.
                    if (progress == 100) {
                        rl_loading.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onReceiveTitle(String title) {
                    Log.d(TAG, "onReceiveTitle : " + title);
                }
            });

            mWebView.setWebViewClient(new WebViewClient() {
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // The retry overlay stays on top until it is tapped or reLoadPage runs.
                    rl_loading_failed.setVisibility(View.VISIBLE);
                    hasError = true;
                    Log.d(TAG, "onReceivedError 0000");
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.d(TAG, "onPageFinished 0000");
                    if (!hasError) {
                        rl_loading_failed.setVisibility(View.GONE);
                        rl_loading.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Tapping the retry overlay reloads the web view's current page, which may differ from
        // pageUrl after navigation.
        rl_loading_failed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rl_loading.setVisibility(View.VISIBLE);
                rl_loading_failed.setVisibility(View.GONE);
                mWebView.reload();
            }
        });

    }

    /**
     * Loads pageUrl from scratch and resets the overlays. Nothing happens when no URL was set.
     */
    public void reLoadPage() {
        if (pageUrl != null) {
            mWebView.loadUrl(pageUrl);
            rl_loading_failed.setVisibility(View.GONE);
            rl_loading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops MQTT events from reaching a destroyed fragment.
        EventBus.getDefault().unregister(this);
        //未等到定位结果时关闭监听
        if (locationManager != null) {
            // Needed when the page asked for a location but no fix arrived, because the listener
            // removes itself only on a fix.
            locationManager.removeUpdates(locationListener);
        }
        // The MQTT release runs off the main thread, and any pending reconnect is cancelled with
        // it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MqttManager.getInstance().release();
                if (mqttHandler != null) {
                    mqttHandler.removeMessages(CODE_LOST);
                }
            }
        }).start();
    }

    public void setPageUrl(String url) {
        this.pageUrl = url;
    }

    @Override
    public void onResume() {
        super.onResume();

        // rootView comes from onViewCreated, which must have run before the first onResume.
        mWebView = rootView.findViewById(R.id.web_view);
        if (!isHidden()) { //隐藏的 tab 不取消息, 否则页面的消息会被它取走并回复到它的页面
            handler.postDelayed(runnable, TIME_SCAN); //开始Timer
        }

        Log.d(TAG, "page onResume ok ");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling so a paused fragment takes no messages from the shared queue.
        handler.removeCallbacks(runnable);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hidden tabs stop polling and shown tabs restart it, matching the rule in onResume.
        if (hidden) {
            handler.removeCallbacks(runnable);
        } else {
            handler.postDelayed(runnable, TIME_SCAN); //开始Timer
        }
    }

    /**
     * Null until doCoarseLocation runs, which is why onDestroy checks it.
     */
    LocationManager locationManager;
    CityLocationListener locationListener = new CityLocationListener();

    /***
     * 位置监听类
     */
    private class CityLocationListener implements LocationListener {

        /**
         * The first fix is looked up as a city, then the listener unregisters, so one request
         * gives at most one lookup.
         */
        @Override
        public void onLocationChanged(Location location) {
            //定位获取经度纬度
            getCityInfo(location.getLatitude(), location.getLongitude());
            //关闭监听
            locationManager.removeUpdates(locationListener);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }

    /**
     * Created on the thread that builds the fragment, so the polling runnable runs on that
     * thread's looper and can touch views.
     */
    Handler handler = new Handler();
    /**
     * The next tick is scheduled first, so an early return or a caught exception never stops the
     * loop. Each tick handles one message; anything that fails to parse is dropped, because it has
     * already been taken.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, TIME_SCAN); //开始Timer
            // The count is checked first so the queue is read only when it has something; a null
            // message is skipped.
            if (H5Application.h5MessageTool.getReceiveMsgCount() > 0) {
                final String msg = H5Application.h5MessageTool.getReceiveMsg();

                if (msg == null) {
                    return;
                }
                Log.d(TAG, msg);

                JSONObject object = null;
                try {
                    object = new JSONObject(msg);
                    // "type", "command" and "idflag" are required. If one is missing, getString
                    // throws, the catch below logs it, and the page gets no reply.
                    String msgtype = object.getString("type");
                    String com = object.getString("command");
                    String idflag = object.getString("idflag");
                    // The default "1" shows the loading dialog; any other value sent by the page
                    // suppresses it.
                    String isShowLoading = "1";
                    if (object.has("isShowLoading")) {
                        isShowLoading = object.getString("isShowLoading");
                    }

                    //接口请求
                    if ("4".equals(msgtype)) {
                        // Type "4" with command "http" or "https" proxies the request; the command
                        // does not change the scheme, which comes from data.url.
                        if ("http".equals(com) || "https".equals(com)) {
                            JSONObject data = object.getJSONObject("data");
                            String url = data.getString("url");
                            String method = data.getString("method");
                            JSONObject params = data.getJSONObject("param");
                            // GET sends every parameter as a string, so {"page":2} becomes page=2.
                            Iterator<String> it = params.keys();

                            // The method is matched ignoring case; any method other than GET or
                            // POST is ignored with no reply.
                            if ("get".equalsIgnoreCase(method)) {
                                Map<String, String> map = new HashMap<>();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    String value = params.getString(key);
                                    map.put(key, value);
                                }

                                getHttp(url, idflag, isShowLoading, map);
                            } else if ("post".equalsIgnoreCase(method)) {

                                Map<String, Object> map = new HashMap<String, Object>();
                                // The parameters are parsed again from their string form, and each
                                // value is converted by its JSON type. Strings stay as they are.
                                // Array elements become strings, so [1,2] becomes ["1","2"].
                                // Nested objects become Gson JsonObjects so they serialise as
                                // JSON. Numbers and booleans pass through unchanged.
                                JSONObject param = new JSONObject(data.getString("param"));
                                it = params.keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    Object value = param.get(key);
                                    if (value instanceof String) {
                                        map.put(key, value);
                                    } else if (value instanceof JSONArray) {
                                        JSONArray myJsonArray = (JSONArray) value;
                                        List<Object> _list = new ArrayList<>();
                                        for (int index = 0; index < myJsonArray.length(); index++) {
                                            _list.add(myJsonArray.getString(index));
                                        }
                                        map.put(key, _list);
                                    } else if (value instanceof JSONObject) {
                                        //org.json 对象交给 Gson 会序列化其内部字段, 先转成 Gson 的对象
                                        map.put(key, new Gson().fromJson(value.toString(), JsonObject.class));
                                    } else {
                                        map.put(key, param.get(key));
                                    }
                                }

                                // The map is serialised by Gson into the JSON request body, e.g.
                                // {"ids":["1","2"],"name":"a"}.
                                String json = new Gson().toJson(map);
                                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

                                postHttp(url, idflag, isShowLoading, body);
                            }
                        } else if ("mqtt".equals(com)) {

                            // Command "mqtt" publishes data.info unchanged over the current MQTT
                            // connection.
                            JSONObject data = object.getJSONObject("data");
                            String info = data.getString("info");
                            buildRAMReadMsg(info);
                        } else if ("mqttInfo2App".equals(com)) {
                            // Command "mqttInfo2App" reads the broker address, credentials and
                            // user topics from data.deviceDetail and reconnects with them.
                            JSONObject data = object.getJSONObject("data");
                            JSONObject deviceDetail = data.getJSONObject("deviceDetail");
                            String localusertopic = deviceDetail.getString("user_topic");
                            String localusersendtopic = deviceDetail.getString("user_send_topic");

                            JSONObject mqttInfo = deviceDetail.getJSONObject("mqtt_info");
                            String mqttServer = mqttInfo.getString("mqtt_server");
                            String mqttPort = mqttInfo.getString("mqtt_port");
                            String mqttUser = mqttInfo.getString("mqtt_user");
                            String mqttPW = mqttInfo.getString("mqtt_pw");

                            buildMqttConnect(mqttServer, mqttPort,
                                    mqttUser, mqttPW,
                                    localusertopic, localusersendtopic);
                        }
                    } else if ("3".equals(msgtype)) {

                    } else if ("2".equals(msgtype)) {
                        // Stored before dispatch so a later QR result can answer this request. The
                        // gps and wifi replies use the fixed ids "getCity" and "deviceSaveAddress"
                        // instead.
                        qrCodeIdFlag = idflag;
                        //app功能
                        if ("gps".equals(com)) {
                            // Answers at once from the cached address, or starts a location
                            // request whose result arrives later.
                            getAddrInfos();
                        } else if ("qrcode".equals(com)) {
                            callCamera();
                        } else if ("wifi".equals(com)) {
                            callConfigNet();
                        } else if ("setSaveData".equals(com)) {
                            //保存
                            JSONObject data = object.getJSONObject("data");

                            Iterator<String> it = data.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                String v = data.getString(key);

                                // Each key is written with a synchronous commit, and values are
                                // stored as strings, so a number 5 is saved as "5".
                                logMessage.edit().putString(key, v).commit();
                            }
                        } else if ("getSaveData".equals(com)) {
                            //读取
                            JSONObject data = object.getJSONObject("data");

                            // Only the keys of data are read, and their values are ignored. Keys
                            // never saved come back as null, and the reply is sent right away
                            // under the request's idflag.
                            Iterator<String> it = data.keys();
                            ResponseBean successBean = new ResponseBean();
                            successBean.code = 0;
                            successBean.message = "获取保存数据成功";
                            Map<String, Object> map = new HashMap<>();
                            while (it.hasNext()) {
                                String key = it.next();
                                map.put(key, logMessage.getString(key, null));
                            }
                            successBean.data = map;

                            appCallH5(mWebView, "", "httpCallback", idflag, successBean);
                        }

                        /* 控制tab显示逻辑 */
                    } else if ("1".equals(msgtype)) {
                        // Type "1" with idflag "isShowMenu" passes the command to the activity's
                        // tab bar; "show" also drops the MQTT connection on a worker thread.
                        if ("isShowMenu".equals(idflag)) {
                            ((MainActivity) getActivity()).setTabsVisiable(com);
                            // Only "show" releases MQTT; other values just change tab visibility.
                            if ("show".equals(com)) {

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MqttManager.getInstance().release();
                                        if (mqttHandler != null) {
                                            mqttHandler.removeMessages(CODE_LOST);
                                        }
                                    }
                                }).start();
                            }
                        }
                        // Logout deletes every stored user, then starts login with CLEAR_TASK and
                        // NEW_TASK so the current task is replaced.
                        if ("logout".equals(idflag)) {
                            if ("logout".equals(com)) {
                                LitePal.deleteAll(UserBean.class);
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                        // The command value is the tab to select in the hosting MainActivity.
                        if ("switchHomeTab".equals(idflag)) {
                            ((MainActivity) getActivity()).selectTab(com);
                        }
                    }

                } catch (Exception e) {
                    // Any parse or dispatch error is logged and the message is discarded; polling
                    // carries on.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * A network-loss notice marks the connection lost and restarts the 10-second countdown.
     * Repeated notices push the first attempt back rather than stacking attempts.
     */
    @Subscribe
    public void onEvent(DataSynEvent echoObject) {
        Log.d(TAG, "1022网络丢失啦------> " + echoObject.getDetail());

        isNetLostFlag = true;
        if (mqttHandler != null) {
            mqttHandler.removeMessages(CODE_LOST);
            mqttHandler.sendEmptyMessageDelayed(CODE_LOST, 10000);
        }

    }

    /**
     * The payload bytes are decoded with the platform default charset and parsed as a Gson
     * JsonObject. The result is forwarded under the idflag "getMqttInfo", and appCallH5 posts it
     * to the web view, so this can run on any thread.
     */
    @Subscribe
    public void onEvent(MqttMessageWithTopic message) {
        String msg = new String(message.message.getPayload());
        Log.d(TAG, "onEvent mqtt Msg: " + msg);

        ResponseBean successBean = new ResponseBean();
        successBean.code = 0;
        successBean.message = "收到mqtt";

        Type modelType = new TypeToken<JsonObject>() {
        }.getType();
        successBean.data = new Gson().fromJson(msg, modelType);
        appCallH5(mWebView, "", "mqttCallback", "getMqttInfo", successBean);
    }

    /**
     * Created with no explicit looper, so it uses the creating thread's looper. Every message it
     * gets leads to a reconnect attempt.
     */
    Handler mqttHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            reConnectMqtt();
        }
    };

    /**
     * Runs the reconnect on a worker thread. Success subscribes and cancels any pending attempt;
     * failure schedules another in 10 seconds, so retries repeat until one succeeds or the
     * fragment is destroyed.
     */
    private void reConnectMqtt() {
        if (isNetLostFlag) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean con = MqttManager.reConnect();
                    if (con) {
                        MqttManager.getInstance().subscribe();
                        if (mqttHandler != null) {
                            mqttHandler.removeMessages(CODE_LOST);
                        }
                        Log.d(TAG, "mqtt reCon 建立连接成功：" + con);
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
     * 交互 MQTT 相关
     */
    private void buildMqttConnect(final String wxmqttserver, final String wxmqttport,
                                  final String mqttuser, final String mqttpw,
                                  final String userTopic, final String userSendTopic) {

        // The network calls to the broker run on a worker thread; appCallH5 posts the reply back
        // to the web view.
        new Thread(new Runnable() {
            @Override
            public void run() {

                //tcp://[服务器地址]:[服务器端口]
                final String mqttHost = "tcp://" + wxmqttserver + ":" + wxmqttport;

                String clientId = MobileUtil.getUniqueId4Mqtt(mContext);
                // The old connection is dropped before the new one is made. A disconnect failure
                // is only logged, and the connect still proceeds.
                try {
                    MqttManager.getInstance().disConnect();
                    MqttManager.getInstance().release();
                } catch (MqttException e) {
                    e.printStackTrace();
                }


                Log.d(TAG, "userTopic:" + userTopic);
                Log.d(TAG, "userSendTopic:" + userSendTopic);

                List<String> topicLists = new ArrayList<String>();

                // Publish topics are the user send topic passed through replaceLast with "json"
                // and then with "image"; the subscription topic is the user topic passed through
                // replaceLast with "json".
                String tranStr = replaceLast(userSendTopic, "cli", "json");
                topicLists.add(tranStr);
                tranStr = replaceLast(userSendTopic, "cli", "image");
                topicLists.add(tranStr);


                String subTopic = replaceLast(userTopic, "cli", "json");
                boolean con = MqttManager.getInstance().creatConnect(mqttHost, mqttuser, mqttpw, subTopic, listToArray(topicLists), clientId);

                // On success the page gets an empty "mqttQuery" reply as a cue to send its
                // queries, and any pending reconnect is cancelled. On failure only the flag is
                // set, so a retry waits for a later CODE_LOST message.
                if (con) {
                    MqttManager.getInstance().subscribe();

                    ResponseBean successBean = new ResponseBean();
                    successBean.code = 0;
                    successBean.message = "获取查询mqtt指令";
                    Map<String, Object> params = new HashMap<>();
                    successBean.data = params;

                    appCallH5(mWebView, "", "mqttCallback", "mqttQuery", successBean);
                    if (mqttHandler != null) {
                        mqttHandler.removeMessages(CODE_LOST);
                    }
                    Log.d(TAG, "mqtt update UI 建立连接成功：" + con);
                } else {
                    Log.d(TAG, "mqtt update UI 建立连接失败：" + con);
                    isNetLostFlag = true;
                }

            }
        }).start();

    }

    /**
     * Adds "__command_type":"READ" to the caller's own map, then publishes its JSON on a worker
     * thread.
     */
    private void buildRAMReadMsg(final Map<String, Object> maps) {

        //发送RAM指定地址读取命令
        maps.put("__command_type", "READ");
        // The JSON text is built on the calling thread, so the map may change after this call
        // without affecting what is sent.
        final String _Msg = new JSONObject(maps).toString();

        new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "send query hex value: " + _Msg);
                MqttManager.getInstance().publish(_Msg.getBytes());

            }
        }).start();
    }

    /**
     * Publishes the text as given, encoded with the platform default charset, on a worker thread.
     */
    private void buildRAMReadMsg(final String _Msg) {


        new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "send query hex value: " + _Msg);
                MqttManager.getInstance().publish(_Msg.getBytes());

            }
        }).start();
    }

    /**
     * Like the map form of buildRAMReadMsg, but the caller chooses the __command_type value. The
     * caller's map is changed in place.
     */
    private void buildSendMqttMsg(String cmdType, Map<String, Object> maps) {

        //发送指定类型的命令
        maps.put("__command_type", cmdType);

        final String _Msg = new JSONObject(maps).toString();

        new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "send hex value: " + _Msg);
                MqttManager.getInstance().publish(_Msg.getBytes());

            }
        }).start();
    }

    /**
     * The map is mutable, so it can be passed to the MQTT build methods, which add __command_type
     * to it.
     */
    public Map buildQueryMapInfo() {
        Map<String, Object> maps = new HashMap<>();

        maps.put("speed", 0);
        maps.put("pattern", 0);

        return maps;
    }


    /**
     * Without a network this only toasts and returns, and the page gets no callback. Otherwise the
     * request uses the auth token and the saved language, which defaults to "zh".
     */
    protected void postHttp(final String url, final String idflag, final String isShowLoading, RequestBody body) {
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
            return;
        }

        if ("1".equals(isShowLoading)) {
            NetLoadingDialog.showprogress(mContext, false);
        }

        language = logMessage.getString("language", "zh");

        // Every branch below forwards the parsed ResponseBean to the page under the request's
        // idflag. If the body cannot be read or parsed, no callback is sent, but the dialog is
        // still dismissed.
        OkHttpUtils.getInstance().post(auth, language, url, body, new OkHttpUtils.RealCallback() {
            public void onResponse(Call call, Response response) {
                try {
                    final String result = response.body().string();

                    Type modelType = new TypeToken<ResponseBean>() {
                    }.getType();
                    ResponseBean responseBean = new Gson().fromJson(result, modelType);


                    final String message = responseBean.message;
                    logDebug("BaseH5Fragment postHttp result:", result);
                    JSONObject json = new JSONObject(result);
                    final int code = responseBean.code;

                    if (response.isSuccessful()) {
                        if (code == 0) {
                            appCallH5(mWebView, "", "httpCallback", idflag, responseBean);
                        } else {
                            appCallH5(mWebView, "", "httpCallback", idflag, responseBean);
                        }
                    } else {
                        appCallH5(mWebView, "", "httpCallback", idflag, responseBean);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                NetLoadingDialog.dismissprogress();
            }

            // A transport failure only dismisses the dialog, and the page is not notified.
            public void onFailure(Call call, IOException e) {
                NetLoadingDialog.dismissprogress();
            }
        });
    }


    /**
     * The same flow as postHttp with query parameters. After forwarding the response it also
     * toasts the server message when the HTTP status fails or the code is not 0.
     */
    protected void getHttp(final String url, final String idflag, final String isShowLoading, Map<String, String> params) {
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
            return;
        }

        if ("1".equals(isShowLoading)) {
            NetLoadingDialog.showprogress(mContext, false);
        }
        language = logMessage.getString("language", "zh");

        OkHttpUtils.getInstance().get(auth, language, url, params, new OkHttpUtils.RealCallback() {
            public void onResponse(Call call, Response response) {
                try {
                    final String result = response.body().string();
                    logDebug("BaseH5Fragment getHttp result:", result);
                    Type modelType = new TypeToken<ResponseBean>() {
                    }.getType();
                    ResponseBean responseBean = new Gson().fromJson(result, modelType);
                    final String message = responseBean.message;

                    // The page gets the response before any toast, whatever its status or code.
                    appCallH5(mWebView, "", "httpCallback", idflag, responseBean);
                    if (!response.isSuccessful() || responseBean.code != 0) {
                        ToastUtil.toastShort(mContext, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NetLoadingDialog.dismissprogress();
            }

            // As in postHttp, a transport failure sends the page no callback.
            public void onFailure(Call call, IOException e) {
                NetLoadingDialog.dismissprogress();
            }
        });
    }


    /**
     * Builds {"idflag":…,"data":…} and encodes that JSON text once more as a JavaScript string
     * literal, so the page's appCallH5 receives a string to parse. For example, idFlag "getCity"
     * gives appCallH5("{\"idflag\":\"getCity\",…}"). The call is posted to the web view, so any
     * thread may call this.
     */
    protected void appCallH5(final X5WebView webView, String status, String action, String idFlag, Object data) {
        // The passed view becomes mWebView, so later calls use it too.
        this.mWebView = webView;
        Map<String, Object> map = new HashMap<>();
        map.put("idflag", idFlag);
        map.put("data", data);

        final String json = new Gson().toJson(map);
        logDebug("BaseH5Fragment appCallH5 json:", json);

        mWebView.post(new Runnable() {

            @Override

            public void run() {

                webView.evaluateJavascript("javascript:" + "appCallH5" + "(" + new Gson().toJson(json) + ")", new ValueCallback<String>() {

                    @Override
                    public void onReceiveValue(String value) {
                        Log.d(TAG, "onReceiveValue: " + value);
                    }
                });

            }

        });

    }

    public void getAddrInfos() {
        // The cached address is used only when it has a city and the activity is alive. Otherwise
        // a fresh location is requested, asking for permission first when needed.
        if (H5Application.addressComponent == null || H5Application.addressComponent.city == null
                || getActivity() == null || getActivity().isDestroyed()) {

            // Both coarse and fine location are checked together, and the request code matches the
            // location grant handled elsewhere.
            if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                doCoarseLocation();
            } else {
                requestPermissions(Constants.COARSE_LOCATION_CODE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else if (H5Application.addressComponent.city != null) {

            // The reply always goes under the fixed idflag "getCity", not the request's idflag.
            ResponseBean successBean = new ResponseBean();
            successBean.code = 0;
            successBean.message = "获取城市名称完成";

            Map<String, Object> params = new HashMap<>();
            params.put("city", H5Application.addressComponent.city);
            params.put("district", H5Application.addressComponent.district);
            params.put("province", H5Application.addressComponent.province);
            params.put("street", H5Application.addressComponent.street);
            params.put("street_number", H5Application.addressComponent.street_number);
            params.put("direction", H5Application.addressComponent.direction);

            successBean.data = params;

            appCallH5(mWebView, "", "httpCallback", "getCity", successBean);
        }
    }

    /**
     * Asks the network provider for updates with no minimum time or distance. The listener removes
     * itself after the first fix; if neither location permission is granted, nothing is requested.
     */
    @Override
    public void doCoarseLocation() {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);//获取系统LocationManager对象
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //获取位置信息
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, locationListener); //添加监听器
        }
    }

    /**
     * Sends the coordinates as "lat,lng", so 31.2 and 121.5 give "31.2,121.5". On status "OK" it
     * caches the address and coordinates in H5Application, so later getAddrInfos calls answer
     * without a new fix.
     */
    private void getCityInfo(final double lat, final double lng) {

        WeatherRetrofit.getInstance().getLocInfo(lat + "," + lng, new retrofit2.Callback<WeatherModel>() {
            @Override
            public void onResponse(retrofit2.Call<WeatherModel> call, retrofit2.Response<WeatherModel> response) {
                if (response.body() != null && "OK".equals(response.body().status)) {
                    H5Application.addressComponent = response.body().result.addressComponent;
                    H5Application.lat = lat;
                    H5Application.lng = lng;
                    // No reply is sent when the lookup has no city or the activity is gone; the
                    // cache is still updated.
                    if (H5Application.addressComponent == null || H5Application.addressComponent.city == null
                            || getActivity() == null || getActivity().isDestroyed()) {
                    } else if (H5Application.addressComponent.city != null) {

                        ResponseBean successBean = new ResponseBean();
                        successBean.code = 0;
                        successBean.message = "获取城市名称完成";

                        Map<String, Object> params = new HashMap<>();
                        params.put("city", H5Application.addressComponent.city);
                        params.put("district", H5Application.addressComponent.district);
                        params.put("province", H5Application.addressComponent.province);
                        params.put("street", H5Application.addressComponent.street);
                        params.put("street_number", H5Application.addressComponent.street_number);
                        params.put("direction", H5Application.addressComponent.direction);

                        successBean.data = params;

                        appCallH5(mWebView, "", "httpCallback", "getCity", successBean);
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<WeatherModel> call, Throwable t) {
                // A failed lookup is only logged, so the page gets no "getCity" reply.
                Log.d(TAG, "onFailure: ");
            }
        });
    }

    /**
     * The result comes back in onActivityResult under CODE_CONFIG_NET.
     */
    protected void callConfigNet() {

        startActivityForResult(new Intent(mContext, ConfigureNetAirKissActivity.class), CODE_CONFIG_NET);
    }

    /**
     * Both camera and storage permission are needed before the scanner opens; otherwise they are
     * requested under CAMERA_CODE.
     */
    protected void callCamera() {
        if (hasPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            doCameraPermission();
        } else {
            requestPermissions(Constants.CAMERA_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void doCameraPermission() {
        // The scan frame is 257 by 257 dp with a 136 dp top margin, converted to pixels for this
        // screen. Scanning from a picture is enabled.
        Intent intent = new Intent(mContext, ScannerActivityV2.class);
        /**配置扫码框宽度，单位是px */
        intent.putExtra("scan_frame_width", DisplayUtil.dip2px(mContext, 257));
        /**配置扫码框高度，单位是px */
        intent.putExtra("scan_frame_height", DisplayUtil.dip2px(mContext, 257));
        /**配置扫码框上边距高度，单位是px */
        intent.putExtra("scan_frame_top_padding", DisplayUtil.dip2px(mContext, 136));
        /** 配置是否开启从相册获取二维码图片的功能*/
        intent.putExtra("is_enable_scan_from_pic", true);
        // The scan result returns in onActivityResult under CODE_QRCODE.
        startActivityForResult(intent, CODE_QRCODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理扫描结果
        if (requestCode == CODE_QRCODE) {
            // Only RESULT_OK is handled; a cancelled scan sends the page nothing.
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }
                // The scanned text is sent under qrCodeIdFlag, the idflag of the request that
                // opened the scanner.
                String scanResult = data.getExtras().getString("result_content");

                ResponseBean successBean = new ResponseBean();
                successBean.code = 0;
                successBean.message = "扫码成功";
                Map<String, Object> params = new HashMap<>();
                params.put("qrcode", scanResult);

                successBean.data = params;

                appCallH5(mWebView, "", "httpCallback", qrCodeIdFlag, successBean);
            }
        } else if (requestCode == CODE_CONFIG_NET) {
            // A successful configuration replies under "deviceSaveAddress". The bssid is null when
            // no data came back, and putGpsInfo adds location fields to the same map.
            if (resultCode == Activity.RESULT_OK) {
                String bssid = data == null ? null : data.getStringExtra("device_bssid");

                ResponseBean successBean = new ResponseBean();
                successBean.code = 0;
                successBean.message = "设备配网成功";
                Map<String, Object> params = new HashMap<>();
                params.put("device_bssid", bssid);

                //增加GPS相关
                putGpsInfo(params);

                successBean.data = params;

                appCallH5(mWebView, "", "httpCallback", "deviceSaveAddress", successBean);
            }
        }
    }


    /**
     * 返回上一页
     */
    public boolean webViewGoBack() {
        // Returns true when the web view used the back press for its own history, so the caller
        // should handle it only on false.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

}
