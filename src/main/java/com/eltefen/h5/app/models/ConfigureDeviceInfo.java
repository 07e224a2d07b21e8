/*
 * Serializable holder for a configured device's network identity: a BSSID string, the host address
 * and two host names, and the raw address bytes, with a toString for logging.
 */
package com.eltefen.h5.app.models;

import java.io.Serializable;

public class ConfigureDeviceInfo implements Serializable {
    public  String bssid ;
    public  String hostAddress ;
    public  String canonicalHostName ;
    public  String hostName ;
    public  byte[] address;

    @Override
    public String toString() {
        return "ConfigureDeviceInfo{" +
                "bssid='" + bssid + '\'' +
                ", hostAddress='" + hostAddress + '\'' +
                ", canonicalHostName='" + canonicalHostName + '\'' +
                ", hostName='" + hostName + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}
