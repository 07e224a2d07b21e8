/*
 * Event object that MqttCallbackBus posts on the EventBus for topics containing json. It pairs the
 * received MqttMessage with its topic, so subscribers can tell the sources apart.
 */
package com.eltefen.h5.app.services.mqtt;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 自定义实体类, 表示一个带topic信息的MqttMessage消息
 */
public class MqttMessageWithTopic {
    public MqttMessage message;
    public String topic;

    public MqttMessageWithTopic(String topic, MqttMessage message){
        this.message = message;
        this.topic = topic;
    }

    @Override
    public String toString() {
        return "MqttMessageWithTopic{" +
                "message=" + message +
                ", topic='" + topic + '\'' +
                '}';
    }
}
