package com.eltefen.h5.app;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.eltefen.h5.app.h5.X5WebView;
import com.eltefen.h5.app.models.TabItem;
import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.utils.Constants;
import com.eltefen.h5.app.utils.http.WeatherRetrofit;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
        waitFor(() -> LitePal.findAll(TabItem.class).size() > 0);
        first.pause().stop();
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle(100);
        return activity;
    }

    /** The WebView of the page that is shown now (for an X5WebView, the system WebView it falls back to). */
    public static WebView shownPage(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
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
            method.setAccessible(true);
            method.invoke(bridge, json);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last appCallH5(json) the app evaluated in the page, or null. */
    public static JSONObject lastAppCallH5(WebView page) throws Exception {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        if (js != null && js.startsWith("javascript:appCallH5(\"")) { // a JS string literal: the page gets its value
            return new JSONObject((String) new JSONTokener(js.substring("javascript:appCallH5(".length(), js.length() - 1)).nextValue());
        }
        if (js == null || !js.startsWith("javascript:appCallH5('")) {
            return null;
        }
        return new JSONObject(js.substring("javascript:appCallH5('".length(), js.length() - "')".length()));
    }

    /** Waits for the app's next appCallH5 with this idflag. */
    public static JSONObject awaitAppCallH5(WebView page, String idflag) throws Exception {
        JSONObject[] call = new JSONObject[1];
        waitFor(() -> {
            try {
                call[0] = lastAppCallH5(page);
                return call[0] != null && idflag.equals(call[0].optString("idflag"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return call[0];
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
