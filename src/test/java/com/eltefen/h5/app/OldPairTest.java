/*
 * Runs the older MainActivity under Robolectric and checks that page commands sent with h5CallApp
 * are handled and answered back to the page by idflag. Each command is a JSON string whose type,
 * command and idflag select the handler, and the payload of an answer sits under data.data.
 * Handling goes through a message queue, so every effect is awaited with waitFor or awaitAppCallH5
 * rather than checked right after the call.
 */
package com.eltefen.h5.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.eltefen.h5.app.models.UserBean;
import com.eltefen.h5.app.ui.MainActivity;
import com.eltefen.h5.app.ui.system.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static com.eltefen.h5.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The older MainActivity + BaseH5Fragment, the page's messages going through X5WebView's bridge and H5Application.h5MessageTool. */
@RunWith(RobolectricTestRunner.class)
public class OldPairTest {

    @Test
    public void pageCommandsReachTheOlderPairThroughTheMessageQueue() throws Exception {
        UserBean user = new UserBean();
        user.auth = "token-1";
        // The user is saved before the activity starts, and the echo below expects its auth value
        // back.
        user.save();
        MainActivity activity = startApp(MainActivity.class);
        WebView page = shownPage(activity);
        // Type 4 with command http makes the app fetch the echo endpoint, and param q becomes the
        // query of the GET.
        h5CallApp(page, "{\"type\":\"4\",\"command\":\"http\",\"idflag\":\"g\",\"data\":{\"url\":\"" + backend().url()
                + "/api/echo\",\"method\":\"get\",\"param\":{\"q\":\"1\"}}}");
        JSONObject got = awaitAppCallH5(page, "g").getJSONObject("data").getJSONObject("data");
        // The expected "GET 1 token-1 zh" joins the method, q=1, the saved user's auth and the
        // language value that the echo received.
        assertEquals("GET 1 token-1 zh", got.getString("method") + " " + got.getJSONObject("query").getString("q")
                + " " + got.getString("auth") + " " + got.getString("language"));

        h5CallApp(page, "{\"type\":\"2\",\"command\":\"setSaveData\",\"idflag\":\"s\",\"data\":{\"note\":\"kept\"}}");
        // getSaveData names the key note with an empty value and expects it filled with what
        // setSaveData kept.
        h5CallApp(page, "{\"type\":\"2\",\"command\":\"getSaveData\",\"idflag\":\"r\",\"data\":{\"note\":\"\"}}");
        assertEquals("kept", awaitAppCallH5(page, "r").getJSONObject("data").getJSONObject("data").getString("note"));

        // Command hide under idflag isShowMenu hides the bottom bar, which is polled for because
        // the handling happens later on the queue.
        h5CallApp(page, "{\"type\":\"1\",\"command\":\"hide\",\"idflag\":\"isShowMenu\"}");
        waitFor(() -> activity.findViewById(R.id.bottom_bar).getVisibility() == View.GONE);
        // tab2 swaps in another WebView, which loads the backend's device page.
        h5CallApp(page, "{\"type\":\"1\",\"command\":\"tab2\",\"idflag\":\"switchHomeTab\"}");
        waitFor(() -> shownPage(activity) != page);
        WebView device = shownPage(activity);
        assertEquals(backend().url() + "/page/device", shadowOf(device).getLastLoadedUrl());
        h5CallApp(device, "{\"type\":\"1\",\"command\":\"tab5\",\"idflag\":\"switchHomeTab\"}");
        waitFor(() -> shownPage(activity) == page); // three tabs: no tab five, tab 1

        // Logout is sent from the device page even though the first tab is shown again, and it
        // still clears the saved user and starts LoginActivity.
        h5CallApp(device, "{\"type\":\"1\",\"command\":\"logout\",\"idflag\":\"logout\"}");
        waitFor(() -> LitePal.findAll(UserBean.class).isEmpty());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void answersWithQuotesReachTheShownTabAfterAResume() throws Exception {
        MainActivity activity = startApp(MainActivity.class);
        WebView home = shownPage(activity);
        h5CallApp(home, "{\"type\":\"1\",\"command\":\"tab2\",\"idflag\":\"switchHomeTab\"}");
        waitFor(() -> shownPage(activity) != home);
        WebView page = shownPage(activity);
        // The pause and resume after the tab switch check that later answers still reach the page
        // shown now and not the first tab.
        getInstrumentation().callActivityOnPause(activity);
        getInstrumentation().callActivityOnResume(activity);
        // The quote, backslash and newline are escaped by JSONObject.quote for the command, and
        // they must come back unchanged.
        String note = "say \"hi\" \\ o/\nbye";
        h5CallApp(page, "{\"type\":\"2\",\"command\":\"setSaveData\",\"idflag\":\"s\",\"data\":{\"note\":" + JSONObject.quote(note) + "}}");
        // The idle lets setSaveData be handled before getSaveData reads the note back.
        idle(100);
        h5CallApp(page, "{\"type\":\"2\",\"command\":\"getSaveData\",\"idflag\":\"r\",\"data\":{\"note\":\"\"}}");
        assertEquals(note, awaitAppCallH5(page, "r").getJSONObject("data").getJSONObject("data").getString("note"));
        h5CallApp(page, "{\"type\":\"4\",\"command\":\"http\",\"idflag\":\"p\",\"data\":{\"url\":\"" + backend().url()
                + "/api/echo\",\"method\":\"post\",\"param\":{\"filter\":{\"a\":1}}}}");
        JSONObject body = awaitAppCallH5(page, "p").getJSONObject("data").getJSONObject("data").getJSONObject("body");
        assertEquals(1, body.getJSONObject("filter").getInt("a"));
    }

    @Test
    public void wifiResultBeforeAnyLocationReachesThePage() throws Exception {
        // With no location known yet, the answer must still arrive, with gps_city as an empty
        // string.
        H5Application.addressComponent = null;
        MainActivity activity = startApp(MainActivity.class);
        WebView page = shownPage(activity);
        // The loop runs once with a result that carries device_bssid and once with a null result
        // intent.
        for (Intent result : new Intent[]{new Intent().putExtra("device_bssid", "a0:20:a6:00:00:07"), null}) {
            page.evaluateJavascript("", null);
            h5CallApp(page, "{\"type\":\"2\",\"command\":\"wifi\",\"idflag\":\"w\",\"data\":{}}");
            idle(100);
            // The wifi command starts an activity for a result, and sending back RESULT_OK makes
            // the app send deviceSaveAddress to the page.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
            JSONObject data = awaitAppCallH5(page, "deviceSaveAddress").getJSONObject("data").getJSONObject("data");
            // optString with a null default shows that no device_bssid was sent for the null
            // result.
            assertEquals(result == null ? null : "a0:20:a6:00:00:07", data.optString("device_bssid", null));
            assertEquals("", data.getString("gps_city"));
        }
    }
}
