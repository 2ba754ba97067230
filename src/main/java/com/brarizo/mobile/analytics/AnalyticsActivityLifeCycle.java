/*
 * Lifecycle hooks that keep AnalyticsControl pointed at the activity on screen and drop view state
 * that belongs to a destroyed activity. A resume stores the activity and posts NORMAL to the
 * control's handler. A destroy clears the stored activity only when it matches, then prunes both
 * view maps by tracing each view's context back to that activity.
 */
package com.brarizo.mobile.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import java.util.Iterator;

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
        // The check stops a late destroy of an older activity from clearing a newer one that has
        // already resumed.
        if (control.activity == activity) {
            control.activity = null;
        }
        // 扫描时记下的view随界面销毁一起释放
        for (Iterator<View> it = control.map.keySet().iterator(); it.hasNext(); ) {
            if (isOf(it.next(), activity)) {
                // Removing through the iterator, not through the map, keeps the loop from throwing
                // ConcurrentModificationException.
                it.remove();
            }
        }
        for (Iterator<AbsListView> it = control.listener_map.keySet().iterator(); it.hasNext(); ) {
            if (isOf(it.next(), activity)) {
                it.remove();
            }
        }
    }

    /**
     * Unwraps ContextWrapper layers, such as a theme wrapper around the activity, until it reaches
     * the activity or a context that is not a wrapper. The loop tests equality first because an
     * Activity is itself a ContextWrapper and would otherwise be unwrapped past.
     */
    private static boolean isOf(View view, Activity activity) {
        Context context = view.getContext();
        while (context != activity && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }
}
