/*
 * Scans codes with ZXing, either from the live preview of camera 0 or from a gallery image, and
 * finishes with the text in result_content. The camera opens in onResume and is released in
 * onPause. Preview starts once both the camera and the surface exist, tracked by hasSurface, in
 * whichever callback comes second. Each preview frame and each picked bitmap goes through decode,
 * which shares one MultiFormatReader. Intent extras give the scan frame size and place in pixels
 * and can enable the gallery button.
 */
package com.eltefen.h5.app.ui.pages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.eltefen.h5.app.R;
import com.eltefen.h5.app.ui.BaseActivity;
import com.eltefen.h5.app.utils.DisplayUtil;
import com.eltefen.h5.app.utils.ToastUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;

/**
 * 扫描二维码: 相机预览逐帧识别, 也可从相册选图识别; 结果以 result_content 返回
 */
public class ScannerActivityV2 extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int CODE_PICK_IMAGE = 103;//相册选图

    private SurfaceView sv_scanner;

    private Camera camera;

    private Camera.Size previewSize;

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed, so onResume knows whether it can
     * start preview at once.
     */
    private boolean hasSurface = false;

    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_v2);
        initViews();
    }

    @Override
    protected void initViews() {
        sv_scanner = findView(R.id.sv_scanner);
        sv_scanner.getHolder().addCallback(this);
        // 扫码框的宽, 高, 上边距(px)
        Intent intent = getIntent();
        View v_scan_frame = findView(R.id.v_scan_frame);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v_scan_frame.getLayoutParams();
        // Extras are pixels; the default is a 257 dp square placed 136 dp from the top.
        params.width = intent.getIntExtra("scan_frame_width", DisplayUtil.dip2px(this, 257));
        params.height = intent.getIntExtra("scan_frame_height", DisplayUtil.dip2px(this, 257));
        params.topMargin = intent.getIntExtra("scan_frame_top_padding", DisplayUtil.dip2px(this, 136));
        v_scan_frame.setLayoutParams(params);
        Button btn_scan_from_pic = findView(R.id.btn_scan_from_pic);
        // Without this extra the button keeps its layout visibility and gets no listener.
        if (intent.getBooleanExtra("is_enable_scan_from_pic", false)) {
            btn_scan_from_pic.setVisibility(View.VISIBLE);
            btn_scan_from_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), CODE_PICK_IMAGE);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
        if (hasSurface) {
            // When the surface is not ready yet, surfaceCreated starts the preview instead.
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before stopping, so no frame arrives for a released camera;
            // null marks it gone for startPreview.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void openCamera() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            camera = Camera.open(0);
            // 预览方向随屏幕方向
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front camera: the image is mirrored, so the angle is taken the other way.
                // Example: sensor 270 at rotation 0 gives (360 - 270) % 360 = 90.
                camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
            } else {
                // Back camera example: sensor 90 at rotation 90 gives (90 - 90 + 360) % 360 = 0.
                camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
            }
            Camera.Parameters parameters = camera.getParameters();
            // Read once here; onPreviewFrame uses it to size each frame, so frames must come from
            // this camera setup.
            previewSize = parameters.getPreviewSize();
            // Continuous focus is set only where supported; elsewhere the default mode stays.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewCallback(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // On failure the camera stays null, so startPreview does nothing and only the toast
            // shows.
            camera = null;
            ToastUtil.toastShort(this, R.string.scan_camera_error);
        }
    }

    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(sv_scanner.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * 每一帧预览(NV21)整帧识别, 识别到即返回
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Preview callbacks arrive on the thread that opened the camera, here the main thread. The
        // first width × height bytes of NV21 are the luminance plane this source reads.
        String text = decode(new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false));
        if (text != null) {
            // Cleared first so no later frame decodes again before the page closes.
            camera.setPreviewCallback(null);
            returnResult(text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Bitmap bitmap = loadBitmap(data.getData());
            String text = null;
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // One ARGB int per pixel: a 1000 × 750 image needs 750,000 ints.
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                text = decode(new RGBLuminanceSource(width, height, pixels));
            }
            if (text != null) {
                returnResult(text);
            } else {
                // A failed load and an image with no code give the same toast.
                ToastUtil.toastShort(this, R.string.scan_no_code);
            }
        }
    }

    /**
     * 读取相册图片, 长边缩到 1024 左右
     */
    private Bitmap loadBitmap(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size, without allocating pixels.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = 1;
            // Doubles the sample size until the long side fits in 1024. Example: 4000 × 3000 goes
            // 1, 2, 4 and decodes at about 1000 × 750. When the size is unknown (-1) it stays 1.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String decode(LuminanceSource source) {
        try {
            // HybridBinarizer turns luminance into black and white before the reader searches it.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // ReaderException covers no code found and codes that fail to read; both give null.
            return null;
        } finally {
            // The reader keeps state between decodeWithState calls, so it is reset after every
            // attempt, success or not.
            reader.reset();
        }
    }

    private void returnResult(String text) {
        Intent intent = new Intent();
        intent.putExtra("result_content", text);
        setResult(RESULT_OK, intent);
        finish();
    }
}
