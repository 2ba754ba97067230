/*
 * Stand-in for the push service's client. No push server is reachable, so no registration id is
 * ever assigned and setting an alias fails (a non-zero code on the main thread).
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class JPushInterface {

    private static final String TAG = "JPushInterface";
    private static final int ERROR_NO_SERVER = -1;
    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        if (debug) {
            Log.d(TAG, "init: no push server, no registration id");
        }
    }

    public static void resumePush(Context context) {
        if (debug) {
            Log.d(TAG, "resumePush: no push server to resume");
        }
    }

    public static String getRegistrationID(Context context) {
        return "";
    }

    /**
     * Always fails with -1; JPush answers 0 once the alias is set.
     */
    public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(ERROR_NO_SERVER, alias, null);
            }
        });
    }
}
