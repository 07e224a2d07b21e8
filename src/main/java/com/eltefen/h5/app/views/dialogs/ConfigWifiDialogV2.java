/*
 * Shows a centered dialog for entering a Wi-Fi name and password, and passes both values, trimmed,
 * to a listener once the name is non-empty. The setters must be called before the first show,
 * because onCreate copies the title into the name field and the password into the password field
 * only once. Focus starts on the password field. Confirm never dismisses the dialog itself; only
 * the close icon does.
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
import android.widget.TextView;

import com.eltefen.h5.app.R;
import com.eltefen.h5.app.utils.ToastUtil;

/**
 * 配网弹窗
 */

public class ConfigWifiDialogV2 extends Dialog implements View.OnClickListener {

    private Context context;
    private EditText et_wifi_name;
    private EditText et_wifi_password;
    private TextView tv_positive;
    private MyDialogListener listener;

    private String title;
    private String password;

    public ConfigWifiDialogV2 setMyTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfigWifiDialogV2 setMyPwd(String password) {
        this.password = password;
        return this;
    }

    public ConfigWifiDialogV2(Context context) {
        super(context);
        this.context = context;
    }


    public ConfigWifiDialogV2(Context context, int themeResId, MyDialogListener listener) {
        super(context, themeResId);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Unlike the constructor in ConfigWifiDialog, this one keeps the context, which onClick needs
     * in order to show the empty-name toast.
     */
    public ConfigWifiDialogV2(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    public void setDialogListener(MyDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_config_wifi_layoutv2);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        params.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(params);


        findViewById(R.id.iv_close).setOnClickListener(this);
        et_wifi_name = findViewById(R.id.et_wifi_name);
        et_wifi_name.setText(title);
        et_wifi_password = findViewById(R.id.et_wifi_password);
        et_wifi_password.requestFocus();


        // A non-empty password is pre-filled, with the cursor placed at its end.
        if (!TextUtils.isEmpty(password)) {
            et_wifi_password.setText(password);
            et_wifi_password.setSelection(password.length());
        }
        tv_positive = findViewById(R.id.tv_positive);
        tv_positive.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // With no listener set, the method returns before the switch, so neither button responds.
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_positive:
                String wifiName = et_wifi_name.getText().toString().trim();
                String wifiPassword = et_wifi_password.getText().toString().trim();
                // A name that is empty after trimming shows a toast and puts focus back on the
                // name field instead of calling the listener; the password is allowed to be empty.
                if (TextUtils.isEmpty(wifiName)) {

                    ToastUtil.toastShort(context, R.string.input_wifi_name);
                    et_wifi_name.requestFocus();

                } else {
                    listener.onClickPositive(wifiName, wifiPassword);

                }
                break;
            case R.id.iv_close:
                dismiss();
                break;
        }

    }

    /**
     * Receives both trimmed values; the dialog stays open after the callback.
     */
    public interface MyDialogListener {
        void onClickPositive(String wifiName,String wifiPassword);
    }

}
