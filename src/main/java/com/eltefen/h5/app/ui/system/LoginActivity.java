/*
 * Hosts one BaseH5FragmentV2 that shows the saved loginUrl, and sends permission results to it.
 */
package com.eltefen.h5.app.ui.system;

import android.os.Bundle;

import com.eltefen.h5.app.R;
import com.eltefen.h5.app.ui.BaseActivity;
import com.eltefen.h5.app.ui.fragments.BaseH5FragmentV2;

/**
 * 登录页: 显示首页接口保存的 loginUrl
 */
public class LoginActivity extends BaseActivity {

    private BaseH5FragmentV2 loginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loginFragment = new BaseH5FragmentV2();
        // Empty when loginUrl was never saved.
        loginFragment.setPageUrl(logMessage.getString("loginUrl", ""));
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, loginFragment).commit();
    }

    /**
     * 登录页申请的权限, 结果交给登录页
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results of requests made through this activity arrive here; forwarding passes them to
        // the fragment's handler instead of BaseActivity's dispatch.
        loginFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
