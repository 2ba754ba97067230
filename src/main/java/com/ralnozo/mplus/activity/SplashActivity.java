/*
 * Startup screen: it points the API at the host chosen in DebugActivity, starts location, then
 * fetches the base configuration. On success the config is saved and the app moves on; on failure
 * a config saved by an earlier run is enough to go on, and without one the debug screen opens.
 */
package com.ralnozo.mplus.activity;

import android.text.TextUtils;

import com.ralnozo.mplus.MainActivity;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.api.Api;
import com.ralnozo.mplus.api.RequestUtils;
import com.ralnozo.mplus.base.BaseActivity;
import com.ralnozo.mplus.listener.CallbackListener;
import com.ralnozo.mplus.utils.JSONUtils;
import com.ralnozo.mplus.utils.LocationStart;
import com.ralnozo.mplus.utils.SPUtils;

import java.util.HashMap;

/**
 * 启动页：读取服务器设置，加载基础配置后进入首页
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected int getLayoutView() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initViewsAndEvents() {
        // Must run before initData's request, which BaseActivity calls right after this method.
        Api.setHost(DebugActivity.getUrl());
        LocationStart.location(getApplication());
    }

    @Override
    protected void initData() {
        RequestUtils.executeRequest(Api.GET_BASE_CONFIGURATION, new HashMap<String, String>(), new CallbackListener() {
            @Override
            public void onSuccess(String result) {
                // Saves only the resultData part of the response; the failure branch treats an
                // empty saved value as having no config.
                SPUtils.put("base_config", JSONUtils.getString(result, "resultData"));
                goHome();
            }

            @Override
            public void onFailure(String result) {
                // Empty means no earlier run saved a config, so there is nothing to start from.
                if (TextUtils.isEmpty((String) SPUtils.get("base_config", ""))) {
                    startActivityThenKill(DebugActivity.class);
                } else {
                    goHome();
                }
            }
        });
    }

    private void goHome() {
        // Defaults to true, so a first launch with no saved flag goes to city selection.
        boolean isFirst = (Boolean) SPUtils.get("h5isFirst", true);
        if (isFirst) {
            startActivityThenKill(SelectCityActivity.class);
        } else {
            startActivityThenKill(MainActivity.class);
        }
    }
}
