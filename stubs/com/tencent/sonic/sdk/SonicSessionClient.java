/*
 * Stand-in for the page-preloading library's session client: the side that loads the session's
 * page in a WebView and asks the session for it.
 */
package com.tencent.sonic.sdk;

import android.os.Bundle;

public abstract class SonicSessionClient {

    SonicSession session;

    public abstract void loadUrl(String url, Bundle extraData);

    public void clientReady() {
        if (session != null) {
            loadUrl(session.url, null);
        }
    }

    public Object requestResource(String url) {
        return session == null ? null : session.onRequestResource(url);
    }

    public void pageFinish(String url) {
        if (session != null) {
            session.onPageFinish(url);
        }
    }
}
