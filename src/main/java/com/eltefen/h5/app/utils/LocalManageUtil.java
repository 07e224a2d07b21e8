/*
 * Reads the language code, such as zh or en, of the locale in the current resource configuration.
 */
package com.eltefen.h5.app.utils;

import android.content.Context;

public class LocalManageUtil {

    /**
     * 系统语言, 如 zh, en
     */
    public static String getSystemLocaleLng(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
