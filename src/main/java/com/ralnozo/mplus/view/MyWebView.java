/*
 * Forwards the new vertical offset of each WebView scroll change to one optional listener, after
 * the base class has handled the change.
 */
package com.ralnozo.mplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its vertical scroll position to a listener.
 */
public class MyWebView extends WebView {

    private WebViewScrollChange webViewScrollChange;

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWebViewScrollChange(WebViewScrollChange webViewScrollChange) {
        this.webViewScrollChange = webViewScrollChange;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (webViewScrollChange != null) {
            // Only the new top offset t is passed on; the horizontal and old offsets are dropped,
            // and nothing is sent while no listener is set.
            webViewScrollChange.onScrollChanged(t);
        }
    }

    public interface WebViewScrollChange {
        void onScrollChanged(int scrollY);
    }
}
