/*
 * Runs the app's MQTT bridge against a local mosquitto process, with a Paho client publishing and
 * subscribing as the device. Each test starts the broker in startBroker and, in stop, resets
 * EventBus, releases the app's MQTT manager and kills the broker. The page sends type 4 commands
 * with connection details or payloads through h5CallApp. Answers are read back as appCallH5
 * scripts tagged mqttQuery, getMqttInfo or showPhoto.
 */
package com.eltefen.h5.app;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.eltefen.h5.app.services.mqtt.MqttManager;
import com.eltefen.h5.app.services.mqtt.MqttManagerV2;
import com.eltefen.h5.app.ui.MainActivityV2;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.eltefen.h5.app.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One and several devices over MQTT, against a mosquitto of our own on 127.0.0.1; a Paho client plays the device. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {

    private Process broker;
    private int port;

    @Before
    public void startBroker() throws Exception {
        // JUnit creates a new instance for each test, so the port is chosen once per test. It is
        // kept when lostConnectionIsMadeAgain restarts the broker, so the app reconnects to the
        // same address. Binding port 0 and closing the socket yields a free port.
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        // Discarding the merged output keeps the broker's pipe from filling up and stalling it.
        broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", "" + port)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect every 50 ms until the broker listens. The 102nd failed try, after about
        // 5 s, rethrows the last error.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stop() throws Exception {
        freshBus();
        MqttManager.release();
        broker.destroy();
        broker.waitFor();
    }

    /** Earlier tests' pages and startApp's first start stay on the bus: a fresh bus that only the page under test hears (ImageHexTool keeps one frame for all). */
    private static void freshBus() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // Clearing the static defaultInstance makes the next EventBus.getDefault() build a new
        // bus.
        bus.set(null, null);
    }

    private MainActivityV2 activity;

    private WebView start() throws Exception {
        activity = startApp();
        WebView page = shownPage(activity);
        freshBus();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f != null && f.getView() != null && f.getView().findViewById(R.id.web_view) == page) EventBus.getDefault().register(f);
        return page;
    }

    private static void call(WebView page, String json) {
        // Single quotes in the test JSON become double quotes, so these payloads cannot carry a
        // literal apostrophe.
        h5CallApp(page, json.replace('\'', '"'));
    }

    private static String js(WebView page) {
        // String.valueOf turns a missing call into "null", so callers can use contains without a
        // null check.
        return String.valueOf(lastAppCallH5Text(page));
    }

    private String mqttInfo() {
        return "'mqtt_info':{'mqtt_server':'127.0.0.1','mqtt_port':'" + port + "','mqtt_user':'u','mqtt_pw':'p'}";
    }

    private MqttClient device() throws Exception {
        // A nanoTime suffix gives each device client its own id, since a broker drops a connected
        // client when another connects with the same id. MemoryPersistence writes no files.
        MqttClient d = new MqttClient("tcp://127.0.0.1:" + port, "device" + System.nanoTime(), new MemoryPersistence());
        d.connect();
        return d;
    }

    private WebView connectOne() throws Exception {
        WebView page = start();
        // After this, the app is expected to publish on app1/json and to hear dev1/json and
        // dev1/image. The mqttQuery answer is taken as the sign that the connection is ready.
        call(page, "{'type':'4','command':'mqttInfo2App','idflag':'c','data':{'deviceDetail':"
                + "{'user_topic':'app1/cli','user_send_topic':'dev1/cli'," + mqttInfo() + "}}}");
        awaitAppCallH5(page, "mqttQuery");
        return page;
    }

    /** The device sends a PNG in sub-frames (15-byte header, see ImageHexTool) in this order; the page must show it whole. */
    private static void photo(MqttClient d, WebView page, int... order) throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_close.png"));
        int n = order.length;
        for (int sub : order) {
            // Splits the PNG into n slices by integer division, so the slices join without gaps.
            // For a 1000-byte file with n = 4, sub 3 covers bytes 500 to 750, giving a 265-byte
            // frame.
            int from = png.length * (sub - 1) / n, to = png.length * sub / n;
            byte[] frame = new byte[15 + to - from];
            // Byte 9 carries the count and byte 10 the 1-based index of this sub-frame. The header
            // bytes other than 8, 9 and 10 stay 0.
            frame[8] = 7;
            frame[9] = (byte) n;
            frame[10] = (byte) sub;
            System.arraycopy(png, from, frame, 15, to - from);
            d.publish("dev1/image", frame, 0, false);
        }
        // The page must receive the whole file, rejoined in index order, as a base64 PNG data URL.
        JSONObject shown = awaitAppCallH5(page, "showPhoto").getJSONObject("data").getJSONObject("data");
        assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(png), shown.getString("image"));
    }

    @Test
    public void oneDevice() throws Exception {
        WebView page = connectOne();
        MqttClient d = device();
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        d.subscribe("app1/json", (topic, m) -> got.add(new String(m.getPayload())));
        call(page, "{'type':'4','command':'mqtt','idflag':'q','data':{'info':'AA01'}}");
        // poll returns null if nothing arrives within 10 s, which fails the comparison.
        assertEquals("AA01", got.poll(10, TimeUnit.SECONDS));

        d.publish("dev1/json", "{\"t\":21}".getBytes(), 0, false);
        JSONObject info = awaitAppCallH5(page, "getMqttInfo").getJSONObject("data");
        assertEquals("dev1/json", info.getString("topic"));
        assertEquals("{\"t\":21}", info.getString("data"));
        photo(d, page, 1, 2);

        // An isShowMenu show is expected to end the MQTT connection.
        call(page, "{'type':'1','command':'show','idflag':'isShowMenu'}");
        waitFor(() -> !MqttManagerV2.client.isConnected());
    }

    /** Another tab's page, now hidden, hears the bus too: only the shown page joins the sub-frames. */
    @Test
    public void subFramesOutOfOrderWithAnotherTabOpened() throws Exception {
        WebView page = connectOne();
        activity.findViewById(R.id.rl_tab02).performClick();
        idle(100);
        activity.findViewById(R.id.rl_tab01).performClick();
        idle(100);
        // The order 1, 3, 2, 4 checks that sub-frames are rejoined by index rather than by
        // arrival.
        photo(device(), page, 1, 3, 2, 4);
    }

    @Test
    public void lostConnectionIsMadeAgain() throws Exception {
        WebView page = connectOne();
        broker.destroy();
        broker.waitFor();
        waitFor(() -> !MqttManagerV2.client.isConnected());
        startBroker();
        // retained: the app hears it only once it has connected and subscribed again
        device().publish("dev1/json", "[2]".getBytes(), 0, true);
        waitFor(() -> {
            // Each check advances the main looper by 10 s, so delayed work posted there can run
            // while the app reconnects.
            idle(10000);
            return js(page).contains("getMqttInfo");
        });
    }

    /** The four-argument creatConnect stores no topics: publish still sends, release disconnects. */
    @Test
    public void connectWithoutTopics() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        device().subscribe("devB/in", (topic, m) -> got.add(new String(m.getPayload())));
        MqttManagerV2 mqtt = MqttManagerV2.getInstance();
        assertTrue(mqtt.creatConnect("tcp://127.0.0.1:" + port, "u", "p", "app" + System.nanoTime()));
        assertTrue(mqtt.publish("devB/in", "ON".getBytes()));
        assertEquals("ON", got.poll(10, TimeUnit.SECONDS));
        assertFalse(mqtt.subscribe());
        MqttManagerV2.release();
        assertFalse(MqttManagerV2.client.isConnected());
    }

    @Test
    public void severalDevices() throws Exception {
        WebView page = start();
        call(page, "{'type':'4','command':'mqttInfo2AppMultiDevices','idflag':'c','data':{'deviceDetail':["
                + "{'user_send_topic':'devA/cli'," + mqttInfo() + "},{'user_send_topic':'devB/cli'," + mqttInfo() + "}]}}");
        awaitAppCallH5(page, "mqttQuery");
        MqttClient d = device();
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        d.subscribe("devB/in", (topic, m) -> got.add(new String(m.getPayload())));
        // mqttMultiDevices publishes info to the topic the page names, here devB/in.
        call(page, "{'type':'4','command':'mqttMultiDevices','idflag':'q','data':{'topic':'devB/in','info':'ON'}}");
        assertEquals("ON", got.poll(10, TimeUnit.SECONDS));
        // Each device's json topic reaches the page and is reported with its own topic name.
        for (String topic : new String[]{"devA/json", "devB/json"}) {
            d.publish(topic, "[1]".getBytes(), 0, false);
            waitFor(() -> js(page).contains("\"topic\":\"" + topic + "\""));
        }
    }
}
