/*
 * Hosts up to five web-page tabs behind a bottom bar, with the tab list fetched from a server and
 * kept in a LitePal table. On start, getTabsInfo() replaces the stored tabs with the server's
 * list, while a delayed step builds the bar and one BaseH5FragmentV2 per stored tab. Taps,
 * selectTab() and setTabsVisiable() all change currentTabIndex or the bar, and switchFragment()
 * then hides the shown fragment and shows or adds the target. A one-shot network location fix is
 * turned into an address through WeatherRetrofit and kept in static fields of H5Application. The
 * back key first asks the shown fragment to go back in its web view, then needs a second press
 * within 2 s to end the process.
 */
package com.eltefen.h5.app.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.eltefen.h5.app.ui.fragments.BaseH5FragmentV2;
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

public class MainActivityV2 extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rl_tab01, rl_tab02, rl_tab03, rl_tab04, rl_tab05;
    private ImageView iv_tab01, iv_tab02, iv_tab03, iv_tab04, iv_tab05;
    private TextView tv_tab01, tv_tab02, tv_tab03, tv_tab04, tv_tab05;

    /**
     * Log tag shared by most log lines here; location callbacks and initViews log under their own
     * tags.
     */
    private final static String TAG = "MainActivity";

    private LinearLayout bottom_bar;
    private View view_btm_line;
    /**
     * Made during construction, so its posts run on the main looper; switchFragment uses it only
     * to unlock the bar after 2 s.
     */
    private Handler handler = new Handler();

    private FrameLayout fragment_container;
    /**
     * Set by initViews when fewer than two tabs are stored; while true, CODE_BOTTOM_BAR messages
     * always hide the bar, even for "show".
     */
    private boolean isSinglePage = false;

    /**
     * Read from LitePal in initViews and stays null until initViews first runs, which the network
     * callback uses to tell whether the screen is built yet.
     */
    private List<TabItem> tabs;

    /**
     * Tab numbers are 1-based: PAGE_0n is the n-th tab and the fragment at index n-1 of fragments.
     */
    private static final int PAGE_01 = 1, PAGE_02 = 2, PAGE_03 = 3, PAGE_04 = 4, PAGE_05 = 5;

    /**
     * Value of Message.what asking myHandler to show or hide the bottom bar; obj carries "hide" or
     * any other string.
     */
    public static final int CODE_BOTTOM_BAR = 90;

    /**
     * Value of Message.what asking myHandler to select a tab; obj carries "tab2" to "tab5",
     * anything else meaning the first tab.
     */
    public static final int CODE_TAB = 91;

    // 当前Fragment的索引
    private int currentTabIndex = 1;
    /**
     * The fragment now shown; null until the first switchFragment(), which decides between add and
     * hide/show.
     */
    private Fragment cFragment;

    /**
     * Filled in tab order by initFragment and never cleared, so a second initFragment() would
     * append duplicates; the network callback only calls it while the list is empty.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private Fragment mFragment01;
    private Fragment mFragment02;
    private Fragment mFragment03;
    private Fragment mFragment04;
    private Fragment mFragment05;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 不恢复旧的 fragment (转屏重建时), tab 的 fragment 都重新建
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "onCreate:" + System.currentTimeMillis());
        getTabsInfo();
        // The views and fragments are built 50 ms later from whatever tabs are already in the
        // LitePal store. The request started by getTabsInfo() runs on its own and may finish
        // before or after this. A list it saves is only read the next time initViews() runs,
        // or at once when no tab was stored yet (first start).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initViews();
                initFragment();
                Log.d(TAG, "handler finished:" + System.currentTimeMillis());
            }
        }, 50);
        // The stored "language" value is only logged here.
        String language = logMessage.getString("language", null);
        Log.d(TAG, "lang: " + language);

    }

    @Override
    public void doCoarseLocation() {
        // The manager is kept even without permission, so onDestroy always has one to call
        // removeUpdates on.
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Zero minimum time and distance ask for the first network fix as soon as possible;
            // the listener unregisters itself after one fix.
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

    LocationManager locationManager;
    /**
     * A single listener instance, so removeUpdates in the listener and in onDestroy matches the
     * object that was registered.
     */
    CityLocationListener locationListener = new CityLocationListener();

    private class CityLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            Log.d("BaseH5", "onLocationChanged:latitude-> " + location.getLatitude() + " Longtitude-> " + location.getLongitude());
            // Each fix is resolved into an address once; removing the listener right after stops
            // further network lookups.
            getCityInfo(location.getLatitude(),location.getLongitude());
            // 将监听器注销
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

    private void getCityInfo(final double lat, final double lng) {
        // Coordinates go as one "lat,lng" string, e.g. 31.2 and 121.5 become "31.2,121.5".
        WeatherRetrofit.getInstance().getLocInfo(lat + "," + lng,new Callback<WeatherModel>(){

            @Override
            public void onResponse(Call<WeatherModel> call, Response<WeatherModel> response) {
                // The address and coordinates are stored together only when the body exists and
                // its status is "OK"; otherwise, and on failure, the earlier static values stay as
                // they were.
                if (response.body() != null && "OK".equals(response.body().status)){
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
     * Built on the main thread, so selectTab and setTabsVisiable can be called from elsewhere and
     * the view changes still happen on the main looper.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_TAB:
                    // Example: "tab4" selects PAGE_04 (fragment index 3); null, "tab1" or an
                    // unknown string select PAGE_01.
                    String tab = (String) msg.obj;
                    if ("tab2".equals(tab)) {
                        currentTabIndex = PAGE_02;
                    } else if ("tab3".equals(tab)) {
                        currentTabIndex = PAGE_03;
                    } else if ("tab4".equals(tab)) {
                        currentTabIndex = PAGE_04;
                    } else if ("tab5".equals(tab)) {
                        currentTabIndex = PAGE_05;
                    } else {
                        currentTabIndex = PAGE_01;
                    }
                    // 没有这个 tab (如只有三个 tab 时的 tab5) 也回到第一个 tab
                    if (currentTabIndex > fragments.size()) {
                        currentTabIndex = PAGE_01;
                    }
                    updateIconsAndTextColor();
                    switchFragment();
                    break;
                case CODE_BOTTOM_BAR:
                    String isShow = (String) msg.obj;
                    // The bar views are only looked up in initViews, about 50 ms after onCreate,
                    // so a message arriving earlier meets null views; the catch keeps that from
                    // crashing.
                    try {
                        if (isSinglePage) {
                            view_btm_line.setVisibility(View.GONE);
                            bottom_bar.setVisibility(View.GONE);
                        } else {
                            // Only the exact string "hide" hides the bar; null or any other text
                            // shows it.
                            if ("hide".equals(isShow)) {
                                view_btm_line.setVisibility(View.GONE);
                                bottom_bar.setVisibility(View.GONE);
                            } else {
                                view_btm_line.setVisibility(View.VISIBLE);
                                bottom_bar.setVisibility(View.VISIBLE);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 初始化fragment
     */
    private void initFragment() {
        // One fragment per stored tab in order, at most five; tabs past the fifth get no fragment,
        // and an empty table builds none.
        if (tabs != null && tabs.size() > 0) {
            mFragment01 = new BaseH5FragmentV2();
            ((BaseH5FragmentV2) mFragment01).setPageUrl(tabs.get(0).url);
            fragments.add(mFragment01);
            // Every rebuild starts on the first tab, matching initViews, which lights only tab
            // one's icon.
            currentTabIndex = PAGE_01;
            if (tabs.size() >= 2) {
                mFragment02 = new BaseH5FragmentV2();
                ((BaseH5FragmentV2) mFragment02).setPageUrl(tabs.get(1).url);
                fragments.add(mFragment02);
                if (tabs.size() >= 3) {
                    mFragment03 = new BaseH5FragmentV2();
                    ((BaseH5FragmentV2) mFragment03).setPageUrl(tabs.get(2).url);
                    fragments.add(mFragment03);
                    if (tabs.size() >= 4) {
                        mFragment04 = new BaseH5FragmentV2();
                        ((BaseH5FragmentV2) mFragment04).setPageUrl(tabs.get(3).url);
                        fragments.add(mFragment04);
                        if (tabs.size() >= 5) {
                            mFragment05 = new BaseH5FragmentV2();
                            ((BaseH5FragmentV2) mFragment05).setPageUrl(tabs.get(4).url);
                            fragments.add(mFragment05);
                        }
                    }
                }
            }
        }

        // Nothing is added to the container when no tab is stored, leaving it empty until the
        // network callback rebuilds.
        if (!fragments.isEmpty()) {
            switchFragment();
        }
    }

    /**
     * Posts rather than switching directly, so the change runs on the main looper.
     */
    public void selectTab(String pageTag) {
        Message message = myHandler.obtainMessage();
        message.obj = pageTag;
        message.what = CODE_TAB;
        myHandler.sendMessage(message);
    }

    private synchronized void switchFragment() {
        // The bar and every child are disabled for 2000 ms, so taps during that time are ignored;
        // the runnable on handler re-enables them.
        bottom_bar.setEnabled(false);
        setChildrenEnabled(bottom_bar, false);//每个 tab 也要锁
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottom_bar.setEnabled(true);
                setChildrenEnabled(bottom_bar, true);
            }
        }, 2000);
        // 1-based index to list position, e.g. PAGE_03 takes fragments.get(2); callers keep
        // currentTabIndex within 1..fragments.size().
        Fragment targetFragment = fragments.get(currentTabIndex - 1);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first switch only adds, tagged with its tab number; later switches hide the current
        // fragment and either show the target if it was added before or add it untagged.
        if (cFragment == null && !targetFragment.isAdded()) {
            // 第一次使用switchFragment()时currentFragment为null，所以要判断一下
            transaction.add(R.id.fragment_container, targetFragment, "" + currentTabIndex);
        } else if (targetFragment.isAdded()) {
            transaction.hide(cFragment).show(targetFragment);
        } else {
            transaction.hide(cFragment).add(R.id.fragment_container, targetFragment);
        }
        cFragment = targetFragment;
        // commitAllowingStateLoss does not throw when the switch comes after the activity's state
        // was saved, e.g. from a message handled while in the background.
        transaction.commitAllowingStateLoss();
        Log.d(TAG, "switchFragment1: " + System.currentTimeMillis());
    }

    @Override
    public void initViews() {
        Log.d("H5", "MainActivity--initViews");
        this.fragment_container = (FrameLayout) findViewById(R.id.fragment_container);
        this.view_btm_line = findViewById(R.id.view_btm_line);
        this.bottom_bar = (LinearLayout) findViewById(R.id.bottom_bar);
        this.rl_tab01 = (RelativeLayout) findViewById(R.id.rl_tab01);
        this.rl_tab02 = (RelativeLayout) findViewById(R.id.rl_tab02);
        this.rl_tab03 = (RelativeLayout) findViewById(R.id.rl_tab03);
        this.rl_tab04 = (RelativeLayout) findViewById(R.id.rl_tab04);
        this.rl_tab05 = (RelativeLayout) findViewById(R.id.rl_tab05);
        rl_tab01.setOnClickListener(this);
        rl_tab02.setOnClickListener(this);
        rl_tab03.setOnClickListener(this);
        rl_tab04.setOnClickListener(this);
        rl_tab05.setOnClickListener(this);
        this.iv_tab01 = (ImageView) findViewById(R.id.iv_tab01);
        this.iv_tab02 = (ImageView) findViewById(R.id.iv_tab02);
        this.iv_tab03 = (ImageView) findViewById(R.id.iv_tab03);
        this.iv_tab04 = (ImageView) findViewById(R.id.iv_tab04);
        this.iv_tab05 = (ImageView) findViewById(R.id.iv_tab05);
        this.tv_tab01 = (TextView) findViewById(R.id.tv_tab01);
        this.tv_tab02 = (TextView) findViewById(R.id.tv_tab02);
        this.tv_tab03 = (TextView) findViewById(R.id.tv_tab03);
        this.tv_tab04 = (TextView) findViewById(R.id.tv_tab04);
        this.tv_tab05 = (TextView) findViewById(R.id.tv_tab05);

        // Reads the whole table each time, so a list saved by getTabsInfo shows up on the next
        // call.
        tabs = LitePal.findAll(TabItem.class);
        // Zero or one stored tab means a single page: the bar and its top line are hidden and no
        // tab slot is filled.
        if (tabs.isEmpty() || tabs.size() <= 1) {
            view_btm_line.setVisibility(View.GONE);
            bottom_bar.setVisibility(View.GONE);
            isSinglePage = true;
        } else {
            isSinglePage = false;
            view_btm_line.setVisibility(View.VISIBLE);
            bottom_bar.setVisibility(View.VISIBLE);

            // Slots are filled only up to the number of stored tabs; slots for missing tabs keep
            // the visibility set in the layout.
            if (tabs.size() >= 2) {
                rl_tab01.setVisibility(View.VISIBLE);
                rl_tab02.setVisibility(View.VISIBLE);

                tv_tab01.setText(tabs.get(0).tab_text);
                tv_tab02.setText(tabs.get(1).tab_text);

                // Tab one gets its "on" image because every build starts on PAGE_01; text colours
                // are left to the layout until the first updateIconsAndTextColor().
                Glide.with(this).load(tabs.get(0).tab_image_on).into(iv_tab01);
                Glide.with(this).load(tabs.get(1).tab_image_off).into(iv_tab02);
                if (tabs.size() >= 3) {
                    rl_tab03.setVisibility(View.VISIBLE);
                    tv_tab03.setText(tabs.get(2).tab_text);
                    Glide.with(this).load(tabs.get(2).tab_image_off).into(iv_tab03);
                    if (tabs.size() >= 4) {
                        rl_tab04.setVisibility(View.VISIBLE);
                        tv_tab04.setText(tabs.get(3).tab_text);
                        Glide.with(this).load(tabs.get(3).tab_image_off).into(iv_tab04);
                        if (tabs.size() >= 5) {
                            rl_tab05.setVisibility(View.VISIBLE);
                            tv_tab05.setText(tabs.get(4).tab_text);
                            Glide.with(this).load(tabs.get(4).tab_image_off).into(iv_tab05);
                        }
                    }
                }
            }
        }
    }

    private void getTabsInfo() {
        // Without a network the server list is never asked for, and the screen is built only from
        // tabs already stored.
        if (!isNetworkConnected(mContext)) {
            ToastUtil.toastShort(mContext, R.string.net_error);
            return;
        }

        String lang = LocalManageUtil.getSystemLocaleLng(mContext);
        UserManageRetrofit.getInstance().getHomeTabs(lang, new Callback<HomeTabRsp>() {
            @Override
            public void onResponse(Call<HomeTabRsp> call, Response<HomeTabRsp> response) {
                // Only code 0 counts as success; any other code or an empty body leaves the stored
                // tabs and preferences unchanged.
                if (response.body() != null && response.body().code == 0) {
                    logMessage.edit().putString("loginUrl", response.body().data.login_url).commit();
                    logMessage.edit().putString("version", response.body().data.version).commit();
                    Log.d(TAG, "onResponse: " + response.body().data.tabs.toString());
                    ArrayList<TabItem> temp = response.body().data.tabs;
                    //先清空，再添加
                    LitePal.deleteAll(TabItem.class);
                    for (int i = 0; i < temp.size(); i++) {
                        TabItem tab = temp.get(i);
                        tab.save();
                    }
                    findAllData();
                    // 首次启动表是空的, 界面已按空表建好: 存好后再建 tab
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: on first start initViews at 50 ms finds no rows and builds
                            // nothing; when the reply saves 3 tabs, tabs is non-null and fragments
                            // empty, so the bar and 3 fragments are built here. If the reply comes
                            // first, tabs is still null and the delayed step reads the new rows
                            // itself.
                            if (tabs != null && fragments.isEmpty() && !isDestroyed()) {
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

    /**
     * Only logs each stored row; nothing is returned or changed.
     */
    private void findAllData() {
        List<TabItem> allTabs = LitePal.findAll(TabItem.class);
        for (TabItem tab : allTabs) {
            Log.d(TAG, tab.toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_tab01:
                // Tapping the tab that is already shown reloads its page and skips switching and
                // recolouring.
                if (currentTabIndex == PAGE_01) {
                    ((BaseH5FragmentV2) mFragment01).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_01;
                break;
            case R.id.rl_tab02:
                if (currentTabIndex == PAGE_02) {
                    ((BaseH5FragmentV2) mFragment02).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_02;
                break;
            case R.id.rl_tab03:
                if (currentTabIndex == PAGE_03) {
                    ((BaseH5FragmentV2) mFragment03).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_03;
                break;
            case R.id.rl_tab04:
                if (currentTabIndex == PAGE_04) {
                    ((BaseH5FragmentV2) mFragment04).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_04;
                break;
            case R.id.rl_tab05:
                if (currentTabIndex == PAGE_05) {
                    ((BaseH5FragmentV2) mFragment05).reLoadPage();
                    return;
                }
                currentTabIndex = PAGE_05;
                break;
        }
        // Runs only after a switch to another tab; recolouring comes before the transaction.
        updateIconsAndTextColor();
        switchFragment();
    }

    /**
     * 更改icon和textview颜色
     */
    private void updateIconsAndTextColor() {
        // All present tabs are first reset to the "off" colour and image, then the current one is
        // marked "on"; with fewer than two tabs the reset is skipped.
        if (tabs.size() >= 2) {
            tv_tab01.setTextColor(getResources().getColor(R.color.color_tab_off));
            tv_tab02.setTextColor(getResources().getColor(R.color.color_tab_off));
            Glide.with(this).load(tabs.get(0).tab_image_off).into(iv_tab01);
            Glide.with(this).load(tabs.get(1).tab_image_off).into(iv_tab02);
            if (tabs.size() >= 3) {
                tv_tab03.setTextColor(getResources().getColor(R.color.color_tab_off));
                Glide.with(this).load(tabs.get(2).tab_image_off).into(iv_tab03);
                if (tabs.size() >= 4) {
                    tv_tab04.setTextColor(getResources().getColor(R.color.color_tab_off));
                    Glide.with(this).load(tabs.get(3).tab_image_off).into(iv_tab04);
                    if (tabs.size() >= 5) {
                        tv_tab05.setTextColor(getResources().getColor(R.color.color_tab_off));
                        Glide.with(this).load(tabs.get(4).tab_image_off).into(iv_tab05);
                    }
                }
            }
        }
        // Uses the same 1-based index, e.g. PAGE_02 colours tv_tab02 and loads
        // tabs.get(1).tab_image_on.
        switch (currentTabIndex) {
            case PAGE_01:
                tv_tab01.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(0).tab_image_on).into(iv_tab01);
                break;
            case PAGE_02:
                tv_tab02.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(1).tab_image_on).into(iv_tab02);
                break;
            case PAGE_03:
                tv_tab03.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(2).tab_image_on).into(iv_tab03);
                break;
            case PAGE_04:
                tv_tab04.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(3).tab_image_on).into(iv_tab04);
                break;
            case PAGE_05:
                tv_tab05.setTextColor(getResources().getColor(R.color.color_tab_on));
                Glide.with(this).load(tabs.get(4).tab_image_on).into(iv_tab05);
                break;
            default:
                break;
        }
    }

    /**
     * Posts a CODE_BOTTOM_BAR message; "hide" hides the bar, other strings show it unless the
     * screen is a single page.
     */
    public void setTabsVisiable(final String tag) {
        Message message = myHandler.obtainMessage();
        message.obj = tag;
        message.what = CODE_BOTTOM_BAR;
        myHandler.sendMessage(message);
    }

    /**
     * Time of the last back press that showed the exit toast; 0 makes the first press always show
     * the toast.
     */
    private long firstClickBackTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        long secondClickBackTime = System.currentTimeMillis();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A fragment whose web view can go back consumes the key, so exit only starts on a
            // page with no history.
            if (cFragment!=null &&((BaseH5FragmentV2) cFragment).webViewGoBack()) {
                return true;
            }
            //双击退出程序
            if (secondClickBackTime- firstClickBackTime < 2000){

                System.exit(0);
            }else {
                Toast.makeText(this,R.string.press_again_2exit,Toast.LENGTH_SHORT).show();
                firstClickBackTime = System.currentTimeMillis();
            }
            // The back key is always consumed here and never reaches the default handling, which
            // would finish the activity.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go only to the fragment now shown; other tabs never receive them.
        if (cFragment!=null){
            cFragment.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }
}
