/*
 * Receives Paho MQTT client callbacks and forwards them to the default EventBus, so other
 * components can react without holding the client. A lost connection is logged and posted as a
 * DataSynEvent. JSON topics are posted with their topic attached, and image topics are posted as a
 * hex string of the payload.
 */
package com.eltefen.h5.app.services.mqtt;

import android.util.Log;

import com.eltefen.h5.app.utils.HexTool;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;

public class MqttCallbackBus implements MqttCallback {

    private final static String TAG = "MqttManager";

    @Override
    public void connectionLost(Throwable cause) {
        Log.d(TAG, "connectionLost: "+cause.getMessage());
        Log.d(TAG, "connectionLost: "+cause.getCause());
        Log.d(TAG, "connectionLost: "+cause.getLocalizedMessage());
        Log.d(TAG, "connectionLost: "+cause);
        EventBus.getDefault().post(new DataSynEvent("connectionLost:" ));//自定义连接丢失事件类, 做UI刷新和相关操作
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        Log.d(TAG, "topic:" + topic);
        // Routing is by substring: a topic containing both json and image takes only the JSON
        // path, and a topic containing neither is dropped without any event.
        if (topic.contains("json")) {
            MqttMessageWithTopic messageWithTopic = new MqttMessageWithTopic(topic, message);
            EventBus.getDefault().post(messageWithTopic);//发布topic消息
        } else if(topic.contains("image")){
            byte[] payload = message.getPayload();
            String imgHex = HexTool.bytesToHex(payload) ;
            EventBus.getDefault().post(imgHex);//发布转换过hex字符串的图片数据
        }
    }

    /**
     * Delivery confirmations for outgoing messages are ignored.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

}
