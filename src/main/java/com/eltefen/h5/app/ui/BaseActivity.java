/*
 * Base for the app's activities. onCreate binds mContext and the shared logMessage preferences, so
 * subclasses must call super.onCreate before using them. It adds network and permission checks,
 * and routes a fully granted permission result by request code to empty hooks that subclasses
 * override.
 */
package com.eltefen.h5.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.eltefen.h5.app.utils.Constants;

/**
 * 页面基类: 保存数据, 网络状态, 权限申请
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * 所有页面共用的保存数据文件
     */
    public static final String LOG_MESSAGE = "logMessage";

    protected Context mContext;

    protected SharedPreferences logMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        logMessage = getSharedPreferences(LOG_MESSAGE, MODE_PRIVATE);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Returns false when there is no active network at all (null info).
        return info != null && info.isConnected();
    }

    /**
     * 容器的 enabled 不传给子 view: 逐个设置子 view
     */
    protected static void setChildrenEnabled(ViewGroup group, boolean enabled) {
        // Only direct children change; children of nested groups keep their state.
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(enabled);
        }
    }

    public boolean isWifiConnect() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // True only when the active, connected network is Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean hasPermission(String... permissions) {
        // Every listed permission must be granted; an empty argument list returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions(int code, String... permissions) {
        // Asynchronous; the outcome arrives later in onRequestPermissionsResult with the same
        // code.
        ActivityCompat.requestPermissions(this, permissions, code);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        // The cast is unchecked, so a wrong target type throws ClassCastException at the caller's
        // assignment.
        return (T) findViewById(id);
    }

    protected void initViews() {
    }

    /**
     * 权限申请通过后执行, 由子类实现
     */
    public void doCoarseLocation() {
    }

    public void doCameraPermission() {
    }

    public void doCallPhonePermission() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hooks run only when every permission was granted, so a partial grant does nothing.
        if (!isAllGranted(grantResults)) {
            return;
        }
        if (requestCode == Constants.COARSE_LOCATION_CODE) {
            doCoarseLocation();
        } else if (requestCode == Constants.CAMERA_CODE) {
            doCameraPermission();
        } else if (requestCode == Constants.CALL_PHONE) {
            doCallPhonePermission();
        }
    }

    public static boolean isAllGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // A cancelled request delivers an empty array, which counts as not granted.
        return grantResults.length > 0;
    }
}
