package com.brarizo.mobile.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 记录当前显示的Activity，界面切换后重新获取可点击view
 */
class AnalyticsActivityLifeCycle implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AnalyticsControl control = AnalyticsControl.getInstance();
        control.activity = activity;
        control.mHandler.sendEmptyMessage(AnalyticsControl.NORMAL);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AnalyticsControl control = AnalyticsControl.getInstance();
        if (control.activity == activity) {
            control.activity = null;
        }
    }
}
