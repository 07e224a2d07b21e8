/*
 * Tests the device Wi-Fi set-up screens, ConfigureNetAirKissActivity opened from the page's wifi
 * command and the older ConfigureNetActivity, against a StandInDevice on loopback UDP ports.
 * Before each test the Wi-Fi connection is set to SSID Home, the device is started on free ports,
 * and the screens' static address, port and timeout fields are pointed at it. Each test taps
 * start, fills the dialog and confirms, then waits for the screen to finish with the device's MAC
 * or to show its failed view. Failure cases move a port to one where nothing answers and shorten
 * the timeout.
 */
package com.eltefen.h5.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.eltefen.h5.app.esptouch.EsptouchTask;
import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.ui.pages.ConfigureNetActivity;
import com.eltefen.h5.app.ui.pages.ConfigureNetAirKissActivity;
import com.eltefen.h5.app.views.dialogs.ConfigWifiDialogV2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.util.Arrays;

import device.StandInDevice;

import static com.eltefen.h5.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** AirKiss set-up from the page's wifi, and the older ESPTouch screen, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigTest {

    private static final String MAC = "a0:20:a6:00:00:07";
    /**
     * A new one for each test, stopped in stopDevice so its ports are not held into the next test.
     */
    private StandInDevice device;

    @Before
    public void wifiAndDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network, so the screens see Wi-Fi as active.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Each chained assignment sets the screen's static port and passes the same number to the
        // device, so both sides use the same answer and listen ports.
        device = StandInDevice.start(0, ConfigureNetAirKissActivity.ANSWER_PORT = freePort(), 0, EsptouchTask.LISTEN_PORT = freePort(), MAC);
        ConfigureNetAirKissActivity.BROADCAST_ADDRESS = EsptouchTask.DEVICE_ADDRESS = "127.0.0.1";
        ConfigureNetAirKissActivity.BROADCAST_PORT = device.airKissPort();
        EsptouchTask.DEVICE_PORT = device.esptouchPort();
        // 8000 ms leaves the good runs time to get the device's answer, while the failure tests
        // cut it to 1000 ms.
        ConfigureNetAirKissActivity.TIMEOUT = EsptouchTask.TIMEOUT = 8000;
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    private static int freePort() throws Exception {
        // Binding to port 0 lets the system pick a free UDP port; the socket is closed and only
        // the number is kept.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Taps "start": the dialog that opens. */
    private static Dialog start(Activity screen) {
        screen.findViewById(R.id.btn_start_config).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm(Dialog dialog, String name, String password) {
        // A null name leaves the name field as the screen filled it in.
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.et_wifi_name)).setText(name);
        }
        ((EditText) dialog.findViewById(R.id.et_wifi_password)).setText(password);
        dialog.findViewById(R.id.tv_positive).performClick();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pageWifiSetsUpDeviceByAirKiss() throws Exception {
        MainActivityV2 main = startApp();
        WebView page = shownPage(main);
        // The wifi command starts ConfigureNetAirKissActivity for a result, and that screen is
        // built here from the started intent.
        h5CallApp(page, "{\"type\":\"2\",\"command\":\"wifi\",\"idflag\":\"x\",\"data\":{}}");
        idle(100);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ConfigureNetAirKissActivity screen = Robolectric.buildActivity(ConfigureNetAirKissActivity.class, started.intent).setup().get();
        Dialog dialog = start(screen);
        // The dialog is prefilled with the connected SSID.
        assertEquals("Home", ((EditText) dialog.findViewById(R.id.et_wifi_name)).getText().toString());
        confirm(dialog, "我的家", "pass 123");
        waitFor(screen::isFinishing);
        // The device records the received network as "name/password", so a non-ASCII name and a
        // password with a space must both come through intact.
        assertEquals("我的家/pass 123", device.lastNetwork);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(MAC, H5Application.device_bssid);
        // After a success the password is kept in the logMessage preferences under wifiPassword.
        assertEquals("pass 123", screen.getSharedPreferences("logMessage", 0).getString("wifiPassword", null));
        // Passing the result back to MainActivityV2 makes it send deviceSaveAddress to the page
        // with the MAC.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        JSONObject data = awaitAppCallH5(page, "deviceSaveAddress").getJSONObject("data").getJSONObject("data");
        assertEquals(MAC, data.getString("device_bssid"));
    }

    @Test
    public void airKissNeedsNameAndFailsWithoutDevice() throws Exception {
        ConfigureNetAirKissActivity screen = Robolectric.buildActivity(ConfigureNetAirKissActivity.class).setup().get();
        // A stored password is offered again in the next dialog.
        screen.getSharedPreferences("logMessage", 0).edit().putString("wifiPassword", "old").commit();
        Dialog dialog = start(screen);
        assertEquals("old", ((EditText) dialog.findViewById(R.id.et_wifi_password)).getText().toString());
        // An empty name is refused with the input_wifi_name toast and the dialog stays open.
        confirm(dialog, "", "old");
        assertEquals(screen.getString(R.string.input_wifi_name), ShadowToast.getTextOfLatestToast());
        ConfigWifiDialogV2 bare = new ConfigWifiDialogV2(screen, R.style.DialogTheme);
        // A dialog made outside the screen checks the same rule on its own: its listener fails the
        // test if the empty name ever gets through.
        bare.setDialogListener((name, password) -> fail());
        bare.show();
        // The reset clears the earlier toast, so the next assertion only passes if this dialog
        // shows its own toast.
        ShadowToast.reset();
        confirm(bare, "", "x");
        assertEquals(screen.getString(R.string.input_wifi_name), ShadowToast.getTextOfLatestToast());
        // Nothing listens on the new port, so no device answers and the set-up fails after 1000
        // ms.
        ConfigureNetAirKissActivity.BROADCAST_PORT = freePort();
        ConfigureNetAirKissActivity.TIMEOUT = 1000;
        confirm(dialog, "Home", "old");
        waitFor(() -> shown(screen, R.id.rl_body_failed));
        // A failed set-up removes the stored password.
        assertNull(screen.getSharedPreferences("logMessage", 0).getString("wifiPassword", null));
        screen.findViewById(R.id.btn_config_again).performClick();
        // Configuring again opens a new dialog rather than reusing the old one.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private ConfigureNetActivity olderScreen(boolean gps) {
        Application app = RuntimeEnvironment.getApplication();
        // The location and Wi-Fi change permissions are granted up front, and gps decides whether
        // the GPS provider counts as enabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        // a hidden network and one whose name is a prefix of the connected one come first
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("", "12:34:56:78:9a:00", "", -50, 2412),
                ShadowScanResult.newInstance("Hom", "12:34:56:78:9a:01", "", -50, 2412),
                ShadowScanResult.newInstance("Home", "12:34:56:78:9a:bc", "", -50, 2412)));
        return Robolectric.buildActivity(ConfigureNetActivity.class).setup().get();
    }

    @Test
    public void olderScreenSetsUpDeviceByEsptouch() throws Exception {
        ConfigureNetActivity screen = olderScreen(true);
        confirm(start(screen), null, "pw1");
        waitFor(screen::isFinishing);
        // The name field is left untouched, so the screen chose Home from the scan list even
        // though a hidden network and a prefix of it are listed first.
        assertEquals("Home/pw1", device.lastNetwork);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(MAC, shadowOf(screen).getResultIntent().getStringExtra("device_bssid"));
    }

    @Test
    public void olderScreenFailsWithoutDeviceAndRetries() throws Exception {
        ConfigureNetActivity screen = olderScreen(true);
        // Moving the device port leaves the older screen without an answer, which fails after 1000
        // ms.
        EsptouchTask.DEVICE_PORT = freePort();
        EsptouchTask.TIMEOUT = 1000;
        Dialog dialog = start(screen);
        confirm(dialog, null, "pw1");
        waitFor(() -> shown(screen, R.id.rl_body_failed));
        screen.findViewById(R.id.btn_config_again).performClick();
        // Trying again shows the body with rl_body_2config and a new dialog.
        assertTrue(shown(screen, R.id.rl_body_2config));
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void olderScreenBackFromGpsSettingsAndLeftWithoutPermission() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo home = wifi.getConnectionInfo();
        // The connection is blank while the screen starts, and with GPS off the screen shows its
        // alert dialog.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        ConfigureNetActivity screen = olderScreen(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Tapping the positive button starts an activity for a result, and the idle lets that
        // happen before Home is restored and the result is sent.
        idle(100);
        shadowOf(wifi).setConnectionInfo(home);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Even with a cancelled result, the dialog tip shows Home, so the screen reads the
        // connection again after coming back.
        assertEquals("当前连接WIFI：Home", ((TextView) start(screen).findViewById(R.id.dialog_tip)).getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A further screen is set up and destroyed after fine location is denied, and the test
        // only requires that this raises nothing.
        Robolectric.buildActivity(ConfigureNetActivity.class).setup().destroy();
    }
}
