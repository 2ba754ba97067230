/*
 * Supplies the Sonic SDK runtime with platform services: Android logging, WebView cookie access
 * through CookieManager, WebResourceResponse construction, and delayed tasks run on new threads.
 * Several hooks are fixed. The network is always reported valid, every URL qualifies for Sonic,
 * and the account and user agent are constant strings. Toast display and error notification do
 * nothing, and host lookup returns null.
 */
package com.ralnozo.mplus.listener;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import com.tencent.sonic.sdk.SonicRuntime;
import com.tencent.sonic.sdk.SonicSessionClient;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class SonicRuntimeImpl extends SonicRuntime {

    public SonicRuntimeImpl(Context context) {
        super(context);
    }

    @Override
    public void showToast(CharSequence text, int duration) {

    }

    @Override
    public boolean isNetworkValid() {
        return true;
    }

    @Override
    public String getCurrentUserAccount() {
        return "sonic-demo-master";
    }

    @Override
    public String getUserAgent() {
        return "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 6 Build/LYZ28E) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Mobile Safari/537.36";
    }

    @Override
    public void log(String tag, int level, String message) {
        // Only INFO and ERROR keep their own level; any other level, such as WARN or VERBOSE, is
        // logged as debug.
        switch (level) {
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                break;
            default:
                Log.d(tag, message);
                break;
        }
    }

    @Override
    public File getSonicCacheDir() {
        // Uses the superclass's default cache directory.
        return super.getSonicCacheDir();
    }

    @Override
    public Object createWebResourceResponse(String mimeType, String encoding, InputStream data, Map<String, String> headers) {
        WebResourceResponse resourceResponse = new WebResourceResponse(mimeType, encoding, data);
        // setResponseHeaders exists only from API 21, so on older devices the headers are dropped
        // and only the MIME type, encoding and stream reach the WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            resourceResponse.setResponseHeaders(headers);
        }
        return resourceResponse;
    }

    @Override
    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    @Override
    public boolean setCookie(String url, List<String> cookies) {
        // An empty URL or a null or empty list returns false without touching CookieManager.
        // Otherwise each cookie string is set for the URL in list order, and true is returned
        // whatever each set does.
        if (!TextUtils.isEmpty(url) && null != cookies && cookies.size() > 0) {
            CookieManager instance = CookieManager.getInstance();
            for (String cookie : cookies) {
                instance.setCookie(url, cookie);
            }
            return true;
        }
        return false;
    }


    @Override
    public void notifyError(SonicSessionClient client, String url, int errorCode) {

    }

    @Override
    public void postTaskToThread(final Runnable task, final long delayMillis) {
        /**
         * 异步线程
         */

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call starts a fresh thread named SonicThread that sleeps for the delay and
                // then runs the task, so tasks are neither pooled nor ordered; SystemClock.sleep
                // ignores interrupts, so the delay always completes.
                SystemClock.sleep(delayMillis);
                task.run();
            }
        }, "SonicThread").start();
    }

    @Override
    public String getHostDirectAddress(String hostName) {
        // Returning null supplies no direct address for the host.
        return null;
    }

    @Override
    public boolean isSonicUrl(String url) {
        /**
         * 可由你来决定web页能不能走Sonic模式提速，默认是true
         */
        return true;
    }
}
