/*
 * Manages one global loading dialog through static methods. showprogress builds a transparent,
 * untitled dialog from the loading layout and shows it only when no dialog is tracked.
 * dismissprogress dismisses every tracked dialog and empties the list.
 */
package com.eltefen.h5.app.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.eltefen.h5.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局加载框
 */
public class NetLoadingDialog extends Dialog {

    private static NetLoadingDialog mLoadingProgress;
    /**
     * Holds the dialogs that were shown; the list never grows past one entry, because showprogress
     * adds a dialog only when the list is empty.
     */
    private static List<NetLoadingDialog> dialogs = new ArrayList<>();

    public NetLoadingDialog(Context context) {
        super(context);
    }

    public NetLoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected NetLoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * 弹出加载框
     *
     * @param context
     * @param iscanCancel
     */
    public static void showprogress(Context context, boolean iscanCancel) {
        mLoadingProgress = new NetLoadingDialog(context, R.style.DialogTheme);
        mLoadingProgress.setCanceledOnTouchOutside(false);
        mLoadingProgress.setTitle("");
        mLoadingProgress.setContentView(R.layout.loading_layout);
        mLoadingProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mLoadingProgress.setCancelable(iscanCancel);
        // While a dialog is already tracked, the newly built one is neither shown nor tracked, so
        // repeated calls do not stack dialogs.
        if (dialogs.isEmpty()) {
            mLoadingProgress.show();
            dialogs.add(mLoadingProgress);
        }

    }

    public static void dismissprogress() {
        for (NetLoadingDialog dialog : dialogs) {
            if (dialog != null)
                dialog.dismiss();
        }
        dialogs.clear();
    }
}
