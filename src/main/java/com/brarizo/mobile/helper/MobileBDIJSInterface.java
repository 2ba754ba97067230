/*
 * Bridges a WebView page to BfdAgent: page scripts send a method name and a JSON body, either
 * through a JavaScript prompt caught by the inner WebChromeClient or by calling onBFDEvent on an
 * object exposed as "BFDMethod". Both routes end in jsInvoke, which sends "bfd_rec" to
 * BfdAgent.recommend and posts the result back to a named page function, and sends any other
 * method to BfdAgent.userAction. Each constructor enables JavaScript and picks one route. The
 * inner client forwards all other callbacks to a wrapped client, so the page keeps its normal
 * dialogs and events.
 */
package com.brarizo.mobile.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.brarizo.mobile.BfdAgent;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.BFDUtils;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every constructor path that receives a WebView turns JavaScript on; the annotation silences lint
 * for that and for calls to newer APIs.
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class MobileBDIJSInterface {

    private Context context;
    // Set only by the three-argument constructor; onBFDEvent relies on it, which works because
    // only that constructor exposes "BFDMethod".
    private WebView mWebView;

    /**
     * 通过 WebChromeClient 的 JS prompt 接收页面事件
     *
     * @param mContext
     * @param webView
     */
    public MobileBDIJSInterface(Context mContext, final WebView webView) {
        // The prompt route with no extra client: the inner client wraps a plain WebChromeClient,
        // so ordinary prompts and other callbacks keep their default behaviour. A null webView
        // leaves nothing wired.
        this.context = mContext;

        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            webView.setWebChromeClient(new mWebChromeClient(null));
        }
    }

    /**
     * 通过 WebChromeClient 的 JS prompt 接收页面事件, 其余回调交给传入的 webChromeClient
     *
     * @param mContext
     * @param webView
     * @param webChromeClient
     */
    public MobileBDIJSInterface(Context mContext, final WebView webView, WebChromeClient webChromeClient) {
        this.context = mContext;

        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            // This replaces any chrome client already set on webView; the given webChromeClient is
            // reached only through this wrapper.
            webView.setWebChromeClient(new mWebChromeClient(webChromeClient));
        }
    }

    /**
     * 构造函数
     *
     * @param mContext
     * @param webView
     * @param flag
     */
    public MobileBDIJSInterface(Context mContext, WebView webView, boolean flag) {

        this.context = mContext;
        this.mWebView = webView;

        // true exposes this object to page scripts as "BFDMethod" and sets no chrome client; false
        // takes the prompt route, so onBFDEvent is then unreachable from the page.
        if (flag) {

            if (webView != null) {

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);

                // 独立JS对象提供Js调用
                webView.addJavascriptInterface(this, "BFDMethod");
            }

        } else {

            if (webView != null) {

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);

                // 共用父类方法
                webView.setWebChromeClient(new mWebChromeClient(null));
            }

        }
    }

    /**
     * Js调用事件, 通过挂载的 "BFDMethod" 对象调用
     *
     * @param method
     * @param body
     */

    @JavascriptInterface
    public void onBFDEvent(String method, String body) {
        // Results of "bfd_rec" are posted back to mWebView, the WebView given to the
        // three-argument constructor.
        jsInvoke(method, body, mWebView);
    }

    /**
     * Handler for invoke RPC function sdk.
     *
     * @param method
     * @param body
     * @param webView
     */
    public void jsInvoke(String method, String body, final WebView webView) {

        // Any failure is caught below and only logged, so the page gets no error back. Examples
        // are a missing "params", "bid" or "rec_callback" key, since getJSONObject and getString
        // throw JSONException, or a null method.
        try {
            if (method.equals("bfd_rec")) {

                JSONObject objRec = JSONObjectInjector.JSONObjectInjector(body, "com/brarizo/mobile/helper/MobileBDIJSInterface", "jsInvoke");

                if (objRec != null) {

                    JSONObject params = objRec.getJSONObject("params");
                    String busId = objRec.getString("bid");
                    final String jsCallback = objRec.getString("rec_callback");
                    // 回调只能是JS函数名(可带对象路径), 其它文本不当作脚本执行
                    if (!jsCallback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
                        throw new JSONException("rec_callback is not a function name");
                    }

                    // recommend is handed a callback that builds a result object with "rid" and
                    // "data" and calls the page function with it.
                    BfdAgent.recommend(context, busId, params, new BfdAgent.Runnable() {
                        @Override
                        public void run(String rid, JSONArray data) {

                            JSONObject resultJson = JSONObjectInjector.JSONObjectInjector("com/brarizo/mobile/helper/MobileBDIJSInterface$1", "run");

                            // dispatch an event data to browser.
                            try {

                                resultJson.put("rid", rid);
                                resultJson.put("data", data);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // 调用JS函数, 参数以转义后的字符串字面量传入
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                                // JSONObject.quote turns the JSON text into a quoted, escaped JS
                                // string literal, so with jsCallback "onRec" the page runs
                                // onRec("{\"rid\":\"r1\",\"data\":[]}") and gets a string it must
                                // parse itself.
                                webView.evaluateJavascript(String.format("%s(%s)", jsCallback, JSONObject.quote(resultJson.toString())), new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });

                            } else {

                                webView.loadUrl(String.format("%s%s(%s)", "javascript:", jsCallback, JSONObject.quote(resultJson.toString())));
                            }
                        }
                    });

                }

            } else {

                // Any other method name is recorded as a user action, with that name and the
                // body's "params"; e.g. method "click" with body {"params":{"id":3}} passes
                // "click" and {"id":3}.
                JSONObject objBody = JSONObjectInjector.JSONObjectInjector(body,"com/brarizo/mobile/helper/MobileBDIJSInterface", "jsInvoke");

                if (objBody != null) {

                    JSONObject params = objBody.getJSONObject("params");

                    BfdAgent.userAction(context, method, params);
                }
            }
        } catch (Exception e) {

            BFDLog.e("Unhandled exception %s", e.toString());

        }

    }

    // Wraps a WebChromeClient and forwards every callback to it, except prompts that carry an
    // event.
    final class mWebChromeClient extends WebChromeClient {

        /**
         * WebChromeClient
         */
        WebChromeClient webChromeClient;

        /**
         * 构造函数
         *
         * @param webChromeClient
         */

        public mWebChromeClient(WebChromeClient webChromeClient) {

            // A null argument gets a plain WebChromeClient, so every forwarded call has a target
            // and keeps the default behaviour.
            if (webChromeClient == null) {

                this.webChromeClient = new WebChromeClient();

            } else {

                this.webChromeClient = webChromeClient;

            }

        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {

            // A prompt whose message BFDUtils.isEmpty does not count as empty is treated as an
            // event. The message is the method name and defaultValue the JSON body, as in
            // prompt("bfd_rec", "{...}") in the page.
            if (!BFDUtils.isEmpty(message)) {

                jsInvoke(message, defaultValue, view);
                // confirm() completes the prompt, and returning true tells the WebView this client
                // handled it, so no dialog appears.
                result.confirm();
                return true;

            }

            // Otherwise it is an ordinary prompt and is left to the wrapped client.
            return webChromeClient.onJsPrompt(view, url, message, defaultValue, result);

        }

        /**
         * The remaining overrides pass each call straight through and return whatever the wrapped
         * client returns.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            return webChromeClient.onJsAlert(view, url, message, result);

        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {

            return webChromeClient.onJsBeforeUnload(view, url, message, result);

        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

            return webChromeClient.onJsConfirm(view, url, message, result);

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            webChromeClient.onProgressChanged(view, newProgress);

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {

            webChromeClient.onReceivedTitle(view, title);

        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {

            webChromeClient.onReceivedIcon(view, icon);

        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {

            webChromeClient.onReceivedTouchIconUrl(view, url, precomposed);

        }

        @Override
        public void onCloseWindow(WebView window) {

            webChromeClient.onCloseWindow(window);

        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            return webChromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);

        }

        @Override
        public void onRequestFocus(WebView view) {

            webChromeClient.onRequestFocus(view);

        }

        @Override
        public boolean onJsTimeout() {

            return webChromeClient.onJsTimeout();

        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {

            webChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);

        }

        /**
         * Each overload is forwarded on its own, because overriding one does not send the other to
         * the wrapped client.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            webChromeClient.onShowCustomView(view, callback);

        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {

            webChromeClient.onShowCustomView(view, requestedOrientation, callback);

        }

        @Override
        public void onHideCustomView() {

            webChromeClient.onHideCustomView();

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            webChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);

        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {

            webChromeClient.onGeolocationPermissionsHidePrompt();

        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {

            webChromeClient.onConsoleMessage(message, lineNumber, sourceID);

        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            return webChromeClient.onConsoleMessage(consoleMessage);

        }

        @Override
        public Bitmap getDefaultVideoPoster() {

            return webChromeClient.getDefaultVideoPoster();

        }

        @Override
        public View getVideoLoadingProgressView() {

            return webChromeClient.getVideoLoadingProgressView();
        }

        @Override
        public void getVisitedHistory(ValueCallback<String[]> callback) {

            webChromeClient.getVisitedHistory(callback);

        }

        /**
         * A callback not overridden here would run WebChromeClient's own default instead of the
         * wrapped client's, which is why even this one is forwarded.
         */
        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {

            webChromeClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);

        }

    }

}
