/*
 * Tencent X5 WebView that enables JavaScript and DOM storage. It forwards page progress and title
 * through an optional OnWebViewListener. It exposes one bridge object, androidJSBridge, whose
 * H5CallApp method appends each message to the shared H5Application.h5MessageTool queue.
 */
package com.eltefen.h5.app.h5;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.eltefen.h5.app.H5Application;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * X5 内核的 WebView: H5 通过 androidJSBridge.H5CallApp(message) 发来的消息放入 H5Application.h5MessageTool
 */
public class X5WebView extends WebView {

    private OnWebViewListener onWebViewListener;

    public X5WebView(Context context) {
        // Delegates with null attributes so the settings, chrome client and bridge are set up in
        // one constructor only.
        this(context, null);
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The listener can be set, replaced or cleared at any time, so each callback
                // checks it first.
                if (onWebViewListener != null) {
                    onWebViewListener.onProgressChanged(view, progress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (onWebViewListener != null) {
                    onWebViewListener.onReceiveTitle(title);
                }
            }
        });
        // Added in the constructor, before any page is loaded, so the bridge object exists for the
        // first page.
        addJavascriptInterface(new Object() {
            // Only methods with this annotation are callable from JavaScript.
            @JavascriptInterface
            public void H5CallApp(String message) {
                // Runs on a JavaScript bridge thread rather than the main thread, which is why the
                // target queue is concurrent.
                H5Application.h5MessageTool.addReceiveMsg(message);
            }
        }, "androidJSBridge");
    }

    public void setOnWebViewListener(OnWebViewListener onWebViewListener) {
        this.onWebViewListener = onWebViewListener;
    }

    public interface OnWebViewListener {
        void onProgressChanged(WebView view, int progress);

        void onReceiveTitle(String title);
    }
}
