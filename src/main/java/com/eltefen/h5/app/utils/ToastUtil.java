package com.eltefen.h5.app.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Static shortcuts for system toasts; they must be called on a thread with a Looper, usually the
 * main thread.
 */
public class ToastUtil {

	/**
	 * 使用系统 Toast.LENGTH_SHORT
	 * @param context 上下文(Context)
	 * @param msg 提示文字
	 */
	public static void toastShort(Context context, CharSequence msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 使用系统 Toast.LENGTH_SHORT
	 * @param context 上下文(Context)
	 * @param resId 字符串资源id
	 */
	public static void toastShort(Context context, int resId) {
		// This overload treats the int as a string resource id, not as text to show.
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 使用系统 Toast.LENGTH_LONG
	 * @param context 上下文(Context)
	 * @param msg 提示文字
	 */
	public static void toastLong(Context context, CharSequence msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 使用系统 Toast.LENGTH_LONG
	 * @param context 上下文(Context)
	 * @param resId 字符串资源id
	 */
	public static void toastLong(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}
}
