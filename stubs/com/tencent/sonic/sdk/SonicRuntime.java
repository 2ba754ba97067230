/*
 * Stand-in for the page-preloading library's runtime: what the app provides to the sessions
 * (network state, user agent, cookies, threads, logging, responses for the WebView).
 */
package com.tencent.sonic.sdk;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Supplies the sessions with the app's services. getSonicCacheDir uses the app's cache directory,
 * not external storage as the library does.
 */
public abstract class SonicRuntime {

    protected final Context context;

    public SonicRuntime(Context context) {
        this.context = context;
    }

    public abstract void showToast(CharSequence text, int duration);

    public abstract boolean isNetworkValid();

    public abstract String getCurrentUserAccount();

    public abstract String getUserAgent();

    public abstract void log(String tag, int level, String message);

    public File getSonicCacheDir() {
        File dir = new File(context.getCacheDir(), "sonic");
        dir.mkdirs();
        return dir;
    }

    public abstract Object createWebResourceResponse(String mimeType, String encoding, InputStream data, Map<String, String> headers);

    public abstract String getCookie(String url);

    public abstract boolean setCookie(String url, List<String> cookies);

    public abstract void notifyError(SonicSessionClient client, String url, int errorCode);

    public abstract void postTaskToThread(Runnable task, long delayMillis);

    public abstract String getHostDirectAddress(String hostName);

    public abstract boolean isSonicUrl(String url);
}
