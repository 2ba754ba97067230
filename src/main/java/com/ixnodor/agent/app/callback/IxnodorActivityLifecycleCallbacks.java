/*
 * Each tracked callback goes through track. track tells MobileDispatcher the activity entered the
 * method, adds the event to the session observer when one exists, then records it. Any exception
 * is printed and swallowed, so it never reaches the activity's own lifecycle. Pause, save-state
 * and destroy are not tracked.
 */
package com.ixnodor.agent.app.callback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

/**
 * Feeds each activity's create, start, resume and stop to the session observer and to the view
 * and startup tracking. Only the first resume of the process counts as the app startup.
 */
public class IxnodorActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so it is shared by all activities for the whole process. It is never reset here.
     */
    private static boolean startupRecorded = false;

    private static void track(Activity activity, String methodName, boolean enableStartup) {
        try {
            MobileDispatcher.enterActivityLifeCycleMethod(activity, methodName);
            if (MobileDispatcher.sessionObserver != null) {
                MobileDispatcher.sessionObserver.addActivityEvent(activity.getClass().getName(), methodName);
            }
            MobileDispatcher.insertActivityLifeCycleMethod(activity, enableStartup, methodName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        track(activity, "onCreate", false);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        track(activity, "onStart", false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Read before it is set, so only one resume per process passes true. Every later resume
        // passes false, including a resume after the app returns from the background.
        boolean first = !startupRecorded;
        startupRecorded = true;
        track(activity, "onResume", first);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        track(activity, "onStop", false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
