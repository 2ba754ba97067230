/*
 * Stand-in for the share and sign-in service's common SDK: init keeps the application context
 * that the platforms use to look for their client apps.
 */
package com.mob;

import android.content.Context;

public class MobSDK {

    private static Context context;

    public static void init(Context context) {
        MobSDK.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
