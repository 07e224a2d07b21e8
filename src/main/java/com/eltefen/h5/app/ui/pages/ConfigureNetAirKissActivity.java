/*
 * Sends a Wi-Fi name and password to a device by AirKiss: the encoded bytes become the lengths of
 * broadcast UDP packets. A background thread sends those packets over and over while an AsyncTask
 * waits on a reply port. The page shows one of three bodies (input, in progress, failed) through
 * showBody. Starting checks for Wi-Fi, then fills a dialog with the current SSID and the last
 * saved password, then runs AirKissTask. A reply is stored in H5Application.device_bssid and
 * returned as the result; a timeout clears the saved password and shows the failed body.
 */
package com.eltefen.h5.app.ui.pages;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltefen.h5.app.H5Application;
import com.eltefen.h5.app.R;
import com.eltefen.h5.app.ui.BaseActivity;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.ToastUtil;
import com.eltefen.h5.app.views.dialogs.ConfigWifiDialogV2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 配网页面(AirKiss): 输入WIFI名称和密码, 用 AirKiss 发给设备, 设备回应后返回 device_bssid
 */
public class ConfigureNetAirKissActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ConfigureNetAirKiss";
    /**
     * Used both to encode the name and password and to decode the device's reply text.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** AirKiss 包发往的地址和端口(默认广播; 设备只看包的长度) */
    public static String BROADCAST_ADDRESS = "255.255.255.255";
    public static int BROADCAST_PORT = 10001;
    /** 设备回应的端口 */
    public static int ANSWER_PORT = 10000;
    /** 等待设备回应的时间(毫秒) */
    public static int TIMEOUT = 60000;

    /**
     * Exactly one of these three is visible at a time, chosen by showBody.
     */
    private RelativeLayout rl_body_2config, rl_body_configing, rl_body_failed;
    private Button btn_start_config;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_net);
        initViews();
        // 读取当前WIFI名称需要定位权限
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Both location permissions are requested; the result goes through BaseActivity's
            // request-code dispatch.
            requestPermissions(Constants.COARSE_LOCATION_CODE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    protected void initViews() {
        Button back = (Button) findViewById(R.id.btn_header_left);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_header_title);
        tvTitle.setText("WIFI配置");
        ImageView iv_config_wifi = (ImageView) findViewById(R.id.iv_config_wifi);
        iv_config_wifi.setBackgroundResource(R.drawable.anim_config_net);
        ((AnimationDrawable) iv_config_wifi.getBackground()).start();
        ImageView ivRotateLoading = (ImageView) findViewById(R.id.iv_config_anim);
        ivRotateLoading.setBackgroundResource(R.drawable.anim_configing_net);
        ((AnimationDrawable) ivRotateLoading.getBackground()).start();
        rl_body_2config = findView(R.id.rl_body_2config);
        rl_body_configing = findView(R.id.rl_body_configing);
        rl_body_failed = findView(R.id.rl_body_failed);
        btn_start_config = (Button) findViewById(R.id.btn_start_config);
        btn_start_config.setOnClickListener(this);
        findViewById(R.id.btn_config_again).setOnClickListener(this);
    }

    private void showBody(String title, View body) {
        tvTitle.setText(title);
        for (View v : new View[]{rl_body_2config, rl_body_configing, rl_body_failed}) {
            // Hides every other body with GONE, so the visible one takes the whole space.
            v.setVisibility(v == body ? View.VISIBLE : View.GONE);
        }
    }

    /** 当前连接的WIFI名称, 读不到时为空 */
    private String getCurrentSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // The name comes wrapped in double quotes when it is valid UTF-8, so the quotes are
        // stripped. Without location permission the system reports "<unknown ssid>", which becomes
        // an empty field.
        String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        return "<unknown ssid>".equals(ssid) ? "" : ssid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_left:
                finish();
                break;
            case R.id.btn_start_config:
                // The broadcast goes out on the current network, so without Wi-Fi the page stops
                // here with a hint.
                if (!isWifiConnect()) {
                    ToastUtil.toastShort(this, R.string.esp_esptouch_connection_hint);
                    return;
                }
                final ConfigWifiDialogV2 dialog = new ConfigWifiDialogV2(mContext, R.style.DialogTheme, null);
                // The password saved after the last success fills the field; it is null when none
                // is saved.
                dialog.setMyTitle(getCurrentSsid()).setMyPwd(logMessage.getString("wifiPassword", null));
                // Not cancellable, so the dialog is left only through its own buttons.
                dialog.setCancelable(false);
                dialog.setDialogListener(new ConfigWifiDialogV2.MyDialogListener() {
                    @Override
                    public void onClickPositive(String wifiName, String wifiPassword) {
                        dialog.dismiss();
                        // A new task for each attempt, because an AsyncTask instance can run only
                        // once.
                        new AirKissTask(wifiName, wifiPassword).execute();
                    }
                });
                dialog.show();
                break;
            case R.id.btn_config_again:
                // Resets to the input body, then performClick reruns the whole start path,
                // including the Wi-Fi check and the dialog.
                showBody("WIFI配置", rl_body_2config);
                btn_start_config.performClick();
                break;
            default:
                break;
        }
    }

    /** CRC-8 (Dallas/Maxim), AirKiss 所用 */
    private static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            // Each byte is folded in, then shifted out least significant bit first; the result is
            // always 0..255.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * AirKiss 编码: 每个值是一个 UDP 包的长度。引导码 1,2,3,4; magic 码(数据长度, 名称的 CRC8);
     * 每轮一个前缀码(密码长度和它的 CRC8)和数据序列(CRC8, 序号, 至多4字节), 数据为 密码 + 随机数 + 名称
     */
    private static int[] airKissEncode(String ssid, String password, byte random) {
        byte[] s = ssid.getBytes(UTF8), p = password.getBytes(UTF8);
        // Layout is password, one random byte, then name. Example: password "12345678" and name
        // "ab" give 8 + 1 + 2 = 11 bytes.
        byte[] data = new byte[p.length + 1 + s.length];
        System.arraycopy(p, 0, data, 0, p.length);
        data[p.length] = random;
        System.arraycopy(s, 0, data, p.length + 1, s.length);
        List<Integer> out = new ArrayList<>();
        // 50 rounds of 1,2,3,4 give 200 guide values.
        for (int i = 0; i < 50; i++) {
            add(out, 1, 2, 3, 4);
        }
        // The magic code carries the total data length and a CRC of the name only; the prefix code
        // carries a CRC of the single password-length byte.
        int len = data.length, crc = crc8(s), pcrc = crc8(new byte[]{(byte) p.length});
        for (int i = 0; i < 20; i++) {
            // Each nibble is tagged by its high bits (0x00-0x30) so the receiver can tell the four
            // apart. A zero high nibble is sent as 0x08. Example: len 11 gives 0x08 and 0x1B.
            add(out, (len >> 4) == 0 ? 0x08 : len >> 4, 0x10 | len & 0xF, 0x20 | crc >> 4, 0x30 | crc & 0xF);
        }
        for (int r = 0; r < 15; r++) {
            // Prefix: the password-length nibbles tagged 0x40 and 0x50, and its CRC nibbles tagged
            // 0x60 and 0x70.
            add(out, 0x40 | p.length >> 4, 0x50 | p.length & 0xF, 0x60 | pcrc >> 4, 0x70 | pcrc & 0xF);
            // Runs ceil(len / 4) times; 11 bytes give 3 sequences of 4, 4 and 3 bytes.
            for (int i = 0; i * 4 < len; i++) {
                byte[] seq = new byte[Math.min(4, len - i * 4) + 1];
                // The index is the first byte, so the sequence CRC covers the index and its data
                // bytes together.
                seq[0] = (byte) i;
                System.arraycopy(data, i * 4, seq, 1, seq.length - 1);
                // Header values sit in 128-255: the low 7 bits of the CRC, then the index.
                add(out, 0x80 | crc8(seq) & 0x7F, 0x80 | i);
                for (int k = 1; k < seq.length; k++) {
                    // Data values are 0x100 plus the byte, so 256-511, which keeps them apart from
                    // header values. The send buffer of 0x200 bytes covers the largest, 511.
                    add(out, 0x100 | seq[k] & 0xFF);
                }
            }
        }
        // The example above gives 200 + 80 + 15 × (4 + 6 + 6 + 5) = 595 lengths.
        int[] lengths = new int[out.size()];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = out.get(i);
        }
        return lengths;
    }

    private static void add(List<Integer> out, int... values) {
        for (int v : values) {
            out.add(v);
        }
    }

    /**
     * One configuring attempt. stopped is shared between doInBackground and the sender thread; it
     * is volatile so the sender sees it change.
     */
    private class AirKissTask extends AsyncTask<Void, Void, String> {

        private final String mSsid, mPassword;
        private volatile boolean stopped;

        AirKissTask(String ssid, String password) {
            mSsid = ssid;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work starts.
            showBody("设备配网中", rl_body_configing);
        }

        /** 反复发送编码, 直到设备回应(随机数 + MAC)或超时; 返回 MAC, 超时为 null */
        @Override
        protected String doInBackground(Void... params) {
            // 0..126. The same byte goes inside the data, and a reply must start with it, so
            // replies that do not match this attempt are ignored.
            final byte random = (byte) new Random().nextInt(0x7F);
            final int[] lengths = airKissEncode(mSsid, mPassword, random);
            DatagramSocket server = null;
            try {
                // Bound before the sender starts, so an early reply is not missed; a bind failure
                // throws IOException and the attempt returns null.
                server = new DatagramSocket(ANSWER_PORT);
                // Sending runs on its own thread because receive below blocks.
                new Thread() {
                    @Override
                    public void run() {
                        send(lengths);
                    }
                }.start();
                long end = System.currentTimeMillis() + TIMEOUT;
                byte[] buf = new byte[128];
                while (System.currentTimeMillis() < end) {
                    // Waits at most the remaining time, and at least 1 ms because 0 would mean
                    // wait forever. When time runs out receive throws SocketTimeoutException,
                    // which is caught below.
                    server.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                    DatagramPacket answer = new DatagramPacket(buf, buf.length);
                    server.receive(answer);
                    // Needs the matching random byte plus at least one byte of text; other packets
                    // are skipped and the wait goes on. Text beyond 127 bytes is cut off by the
                    // 128-byte buffer.
                    if (answer.getLength() > 1 && buf[0] == random) {
                        return new String(buf, 1, answer.getLength() - 1, UTF8);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "airkiss: " + e);
            } finally {
                // Runs on success, timeout and error alike, so the sender thread always ends and
                // the port is freed.
                stopped = true;
                if (server != null) {
                    server.close();
                }
            }
            return null;
        }

        private void send(int[] lengths) {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                InetAddress to = InetAddress.getByName(BROADCAST_ADDRESS);
                // The contents stay all zero; only each packet's length carries data.
                byte[] buf = new byte[0x200];
                // The whole list repeats until the receiver sets stopped. With a 4 ms gap, the
                // 595-packet example takes at least about 2.4 s per pass.
                while (!stopped) {
                    // stopped is also checked within a pass, so sending ends promptly rather than
                    // after the pass.
                    for (int i = 0; i < lengths.length && !stopped; i++) {
                        socket.send(new DatagramPacket(buf, lengths[i], to, BROADCAST_PORT));
                        Thread.sleep(4);
                    }
                }
            } catch (Exception e) {
                // A send failure ends sending only; the receiver keeps waiting until its deadline.
                Log.w(TAG, "airkiss send: " + e);
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }

        @Override
        protected void onPostExecute(String bssid) {
            if (bssid != null) {
                // commit writes synchronously, so the password is saved before the page finishes.
                logMessage.edit().putString("wifiPassword", mPassword).commit();
                Toast.makeText(mContext, R.string.esp_esptouch_result_suc, Toast.LENGTH_LONG).show();
                // Also kept in the app-wide field, where other pages can read it.
                H5Application.device_bssid = bssid;
                Intent intent = new Intent();
                intent.putExtra("device_bssid", bssid);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // After a failure the saved password is removed, so the next dialog does not
                // prefill it.
                logMessage.edit().remove("wifiPassword").commit();
                showBody("搜索并连接设备", rl_body_failed);
            }
        }
    }
}
