/*
 * Drives the page's gps bridge command against the backend that AppTestSupport starts, under
 * Robolectric. The page calls H5CallApp, the test grants location permissions and hands the
 * activity the permission result, and a simulated fix reaches the app. The app then answers with
 * an appCallH5 tagged getCity, whose fields are checked. The cases cover MainActivityV2, the older
 * MainActivity, location switched off, locating at start, and a geocoder that fails once.
 */
package com.eltefen.h5.app;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.eltefen.h5.app.ui.MainActivity;
import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.utils.Constants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import backend.StandInBackend;

import static com.eltefen.h5.app.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The page's gps command, and MainActivity's own location at start. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        // addressComponent is static on H5Application and outlives a test. Clearing it stops the
        // wait in olderMainActivityLocatesAtStart from passing on an earlier test's address.
        H5Application.addressComponent = null;
        backend();
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // Both providers start enabled so the app takes the locating path;
        // gpsWithLocationOffAnswersMinusOne switches them off again.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Delivers one network-provider fix to the listeners registered on the shadow manager. It
     * therefore reaches the app only after the app has asked for updates, which is why tests grant
     * the permission before calling fix.
     */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        locations.simulateLocation(location);
    }

    @Test
    public void gpsLocatesOnRequestThenAnswersFromCache() throws Exception {
        MainActivityV2 activity = startApp();
        WebView page = shownPage(activity);
        h5CallApp(page, "{\"type\":\"2\",\"command\":\"gps\",\"idflag\":\"g\",\"data\":{}}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Grant result 0 is PackageManager.PERMISSION_GRANTED. The request code must match the one
        // the activity asked with, or the activity ignores the result.
        activity.onRequestPermissionsResult(Constants.COARSE_LOCATION_CODE, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        fix(31.25, 121.48);
        // code 0 marks a located answer. The address fields below come from the backend's reply to
        // the geocoder request made for this fix.
        JSONObject data = awaitAppCallH5(page, "getCity").getJSONObject("data");
        assertEquals(0, data.getInt("code"));
        JSONObject city = data.getJSONObject("data");
        assertEquals("上海市", city.getString("city"));
        assertEquals("黄浦区", city.getString("district"));
        assertEquals("人民大道", city.getString("street"));
        assertEquals("北", city.getString("direction"));
        assertEquals(121.48, city.getDouble("longitude"), 1e-9);

        // Clearing the last evaluated script stops the first getCity answer from satisfying the
        // next wait. No new fix is fed, so the second answer must come from the location kept from
        // the first request.
        page.evaluateJavascript("", null);
        h5CallApp(page, "{\"type\":\"2\",\"command\":\"gps\",\"idflag\":\"g\",\"data\":{}}");
        city = awaitAppCallH5(page, "getCity").getJSONObject("data").getJSONObject("data");
        assertEquals("上海市", city.getString("province"));
        assertEquals(31.25, city.getDouble("latitude"), 1e-9);
    }

    @Test
    public void gpsWithLocationOffAnswersMinusOne() throws Exception {
        // With both providers off, no grant or fix is needed: the answer carries code -1 and the
        // message checked below.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        WebView page = shownPage(startApp());
        h5CallApp(page, "{\"type\":\"2\",\"command\":\"gps\",\"idflag\":\"g\",\"data\":{}}");
        JSONObject data = awaitAppCallH5(page, "getCity").getJSONObject("data");
        assertEquals(-1, data.getInt("code"));
        assertEquals("手机系统定位未开启", data.getString("message"));
    }

    @Test
    public void olderPairAnswersGpsAfterTheGrant() throws Exception {
        MainActivity activity = startApp(MainActivity.class);
        WebView page = shownPage(activity);
        h5CallApp(page, "{\"type\":\"2\",\"command\":\"gps\",\"idflag\":\"g\",\"data\":{}}");
        // Waits until h5MessageTool reports no received messages, so the permission result arrives
        // only after the gps command was taken up.
        waitFor(() -> H5Application.h5MessageTool.getReceiveMsgCount() == 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(Constants.COARSE_LOCATION_CODE, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        fix(31.25, 121.48);
        assertEquals("上海市", awaitAppCallH5(page, "getCity").getJSONObject("data").getJSONObject("data").getString("city"));
    }

    @Test
    public void olderMainActivityLocatesAtStart() throws Exception {
        // Permissions are granted before the activity is built, so it can start locating during
        // setup without any page command.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SQLiteDatabase db = litePalDatabase();
        db.beginTransaction(); // first start: the tab list is stored only after the views were built
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        db.endTransaction();
        fix(39.91, 116.40);
        // The address and lat are static fields on H5Application, filled from the fix at 39.91,
        // 116.40 and its geocoded reply.
        waitFor(() -> H5Application.addressComponent != null);
        assertEquals("北京市", H5Application.addressComponent.city);
        assertEquals(39.91, H5Application.lat, 1e-9);
        // the tabs are built once the list is stored
        waitFor(() -> screen.get().findViewById(R.id.web_view) != null);
        assertEquals(backend().url() + "/page/home", shadowOf(shownPage(screen.get())).getLastLoadedUrl());
    }

    @Test
    public void olderPageGpsOutlivesAFailingGeocoder() throws Exception {
        WebView page = shownPage(startApp(MainActivity.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        StandInBackend backend = backend();
        // The loop below waits for this counter to reach 0, which happens once the backend has
        // sent its failing answer.
        backend.geocoderFailures = 1;
        // off the device Retrofit calls back on its own thread and only prints what the callback throws
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            for (int i = 0; i < 2; i++) { // the first lookup gets HTTP 500, the second an address
                h5CallApp(page, "{\"type\":\"2\",\"command\":\"gps\",\"idflag\":\"g\",\"data\":{}}");
                idle(100);
                fix(31.25, 121.48);
                waitFor(() -> backend.geocoderFailures == 0);
            }
            assertEquals("上海市", awaitAppCallH5(page, "getCity").getJSONObject("data").getJSONObject("data").getString("city"));
        } finally {
            System.setErr(stderr);
        }
        // The captured text is the assertion message, so any stack trace a callback printed shows
        // up in the failure.
        assertFalse(err.toString(), err.toString().contains("NullPointerException"));
    }
}
