/*
 * Starts MainActivityV2 and drives the commands of its shown page through h5CallApp, then reads
 * the answers through answer(), which also checks that each one is an httpCallback. The open()
 * method fills the activity and page fields that call() and answer() use, so every test calls it
 * before sending commands. Side effects that are not answers are read from Robolectric shadows:
 * started intents, requested permissions, dialogs, toasts and the LitePal database. The http,
 * upload and page loads go to the backend from AppTestSupport.
 */
package com.eltefen.h5.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.eltefen.h5.app.models.UserBean;
import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.ui.system.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.eltefen.h5.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Page commands through androidJSBridge.H5CallApp from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    /**
     * A mask of both flags, so that "flags & CLEARED_TASK == CLEARED_TASK" holds only when the new
     * task and clear task flags are both set, whatever other flags there are.
     */
    private static final int CLEARED_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    private MainActivityV2 activity;
    private WebView page;

    private void open() throws Exception {
        activity = startApp();
        page = shownPage(activity);
    }

    /**
     * The data argument is put in as raw JSON and is not quoted, so callers pass an object literal
     * such as "{}".
     */
    private void call(String type, String command, String idflag, String data) {
        h5CallApp(page, "{\"type\":\"" + type + "\",\"command\":\"" + command + "\",\"idflag\":\"" + idflag + "\",\"data\":" + data + "}");
    }

    /**
     * Answers are nested twice under data, and this returns the inner object.
     */
    private JSONObject answer(String idflag) throws Exception {
        JSONObject call = awaitAppCallH5(page, idflag);
        assertEquals("httpCallback", call.getString("action"));
        return call.getJSONObject("data").getJSONObject("data");
    }

    private static void storeUser(String auth) {
        UserBean user = new UserBean();
        user.auth = auth;
        user.save();
    }

    @Test
    public void httpGetAndPostCarryHeadersAndAnswerTheServersJson() throws Exception {
        // The user has to exist before open() so that the first request carries token-1.
        storeUser("token-1");
        open();
        String echo = backend().url() + "/api/echo";
        call("4", "http", "g", "{\"url\":\"" + echo + "\",\"method\":\"get\",\"param\":{\"q\":\"a b\"}}");
        // The loading dialog is already showing right after the command is sent, before any answer
        // arrives, and it is closed once the answer is in.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        JSONObject got = answer("g");
        assertEquals("GET a b token-1 zh", got.getString("method") + " " + got.getJSONObject("query").getString("q")
                + " " + got.getString("auth") + " " + got.getString("language"));
        waitFor(() -> !loading.isShowing());

        h5CallApp(page, "{\"type\":\"4\",\"command\":\"http\",\"idflag\":\"p\",\"isShowLoading\":\"0\",\"data\":{\"url\":\""
                + echo + "\",\"method\":\"post\",\"param\":{\"ids\":[\"1\",\"2\"],\"n\":3,\"o\":{\"k\":[1]}}}}");
        got = answer("p");
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertEquals("POST", got.getString("method"));
        // The POST body keeps its types: a string array, a number and a nested object all come
        // back with the same JSON text.
        assertEquals("[\"1\",\"2\"]", got.getJSONObject("body").getJSONArray("ids").toString());
        assertEquals(3, got.getJSONObject("body").getInt("n"));
        assertEquals("{\"k\":[1]}", got.getJSONObject("body").getJSONObject("o").toString());
        assertEquals("token-1", got.getString("auth"));
        // another host gets no auth; quote, backslash and newline reach the page intact
        call("4", "http", "l", "{\"url\":\"" + echo.replace("127.0.0.1", "localhost") + "\",\"method\":\"get\",\"param\":{\"q\":\"say \\\"hi\\\" \\\\ a\\nb\"}}");
        got = answer("l");
        assertEquals("say \"hi\" \\ a\nb", got.getJSONObject("query").getString("q"));
        assertTrue(got.isNull("auth"));

        // With no active network, the command ends in the net_error toast.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        call("4", "http", "off", "{\"url\":\"" + echo + "\",\"method\":\"get\",\"param\":{}}");
        assertEquals(activity.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedDataIsAnsweredAndALanguageRestartsTheApp() throws Exception {
        open();
        // Saving a language makes the app restart MainActivityV2 in a cleared task, while the note
        // is stored as given.
        call("2", "setSaveData", "s", "{\"note\":\"say \\\"hi\\\"\",\"language\":\"en\"}");
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityV2.class.getName(), restart.getComponent().getClassName());
        assertEquals(CLEARED_TASK, restart.getFlags() & CLEARED_TASK);
        // The empty values in getSaveData are filled with the saved note and language, which shows
        // that the language was stored as well as acted on.
        call("2", "getSaveData", "r", "{\"note\":\"\",\"language\":\"\"}");
        JSONObject got = answer("r");
        assertEquals("say \"hi\"", got.getString("note"));
        assertEquals("en", got.getString("language"));
    }

    /** The gallery: answers the picked picture's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the pick result is sent, and read back by query.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row has one value, so it only fits a projection with exactly one column.
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void writePicture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 1200 by 900 PNG, wider than what the app leaves after shrinking, so the width
            // check in assertUploaded can tell the two apart.
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Uploaded: the stand-in got the shrunk picture (1200 px wide before) that the app saved as test.jpg. */
    private void assertUploaded(String idflag) throws Exception {
        JSONObject got = answer(idflag);
        File shrunk = new File(Environment.getExternalStorageDirectory(), "test.jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size into options and does not decode the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shrunk.getPath(), options);
        assertTrue(options.outWidth > 0 && options.outWidth < 1200);
        // The server must report the name test.jpg and a size equal to the saved file's length,
        // which ties the upload to that file.
        assertEquals("test.jpg " + shrunk.length(), got.getString("name") + " " + got.getLong("size"));
    }

    @Test
    public void picturesFromAlbumAndCameraAreShrunkAndUploaded() throws Exception {
        open();
        // Both permissions are granted first, so the commands start their pickers at once without
        // asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String upload = "{\"url\":\"" + backend().url() + "/api/upload\"}";
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.path = new File(activity.getCacheDir(), "album.png").getPath();
        writePicture(new File(Gallery.path));
        call("2", "imageFromAlbum", "a", upload);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertUploaded("a");

        // The camera path gets no data in its result; the picture is written to test.jpg in
        // external storage before the result is sent, and that file is what gets shrunk and
        // uploaded.
        call("2", "imageFromCamera", "c", upload);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        writePicture(new File(Environment.getExternalStorageDirectory(), "test.jpg"));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertUploaded("c");
    }

    @Test
    public void ringUpAsksForCallPhoneThenCalls() throws Exception {
        open();
        call("2", "ringUp", "r", "{\"phone\":\"10086\"}");
        // Without CALL_PHONE the command only requests it; the call starts once the granted result
        // reaches onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:10086", dial.getAction() + " " + dial.getDataString());
    }

    @Test
    public void jdOpensTheShopAppOrItsMarketPage() throws Exception {
        open();
        call("1", "jd", "jd", "{\"shopId\":\"1000\"}");
        // With the shop app's package not installed, the command opens its market details page
        // instead.
        assertEquals("market://details?id=com.jingdong.app.mall", shadowOf(activity).getNextStartedActivity().getDataString());
        PackageInfo jd = new PackageInfo();
        jd.packageName = "com.jingdong.app.mall";
        shadowOf(activity.getPackageManager()).installPackage(jd);
        call("1", "jd", "jd", "{\"shopId\":\"1000\"}");
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // Once the package is installed, a view intent with the app's own scheme is started, and
        // its params carry the shopId from the page.
        assertTrue(shop.getDataString(), shop.getDataString().startsWith("openApp.jdMobile://virtual?params=") && shop.getDataString().contains("\"shopId\":\"1000\""));
    }

    @Test
    public void logoutDeletesTheUserAndOpensTheLoginPage() throws Exception {
        storeUser("token-1");
        open();
        call("1", "logout", "logout", "{}");
        // The user row is gone at once after the call, without waiting.
        assertTrue(LitePal.findAll(UserBean.class).isEmpty());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(CLEARED_TASK, login.getFlags() & CLEARED_TASK);
        // The login intent is used to build LoginActivity, which must load the backend's login
        // page.
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(backend().url() + "/page/login", shadowOf(shownPage(loginActivity)).getLastLoadedUrl());
    }
}
