/*
 * Hosts the app's web UI in one WebView and links it to native features. Startup reads a stored
 * base configuration whose cache URL list gives the index page and the set of top-level URLs, then
 * loads the index through a Sonic session, or directly when no session is created. Native events
 * arriving through EventBus become javascript: calls on the page, while page scripts reach native
 * code through the JSInterface bridge. The fields currentUrl, indexUrl, noRefresh and isRefresh
 * are shared by the WebViewClient callbacks, the back key, pull-to-refresh, the refresh button and
 * the connectivity receiver.
 */
package com.ralnozo.mplus;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ralnozo.mplus.api.Api;
import com.ralnozo.mplus.base.BaseActivity;
import com.ralnozo.mplus.base.BaseApplication;
import com.ralnozo.mplus.bean.BaseConfiguration;
import com.ralnozo.mplus.bean.Citys;
import com.ralnozo.mplus.bean.EventCenter;
import com.ralnozo.mplus.bean.ParamBean;
import com.ralnozo.mplus.bean.ShareModel;
import com.ralnozo.mplus.interf.JavaScriptInterface;
import com.ralnozo.mplus.listener.CallbackListener;
import com.ralnozo.mplus.listener.SonicRuntimeImpl;
import com.ralnozo.mplus.listener.SonicSessionClientImpl;
import com.ralnozo.mplus.qrcode.CaptureActivity;
import com.ralnozo.mplus.utils.BitmapUtils;
import com.ralnozo.mplus.utils.CamearUtils;
import com.ralnozo.mplus.utils.FileUtils;
import com.ralnozo.mplus.utils.JSONUtils;
import com.ralnozo.mplus.utils.L;
import com.ralnozo.mplus.utils.MediaUtility;
import com.ralnozo.mplus.utils.NetUtils;
import com.ralnozo.mplus.utils.OpenFileWebChromeClient;
import com.ralnozo.mplus.utils.SPUtils;
import com.ralnozo.mplus.utils.ShareSDKUtils;
import com.ralnozo.mplus.utils.ToastUtil;
import com.ralnozo.mplus.utils.VersionManager;
import com.ralnozo.mplus.utils.WinXinAuthorize;
import com.ralnozo.mplus.view.MySwipeRefreshLayout;
import com.ralnozo.mplus.view.MyWebView;
import com.tencent.sonic.sdk.SonicConfig;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSession;
import com.tencent.sonic.sdk.SonicSessionConfig;
import com.unionpay.UPPayAssistEx;
import com.unionpay.UPQuerySEPayInfoCallback;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, MyWebView.WebViewScrollChange {
    /**
     * Set to the activity in initViewsAndEvents so other code can reach the running screen.
     */
    public static MainActivity instance;
    public MyWebView mWebView;
    Button refresh_btn;
    /**
     * The last URL navigated to or finished loading; the back key, the refresh button and the
     * connectivity receiver all act on it.
     */
    String currentUrl;
    CamearUtils camearUtils;
    /**
     * Set by pull-to-refresh and consumed by the next onPageFinished, which then switches the
     * cache mode to LOAD_DEFAULT.
     */
    boolean isRefresh = false;
    /**
     * Set from the EVENT_NO_REFRESH payload to keep pull-to-refresh off; cleared on every
     * navigation and when the network comes back.
     */
    boolean noRefresh = false;
    boolean clickrefreshbt = false;
    MySwipeRefreshLayout mRefreshLayout;
    /**
     * First cache URL from the configuration; it is the Sonic session URL, and a finished load of
     * exactly this URL triggers transferParams.
     */
    String indexUrl = "";

    private DisplayImageOptions options;
    /**
     * Entry 0 is the index page, and every entry counts as a top-level page for the back key and
     * the cache mode; isError reads entries 0 to 4 by position.
     */
    List<BaseConfiguration.BaseCacheVoListBean> baseCacheVoList;
    Citys.CitiesBean.CinemaListBean cinema;
    private String cinema_code;
    private String cinema_name;
    private SonicSession sonicSession;
    public OpenFileWebChromeClient mOpenFileWebChromeClient = new OpenFileWebChromeClient(this);
    /**
     * Time of the last back press that showed the exit toast, used by doExitApp.
     */
    private long exitTime = 0;
    private LinearLayout main_back;
    private RelativeLayout nonetwork_rel;

    /**
     * Device id, filled only once READ_PHONE_STATE is granted; stays null otherwise.
     */
    String tac = null;

    /**
     * Makes sure sensorSetup is sent only after the first index load.
     */
    Boolean isFirstStart = true;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        String url = intent.getExtras().getString("NotificationUrl");
        if (!TextUtils.isEmpty(url) && isAppHostUrl(url)) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Accepts only http or https URLs whose host equals, ignoring case, the host of some
     * configured cache URL. An ftp URL, a URL with no host, or any URL before the configuration is
     * loaded (null list) gets false; a URL whose host differs from a cache URL's host only in
     * letter case gets true.
     */
    private boolean isAppHostUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        if (baseCacheVoList == null) {
            return false;
        }
        for (BaseConfiguration.BaseCacheVoListBean bean : baseCacheVoList) {
            String cacheUrl = bean.getCacheUrl();
            if (cacheUrl != null && host.equalsIgnoreCase(Uri.parse(cacheUrl).getHost())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void getBundleExtras(Bundle extras) {
        cinema = (Citys.CitiesBean.CinemaListBean) extras.getSerializable("cinema");
        if (cinema != null) {
            cinema_code = cinema.getCinemaCode();
            cinema_name = cinema.getCinemaName();
        }
    }

    WinXinAuthorize winXinAuthorize;

    /**
     * Called for EVENT_EXIT.
     */
    public void finshActivity() {
        finish();
    }

    public void showRedPoint() {
        // Asks the page to run its setReadInformation function.
        mWebView.loadUrl("javascript:setReadInformation()");
    }

    @Override
    protected void initViewsAndEvents() {
        // Resumes push delivery and logs this device's push registration id.
        JPushInterface.resumePush(this);
        String registrationID = JPushInterface.getRegistrationID(this);
        L.i("--------------------");
        L.i(registrationID);
        L.i("--------------------");
        instance = this;
        mWebView = (MyWebView) findViewById(R.id.wv);
        main_back = (LinearLayout) findViewById(R.id.main_back);
        Constants.thremColor.equals("f4523b");
        mRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRefreshLayout.setOnRefreshListener(this);
        nonetwork_rel = (RelativeLayout) findViewById(R.id.nonetwork_rel);
        refresh_btn = (Button) findViewById(R.id.btn_refresh);
        // The cast requires the refresh button's background to be a GradientDrawable; it is tinted
        // with Constants.thremColor.
        GradientDrawable drawable = (GradientDrawable) refresh_btn.getBackground();
        drawable.setColor(Color.parseColor(Constants.thremColor));
        refresh_btn.setOnClickListener(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        JavaScriptInterface javaScriptInterface = new JavaScriptInterface(this);
        // The UnionPay query answers asynchronously: on success uppType on the bridge becomes the
        // second string, on error "-1". The bridge is registered right after, so until the
        // callback arrives the page sees whatever uppType JavaScriptInterface starts with.
        UPPayAssistEx.getSEPayInfo(this, new UPQuerySEPayInfoCallback() {
            @Override
            public void onResult(String s, String s1, int i, Bundle bundle) {
                Log.i("thyc", "s = " + s + ",s1 = " + s1 + "i = " + i);
                javaScriptInterface.uppType = s1;
            }

            @Override
            public void onError(String s, String s1, String s2, String s3) {
                javaScriptInterface.uppType = "-1";
            }
        });
        // Page scripts reach this object as JSInterface.
        mWebView.addJavascriptInterface(javaScriptInterface, "JSInterface");
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Cache-first by default; shouldOverrideUrlLoading, onBackPressed, onNetChange and
        // onPageFinished switch this mode as pages change.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Database and application cache files both go under H5cache in the app's private files
        // directory.
        String appCacheDir = this.getFilesDir().getAbsolutePath() + "/H5cache/";
        mWebView.getSettings().setDatabasePath(appCacheDir); // 设置数据库缓存路径
        mWebView.getSettings().setAppCachePath(appCacheDir); // 设置 Application Caches 缓存目录
        mWebView.getSettings().setDomStorageEnabled(true); // 开启 DOM storage API 功能
        mWebView.getSettings().setDatabaseEnabled(true); // 开启 database storage API 功能
        mWebView.getSettings().setAppCacheEnabled(true); // 开启 Application Caches功能
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(mOpenFileWebChromeClient);
        mWebView.setWebViewScrollChange(this);
        // After the first launch (h5isFirst false), cinema code and name come from preferences,
        // overriding any values taken from the intent; the name is read from the member_name key.
        boolean isFirst = (boolean) SPUtils.get("h5isFirst", true);
        if (isFirst == false) {
            cinema_code = (String) SPUtils.get("cinema_code", "");
            cinema_name = (String) SPUtils.get("member_name", "");
        }
        // The connectivity receiver reloads currentUrl when the network returns; it is
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(NetworkReceiver, intentFilter);
        // WeChat authorization results are delivered to callbackListener.
        winXinAuthorize = new WinXinAuthorize();
        winXinAuthorize.setCallbackListener(callbackListener);
    }

    /**
     * On WeChat authorization success, push is resumed and the response's resultData is posted as
     * EVENT_WX_LOGIN_SUCCESS, which onEventComming hands to the page's wxLoginAfter; failures are
     * only logged.
     */
    private CallbackListener callbackListener = new CallbackListener() {
        @Override
        public void onSuccess(String result) {
            JPushInterface.resumePush(getApplication());
           String resultData = JSONUtils.getString(result, "resultData");
            EventBus.getDefault().post(new EventCenter<String>(Constants.EVENT_WX_LOGIN_SUCCESS, resultData));
        }

        @Override
        public void onFailure(String error) {
            L.e(error);
        }
    };

    @Override
    protected void initData() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
        // Without permission a request with code 123 is made and onRequestPermissionsResult
        // repeats this lookup; with permission getDeviceId() is tried first, and only if it is
        // null or empty and the API level is 23 or more is slot 0 asked.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 123);
        } else {
            if (telephonyManager.getDeviceId() != null && !telephonyManager.getDeviceId().equals("")) {
                tac = telephonyManager.getDeviceId();
            } else if (Build.VERSION.SDK_INT >= 23) {
                tac = telephonyManager.getDeviceId(0);
            }
        }
        // The version check is skipped while IS_OR_NOT_CHANGEPSD is true, which
        // shouldOverrideUrlLoading sets for URLs containing editLpswd.
        if (!Constants.IS_OR_NOT_CHANGEPSD) {
            new VersionManager(this).checkVersion();
        }
        // A captured or picked photo path is handed to upDataImg for upload.
        camearUtils = new CamearUtils(this);
        camearUtils.setListener(new CamearUtils.CallBackDataListener() {
            @Override
            public void CallBack(String path) {
                upDataImg(path);
            }
        });
        // The configuration JSON is stored under base_config; when its cache list is empty nothing
        // is loaded, no progress dialog is shown, and the back key exits.
        String baseConfigJson = (String) SPUtils.get("base_config", "");
        BaseConfiguration configuration = JSONUtils.string2Bean(baseConfigJson, BaseConfiguration.class);
        baseCacheVoList = configuration.getBaseCacheVoList();
        if (baseCacheVoList.size() > 0) {
            currentUrl = baseCacheVoList.get(0).getCacheUrl();
            indexUrl = currentUrl;
            initSonic();
            showProgressDialog();
        }
    }

    @Override
    public void onDestroy() {
        if (null != sonicSession) {
            sonicSession.destroy();
            sonicSession = null;
        }
        if (mWebView != null) {
            mWebView.destroy();
        }
        unregisterReceiver(NetworkReceiver);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        isRefresh = true;
        mWebView.loadUrl("javascript:reloadFn()");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_refresh) {
            if (NetUtils.isNetworkAvailable()) {
                mWebView.loadUrl(currentUrl);
                showToast("正在刷新...");
            } else {
                showToast("网络异常");
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY) {
        if (scrollY <= 1) {
            if (NetUtils.isNetworkAvailable() || mWebView.getVisibility() == View.VISIBLE) {
                if (noRefresh) {
                    mRefreshLayout.setEnabled(false);
                } else {
                    mRefreshLayout.setEnabled(true);
                }
            } else {
                mRefreshLayout.setEnabled(false);
            }
        } else {
            mRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Two presses within 2000 ms exit. A press at 10000 ms stores that time and shows the toast; a
     * second press at 11500 ms (gap 1500) finishes, while one at 12500 ms (gap 2500) shows the
     * toast again and restarts the window.
     */
    public void doExitApp() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, R.string.press_again_exit_app, Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if ((mWebView.getVisibility() == View.VISIBLE && isContainUrl(currentUrl))
                || (mWebView.getVisibility() != View.VISIBLE && currentUrl.equals(indexUrl))
                || baseCacheVoList.size() == 0) {
            doExitApp();
        } else {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            if (NetUtils.isNetworkAvailable()) {
                mWebView.loadUrl("javascript:goBack()");
            } else {
                initSonic();
            }
        }
    }

    /**
     * Matches by exact string equality, so a URL that differs from a cache URL only by a query
     * string or a trailing slash does not count.
     */
    public boolean isContainUrl(String url) {
        for (int i = 0; i < baseCacheVoList.size(); i++) {
            if (baseCacheVoList.get(i).getCacheUrl().equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text as a JS string literal for a javascript: URL; the WebView percent-decodes that URL
     * before it runs, so '%' is sent as "%25".
     */
    private static String jsString(Object text) {
        return JSON.toJSONString(String.valueOf(text)).replace("%", "%25");
    }

    @Override
    protected void onEventComming(final EventCenter eventCenter) {
        super.onEventComming(eventCenter);
        if (eventCenter.getEventCode() == Constants.EVENT_PAY_SUCCESS) {
            L.e("支付成功MainActivity1");
            mWebView.loadUrl("javascript:paySuccess('支付成功')");
            L.e("支付成功已执行paySuccess");
        } else if (eventCenter.getEventCode() == Constants.EVENT_TAKE_PHOTO) {
            uploadAvatar();
        } else if (eventCenter.getEventCode() == Constants.EVENT_CACHE_SIZE) {
            mWebView.loadUrl("javascript:showVersionAndCacheSize('" + eventCenter.getData() + "')");
        } else if (eventCenter.getEventCode() == Constants.EVENT_CLEAR_SUCCESS) {
            mWebView.loadUrl("javascript:clearCacheSuccess()");
            ToastUtil.show("清除缓存成功");
        } else if (eventCenter.getEventCode() == Constants.EVENT_LOGIN_SUCCESS) {
            // jsString turns the payload into a quoted JS string, so quotes and percent signs in
            // it reach the page unchanged.
            mWebView.loadUrl("javascript:loginSuccess(" + jsString(eventCenter.getData()) + ")");
        } else if (eventCenter.getEventCode() == Constants.EVENT_WX_LOGIN_SUCCESS) {
            mWebView.loadUrl("javascript:wxLoginAfter(" + jsString(eventCenter.getData()) + ")");
        } else if (eventCenter.getEventCode() == Constants.EVENT_WinXinFailure) {
            mWebView.loadUrl("javascript:wxFailure(" + jsString(eventCenter.getData()) + ")");
        } else if (eventCenter.getEventCode() == Constants.EVENT_TOKENFAILUER) {
            // Sends the payload to loginSuccess first, then resets currentUrl to the index entry
            // and loads it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:loginSuccess(" + jsString(eventCenter.getData()) + ")");
                    currentUrl = baseCacheVoList.get(0).getCacheUrl();
                    mWebView.loadUrl(currentUrl);
                }
            });
        } else if (eventCenter.getEventCode() == Constants.EVENT_SHARE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareModel shareModel = (ShareModel) eventCenter.getData();
                    ShareSDKUtils.getInstance().share(MainActivity.this, shareModel);
                }
            });
        } else if (eventCenter.getEventCode() == Constants.EVENT_LOGOUT) {
            // Clears the red point flag that transferParams reports as redpoint.
            SPUtils.put("showPoint", "false");
        } else if (eventCenter.getEventCode() == Constants.EVENT_NO_REFRESH) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The payload must be a Boolean; the flag is kept so that later scroll and
                    // page-finish checks still respect it.
                    noRefresh = (boolean) eventCenter.getData();
                    if (noRefresh) {
                        mRefreshLayout.setEnabled(false);
                    } else {
                        mRefreshLayout.setEnabled(true);
                    }
                }
            });
        } else if (eventCenter.getEventCode() == Constants.EVENT_REQUESTTIMEOUT) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A request timeout swaps the WebView for the no-network panel, from which the
                    // refresh button can reload currentUrl.
                    mWebView.setVisibility(View.GONE);
                    nonetwork_rel.setVisibility(View.VISIBLE);
                    showToast("网络异常");
                }
            });
        } else if (eventCenter.getEventCode() == Constants.EVENT_REFRESH_UI) {
            // The network is checked first so an offline reload does not replace the current page.
            if (NetUtils.isNetworkAvailable()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.reload();
                    }
                });

            } else {
                showToast("网络异常");
            }
        } else if (eventCenter.getEventCode() == Constants.EVENT_CLOSERELOADING) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops the spinner started by pull-to-refresh and allows pulling again.
                    mRefreshLayout.setRefreshing(false);
                    mRefreshLayout.setEnabled(true);
                }
            });
        } else if (eventCenter.getEventCode() == Constants.EVENT_READINFORMATION) {
            SPUtils.put("showPoint", "false");
        } else if (eventCenter.getEventCode() == Constants.EVENT_SCAN) {
            jumpScanCord();
        } else if (eventCenter.getEventCode() == Constants.EVENT_SCANSUCCESS) {
            mWebView.loadUrl("javascript:scanSuccess(" + jsString(eventCenter.getData()) + ")");
        } else if (eventCenter.getEventCode() == Constants.EVENT_TRANSFERPARAMS) {
            // Builds the same parameter set as onPageFinished does for the index page, with
            // locationCity and locationSuccess read in the other order, then also sends the stored
            // user to loginSuccess. If the package lookup fails the version is left unset and the
            // rest is still sent.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ParamBean paramBean = new ParamBean();
                    paramBean.setToken((String) SPUtils.get("token", ""));
                    try {
                        paramBean.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    paramBean.setCinemaCode(cinema_code);
                    paramBean.setCinemaName(cinema_name);
                    paramBean.setLon((String) SPUtils.get("lon", ""));
                    paramBean.setLat((String) SPUtils.get("lat", ""));

                    paramBean.setLocationCity((String) SPUtils.get("locationCity",""));
                    paramBean.setLocationSuccess((String) SPUtils.get("locationSuccess","false"));

                    paramBean.setCity((String) SPUtils.get("city", ""));
                    paramBean.setCountry((String) SPUtils.get("country", ""));
                    paramBean.setDistrict((String) SPUtils.get("district", ""));
                    paramBean.setProvince((String) SPUtils.get("province", ""));
                    paramBean.setStreet((String) SPUtils.get("street", ""));
                    L.i("locationCity:"+SPUtils.get("locationCity","")+",locationSuccess:"+SPUtils.get("locationSuccess","false"));
                    paramBean.setStreetNumber((String) SPUtils.get("streetNumber", ""));
                    paramBean.setMemberCode(GloableParams.getMemberCode());
                    paramBean.setcVersion(VersionManager.getAppVersionName(BaseApplication.getInstance()));
                    paramBean.setoS("Android");
                    paramBean.setLogo(Constants.logoUrl);
                    paramBean.setRedpoint((String) SPUtils.get("showPoint", "false"));
                    paramBean.setMovieCode(getString(R.string.movieCode));
                    String data = JSON.toJSONString(paramBean);
                    mWebView.loadUrl("javascript:transferParams(" + jsString(data) + ")");
                    String user = String.valueOf(SPUtils.get("user", ""));
                    mWebView.loadUrl("javascript:loginSuccess(" + jsString(user) + ")");
                }
            });
        } else if (eventCenter.getEventCode() == Constants.EVENT_H5TOLOGIN) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Opens the login page built from Api.HOST and Api.LOGIN.
                    mWebView.loadUrl(Api.HOST + Api.LOGIN);
                }
            });

        } else if (eventCenter.getEventCode() == Constants.EVENT_JPUSHID) {
            // The push registration id is read on the thread that delivered the event and placed
            // inside single quotes in the call.
            final String id = JPushInterface.getRegistrationID(this);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:getPushId('" + id + "')");
                }
            });
        } else if (eventCenter.getEventCode() == Constants.EVENT_WEIXINLOGIN) {
            // Marks a WeChat login as in progress; the result arrives through callbackListener.
            Constants.IS_OR_NOT_WINXINLOGIN = true;
            Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
            winXinAuthorize.authorize(wechat);
        } else if (eventCenter.getEventCode() == Constants.EVENT_GETDEVICEID) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When tac is still null, string concatenation sends the text null to the
                    // page.
                    mWebView.loadUrl("javascript:showdeviceCode('" + tac + "')");
                }
            });
        } else if (eventCenter.getEventCode() == Constants.EVENT_EXIT) {
            finshActivity();
        }

    }

    @Override
    protected int getLayoutView() {
        return R.layout.activity_main;
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    /**
     * On each connectivity broadcast with a network available, reloads currentUrl and clears
     * noRefresh; broadcasts with no network do nothing here.
     */
    private BroadcastReceiver NetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetUtils.isNetworkAvailable()) {
                mWebView.loadUrl(currentUrl);
                noRefresh = false;
            }
        }
    };

    @Override
    public void onNetChange(int netMobile) {
        if (!NetUtils.isNetworkAvailable()) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    /**
     * Asks for the camera with code 111 if needed; onRequestPermissionsResult opens the picker
     * once it is granted.
     */
    public void uploadAvatar() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 111);
            return;
        }
        showSelectHeadImg();

    }

    /**
     * Asks for the camera with code 222 if needed; onRequestPermissionsResult opens the scanner
     * once it is granted.
     */
    public void jumpScanCord() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 222);
            return;
        }
        startActivity(CaptureActivity.class);
    }

    /**
     * Called from upDataImg with the new image address, which is quoted by jsString for the page's
     * uploadSuccess.
     */
    public void uploadSuccess(String url) {
        mWebView.loadUrl("javascript:" + "uploadSuccess(" + jsString(url) + ")");
    }

    /**
     * The dialog is shown before setContentView so its window exists; the transparent background
     * and bottom gravity make the layout appear as a bottom panel. Every button closes the dialog,
     * and the camera and gallery choices hand over to camearUtils, whose result comes back through
     * onActivityResult and then upDataImg.
     */
    private void showSelectHeadImg() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        final Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setGravity(Gravity.BOTTOM);
        dialog.setContentView(R.layout.dg_mine_select_headimg);
        window.findViewById(R.id.bt_goCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camearUtils.goCamear();
                dialog.cancel();
                dialog.dismiss();
            }
        });

        window.findViewById(R.id.bt_goLoc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camearUtils.goGallery();
                dialog.cancel();
                dialog.dismiss();
            }
        });

        window.findViewById(R.id.bt_Cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                dialog.dismiss();
            }
        });
    }

    /**
     * Reads the image file, Base64-encodes it with the DEFAULT flag, which inserts line breaks,
     * and posts it with suffix jpg and type H. On success the imgNew field inside resultData is
     * handed to uploadSuccess; on failure only a toast is shown.
     */
    private void upDataImg(String path) {
        byte[] bytes = FileUtils.filePathtoBytes(path);

        Map<String, String> map = new HashMap<>();
        map.put("fileSuffix", "jpg");
        map.put("fileType", "H");
        map.put("fileData", Base64.encodeToString(bytes, Base64.DEFAULT));

        executeRequest(Api.IMAGE_UPLOAD, map, new CallbackListener() {
            @Override
            public void onSuccess(String result) {
               String resultData = JSONUtils.getString(result, "resultData");
              String imgNew = JSONUtils.getString(resultData, "imgNew");
                uploadSuccess(imgNew);
            }

            @Override
            public void onFailure(String error) {
                ToastUtil.show("上传失败");
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 111) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showSelectHeadImg();
            } else {
                ToastUtil.show("请授于调用相机权限后重试");
            }
        } else if (requestCode == 222) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(CaptureActivity.class);
            } else {
                ToastUtil.show("请授于调用相机权限后重试");
            }
        } else if (requestCode == 221) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mOpenFileWebChromeClient.showSelectImg();
            } else {
                ToastUtil.show("请授于调用相机权限后重试");
            }
        } else if (requestCode == 123) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager;
                telephonyManager = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    if (telephonyManager.getDeviceId() != null && !telephonyManager.getDeviceId().equals("")) {
                        tac = telephonyManager.getDeviceId();
                    } else if (Build.VERSION.SDK_INT >= 23) {
                        tac = telephonyManager.getDeviceId(0);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        camearUtils.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the WebView file chooser. The single-value callback and the array callback are
        // answered the same way: a picked URI is resolved to a path and compressed; otherwise an
        // existing camera file is compressed and cleared; otherwise null signals cancel.
        if (requestCode == 1) {
            if (mOpenFileWebChromeClient.mFilePathCallback != null) {

                Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                Uri urii;
                if (result != null) {
                    String path = MediaUtility.getPath(getApplicationContext(), result);
                    // The compressed copy, produced with a limit of 1024 * 1024, is what the page
                    // receives, not the picked file itself.
                    File fil = BitmapUtils.compressImage(new File(path), 1024 * 1024); //压缩后的数据流存放到本地的file类
                    urii = Uri.fromFile(fil);
                    mOpenFileWebChromeClient.mFilePathCallback.onReceiveValue(urii);
                    L.i("选择相册" + fil.length() / 1024 + "k");
                } else {
                    if (mOpenFileWebChromeClient.getCameraFile() != null && mOpenFileWebChromeClient.getCameraFile().exists()) {
                        File file = BitmapUtils.compressImage(mOpenFileWebChromeClient.getCameraFile(), 1024 * 1024); //压缩后的数据流存放到本地的file类
                        mOpenFileWebChromeClient.clearCamerFile();
                        urii = Uri.fromFile(file);
                        mOpenFileWebChromeClient.mFilePathCallback.onReceiveValue(urii);
                        L.i("选择相机" + file.length() / 1024 + "k");

                    } else {
                        mOpenFileWebChromeClient.mFilePathCallback.onReceiveValue(null);
                        L.i("取消选择");
                    }
                }
            }
            if (mOpenFileWebChromeClient.mFilePathCallbacks != null) {
                Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                Uri urii;
                if (result != null) {
                    String path = MediaUtility.getPath(getApplicationContext(), result);
                    File fil = BitmapUtils.compressImage(new File(path), 1024 * 1024); //压缩后的数据流存放到本地的file类
                    urii = Uri.fromFile(fil);
                    mOpenFileWebChromeClient.mFilePathCallbacks.onReceiveValue(new Uri[]{urii});
                    L.i("选择相册" + fil.length() / 1024 + "k");
                } else {
                    if (mOpenFileWebChromeClient.getCameraFile() != null && mOpenFileWebChromeClient.getCameraFile().exists()) {
                        File file = BitmapUtils.compressImage(mOpenFileWebChromeClient.getCameraFile(), 1024 * 1024); //压缩后的数据流存放到本地的file类
                        mOpenFileWebChromeClient.clearCamerFile();
                        urii = Uri.fromFile(file);
                        mOpenFileWebChromeClient.mFilePathCallbacks.onReceiveValue(new Uri[]{urii});
                        L.i("选择相机" + file.length() / 1024 + "k");

                    } else {
                        mOpenFileWebChromeClient.mFilePathCallbacks.onReceiveValue(null);
                        L.i("取消选择");
                    }
                }
            }
            // Both callbacks are cleared after being answered, so a later code 1 result cannot
            // reach a chooser that was already answered.
            mOpenFileWebChromeClient.mFilePathCallback = null;
            mOpenFileWebChromeClient.mFilePathCallbacks = null;
        } else if (requestCode == 10) {
            // Code 10 is the payment result; a missing intent, or a pay_result other than success,
            // fail or cancel, leaves the page untouched.
            if (data == null) {
                return;
            }
            //支付后回调方法,在此处理后台返回的结果
            String str = data.getExtras().getString("pay_result");
            switch (str) {
                case "success":
                    mWebView.loadUrl("javascript:paySuccess('支付成功')");
                    break;
                case "fail":
                    ToastUtil.show("支付失败");
                    break;
                case "cancel":
                    ToastUtil.show("支付取消");
                    break;
            }
        }
    }


    private void initSonic() {
        // The engine is created once per process, while isGetInstanceAllowed is false. A session
        // for indexUrl with local server support is then made; when createSession gives null, the
        // index is loaded without Sonic. Otherwise the bound client attaches to the WebView and
        // clientReady lets the session start loading. Each call stores a new session in
        // sonicSession.
        if (!SonicEngine.isGetInstanceAllowed()) {
            SonicEngine.createInstance(new SonicRuntimeImpl(getApplication()), new SonicConfig.Builder().build());
        }
        SonicSessionConfig.Builder sessionConfigBuilder = new SonicSessionConfig.Builder();
        sessionConfigBuilder.setSupportLocalServer(true);

        // create sonic session and run sonic flow
        sonicSession = SonicEngine.getInstance().createSession(indexUrl, sessionConfigBuilder.build());
        SonicSessionClientImpl sonicSessionClient = null;
        if (null != sonicSession) {
            sonicSessionClient = new SonicSessionClientImpl();
            sonicSession.bindClient(sonicSessionClient);
        }
        // init webview
        if (sonicSessionClient != null) {
            sonicSessionClient.bindWebView(mWebView);
            sonicSessionClient.clientReady();
        } else { // default mode
            mWebView.loadUrl(indexUrl);
        }
    }

    /**
     * Decides whether a load that flagged an error should show the no-network panel. Empty title
     * or URL, or no network, means error; each known title expects its own configuration entry
     * (positions 0 to 4), except one title that only needs pagePath=home/waiting in the URL; any
     * other title counts as an error. For example, that title with a URL containing
     * pagePath=home/waiting returns false and the page is shown.
     */
    private boolean isError(String title, String url) {
        if (title == null || title.length() == 0 || url == null || url.length() == 0 || !NetUtils.isNetworkAvailable()) {
            return true;
        }
        switch (title) {
            case "首页":
                return !url.equals(baseCacheVoList.get(0).getCacheUrl());
            case "待映":
                return !url.contains("pagePath=home/waiting");
            case "商城卖品":
                return !url.equals(baseCacheVoList.get(1).getCacheUrl());
            case "附近":
                return !url.equals(baseCacheVoList.get(2).getCacheUrl());
            case "活动":
                return !url.equals(baseCacheVoList.get(3).getCacheUrl());
            case "个人中心":
                return !url.equals(baseCacheVoList.get(4).getCacheUrl());
            default:
                return true;
        }
    }

    /**
     * startTime and isError carry per-load state from onPageStarted and onReceivedError to
     * onPageFinished.
     */
    private class MyWebViewClient extends WebViewClient {
        long startTime = 0;
        private boolean isError = false;
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                startActivity(intent);
                return true;
            }
            if (url.startsWith("openapp")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }else {
                if (Constants.TOKEN) {
                    currentUrl = url;
                } else {
                    Constants.TOKEN = true;
                    currentUrl = url;
                }
            }
            noRefresh = false;

            // IS_OR_NOT_CHANGEPSD tracks whether the latest navigation contains editLpswd;
            // initData reads it to skip the version check.
            if (currentUrl.contains("editLpswd")) {
                Constants.IS_OR_NOT_CHANGEPSD = true;
            } else {
                Constants.IS_OR_NOT_CHANGEPSD = false;
            }
            // Top-level URLs are loaded here with cache-first and the WebView's own load is
            // cancelled by returning true; any other URL loads with LOAD_NO_CACHE and the WebView
            // loads it itself (false).
            if (isContainUrl(currentUrl)) {
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                mWebView.loadUrl(currentUrl);
                return true;
            } else {
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
            return false;
        }

        @Override
        @TargetApi(21)
        public WebResourceResponse shouldInterceptRequest(WebView webview, WebResourceRequest request) {
            // Only logs URLs containing //app, then defers to super, whose default forwards to the
            // String overload below, so Sonic still serves these requests.
            String url = request.getUrl().toString();
            if (url.contains("//app")) {
                L.i(url);
            }
            return super.shouldInterceptRequest(webview, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The Sonic client can answer from its cache or local server; null lets the WebView
            // fetch from the network.
            if (sonicSession != null) {
                return (WebResourceResponse) sonicSession.getSessionClient().requestResource(url);
            }
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // startTime lets onPageFinished measure the load. Offline marks the load as failed,
            // and below API 23 the panel is shown at once because the onReceivedError overload
            // below only exists from API 23.
            startTime = System.currentTimeMillis();
            L.i(url);
            if (!NetUtils.isNetworkAvailable()) {
                isError = true;
                if (Build.VERSION.SDK_INT < 23) {
                    view.setVisibility(View.GONE);
                    nonetwork_rel.setVisibility(View.VISIBLE);
                }
            }
        }

        @RequiresApi(api = 23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Only flags the failure; onPageFinished decides with isError(title, url) whether the
            // panel is shown.
            isError = true;
            L.i(error.getDescription().toString() + error.getErrorCode());
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            // Elapsed milliseconds since onPageStarted for this load.
            long currentTime = System.currentTimeMillis() - startTime;
            if (null != sonicSession) {
                sonicSession.getSessionClient().pageFinish(url);
            }
            final String title = view.getTitle();
            L.i("Time=" + currentTime + ";Title=" + title);
            // The panel replaces the WebView when an error was flagged and either isError agrees,
            // the API is below 23, or the load took under 20 ms. Otherwise the WebView is revealed
            // after 500 ms. For example, a flagged load on API 28 taking 350 ms whose title and
            // URL match their entry is shown normally.
            if (isError && (isError(title, url) || Build.VERSION.SDK_INT < 23 || currentTime < 20)) {
                isError = false;
                view.setVisibility(View.GONE);
                nonetwork_rel.setVisibility(View.VISIBLE);
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        nonetwork_rel.setVisibility(View.GONE);
                    }
                }, 500);
            }
            // Pull-to-refresh loaded through the cache-first mode; after it the mode becomes
            // LOAD_DEFAULT.
            if (isRefresh) {
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                isRefresh = false;
            }
            mRefreshLayout.setEnabled(!noRefresh);

            // Only a finished load of exactly indexUrl pushes the session parameters to the page's
            // transferParams.
            if (url.equals(indexUrl)) {
                ParamBean paramBean = new ParamBean();
                paramBean.setToken((String) SPUtils.get("token", ""));
                try {
                    paramBean.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                paramBean.setCinemaCode(cinema_code);
                paramBean.setCinemaName(cinema_name);
                paramBean.setLon((String) SPUtils.get("lon", ""));
                paramBean.setLat((String) SPUtils.get("lat", ""));
                paramBean.setLocationSuccess((String) SPUtils.get("locationSuccess","false"));
                paramBean.setLocationCity((String) SPUtils.get("locationCity", ""));
                paramBean.setCity((String) SPUtils.get("city", ""));
                paramBean.setCountry((String) SPUtils.get("country", ""));
                paramBean.setDistrict((String) SPUtils.get("district", ""));
                paramBean.setProvince((String) SPUtils.get("province", ""));
                paramBean.setStreet((String) SPUtils.get("street", ""));
                paramBean.setStreetNumber((String) SPUtils.get("streetNumber", ""));
                paramBean.setMemberCode(GloableParams.getMemberCode());
                paramBean.setcVersion(VersionManager.getAppVersionName(BaseApplication.getInstance()));
                paramBean.setoS("Android");
                paramBean.setLogo(Constants.logoUrl);
                paramBean.setRedpoint((String) SPUtils.get("showPoint", "false"));
                paramBean.setMovieCode(getString(R.string.movieCode));
                String data = JSON.toJSONString(paramBean);
                mWebView.loadUrl("javascript:transferParams(" + jsString(data) + ")");

                // On the first index load only, sensorSetup gets "lon,lat" from preferences after
                // 2000 ms; with nothing stored the page receives just a comma.
                if (isFirstStart){
                    isFirstStart = false;
                    final String lonAndlat = SPUtils.get("lon", "")+","+SPUtils.get("lat", "");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mWebView!=null){
                                mWebView.loadUrl("javascript:sensorSetup('"+lonAndlat+"')");
                            }
                        }
                    }, 2000);
                }
            }
            // Records the finished URL, which can differ from the one in shouldOverrideUrlLoading
            // after a redirect.
            currentUrl = url;
            // Closes the progress dialog that initData shows before the first load.
            dismissDialog();
            mRefreshLayout.setRefreshing(false);
        }
    }
}
