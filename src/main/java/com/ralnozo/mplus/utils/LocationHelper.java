/*
 * Wraps one Baidu LocationClient configured for GPS and address lookup, shared through
 * getInstance. startLocation first unregisters the previous listener, registers the new one, then
 * starts the client. The package-private client field lets LocationService stop it.
 */
package com.ralnozo.mplus.utils;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * The app's one location client: each startLocation hands the next fix, with its address, to the
 * given listener instead of the previous one.
 */
public class LocationHelper {

    private static LocationHelper instance;
    private final Context context;
    final LocationClient client;
    private BDLocationListener listener;

    private LocationHelper(Context context) {
        this.context = context;
        client = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        client.setLocOption(option);
    }

    public static synchronized LocationHelper getInstance(Context context) {
        // The stored context is the application context, so calls from any Activity normally reuse
        // the instance. A new one is built only the first time, or when the application context
        // differs from the stored one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocationHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void startLocation(BDLocationListener listener) {
        if (this.listener != null) {
            client.unRegisterLocationListener(this.listener);
        }
        this.listener = listener;
        client.registerLocationListener(listener);
        client.start();
    }
}
