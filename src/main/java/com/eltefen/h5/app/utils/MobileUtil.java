/*
 * Two device helpers: one asks the location service whether the GPS provider is enabled, the other
 * keeps one MQTT client id per install in the LOG_MESSAGE shared preferences.
 */
package com.eltefen.h5.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.eltefen.h5.app.ui.BaseActivity;

import java.util.UUID;

public class MobileUtil {

    public static boolean isGpsOpen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 本机在 MQTT 中的标识: 第一次生成后保存, 之后每次启动都相同
     */
    public static String getUniqueId4Mqtt(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(BaseActivity.LOG_MESSAGE, Context.MODE_PRIVATE);
        // A null read means no id has been stored yet. A random UUID with its four dashes removed
        // leaves 32 hex characters, and commit writes it synchronously before the id is returned.
        String id = preferences.getString("mqttUniqueId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("mqttUniqueId", id).commit();
        }
        return id;
    }
}
