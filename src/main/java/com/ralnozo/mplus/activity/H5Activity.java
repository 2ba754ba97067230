/*
 * Shows one web page, named by a "url" extra, inside a themed screen. getBundleExtras stores the
 * address, and initViewsAndEvents colors the title bar from Constants and sets up the web view.
 * initData then loads the stored address, so url has to be set before initData runs.
 */
package com.ralnozo.mplus.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.base.BaseActivity;
import com.ralnozo.mplus.utils.DownloadImageTask;
import com.ralnozo.mplus.view.MyWebView;

public class H5Activity extends BaseActivity {


    @InjectView(R.id.ll_content)
    LinearLayout linearLayout;

    @InjectView(R.id.tv_title)
    TextView tv_title;

    @InjectView(R.id.iv_back)
    ImageView iv_back;

    @InjectView(R.id.wv_content)
    MyWebView wv_content;


    @InjectView(R.id.title_rl)
    RelativeLayout title_background;
    /**
     * 网页链接
     */
    String url;

    @Override
    protected void getBundleExtras(Bundle extras) {
        // Bundle.getString returns null when the "url" extra is missing, and that null is what
        // initData later passes to loadUrl.
        url = extras.getString("url");
    }

    @Override
    protected int getLayoutView() {
        return R.layout.activity_h5;
    }

    @Override
    protected void initViewsAndEvents() {
        // A background image is fetched into the content container only when the theme color is
        // anything other than the literal "f4523b".
        if ( !( Constants.thremColor.equals("f4523b"))) {
            new DownloadImageTask(linearLayout).execute(Constants.thremPicUrl);
        }
        iv_back.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left2));
        title_background.setBackgroundColor(Color.parseColor(Constants.thremColor));
        tv_title.setTextColor(Color.parseColor(Constants.titleTextColor));
        wv_content.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = wv_content.getSettings();
        // Zoom together with a wide viewport and overview mode lets a page lay out at its own
        // width and open scaled to fit the screen.
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    @Override
    protected void initData() {
        wv_content.loadUrl(url);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }
    }
}
