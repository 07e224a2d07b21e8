package com.eltefen.h5.app;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.eltefen.h5.app.h5.X5WebView;
import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.http.WeatherRetrofit;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.StandInBackend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, against the stand-in backend, and plays the page's side of the bridge.
 */
public final class AppTestSupport {

    private static StandInBackend backend;

    /** The stand-in backend, started once; the app's service addresses point at it. */
    public static synchronized StandInBackend backend() throws Exception {
        if (backend == null) {
            backend = StandInBackend.start(0);
            // Set before any Retrofit getInstance, because those singletons read the address only
            // when they are created. The trailing '/' is required for a Retrofit base url.
            Constants.BASE_SYSTEM_URL = backend.url() + "/";
            WeatherRetrofit.BASE_URL = backend.url() + "/";
        }
        return backend;
    }

    /** Opens the app twice, as a user would: the first start stores the tabs, the second shows them. */
    public static MainActivityV2 startApp() throws Exception {
        return startApp(MainActivityV2.class);
    }

    /** The same with the given launch screen (e.g. the older MainActivity); the first one is left (paused) before the second opens. */
    public static <T extends FragmentActivity> T startApp(Class<T> screen) throws Exception {
        backend();
        ActivityController<T> first = Robolectric.buildActivity(screen).setup();
        // The second start must find the first start's tabs stored.
        waitFor(() -> tabListsStored() == 1);
        // Only the second activity stays resumed.
        first.pause().stop();
        // the second start's own list is stored only after its views were built from the stored one,
        // not between its delete and its saves
        SQLiteDatabase db = litePalDatabase();
        db.beginTransaction();
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Lets the second start build its views while the transaction still holds back its save.
        idle(100);
        db.setTransactionSuccessful();
        db.endTransaction();
        // Count 2 means both starts have logged, so the second list is stored too.
        waitFor(() -> tabListsStored() == 2);
        return activity;
    }

    /** How many tab lists the starts have stored: each start logs "getTabsInfo finished" once it has. */
    private static long tabListsStored() {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("getTabsInfo finished")).count();
    }

    /** The WebView of the page that is shown now (for an X5WebView, the system WebView it falls back to). */
    public static WebView shownPage(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The first fragment that has a view and is not hidden wins. If its view has no
            // R.id.web_view, null passes the cast and is returned.
            if (fragment != null && fragment.getView() != null && !fragment.isHidden()) {
                View web = fragment.getView().findViewById(R.id.web_view);
                return (WebView) (web instanceof X5WebView ? ((X5WebView) web).getView() : web);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** What a page does: androidJSBridge.H5CallApp(json) (BaseH5FragmentV2's bridge or X5WebView's). */
    public static void h5CallApp(WebView page, String json) {
        Object bridge = shadowOf(page).getJavascriptInterface("androidJSBridge");
        try {
            Method method = bridge.getClass().getMethod("H5CallApp", String.class);
            // The bridge's class may not be public. setAccessible lets invoke reach its public
            // method anyway.
            method.setAccessible(true);
            method.invoke(bridge, json);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** LitePal's open database, e.g. to hold a transaction so that a tab list is stored only once it ends. */
    public static SQLiteDatabase litePalDatabase() throws Exception {
        // Reads LitePal's private static field by name. A rename shows up here as
        // NoSuchFieldException.
        Field store = LitePal.class.getDeclaredField("database");
        store.setAccessible(true);
        return (SQLiteDatabase) store.get(null);
    }

    /** The argument of the last appCallH5(...) the app evaluated in the page, read as the page reads that JS string literal, or null. */
    public static String lastAppCallH5Text(WebView page) {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith("javascript:appCallH5(")) {
            return null;
        }
        // Drops the prefix and the closing ')' and decodes the quoted literal as a JSON string.
        // For example, javascript:appCallH5("{\"a\":1}") gives {"a":1}.
        return new Gson().fromJson(js.substring("javascript:appCallH5(".length(), js.length() - 1), String.class);
    }

    /** The last appCallH5(json) the app evaluated in the page, parsed as the page parses it, or null. */
    public static JSONObject lastAppCallH5(WebView page) throws Exception {
        String json = lastAppCallH5Text(page);
        return json == null ? null : new JSONObject(json);
    }

    /** Waits for the app's next appCallH5 with this idflag. */
    public static JSONObject awaitAppCallH5(WebView page, String idflag) throws Exception {
        // One-element array, so the lambda can hand the matching call back out.
        JSONObject[] call = new JSONObject[1];
        waitFor(() -> {
            try {
                call[0] = lastAppCallH5(page);
                // Only the last evaluated call is checked, so a match that another call overtakes
                // before the next check is missed.
                return call[0] != null && idflag.equals(call[0].optString("idflag"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return call[0];
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give 10 s of looper time plus at least 10 s of real sleep. The sleep
        // is for work done off the main thread, such as HTTP and MQTT callbacks.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle(20);
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public static void idle(long millis) {
        // Moves the paused looper's clock forward, so messages due within millis run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
