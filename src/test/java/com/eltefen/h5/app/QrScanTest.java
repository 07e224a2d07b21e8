/*
 * Sends the page's qrcode command from MainActivityV2, runs ScannerActivityV2 with the intent that
 * the app started, and feeds it one camera preview frame. When a QR code is drawn into the frame,
 * the scanner's result is passed back to MainActivityV2, and the page must get the decoded text
 * under idflag q1. A blank frame must leave the scanner running.
 */
package com.eltefen.h5.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.webkit.WebView;

import com.eltefen.h5.app.ui.MainActivityV2;
import com.eltefen.h5.app.ui.pages.ScannerActivityV2;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    private static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The page asks for a scan; returns the intent the app started. */
    private static Intent askScan(MainActivityV2 main, boolean held) {
        if (held) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        }
        AppTestSupport.h5CallApp(AppTestSupport.shownPage(main), "{\"type\":\"2\",\"command\":\"qrcode\",\"idflag\":\"q1\",\"data\":{}}");
        // The idle lets the command be handled before the permission request or the started
        // activity is read.
        AppTestSupport.idle(100);
        if (!held) {
            // Without the permissions, the command asks with request code 5, and a granted result
            // for that code then starts the scanner.
            assertEquals(5, shadowOf(main).getLastRequestedPermission().requestCode);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
            main.onRequestPermissionsResult(5, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Runs the scanner and feeds it one preview frame (NV21), black where the code is dark. */
    private static ScannerActivityV2 scan(Intent intent, BitMatrix code) {
        // Gives Robolectric a camera 0 so that the scanner can open one during setup.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ScannerActivityV2 scanner = Robolectric.buildActivity(ScannerActivityV2.class, intent).setup().get();
        // The private camera field is read by reflection to get the preview size and to send the
        // frame.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is width*height luma bytes plus half as many chroma bytes, so a 640x480
        // preview takes 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 255 makes the whole frame white, and only the luma bytes of dark modules are set to 0.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; code != null && y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // The code is drawn at 100 pixels from the left and 60 from the top, so a
                    // 300x300 code needs a preview at least 400 wide and 360 high.
                    frame[(y + 60) * size.width + x + 100] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        return scanner;
    }

    @Test
    public void scannedCodeReachesPage() throws Exception {
        MainActivityV2 main = AppTestSupport.startApp();
        Intent request = askScan(main, false);
        // The UTF-8 hint lets the non-ASCII text be encoded, and it must decode to the same
        // string.
        ScannerActivityV2 scanner = scan(request, new QRCodeWriter().encode("设备-42 abc", BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scanner's result intent is passed on by hand, as Robolectric does not deliver it
        // between the two activities.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        WebView page = AppTestSupport.shownPage(main);
        JSONObject call = AppTestSupport.awaitAppCallH5(page, "q1");
        assertEquals("httpCallback", call.getString("action"));
        assertEquals("设备-42 abc", call.getJSONObject("data").getJSONObject("data").getString("qrcode"));
    }

    @Test
    public void frameWithoutCodeGivesNoResult() throws Exception {
        ScannerActivityV2 scanner = scan(askScan(AppTestSupport.startApp(), true), null);
        // With no code found, the scanner does not finish and stays on the frame.
        assertFalse(scanner.isFinishing());
    }
}
