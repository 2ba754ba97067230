/*
 * Reports whether an active network exists and is connected. With no active network, for example
 * in airplane mode, getActiveNetworkInfo returns null and the answer is false.
 */
package com.ralnozo.mplus.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnozo.mplus.base.BaseApplication;

public class NetUtils {

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) BaseApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
