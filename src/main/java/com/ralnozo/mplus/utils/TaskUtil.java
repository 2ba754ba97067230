/*
 * Runs work off the main thread and hands results back through one Handler bound to the main
 * Looper. backFore starts a new thread for each call and runs onBack there. Only after onBack
 * returns does it post onFore to the main thread. foreDelay schedules a runnable on that same main
 * thread.
 */
package com.ralnozo.mplus.utils;

import android.os.Handler;
import android.os.Looper;

public class TaskUtil {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public interface BackFore {
        /**
         * Runs on a worker thread.
         */
        void onBack();

        /**
         * Runs on the main thread after onBack.
         */
        void onFore();
    }

    public static void backFore(final BackFore backFore) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                backFore.onBack();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        backFore.onFore();
                    }
                });
            }
        }).start();
    }

    public static void foreDelay(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
