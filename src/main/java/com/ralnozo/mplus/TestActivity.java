/*
 * Hosts a WebView that loads a local asset page with JavaScript enabled and exposes a
 * JavaScriptInterface to it under the name JSInterface. sendInfoToJs sends data the other way by
 * running a function in that page.
 */
package com.ralnozo.mplus;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.ralnozo.mplus.interf.JavaScriptInterface;

public class TestActivity extends AppCompatActivity{

    private WebView webview;

    JavaScriptInterface javaScriptInterface;

    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        webview = (WebView)findViewById(R.id.webview);
        //启用JS
        webview.getSettings().setJavaScriptEnabled(true);
        javaScriptInterface = new JavaScriptInterface(this);
        //注册的对象不能为空
        //1.JS访问的Android对象 2.本地映射对象的名称
        webview.addJavascriptInterface(javaScriptInterface, "JSInterface");

        //加载本地h5页面
        webview.loadUrl("file:///android_asset/test.html");
    }

    /**
     * It has the public void (View) signature an XML onClick attribute needs. The javascript: URL
     * runs showInfoFromJava('111') in the loaded page.
     */
    public void sendInfoToJs(View view) {
        // 调用js中的函数：showInfoFromJava(msg)
        webview.loadUrl("javascript:showInfoFromJava('"+111+"')");
    }
}
