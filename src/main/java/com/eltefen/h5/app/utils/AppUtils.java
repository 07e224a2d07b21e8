/*
 * Checks whether an app with a given package name is installed. When it is not, the method opens
 * the market details page for that app and returns false.
 */
package com.eltefen.h5.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppUtils {

    public static boolean checkPackage(Context context, String packageName)
    {
        // Null or empty names return false at once, without a lookup or a market launch.
        if (packageName == null || "".equals(packageName))
            return false;
        try
        {
            context.getPackageManager().getApplicationInfo(
                    packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Not installed: open the market page for it
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // 传入的是 Application 的 Context 时要新开任务栈
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                // When no app can handle the market URI, the exception is swallowed and the method
                // still returns false.
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                // 没有应用市场
            }
            return false;
        }
    }



}
