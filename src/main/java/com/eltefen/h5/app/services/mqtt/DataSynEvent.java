/*
 * Immutable event carrying one text detail about MQTT connection state.
 */
package com.eltefen.h5.app.services.mqtt;

/**
 * MQTT 连接状态事件, 如连接丢失
 */
public class DataSynEvent {

    private final String detail;

    public DataSynEvent(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
