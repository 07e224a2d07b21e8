package com.eltefen.h5.app.esptouch;

import java.net.InetAddress;

/**
 * Stand-in for Espressif's ESPTouch library (IEsptouchResult), which no registry serves: what
 * {@link EsptouchTask#executeForResult()} found.
 */
public interface IEsptouchResult {

    /** The device answered. */
    boolean isSuc();

    /** The task was interrupted before an answer. */
    boolean isCancelled();

    /** The device's BSSID (MAC), as it answered. */
    String getBssid();

    /** The device's IP address, as it answered. */
    InetAddress getInetAddress();
}
