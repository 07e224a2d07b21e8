/*
 * Runs a Wi-Fi provisioning screen for a device. It reads the phone's current SSID and keeps it up
 * to date through a connectivity broadcast receiver. It then looks up the access point's BSSID
 * from scan results and asks for the Wi-Fi password in a dialog. With these it runs an
 * EsptouchTask inside an AsyncTask, and on success it hands the device BSSID back to the caller
 * through setResult before finishing. mCurrentSSID, wifimanager and the two scan lists are shared
 * by the receiver, the click handlers and the task, and doCoarseLocation must have run before any
 * scan, because it creates the lists and through updateCurrentConnectionInfo sets wifimanager.
 */
package com.eltefen.h5.app.ui.pages;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltefen.h5.app.H5Application;
import com.eltefen.h5.app.R;
import com.eltefen.h5.app.esptouch.EsptouchTask;
import com.eltefen.h5.app.esptouch.IEsptouchResult;
import com.eltefen.h5.app.models.ConfigureDeviceInfo;
import com.eltefen.h5.app.ui.BaseActivity;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.MobileUtil;
import com.eltefen.h5.app.utils.ToastUtil;
import com.eltefen.h5.app.views.dialogs.ConfigWifiDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 配网页面--已经停止使用
 */
@Deprecated
public class ConfigureNetActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ConfigureNetActivity";
    /**
     * Setup, in-progress and failed pages; whenever the code switches page it shows exactly one of
     * these and hides the other two.
     */
    private RelativeLayout rl_body_2config, rl_body_configing, rl_body_failed;
    private Button btn_start_config;
    private TextView tvTitle;
    private ImageView ivRotateLoading, iv_config_wifi;
    /**
     * Never null once updateCurrentConnectionInfo has run. It is shown in the password dialog
     * title, gates configureDeviceWifi, and is compared against the task's SSID when a run fails.
     */
    private String mCurrentSSID;
    /**
     * Null until updateCurrentConnectionInfo first runs, and scanWifi dereferences it, so no scan
     * may happen before doCoarseLocation.
     */
    private WifiManager wifimanager;
    /**
     * Re-reads the SSID on each connectivity change, so a network switch while this screen is open
     * also changes what a later run and the failure check see.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateCurrentConnectionInfo();
            }
        }
    };

    /**
     * <br>功能简述:获取wifi id
     */
    public String getWIFISSID(Activity activity) {
        // 8.1 reads the SSID from the active NetworkInfo extra info; every other version reads it
        // from WifiInfo below (from 10 on this needs the location permission this screen holds).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O
                && Build.VERSION.SDK_INT != Build.VERSION_CODES.P
                && Build.VERSION.SDK_INT != Build.VERSION_CODES.Q
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                ConnectivityManager manager = (ConnectivityManager) activity
                        .getApplicationContext().getSystemService(
                                Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isConnected() && info.getExtraInfo() != null) {
                    // Quotes around the extra info are dropped, so "\"Home\"" becomes Home.
                    return info.getExtraInfo().replace("\"", "");
                }
            }
            // This is reached on 8.1 with no connected network, so callers get a non-empty value
            // even when no SSID is known.
            return "unknown id";
        }
        WifiManager mWm = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = mWm.getConnectionInfo();
        // Before 4.4 the raw SSID is returned with any surrounding quotes, which the quoted
        // comparison in updateCurrentConnectionInfo allows for; from 4.4 on, "\"Home\"" is
        // returned as Home.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return connectionInfo.getSSID();
        } else {
            return connectionInfo.getSSID().replace("\"", "");
        }
    }

    private void updateCurrentConnectionInfo() {
        // The SSID may be a fallback text that matches no network; the scan below only replaces it
        // when a scanned SSID equals it, bare or in quotes.
        mCurrentSSID = getWIFISSID(this);
        // Must be assigned before scanWifi below, which uses it.
        wifimanager = (WifiManager) getApplicationContext().getSystemService(
                WIFI_SERVICE);
        // The empty string keeps the later equals calls from failing and makes configureDeviceWifi
        // show the connection hint instead of starting a run.
        if (mCurrentSSID == null) {
            mCurrentSSID = "";
        }
        if (!TextUtils.isEmpty(mCurrentSSID)) {
            scanWifi();
            // Iterates the list that scanWifi has just put in place, not the one from
            // doCoarseLocation.
            for (int i = 0; i < mScanResultList.size(); i++) {
                String wifissid = mScanResultList.get(i).SSID;
                // The quoted form lets a value that still has quotes around it, like "\"Home\"",
                // match the scanned Home; a hidden network's empty SSID or a shorter name such
                // as Hom never matches.
                if (mCurrentSSID.equals(wifissid) || mCurrentSSID.equals("\"" + wifissid + "\"")) { // 若当前连接的wifi与可搜索到的某个wifi相同
                    mCurrentSSID = wifissid; // 将真实的ssid赋值给mCurrentSSID
                    Log.d(TAG, "ssid:" + mCurrentSSID);
                    break;
                }
            }
        }
    }

    /**
     * Passed when opening location settings so onActivityResult can recognise that return and
     * rescan.
     */
    private final static int GPS_REQUEST_CODE = 456;

    /**
     * Passed when opening Wi-Fi settings; onActivityResult takes no action for it, so only the
     * connectivity receiver reacts to a network change made there.
     */
    private final static int WIFI_REQUEST_CODE = 457;

    /**
     * Builds the views, then starts SSID tracking at once if all three permissions are held, or
     * asks for them under COARSE_LOCATION_CODE. The GPS and 5G checks that follow are independent,
     * so both dialogs can appear at the same time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_net);
        initViews();
        if (hasPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE})) {
            doCoarseLocation();
        } else {
            requestPermissions(Constants.COARSE_LOCATION_CODE, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION});
        }
        // Non-cancelable, so the user either leaves the screen or goes to location settings, whose
        // return is caught through GPS_REQUEST_CODE.
        if (!MobileUtil.isGpsOpen(this)) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("配网需要GPS权限，现在就去打开GPS?")
                    .setNegativeButton("取消",//显示的数字为-2
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                    .setPositiveButton("确定",//显示的数字为-1
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent dialogIntent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(dialogIntent, GPS_REQUEST_CODE);
                                }
                            }
                    ).setCancelable(false).show();
        }
        // The dialog is non-cancelable and has only one button, so the only way past it is the
        // Wi-Fi settings screen.
        if (isWifi5G(this)) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("您的手机wifi是5G频段,不能配网。请先改成2.4G频段，再进行配网。")
                    .setPositiveButton("设置wifi频段为2.4G",//显示的数字为-1
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent dialogIntent = new Intent(
                                            Settings.ACTION_WIFI_SETTINGS);
                                    ConfigureNetActivity.this.startActivityForResult(dialogIntent, WIFI_REQUEST_CODE);
                                }
                            }
                    ).setCancelable(false).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The location settings screen returns RESULT_CANCELED even when GPS was turned on, so any
        // return from it starts the scan again.
        if (requestCode == GPS_REQUEST_CODE) {
            doCoarseLocation();
        }
    }

    /**
     * Replaces both scan lists with empty ones, registers the connectivity receiver and records
     * that, then reads the current SSID, which scans once if the SSID is not empty.
     */
    @Override
    public void doCoarseLocation() {
        mScanResultList = new ArrayList<ScanResult>();
        mScanResultSsidList = new ArrayList<String>();
        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, intentFilter);
        mReceiverRegistered = true;
        updateCurrentConnectionInfo();
    }

    /**
     * Wires the back, start and retry buttons to onClick and starts both frame animations, so the
     * in-progress animation is already running whenever that page is shown.
     */
    @Override
    protected void initViews() {
        Button back = (Button) findViewById(R.id.btn_header_left);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_header_title);
        tvTitle.setText("WIFI配置");
        iv_config_wifi = (ImageView) findViewById(R.id.iv_config_wifi);
        iv_config_wifi.setBackgroundResource(R.drawable.anim_config_net);
        AnimationDrawable anim = (AnimationDrawable) iv_config_wifi
                .getBackground();
        anim.start();

        rl_body_2config = findView(R.id.rl_body_2config);
        rl_body_configing = findView(R.id.rl_body_configing);
        rl_body_failed = findView(R.id.rl_body_failed);
        btn_start_config = (Button) findViewById(R.id.btn_start_config);
        btn_start_config.setOnClickListener(this);
        findViewById(R.id.tv_config_info).setOnClickListener(this);
        ivRotateLoading = findView(R.id.iv_config_anim);
        ivRotateLoading.setBackgroundResource(R.drawable.anim_configing_net);
        AnimationDrawable anim2 = (AnimationDrawable) ivRotateLoading
                .getBackground();
        anim2.start();
        findViewById(R.id.btn_config_again).setOnClickListener(this);

    }


    /**
     * Replaced by each scanWifi call with whatever WifiManager reports; volatile because it is
     * replaced from several callers.
     */
    private volatile List<ScanResult> mScanResultList;

    /**
     * Cleared and refilled with the scanned SSIDs in scan order on each scanWifi call.
     */
    private volatile List<String> mScanResultSsidList;

    /**
     * True from registerReceiver in doCoarseLocation until the next unregister.
     */
    private boolean mReceiverRegistered;

    /**
     * The most recently started run, or null if none has been started; each start replaces the
     * reference, and onDestroy interrupts the EsptouchTask it holds.
     */
    private ConfigureTask mConfigureTask;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mReceiverRegistered is cleared after it is unregistered so the "again" button and this
        // method never unregister it twice, nor before doCoarseLocation registered it.
        if (mReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        // 退出时中断仍在进行的配网
        if (mConfigureTask != null) {
            mConfigureTask.mTask.interrupt();
        }
        // Stops the loading image animation as the screen goes away.
        ivRotateLoading.clearAnimation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_left:
                finish();
                break;
            case R.id.btn_start_config:
                // A run needs a connected Wi-Fi; without one, only a toast is shown and no dialog
                // opens.
                if (!isWifiConnect()) {
                    ToastUtil.toastShort(this, "请先连接wifi");
                    return;
                }
                // The last password that led to a successful run, stored under "wifiPassword", or
                // null if there is none. onPostExecute writes it on success and removes it on
                // cancel or failure, so a failed password is never pre-filled.
                String savedWifiPwd = logMessage.getString("wifiPassword", null);
                final ConfigWifiDialog dialog = new ConfigWifiDialog(mContext, R.style.DialogTheme);
                dialog.setMyTitle("当前连接WIFI：" + mCurrentSSID);
                dialog.setCancelable(false);
                dialog.setMyPwd(savedWifiPwd);
                dialog.setDialogListener(new ConfigWifiDialog.MyDialogListener() {
                    @Override
                    public void onClickPositive(String pwd) {
                        // The dialog is dismissed before the run starts, so the in-progress page
                        // that onPreExecute shows is not covered.
                        dialog.dismiss();
                        configureDeviceWifi(pwd);
                    }
                });
                dialog.show();
                break;
            case R.id.btn_config_again:
                // The receiver is unregistered before doCoarseLocation registers it again, so
                // connectivity changes stay tracked after every retry.
                if (mReceiverRegistered) {
                    unregisterReceiver(mReceiver);
                    mReceiverRegistered = false;
                }
                doCoarseLocation();
                tvTitle.setText("WIFI配置");
                rl_body_2config.setVisibility(View.VISIBLE);
                rl_body_configing.setVisibility(View.GONE);
                rl_body_failed.setVisibility(View.GONE);
                // Reopens the password dialog straight away, subject to the same Wi-Fi check as a
                // normal start.
                btn_start_config.performClick();
                break;
            default:
                break;
        }
    }

    /**
     * Needs a non-empty SSID and a BSSID for it from a fresh scan, and shows a different toast
     * when either is missing. The hidden-SSID flag is always false here.
     */
    private void configureDeviceWifi(String password) {
        if (!TextUtils.isEmpty(mCurrentSSID)) {
            String ssid = mCurrentSSID;
            String apBssid = scanApBssidBySsid(ssid);
            if (apBssid == null) {
                Toast.makeText(this,
                        getString(R.string.esp_esptouch_cannot_find_ap_hing, ssid),
                        Toast.LENGTH_LONG).show();
                return;
            }
            mConfigureTask = new ConfigureTask(ConfigureNetActivity.this, ssid, apBssid, password, false);
            mConfigureTask.execute();
        } else {
            Toast.makeText(this, R.string.esp_esptouch_connection_hint,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scans up to three times and returns the BSSID of the first result whose SSID matches
     * exactly. For example, a network first listed in the second scan is returned after two scans,
     * and one missing from all three gives null.
     */
    private String scanApBssidBySsid(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return null;
        } else {
            for (int i = 0; i < 3; i++) {// 循环3次扫描出来mScanResultList
                scanWifi();
                for (ScanResult result : mScanResultList) {
                    if (result.SSID.equals(ssid)) {
                        return result.BSSID;
                    }
                }
            }
        }
        return null;
    }

    /*
     * 获取wifi列表
     */
    private void scanWifi() {// 执行扫描wifi
        wifimanager.startScan();
        mScanResultList = wifimanager.getScanResults();
        mScanResultSsidList.clear();
        for (ScanResult result : mScanResultList) {
            mScanResultSsidList.add(result.SSID);
        }
    }


    /**
     * Switches to the in-progress page, runs the blocking EsptouchTask off the UI thread, then on
     * the UI thread picks the page, toast, saved password and activity result from the outcome.
     */
    private class ConfigureTask extends AsyncTask<String, Void, IEsptouchResult> implements DialogInterface.OnCancelListener {

        private final String mSsid;
        private String mPassword;
        private EsptouchTask mTask;
        private Activity mActivity;

        /**
         * The EsptouchTask is built here rather than in doInBackground, so onDestroy can interrupt
         * it as soon as the object exists.
         */
        public ConfigureTask(Activity activity, final String ssid, String apBssid, String password, boolean isSsidHiddenSwitch) {

            super();
            this.mActivity = activity;
            this.mSsid = ssid;
            this.mPassword = password;
            mTask = new EsptouchTask(ssid, apBssid, password, isSsidHiddenSwitch, ConfigureNetActivity.this);
        }

        @Override
        protected void onPreExecute() {
            tvTitle.setText("设备配网中");
            rl_body_2config.setVisibility(View.GONE);
            rl_body_configing.setVisibility(View.VISIBLE);
            rl_body_failed.setVisibility(View.GONE);

        }

        @Override
        protected IEsptouchResult doInBackground(String... ssid) {
            return mTask.executeForResult();
        }

        @Override
        protected void onPostExecute(IEsptouchResult result) {
            // Only the BSSID leaves this method, both in the static H5Application field and as the
            // "device_bssid" extra of the RESULT_OK intent; the address fields stay in the local
            // object.
            if (result.isSuc()) {
                logMessage.edit().putString("wifiPassword", mPassword).commit();
                Toast.makeText(mActivity, R.string.esp_esptouch_result_suc, Toast.LENGTH_LONG).show();
                ConfigureDeviceInfo deviceInfo = new ConfigureDeviceInfo();
                deviceInfo.bssid = result.getBssid();
                H5Application.device_bssid = deviceInfo.bssid;
                deviceInfo.hostAddress = result.getInetAddress().getHostAddress();
                deviceInfo.address = result.getInetAddress().getAddress();
                Log.d("0402", "device_bssid:" + deviceInfo.bssid);
                Intent intent = new Intent();
                intent.putExtra("device_bssid", deviceInfo.bssid);
                ConfigureNetActivity.this.setResult(Activity.RESULT_OK, intent);
                ConfigureNetActivity.this.finish();
            } else if (result.isCancelled()) {
                logMessage.edit().remove("wifiPassword").commit();
                Toast.makeText(mActivity, R.string.esp_esptouch_result_cancel, Toast.LENGTH_LONG).show();
                tvTitle.setText("WIFI配置");
                rl_body_2config.setVisibility(View.VISIBLE);
                rl_body_configing.setVisibility(View.GONE);
                rl_body_failed.setVisibility(View.GONE);
            } else {
                // The failed page is shown only if the phone is still on the network the run used.
                // If the receiver has since changed mCurrentSSID, for example from Home to Office,
                // the user gets a toast and the setup page instead.
                if (mCurrentSSID.equals(mSsid)) {
                    logMessage.edit().remove("wifiPassword").commit();
                    tvTitle.setText("搜索并连接设备");
                    rl_body_2config.setVisibility(View.GONE);
                    rl_body_configing.setVisibility(View.GONE);
                    rl_body_failed.setVisibility(View.VISIBLE);
                } else {
                    logMessage.edit().remove("wifiPassword").commit();
                    Toast.makeText(mActivity, R.string.esp_esptouch_result_over, Toast.LENGTH_LONG).show();
                    tvTitle.setText("WIFI配置");
                    rl_body_2config.setVisibility(View.VISIBLE);
                    rl_body_configing.setVisibility(View.GONE);
                    rl_body_failed.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (mTask != null) {
                mTask.interrupt();
                Toast.makeText(mActivity, R.string.esp_esptouch_result_cancel,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reports whether the current connection is on the 5 GHz band, using frequencies in MHz. On
     * API 22 and later the frequency comes straight from WifiInfo; otherwise it is looked up by
     * SSID in the latest scan results.
     */
    public static boolean isWifi5G(Context context) {
        // The start value 1 stays when the scan lookup finds no match, which reports 2.4 GHz.
        int frequency = 1;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            frequency = wifiInfo.getFrequency();
        } else {
            //具体参看WifiInfo
            String wifiSSID = wifiInfo.getSSID();

            if (wifiSSID != null && wifiSSID.length() > 2) {
                // Drops the first and last character, so "\"Home\"" becomes Home. An unquoted Home
                // would become om and match no scan result.
                String substring = wifiSSID.substring(1, wifiSSID.length() - 1);

                List<ScanResult> scanResults = wifiManager.getScanResults();

                for (ScanResult scanResult : scanResults) {
                    if (scanResult.SSID.equals(substring)) {
                        // 获得周围WIFI的SSID和频率frequency
                        frequency = scanResult.frequency;
                        // WifiInfo获取的SSID两边多了""不知道是什么原因
                        break;
                    }
                }

            } else {
                // A null SSID or one of at most two characters cannot be looked up, so it is
                // treated as not 5 GHz.
                frequency = 0;
            }
        }
        // Anything strictly between 4900 and 5900 counts as 5 GHz: 5180 gives true, while 2437 and
        // exactly 5900 give false.
        if (frequency > 4900 && frequency < 5900) {
            // Connected to 5G wifi
            return true;
        } else {
            // Connected to 2.4G wifi
            return false;
        }
    }


}
