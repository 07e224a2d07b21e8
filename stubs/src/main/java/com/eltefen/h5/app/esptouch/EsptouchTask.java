package com.eltefen.h5.app.esptouch;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

/**
 * Stand-in for Espressif's ESPTouch library (EsptouchTask), which no registry serves. It does NOT
 * speak Espressif's encoding: it sends its own datagram, UTF-8 "ssid\nbssid\npassword", to
 * DEVICE_ADDRESS:DEVICE_PORT every half second, and waits on UDP LISTEN_PORT (18266, as the library)
 * for the device's answer, UTF-8 "bssid\nip" (stubs/server/device/StandInDevice.java answers so).
 * Interrupted: cancelled; no answer within TIMEOUT: failed.
 */
public class EsptouchTask {

    private static final String TAG = "EsptouchTask";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** 设备地址, 默认广播 */
    public static String DEVICE_ADDRESS = "255.255.255.255";
    public static int DEVICE_PORT = 7001;
    /** 设备回应的端口 */
    public static int LISTEN_PORT = 18266;
    /** 等待设备回应的时间(毫秒) */
    public static int TIMEOUT = 58000;

    private final byte[] request;
    private volatile boolean interrupted;
    private volatile DatagramSocket socket;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
        request = (apSsid + "\n" + apBssid + "\n" + apPassword).getBytes(UTF8);
    }

    public IEsptouchResult executeForResult() {
        long end = System.currentTimeMillis() + TIMEOUT;
        try {
            socket = new DatagramSocket(LISTEN_PORT);
            socket.setBroadcast(true);
            InetAddress device = InetAddress.getByName(DEVICE_ADDRESS);
            byte[] buf = new byte[256];
            while (!interrupted && System.currentTimeMillis() < end) {
                socket.send(new DatagramPacket(request, request.length, device, DEVICE_PORT));
                socket.setSoTimeout((int) Math.max(1, Math.min(500, end - System.currentTimeMillis())));
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String[] lines = new String(buf, 0, answer.getLength(), UTF8).split("\n");
                if (lines.length == 2) {
                    return new Result(true, false, lines[0], InetAddress.getByName(lines[1]));
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "esptouch: " + e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return new Result(false, interrupted, null, null);
    }

    public void interrupt() {
        interrupted = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc, cancelled;
        private final String bssid;
        private final InetAddress address;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress address) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
            this.address = address;
        }

        public boolean isSuc() {
            return suc;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public String getBssid() {
            return bssid;
        }

        public InetAddress getInetAddress() {
            return address;
        }
    }
}
