/*
 * Shows a centered dialog with a title and a password field, and hands the trimmed entry to a
 * listener when the confirm button is tapped. Callers set the title and the pre-filled password
 * through the chained setters before the first show, because onCreate reads them only once when it
 * builds the views. The close icon dismisses the dialog, but confirm does not, so the listener
 * decides when to close it.
 */
package com.eltefen.h5.app.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltefen.h5.app.R;

/**
 * 配网弹窗
 */

public class ConfigWifiDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView dialog_tip;
    private ImageView ivDelete;
    private EditText editText;
    private TextView tv_positive;
    private MyDialogListener listener;

    private String title;
    private String password;

    /**
     * Returns this so that setters can be chained onto the constructor; calls made after the
     * dialog is created no longer reach the views.
     */
    public ConfigWifiDialog setMyTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfigWifiDialog setMyPwd(String password) {
        this.password = password;
        return this;
    }

    public ConfigWifiDialog(Context context) {
        super(context);
        this.context = context;
    }


    public ConfigWifiDialog(Context context, int themeResId, MyDialogListener listener) {
        super(context, themeResId);
        this.context = context;
        this.listener = listener;
    }

    public ConfigWifiDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setDialogListener(MyDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_config_wifi_layout);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        params.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(params);


        dialog_tip = findViewById(R.id.dialog_tip);
        dialog_tip.setText(title);
        findViewById(R.id.iv_close).setOnClickListener(this);
        editText = findViewById(R.id.et_wifi_password);

        // A non-empty password is pre-filled, with the cursor placed after its last character.
        if (!TextUtils.isEmpty(password)) {
            editText.setText(password);
            editText.setSelection(password.length());
        }
        tv_positive = findViewById(R.id.tv_positive);
        tv_positive.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // With no listener set, both buttons are ignored, including the close icon.
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_positive:
                String editString = editText.getText().toString().trim();
                listener.onClickPositive(editString);
                break;
            case R.id.iv_close:
                dismiss();
                break;
        }

    }

    /**
     * Receives the trimmed password text; the dialog stays open after the callback.
     */
    public interface MyDialogListener {
        void onClickPositive(String editString);
    }

}
