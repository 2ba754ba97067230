/*
 * Stand-in for the page-preloading library's session: with local server support it fetches the
 * page on the runtime's thread while the WebView starts, and serves that copy once when the
 * WebView asks for the URL. Anything it does not hold the WebView loads itself.
 */
package com.tencent.sonic.sdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Fetches the page once over HTTP on the runtime's thread, using the runtime's direct host address
 * and cookies. It hands the body to the WebView's first request for that URL, and drops it when
 * the page finishes or the session is destroyed. Unlike the library, it has no disk cache and no
 * template or data diff, so each session starts from the network.
 */
public class SonicSession implements Runnable {

    private static final String TAG = "SonicSession";
    private static final int TIMEOUT_MS = 10000;

    final String url;
    private final SonicRuntime runtime;
    private final CountDownLatch fetched = new CountDownLatch(1);
    private SonicSessionClient client;
    private byte[] page;
    private String mimeType;
    private String encoding;
    private Map<String, String> headers;
    private boolean finished;

    SonicSession(String url, SonicRuntime runtime, SonicSessionConfig config) {
        this.url = url;
        this.runtime = runtime;
        if (config.supportLocalServer && runtime.isNetworkValid()) {
            runtime.postTaskToThread(this, 0);
        } else {
            fetched.countDown();
        }
    }

    @Override
    public void run() {
        try {
            URL target = new URL(url);
            String ip = runtime.getHostDirectAddress(target.getHost());
            HttpURLConnection connection = (HttpURLConnection) (ip == null ? target
                    : new URL(target.getProtocol(), ip, target.getPort(), target.getFile())).openConnection();
            if (ip != null) {
                connection.setRequestProperty("Host", target.getHost());
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", runtime.getUserAgent());
            String cookie = runtime.getCookie(url);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            int code = connection.getResponseCode();
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            if (cookies != null) {
                runtime.setCookie(url, cookies);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                runtime.notifyError(client, url, code);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            Map<String, String> responseHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), join(header.getValue()));
                }
            }
            String type = connection.getContentType() == null ? "text/html" : connection.getContentType();
            synchronized (this) {
                if (!finished) {
                    page = body.toByteArray();
                    mimeType = type.split(";")[0].trim();
                    encoding = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "utf-8";
                    headers = responseHeaders;
                }
            }
            runtime.log(TAG, Log.INFO, "fetched " + url);
        } catch (Exception e) {
            runtime.log(TAG, Log.ERROR, "fetch " + url + " failed: " + e);
            runtime.notifyError(client, url, -1);
        } finally {
            fetched.countDown();
        }
    }

    private static String join(List<String> values) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            joined.append(joined.length() == 0 ? "" : ", ").append(value);
        }
        return joined.toString();
    }

    public boolean bindClient(SonicSessionClient client) {
        if (this.client != null) {
            return false;
        }
        this.client = client;
        client.session = this;
        return true;
    }

    public SonicSessionClient getSessionClient() {
        return client;
    }

    Object onRequestResource(String requestUrl) {
        if (!requestUrl.equals(url)) {
            return null;
        }
        try {
            fetched.await();
        } catch (InterruptedException e) {
            return null;
        }
        synchronized (this) {
            if (page == null) {
                return null;
            }
            Object response = runtime.createWebResourceResponse(mimeType, encoding, new ByteArrayInputStream(page), headers);
            page = null;
            return response;
        }
    }

    synchronized void onPageFinish(String finishedUrl) {
        if (finishedUrl.equals(url)) {
            finished = true;
            page = null;
        }
    }

    public synchronized void destroy() {
        finished = true;
        page = null;
        if (client != null) {
            client.session = null;
        }
    }
}
