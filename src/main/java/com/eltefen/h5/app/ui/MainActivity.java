/*
 * Shows up to five tabs, each a BaseH5Fragment given a URL from the TabItem rows stored with
 * LitePal, under a bottom bar that is visible only when at least two rows are stored. onCreate
 * starts getTabsInfo, whose response replaces the stored rows and saves the login URL and version.
 * 50 ms later onCreate builds the bar (initViews) and the pages (initFragment) from whatever rows
 * exist then, and the response callback builds them itself if that first build produced no pages.
 * Tab state is the 1-based currentTabIndex plus cFragment, the page on screen: onClick and
 * selectTab change the index, recolor the bar and call switchFragment. A one-shot network location
 * fix is reverse-geocoded into static H5Application fields, and the back key goes to the current
 * page before a double-press exit.
 */
package com.eltefen.h5.app.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.eltefen.h5.app.H5Application;
import com.eltefen.h5.app.R;
import com.eltefen.h5.app.models.TabItem;
import com.eltefen.h5.app.models.WeatherModel;
import com.eltefen.h5.app.models.response.HomeTabRsp;
import com.eltefen.h5.app.ui.fragments.BaseH5Fragment;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.LocalManageUtil;
import com.eltefen.h5.app.utils.ToastUtil;
import com.eltefen.h5.app.utils.http.UserManageRetrofit;
import com.eltefen.h5.app.utils.http.WeatherRetrofit;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity itself is the click listener for all five tab rows, registered in initViews.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    /**
     * Tab numbers are 1-based; the page for a number sits at fragments index number minus one,
     * e.g. PAGE_03 is fragments.get(2).
     */
    private static final int PAGE_01 = 1;
    private static final int PAGE_02 = 2;
    private static final int PAGE_03 = 3;
    private static final int PAGE_04 = 4;
    private static final int PAGE_05 = 5;
    private FrameLayout fragment_container;
    private ImageView iv_tab01, iv_tab02, iv_tab03, iv_tab04, iv_tab05;
    private TextView tv_tab01, tv_tab02, tv_tab03, tv_tab04, tv_tab05;
    private RelativeLayout rl_tab01, rl_tab02, rl_tab03, rl_tab04, rl_tab05;
    private LinearLayout bottom_bar;
    private View view_btm_line;
    /**
     * Runs the delayed re-enable of the bottom bar that switchFragment posts.
     */
    private Handler handler = new Handler();
    /**
     * Set by initViews to true when fewer than two tabs are stored; setTabsVisiable then keeps the
     * bar hidden whatever it is asked.
     */
    private boolean isSinglePage=false;

    /**
     * cFragment is the page currently shown; it stays null until the first switchFragment and is
     * read by the back key and the permission-result forwarding.
     */
    private Fragment mFragment01, mFragment02, mFragment03, mFragment04, mFragment05, cFragment;
    private int currentTabIndex = PAGE_01;
    private List<TabItem> tabs;
    /**
     * Filled once by initFragment in tab order; the tab-response callback builds pages only while
     * this list is still empty.
     */
    private List<Fragment> fragments = new ArrayList<>();
    LocationManager locationManager;
    /**
     * One listener instance is kept so the object registered in doCoarseLocation is the same one
     * removed in onLocationChanged and onDestroy.
     */
    CityLocationListener locationListener = new CityLocationListener();

    private class CityLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // The listener removes itself after the first fix, so later fixes do not start further
            // lookups until doCoarseLocation registers it again.
            getCityInfo(location.getLatitude(), location.getLongitude());
            locationManager.removeUpdates(locationListener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 不恢复旧的 fragment (转屏重建时), tab 的 fragment 都重新建
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "onCreate====:" + System.currentTimeMillis());
        // The tab request runs asynchronously and refreshes the LitePal table. The views and
        // fragments built 50 ms later read whatever tabs are already stored at that moment;
        // with none stored yet (first start) they are built once the response is saved.
        getTabsInfo();
        // The Handler is created on the main thread here, so the runnable and the view building it
        // does run on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initViews();
                initFragment();
                Log.d(TAG, "handler finished:" + System.currentTimeMillis());

                // The listener is registered only when both location permissions are granted.
                // Otherwise permissions are requested with COARSE_LOCATION_CODE.
                if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    doCoarseLocation();
                } else {
                    requestPermissions(Constants.COARSE_LOCATION_CODE,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});//申请粗略权限
                }
            }
        }, 50);

    }

    @Override
    public void doCoarseLocation() {
        // Either permission is enough here, while onCreate only calls this directly when both are
        // granted.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // 重新获取位置监听
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A minimum time and distance of 0 asks for every update the network provider
            // delivers; only the first one is used.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 关闭时还没定位到: 注销监听器
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    private void getCityInfo(final double lat, final double lng) {
        // The coordinates are sent as one "lat,lng" string, e.g. 31.23 and 121.47 become
        // "31.23,121.47".
        WeatherRetrofit.getInstance().getLocInfo(lat + "," + lng, new Callback<WeatherModel>() {
            @Override
            public void onResponse(Call<WeatherModel> call, Response<WeatherModel> response) {
                // Only a body with status "OK" updates the shared fields; any other status or a
                // failure leaves the previous values in place.
                if (response.body() != null && "OK".equals(response.body().status)) {

                    // The address and the coordinates it was looked up from are written together
                    // so they describe the same fix.
                    H5Application.addressComponent = response.body().result.addressComponent;
                    H5Application.lat = lat;
                    H5Application.lng = lng;
                }
            }

            @Override
            public void onFailure(Call<WeatherModel> call, Throwable t) {
                Log.d(TAG, "onFailure: ");
            }
        });
    }

    /**
     * Builds one page per stored tab, in stored order, up to five; any further rows are ignored.
     * It relies on initViews having loaded tabs first, and it appends to fragments, so calling it
     * twice would duplicate pages. A single stored tab still gets a page even though the bar is
     * hidden.
     */
    private void initFragment() {
        if (tabs != null && tabs.size() > 0) {
            mFragment01 = new BaseH5Fragment();
            ((BaseH5Fragment) mFragment01).setPageUrl(tabs.get(0).url);
            fragments.add(mFragment01);
            // A new build always starts on the first tab, matching the on icon that initViews
            // gives the first tab.
            currentTabIndex = PAGE_01;
            if (tabs.size() >= 2) {
                mFragment02 = new BaseH5Fragment();
                ((BaseH5Fragment) mFragment02).setPageUrl(tabs.get(1).url);
                fragments.add(mFragment02);
                if (tabs.size() >= 3) {
                    mFragment03 = new BaseH5Fragment();
                    ((BaseH5Fragment) mFragment03).setPageUrl(tabs.get(2).url);
                    fragments.add(mFragment03);
                    if (tabs.size() >= 4) {
                        mFragment04 = new BaseH5Fragment();
                        ((BaseH5Fragment) mFragment04).setPageUrl(tabs.get(3).url);
                        fragments.add(mFragment04);
                        if (tabs.size() >= 5) {
                            mFragment05 = new BaseH5Fragment();
                            ((BaseH5Fragment) mFragment05).setPageUrl(tabs.get(4).url);
                            fragments.add(mFragment05);
                        }
                    }
                }
            }
        }
        // With no stored tabs nothing is shown and fragments stays empty, which lets the
        // tab-response callback build the pages later.
        if (!fragments.isEmpty()) {
            switchFragment();
        }
    }

    /**
     * Any id other than "tab2" to "tab5", including null, or a tab that does not exist, selects
     * the first tab.
     */
    public void selectTab(String tabid) {
        if ("tab2".equals(tabid)) {
            currentTabIndex = PAGE_02;
        } else if ("tab3".equals(tabid)) {
            currentTabIndex = PAGE_03;
        } else if ("tab4".equals(tabid)) {
            currentTabIndex = PAGE_04;
        } else if ("tab5".equals(tabid)) {
            currentTabIndex = PAGE_05;
        } else {
            currentTabIndex = PAGE_01;
        }
        // 没有这个 tab (如只有三个 tab 时的 tab5) 也回到第一个 tab
        if (currentTabIndex > fragments.size()) {
            currentTabIndex = PAGE_01;
        }
        // The bar is recolored first, so the on icon matches the page that switchFragment shows,
        // e.g. "tab4" with three pages falls back to PAGE_01 and the first icon is lit.
        updateIconsAndTextColor();
        switchFragment();
    }

    private synchronized void switchFragment() {
        // The bar and every tab row are disabled for 2000 ms so quick taps cannot start
        // overlapping transactions. Each call posts its own re-enable, so a runnable posted by an
        // earlier call can re-enable the bar sooner.
        bottom_bar.setEnabled(false);
        setChildrenEnabled(bottom_bar, false);//每个 tab 也要锁
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottom_bar.setEnabled(true);
                setChildrenEnabled(bottom_bar, true);
            }
        }, 2000);
        // currentTabIndex is 1-based, so index 3 selects fragments.get(2).
        Fragment toFragment = fragments.get(currentTabIndex - 1);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // There are three cases. The first page shown is added with its tab number as tag, e.g.
        // "1". A page that is already added is shown while the current one is hidden. A page not
        // yet added is added, without a tag, while the current one is hidden. Pages are only
        // hidden and never removed, so each stays attached across switches instead of being
        // recreated.
        if (cFragment == null && !toFragment.isAdded()) {
            transaction.add(R.id.fragment_container, toFragment, "" + currentTabIndex);
        } else if (toFragment.isAdded()) {
            transaction.hide(cFragment).show(toFragment);
        } else {
            transaction.hide(cFragment).add(R.id.fragment_container, toFragment);
        }
        cFragment = toFragment;
        // commitAllowingStateLoss does not throw when the state is already saved, e.g. a selectTab
        // call that comes in after onSaveInstanceState, but such a transaction may be lost if the
        // activity is restored.
        transaction.commitAllowingStateLoss();
        Log.d(TAG, "switchFragment======: " + System.currentTimeMillis());
    }

    /**
     * 初始化控件
     **/
    @Override
    public void initViews() {
        Log.d("H5", "MainActivity--initViews");
        fragment_container = (FrameLayout) findViewById(R.id.fragment_container);
        view_btm_line = findViewById(R.id.view_btm_line);
        bottom_bar = (LinearLayout) findViewById(R.id.bottom_bar);
        rl_tab01 = (RelativeLayout) findViewById(R.id.rl_tab01);
        rl_tab02 = (RelativeLayout) findViewById(R.id.rl_tab02);
        rl_tab03 = (RelativeLayout) findViewById(R.id.rl_tab03);
        rl_tab04 = (RelativeLayout) findViewById(R.id.rl_tab04);
        rl_tab05 = (RelativeLayout) findViewById(R.id.rl_tab05);
        rl_tab01.setOnClickListener(this);
        rl_tab02.setOnClickListener(this);
        rl_tab03.setOnClickListener(this);
        rl_tab04.setOnClickListener(this);
        rl_tab05.setOnClickListener(this);

        iv_tab01 = (ImageView) findViewById(R.id.iv_tab01);
        iv_tab02 = (ImageView) findViewById(R.id.iv_tab02);
        iv_tab03 = (ImageView) findViewById(R.id.iv_tab03);
        iv_tab04 = (ImageView) findViewById(R.id.iv_tab04);
        iv_tab05 = (ImageView) findViewById(R.id.iv_tab05);

        tv_tab01 = (TextView) findViewById(R.id.tv_tab01);
        tv_tab02 = (TextView) findViewById(R.id.tv_tab02);
        tv_tab03 = (TextView) findViewById(R.id.tv_tab03);
        tv_tab04 = (TextView) findViewById(R.id.tv_tab04);
        tv_tab05 = (TextView) findViewById(R.id.tv_tab05);

        // The tabs field loaded here is what initFragment and updateIconsAndTextColor index into,
        // so they must run after this.
        tabs = LitePal.findAll(TabItem.class);
        // The condition amounts to two or more tabs. With zero or one stored tab the bar and its
        // line are hidden and the activity is marked single-page.
        if (!tabs.isEmpty() && tabs.size() > 1) {
            isSinglePage=false;
            view_btm_line.setVisibility(View.VISIBLE);
            bottom_bar.setVisibility(View.VISIBLE);
            if (tabs.size() >= 2) {
                rl_tab01.setVisibility(View.VISIBLE);
                rl_tab02.setVisibility(View.VISIBLE);
                tv_tab01.setText(tabs.get(0).tab_text);
                tv_tab02.setText(tabs.get(1).tab_text);
                // The first tab starts selected, so it gets its on image while every other visible
                // tab gets its off image.
                Glide.with(MainActivity.this).load(tabs.get(0).tab_image_on).into(iv_tab01);
                Glide.with(MainActivity.this).load(tabs.get(1).tab_image_off).into(iv_tab02);
                if (tabs.size() >= 3) {
                    rl_tab03.setVisibility(View.VISIBLE);
                    tv_tab03.setText(tabs.get(2).tab_text);
                    Glide.with(MainActivity.this).load(tabs.get(2).tab_image_off).into(iv_tab03);
                    if (tabs.size() >= 4) {
                        rl_tab04.setVisibility(View.VISIBLE);
                        tv_tab04.setText(tabs.get(3).tab_text);
                        Glide.with(MainActivity.this).load(tabs.get(3).tab_image_off).into(iv_tab04);
                        if (tabs.size() >= 5) {
                            rl_tab05.setVisibility(View.VISIBLE);
                            tv_tab05.setText(tabs.get(4).tab_text);
                            Glide.with(MainActivity.this).load(tabs.get(4).tab_image_off).into(iv_tab05);
                        }
                    }

                }

            }
        } else {
            view_btm_line.setVisibility(View.GONE);
            bottom_bar.setVisibility(View.GONE);
            isSinglePage=true;
        }

    }

    private void getTabsInfo() {
        // When offline no request is made, and the delayed build in onCreate still uses whatever
        // tabs were stored by an earlier run.
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
            return;
        }
        String lang = LocalManageUtil.getSystemLocaleLng(mContext);
        UserManageRetrofit.getInstance().getHomeTabs(lang, new Callback<HomeTabRsp>() {
            @Override
            public void onResponse(Call<HomeTabRsp> call, Response<HomeTabRsp> response) {
                // Only a non-null body with code 0 is used; otherwise the stored tabs and
                // preferences stay as they were.
                if (response.body() != null && response.body().code == 0) {
                    // commit writes each preference synchronously before continuing.
                    logMessage.edit().putString("loginUrl", response.body().data.login_url).commit();
                    logMessage.edit().putString("version", response.body().data.version).commit();
                    Log.d(TAG, "onResponse: " + response.body().data.tabs.toString());
                    ArrayList<TabItem> tabs = response.body().data.tabs;
                    // The whole table is replaced: old rows are deleted and the new ones saved in
                    // response order, which becomes the tab order. An empty tab list leaves the
                    // table empty.
                    LitePal.deleteAll(TabItem.class);
                    for (int i = 0; i < tabs.size(); i++) {
                        tabs.get(i).save();
                    }
                    // Only logs each stored row as read back from the database.
                    findAllData();
                    // 首次启动表是空的, 界面已按空表建好: 存好后再建 tab
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The guard gives three cases. If the response arrives before the 50
                            // ms build, tabs is still null, so this step is skipped and that build
                            // reads the freshly saved rows. If the build ran on an empty table,
                            // tabs is an empty list and fragments is empty, so the build runs
                            // here. If pages already exist, the new rows take effect only the next
                            // time the activity is created.
                            if (MainActivity.this.tabs != null && fragments.isEmpty() && !isDestroyed()) {
                                initViews();
                                initFragment();
                            }
                        }
                    });
                    Log.d(TAG, "getTabsInfo finished:" + System.currentTimeMillis());
                }
            }

            @Override
            public void onFailure(Call<HomeTabRsp> call, Throwable t) {
                Log.d(TAG, "onFailure: ");
            }
        });
    }

    private void findAllData() {
        List<TabItem> allTabs = LitePal.findAll(TabItem.class);
        for (TabItem tabItem : allTabs) {
            Log.d(TAG, tabItem.toString());
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the selected tab calls reLoadPage on its page and returns without recoloring,
        // switching or locking the bar. Tapping another tab only sets the index; the code after
        // the switch does the rest.
        switch (view.getId()) {
            case R.id.rl_tab01:
                if (currentTabIndex == PAGE_01) {
                    ((BaseH5Fragment) mFragment01).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_01;
                break;
            case R.id.rl_tab02:
                if (currentTabIndex == PAGE_02) {
                    ((BaseH5Fragment) mFragment02).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_02;
                break;
            case R.id.rl_tab03:
                if (currentTabIndex == PAGE_03) {
                    ((BaseH5Fragment) mFragment03).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_03;
                break;
            case R.id.rl_tab04:
                if (currentTabIndex == PAGE_04) {
                    ((BaseH5Fragment) mFragment04).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_04;
                break;
            case R.id.rl_tab05:
                if (currentTabIndex == PAGE_05) {
                    ((BaseH5Fragment) mFragment05).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_05;
                break;
        }
        updateIconsAndTextColor();
        switchFragment();
    }

    /**
     * First resets every visible tab (two or more stored) to the off color and off image, then
     * lights the current one. The current tab needs a stored row, e.g. PAGE_03 reads tabs.get(2).
     */
    private void updateIconsAndTextColor() {
        if (tabs.size() >= 2) {
            tv_tab01.setTextColor(getResources().getColor(R.color.color_tab_off));
            tv_tab02.setTextColor(getResources().getColor(R.color.color_tab_off));
            Glide.with(MainActivity.this).load(tabs.get(0).tab_image_off).into(iv_tab01);
            Glide.with(MainActivity.this).load(tabs.get(1).tab_image_off).into(iv_tab02);
            if (tabs.size() >= 3) {
                tv_tab03.setTextColor(getResources().getColor(R.color.color_tab_off));
                Glide.with(MainActivity.this).load(tabs.get(2).tab_image_off).into(iv_tab03);
                if (tabs.size() >= 4) {
                    tv_tab04.setTextColor(getResources().getColor(R.color.color_tab_off));
                    Glide.with(MainActivity.this).load(tabs.get(3).tab_image_off).into(iv_tab04);
                    if (tabs.size() >= 5) {
                        tv_tab05.setTextColor(getResources().getColor(R.color.color_tab_off));
                        Glide.with(MainActivity.this).load(tabs.get(4).tab_image_off).into(iv_tab05);
                    }
                }

            }
        }

        switch (currentTabIndex) {
            case PAGE_01:
                tv_tab01.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(MainActivity.this).load(tabs.get(0).tab_image_on).into(iv_tab01);
                break;
            case PAGE_02:
                tv_tab02.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(MainActivity.this).load(tabs.get(1).tab_image_on).into(iv_tab02);
                break;
            case PAGE_03:
                tv_tab03.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(MainActivity.this).load(tabs.get(2).tab_image_on).into(iv_tab03);
                break;
            case PAGE_04:
                tv_tab04.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(MainActivity.this).load(tabs.get(3).tab_image_on).into(iv_tab04);
                break;
            case PAGE_05:
                tv_tab05.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(MainActivity.this).load(tabs.get(4).tab_image_on).into(iv_tab05);
                break;
        }

    }
    /**
     * Only the exact string "hide" hides the bar and any other value, null included, shows it. A
     * single-page layout keeps it hidden either way.
     */
    public void setTabsVisiable(String show){
        if(isSinglePage){
            view_btm_line.setVisibility(View.GONE);
            bottom_bar.setVisibility(View.GONE);
        }else{
            if("hide".equals(show)){
                view_btm_line.setVisibility(View.GONE);
                bottom_bar.setVisibility(View.GONE);
            }else{
                view_btm_line.setVisibility(View.VISIBLE);
                bottom_bar.setVisibility(View.VISIBLE);
            }

        }
    }
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * is always far more than 2000 ms later and never exits.
     */
    private long firstClickBackTime=0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        long currentTime=System.currentTimeMillis();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is first offered to the current page, and a true result from
            // webViewGoBack consumes it. Otherwise, presses at t and t+1500 ms end the process
            // with System.exit(0), while a second press at t+2500 ms only shows the toast again
            // and restarts the 2000 ms window.
            if (cFragment != null && ((BaseH5Fragment) cFragment).webViewGoBack()) {
                return true;
            } else {
                if((currentTime-firstClickBackTime)<2*1000){
                    System.exit(0);
                }else{
                    Toast.makeText(this,R.string.press_again_2exit,Toast.LENGTH_SHORT).show();
                    firstClickBackTime=System.currentTimeMillis();
                }

                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 页面(fragment)申请的权限, 结果也交给当前显示的页面
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Before any page is shown, only the superclass handles the result.
        if (cFragment != null) {
            cFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
