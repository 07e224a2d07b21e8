/*
 * Wraps one Paho MqttClient for the app. The client and the connect options are static, so every
 * caller shares one connection. A creatConnect overload builds the options and a client persisted
 * in the temp directory, attaches MqttCallbackBus and connects; subscribe, publish and disConnect
 * then act on that client. The five-argument overload also stores the topics used by subscribe and
 * disConnect, while the four-argument one leaves them as they were. release disconnects and drops
 * the singleton.
 */
package com.eltefen.h5.app.services.mqtt;

import android.text.TextUtils;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class MqttManagerV2 {

    /**
     * Passed to setCleanSession; true means the broker keeps no session state between connects.
     */
    private boolean clean = true;
    /**
     * Null until a creatConnect overload runs; each later call replaces it with a new client.
     */
    public static MqttClient client;
    /**
     * Topic list and matching QoS array, filled only by the five-argument creatConnect, with each
     * QoS entry copied from qos.
     */
    public String[] myTopicReceivers = null;
    public int[] qoss = null;
    /**
     * Single QoS level, 0 (at most once), used for every publish and every subscription.
     */
    private Integer qos = 0;
    private static MqttConnectOptions conOpt;
    private static MqttManagerV2 mInstance;
    /**
     * The five-argument creatConnect overwrites this; for example, millis 1234 and device id abc
     * give cId1234abc.
     */
    private String clientId = "az";
    private final static String TAG = "MqttManager";

    private MqttCallback mCallback = new MqttCallbackBus();

    private MqttManagerV2() {
    }

    /**
     * Created on first call and cleared by release, after which the next call builds a fresh
     * instance with no topics.
     */
    public static MqttManagerV2 getInstance() {
        if (mInstance == null) {
            mInstance = new MqttManagerV2();
        }
        return mInstance;
    }

    public static boolean mqttClientIsConnected() {
        // Reads the shared client directly, so call it only after a creatConnect overload has
        // created one.
        return client.isConnected();
    }

    /**
     * Connects the existing shared client again with the last stored options; returns false when
     * there is no client.
     */
    public static boolean reConnect() {

        if (client != null) {
            try {
                Log.d(TAG, "--**--reConnect to: " + client.getServerURI() + " with client ID " + client.getClientId());
                client.connect(conOpt);

                Log.d(TAG, "==**==reConnect to: " + client.getServerURI() + " with client ID " + client.getClientId());
                return true;
            } catch (Exception e) {
                // An exception whose text contains 32100 is counted as success; any other error is
                // logged and gives false.
                if (e.toString().contains("32100")){
                    return true;
                }
                Log.d(TAG, "---**---reConnect failed for: ------" + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Errors from disConnect are printed and leave mInstance set, and the static client itself is
     * not cleared here.
     */
    public static void release(){
        try {
            if (mInstance!=null){
                mInstance.disConnect();
                mInstance = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param brokerUrl 服务端IP
     * @param userName  注册服务端用户名
     * @param password  注册服务端密码
     * @param clientId  客户端ID
     */
    public boolean creatConnect(String brokerUrl, String userName, String password, String clientId) {
        boolean flag = false;
        String tmpDir = System.getProperty("java.io.tmpdir");//setA file to store incoming message in case or network outages
        MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(tmpDir);
        try {
            conOpt = new MqttConnectOptions();
            conOpt.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            conOpt.setCleanSession(clean);
            if (password != null) {
                conOpt.setPassword(password.toCharArray());
            }
            if (userName != null) {
                conOpt.setUserName(userName);
            }
            // Uses the clientId argument, not the field, and sets no topics.
            client = new MqttClient(brokerUrl, clientId, dataStore);
            client.setCallback(mCallback);
            // The result is the connect outcome; an exception while building the client prints and
            // leaves false.
            flag = doConnect();
        } catch (MqttException e) {
            e.printStackTrace();
            Log.d(TAG, "creatConnect: " + e.getMessage());
        }
        return flag;
    }

    public boolean creatConnect(String brokerUrl, String userName, String password, String[] topicReceivers, String deviceUniId) {
        boolean flag = false;

        myTopicReceivers = topicReceivers;
        // One QoS slot per topic; a null topicReceivers throws here, before any connection
        // attempt.
        qoss = new int[topicReceivers.length];
        for (int i = 0; i < myTopicReceivers.length; i++) {
            qoss[i] = qos;
        }
        for (int i = 0; i < topicReceivers.length; i++) {
            Log.d(TAG, i + "--topic->" + topicReceivers[i]);
        }

        String tmpDir = System.getProperty("java.io.tmpdir");//setA file to store incoming message in case or network outages
        MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(tmpDir);
        try {
            conOpt = new MqttConnectOptions();
            conOpt.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            conOpt.setCleanSession(clean);
            // Only the connection is restored by Paho after a drop; with a clean session the
            // broker does not keep earlier subscriptions.
            conOpt.setAutomaticReconnect(true);
            // Keep-alive is 10 seconds: when idle the client pings the broker, and a missed reply
            // ends in connectionLost.
            conOpt.setKeepAliveInterval(10 );
            if (password != null) {
                conOpt.setPassword(password.toCharArray());
            }
            if (userName != null) {
                conOpt.setUserName(userName);
            }
            clientId = "cId" + System.currentTimeMillis()+deviceUniId;
            client = new MqttClient(brokerUrl, clientId, dataStore);
            client.setCallback(mCallback);
            flag = doConnect();
        } catch (MqttException e) {
            e.printStackTrace();
            Log.d(TAG, "creatConnect: " + e.getMessage());
        }
        return flag;
    }

    /**
     * 连接服务端
     */
    public boolean doConnect() {
        if (client != null) {
            try {
                Log.d(TAG, "------doConnect to: " + client.getServerURI() + " with client ID " + client.getClientId());
                // Blocks until the broker accepts or the attempt fails; any exception is logged
                // and returns false.
                client.connect(conOpt);
                return true;
            } catch (Exception e) {
                Log.d(TAG, "------Connect failed for: ------" + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 发布消息
     *
     * @param myTopicSender 向该服务端地址发消息
     */
    public boolean publish(String myTopicSender, byte[] payload) {
        boolean flag = false;
        // Returns false without sending when there is no client, the client is not connected, or
        // the topic is null or empty.
        if (client != null && client.isConnected() && !TextUtils.isEmpty(myTopicSender)) {
            Log.d(TAG, "Publishing to topic \"" + myTopicSender + "\" qos " + qos + " " + new String(payload));
            MqttMessage message = new MqttMessage(payload);
            message.setQos(qos);
            // When a topic list is set, a message is sent only if its first entry is non-empty;
            // otherwise the method returns false without error.
            try {
                // 没有订阅的 topic 时(四个参数的 creatConnect)照样发布
                if (myTopicReceivers == null || !TextUtils.isEmpty(myTopicReceivers[0])) {
                    client.publish(myTopicSender, message);
                    flag = true;
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * 订阅所有topic
     */
    public boolean subscribe() {
        boolean flag = false;
        if (client != null && client.isConnected() && myTopicReceivers != null) {
            Log.d(TAG, "Subscribing to topic \"" + myTopicReceivers + "\" qoss " + qoss);
            if (qoss != null) {
                for (int i = 0; i < qoss.length; i++) {
                    // Each slot is reset to qos here, so the subscription level always follows the
                    // qos field.
                    qoss[i] = qos;
                    Log.d(TAG, "qos \"" + qoss[i]);
                }
            }
            try {
                // Subscribes all topics in one call, pairing topic i with qoss[i].
                client.subscribe(myTopicReceivers, qoss);
                flag = true;
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * 断开连接
     *
     * @throws MqttException
     */
    public void disConnect() throws MqttException {
        // Does nothing unless a client exists and is connected.
        if (client != null && client.isConnected()) {
            try {
                // Unsubscribes each non-empty topic before disconnecting; the loop is skipped when
                // no topic list was set.
                for (int i = 0; myTopicReceivers != null && i < myTopicReceivers.length; i++) {
                    String aReceiver = myTopicReceivers[i];
                    if (!TextUtils.isEmpty(aReceiver)) {
                        client.unsubscribe(aReceiver);
                    }
                }
                // Allows up to 1500 ms for in-flight work to finish before the connection is
                // dropped.
                client.disconnect(1500);
            } finally {
                // 断开失败也关闭, 释放资源
                // A closed client cannot be reused; a new creatConnect is needed.
                client.close();
            }
        }
    }

}
