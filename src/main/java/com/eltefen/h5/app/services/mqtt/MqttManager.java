/*
 * Singleton facade over MqttManagerV2. It remembers the publish topic given at connect and
 * delegates connect, subscribe, publish and disconnect to the MqttManagerV2 singleton.
 */
package com.eltefen.h5.app.services.mqtt;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * 单设备的 MQTT 连接: 订阅设备的 topic, 向一个固定的 topic 发布; 连接由 MqttManagerV2 管理
 */
public class MqttManager {

    private static MqttManager mInstance;

    private String sendTopic;

    private MqttManager() {
    }

    public static synchronized MqttManager getInstance() {
        if (mInstance == null) {
            mInstance = new MqttManager();
        }
        return mInstance;
    }

    /**
     * @param sendTopic     publish 发往的 topic
     * @param receiveTopics 订阅的 topic
     */
    public boolean creatConnect(String brokerUrl, String userName, String password, String sendTopic, String[] receiveTopics, String clientId) {
        // Stored before connecting, so publish has a topic even if the connect fails; until then
        // it is null.
        this.sendTopic = sendTopic;
        return MqttManagerV2.getInstance().creatConnect(brokerUrl, userName, password, receiveTopics, clientId);
    }

    public boolean subscribe() {
        return MqttManagerV2.getInstance().subscribe();
    }

    public boolean publish(byte[] payload) {
        return MqttManagerV2.getInstance().publish(sendTopic, payload);
    }

    public void disConnect() throws MqttException {
        MqttManagerV2.getInstance().disConnect();
    }

    public static void release() {
        // Clears this singleton and the saved topic, so the next getInstance returns a fresh
        // object that needs creatConnect again.
        mInstance = null;
        MqttManagerV2.release();
    }

    public static boolean reConnect() {
        return MqttManagerV2.reConnect();
    }
}
