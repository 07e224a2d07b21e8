/*
 * Base for fragments hosted by a BaseActivity. onAttach binds the context and the same logMessage
 * preferences the activities use. Permission checks and requests go through the host activity, and
 * a fully granted result is dispatched by request code to hooks that subclasses override. Helpers
 * add the last known location to a map, convert lists, replace the last regex match and restart
 * the app at MainActivityV2.
 */
package com.eltefen.h5.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.eltefen.h5.app.H5Application;
import com.eltefen.h5.app.models.UserBean;
import com.eltefen.h5.app.ui.BaseActivity;
import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.utils.Constants;

import java.util.List;
import java.util.Map;

/**
 * Fragment 基类: 与所在页面共用保存数据, 权限经所在页面申请
 */
public class BaseFragment extends Fragment {

    protected Context mContext;

    protected SharedPreferences logMessage;

    protected UserBean mUser;

    protected String language;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Uses the same file name as BaseActivity, so fragments and activities read and write the
        // same saved values.
        logMessage = context.getSharedPreferences(BaseActivity.LOG_MESSAGE, Context.MODE_PRIVATE);
    }

    public boolean isNetworkConnected(Context context) {
        return BaseActivity.isNetworkConnected(context);
    }

    public boolean hasPermission(String... permissions) {
        // The host must be a BaseActivity and the fragment attached; otherwise the cast fails or
        // getActivity is null.
        return ((BaseActivity) getActivity()).hasPermission(permissions);
    }

    /**
     * 经所在页面申请, 结果由页面转给当前显示的 fragment
     */
    public void requestPermissions(int code, String... permissions) {
        ((BaseActivity) getActivity()).requestPermissions(code, permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same rule as the activity: an empty array from a cancelled request, or any denial, skips
        // every hook.
        if (!BaseActivity.isAllGranted(grantResults)) {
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

    public void doCoarseLocation() {
    }

    public void doCameraPermission() {
    }

    public void doCallPhonePermission() {
    }

    public void logDebug(String tag, String text) {
        Log.d(tag, text);
    }

    /**
     * 只替换最后一个匹配 regex 的部分
     */
    public String replaceLast(String text, String regex, String replacement) {
        // Greedy (.*) with (?s) spans newlines and captures everything before the last match,
        // which $1 puts back. Example: replaceLast("a.b.c", "\\.", "-") gives "a.b-c". A $ or
        // backslash in replacement is treated as a group reference or escape.
        return text.replaceFirst("(?s)(.*)" + regex, "$1" + replacement);
    }

    /**
     * 配网结果带上最近一次的定位: 坐标, 国家和地址 (还没定位到时地址为空)
     */
    protected static void putGpsInfo(Map<String, Object> map) {
        // Values come from the static fields as they are, so before any fix the coordinates are
        // 0.0 and the nation may be null.
        map.put("gps_lat", H5Application.lat);
        map.put("gps_lng", H5Application.lng);
        map.put("gps_nation", H5Application.nation);
        if (H5Application.addressComponent != null) {
            map.put("gps_province", H5Application.addressComponent.province);
            map.put("gps_city", H5Application.addressComponent.city);
            map.put("gps_district", H5Application.addressComponent.district);
            map.put("gps_street", H5Application.addressComponent.street);
            map.put("gps_street_number", H5Application.addressComponent.street_number);
        } else {
            // Empty placeholders keep the same set of keys in the map whether or not an address is
            // known.
            map.put("gps_province", "");
            map.put("gps_city", "");
            map.put("gps_district", "");
            map.put("gps_street", "");
            map.put("gps_street_number", "");
        }
    }

    public String[] listToArray(List<String> list) {
        // A presized array is filled in place; an empty list gives an empty array.
        return list.toArray(new String[list.size()]);
    }

    /**
     * 清空任务栈, 重新打开启动页
     */
    public void reStart(Context context) {
        Intent intent = new Intent(context, MainActivityV2.class);
        // NEW_TASK lets a non-activity context start it, and CLEAR_TASK, which requires NEW_TASK,
        // removes existing activities so MainActivityV2 becomes the only one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
