/*
 * Exercises MainActivityV2 under Robolectric against the backend from AppTestSupport. A start
 * fetches the tab list, stores it with LitePal, and builds the bottom bar and one page per tab
 * from the stored rows. Tests read state through the shown page and the last appCallH5, and play
 * the page's side with h5CallApp commands for tab switching, menu visibility and cache mode.
 * Holding LitePal's database in a transaction controls when a fetched list is stored relative to
 * the views being built.
 */
package com.eltefen.h5.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.eltefen.h5.app.models.TabItem;
import com.eltefen.h5.app.ui.BaseActivity;
import com.eltefen.h5.app.ui.MainActivityV2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import static com.eltefen.h5.app.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, tabs, back key, cache mode. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityV2Test {

    private static String text(MainActivityV2 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startFetchesStoresAndShowsTabs() throws Exception {
        // A row saved before the start must be gone afterwards. Three stored tabs show that the
        // start replaces the stored list rather than adding to it.
        TabItem stale = new TabItem();
        stale.tab_text = "stale";
        stale.save();
        MainActivityV2 activity = startApp();

        String base = backend().url();
        // The backend logs each request as one line of method, path, language, platform and auth
        // header. auth=null shows that the tab request carries no auth value.
        assertTrue(backend().requests.contains("GET /client/tabs/getList language=" + Locale.getDefault().getLanguage() + " platform=10 auth=null"));
        List<TabItem> tabs = LitePal.findAll(TabItem.class);
        assertEquals(3, tabs.size());
        assertEquals("首页", tabs.get(0).tab_text);
        // The start also keeps loginUrl and version, values served by the backend, in the
        // LOG_MESSAGE preferences.
        assertEquals(base + "/page/login", activity.getSharedPreferences(BaseActivity.LOG_MESSAGE, 0).getString("loginUrl", null));
        assertEquals("1.0.0", activity.getSharedPreferences(BaseActivity.LOG_MESSAGE, 0).getString("version", null));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals("设备", text(activity, R.id.tv_tab02));
        assertEquals("我的", text(activity, R.id.tv_tab03));
        // With three tabs, the fourth slot is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_tab04).getVisibility());
        List<String> requests = backend().requests;
        // Tab icons load asynchronously from the backend: the selected first tab fetches its on
        // image and the unselected second tab its off image. toString lets one substring search
        // cover every logged request.
        waitFor(() -> requests.toString().contains("/image/home_on.png") && requests.toString().contains("/image/device_off.png"));
        assertEquals(base + "/page/home", shadowOf(shownPage(activity)).getLastLoadedUrl());
    }

    @Test
    public void offlineUsesStoredTabsAndOnePageHasNoBar() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection. It then shows net_error and sends
        // no request, so the number of logged requests stays the same.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TabItem only = new TabItem();
        // The only stored tab; its URL is loaded into the single page, and one tab means no bottom
        // bar.
        only.url = "http://127.0.0.1:1/page/only";
        only.save();
        int requests = backend().requests.size();

        MainActivityV2 activity = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        idle(100);
        assertEquals(activity.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        assertEquals(requests, backend().requests.size());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        WebView page = shownPage(activity);
        assertEquals(only.url, shadowOf(page).getLastLoadedUrl());

        // With a single page, even the page's own show command leaves the bar hidden.
        h5CallApp(page, "{\"type\":\"1\",\"command\":\"show\",\"idflag\":\"isShowMenu\"}");
        idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
    }

    @Test
    public void tabsSwitchReloadAndFollowThePage() throws Exception {
        MainActivityV2 activity = startApp();
        WebView home = shownPage(activity);
        // Switching tabs tells the page being left, through an appCallH5 with idflag
        // nativeSwitchTab and action hide. It also swaps the on and off colours of the tab labels.
        activity.findViewById(R.id.rl_tab02).performClick();
        idle(100);
        WebView device = shownPage(activity);
        assertEquals(backend().url() + "/page/device", shadowOf(device).getLastLoadedUrl());
        assertEquals(activity.getResources().getColor(R.color.color_tab_on), ((TextView) activity.findViewById(R.id.tv_tab02)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.color_tab_off), ((TextView) activity.findViewById(R.id.tv_tab01)).getCurrentTextColor());
        JSONObject hidden = lastAppCallH5(home);
        assertEquals("nativeSwitchTab", hidden.getString("idflag"));
        assertEquals("hide", hidden.getString("action"));

        // Clicking the tab that is already selected reloads its URL synchronously, since no idle
        // runs before the check.
        device.loadUrl("about:blank");
        activity.findViewById(R.id.rl_tab02).performClick();
        assertEquals(backend().url() + "/page/device", shadowOf(device).getLastLoadedUrl());

        // switchHomeTab takes a tabN command: tab3 opens the third tab. An unknown command, or a
        // number beyond the three stored tabs, falls back to the first tab, which is told show.
        h5CallApp(device, "{\"type\":\"1\",\"command\":\"tab3\",\"idflag\":\"switchHomeTab\"}");
        idle(100);
        assertEquals(backend().url() + "/page/mine", shadowOf(shownPage(activity)).getLastLoadedUrl());
        h5CallApp(shownPage(activity), "{\"type\":\"1\",\"command\":\"other\",\"idflag\":\"switchHomeTab\"}");
        idle(100);
        assertEquals(home, shownPage(activity));
        assertEquals("show", lastAppCallH5(home).getString("action"));
        h5CallApp(home, "{\"type\":\"1\",\"command\":\"tab3\",\"idflag\":\"switchHomeTab\"}");
        idle(100);
        h5CallApp(shownPage(activity), "{\"type\":\"1\",\"command\":\"tab5\",\"idflag\":\"switchHomeTab\"}");
        idle(100);
        assertEquals(home, shownPage(activity)); // three tabs: no tab five, tab 1

        // isShowMenu hides the bar only for hide; any other command shows it again.
        h5CallApp(home, "{\"type\":\"1\",\"command\":\"hide\",\"idflag\":\"isShowMenu\"}");
        idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        h5CallApp(home, "{\"type\":\"1\",\"command\":\"other\",\"idflag\":\"isShowMenu\"}");
        idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
    }

    /** First start: no stored tabs, the list comes after the views are built. */
    @Test
    public void firstStartShowsTheTabs() throws Exception {
        backend();
        SQLiteDatabase db = litePalDatabase();
        db.beginTransaction(); // the list is stored only once this ends
        ActivityController<MainActivityV2> screen = Robolectric.buildActivity(MainActivityV2.class).setup();
        idle(100);
        db.endTransaction();
        // The page view exists only once the tabs were built from the list stored after the
        // transaction ended.
        waitFor(() -> screen.get().findViewById(R.id.web_view) != null);
        assertEquals(backend().url() + "/page/home", shadowOf(shownPage(screen.get())).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageThenAsksToPressAgain() throws Exception {
        MainActivityV2 activity = startApp();
        WebView home = shownPage(activity);
        home.loadUrl(backend().url() + "/page/next");
        // When the page has history, the back key goes back once in the page and is consumed.
        // Without history, the key is still consumed and shows the press-again toast.
        shadowOf(home).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(home).getGoBackInvocations());
        shadowOf(home).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(activity.getString(R.string.press_again_2exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheModeFollowsThePage() throws Exception {
        MainActivityV2 activity = startApp();
        WebView home = shownPage(activity);
        // setCacheMode 0 selects LOAD_NO_CACHE and 1 selects LOAD_DEFAULT; repeating 1 keeps the
        // default. idle runs the main looper briefly before each check.
        h5CallApp(home, "{\"type\":\"2\",\"command\":\"setCacheMode\",\"idflag\":\"c\",\"data\":{\"setCacheMode\":0}}");
        idle(10);
        assertEquals(WebSettings.LOAD_NO_CACHE, home.getSettings().getCacheMode());
        h5CallApp(home, "{\"type\":\"2\",\"command\":\"setCacheMode\",\"idflag\":\"c\",\"data\":{\"setCacheMode\":1}}");
        idle(10);
        assertEquals(WebSettings.LOAD_DEFAULT, home.getSettings().getCacheMode());
        h5CallApp(home, "{\"type\":\"2\",\"command\":\"setCacheMode\",\"idflag\":\"c\",\"data\":{\"setCacheMode\":1}}");
        idle(10);
        assertEquals(WebSettings.LOAD_DEFAULT, home.getSettings().getCacheMode());
        // The page allows mixed content in compatibility mode after these commands.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, home.getSettings().getMixedContentMode());
    }
}
