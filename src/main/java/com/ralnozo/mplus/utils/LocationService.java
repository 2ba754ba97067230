/*
 * Takes the client from LocationHelper.getInstance during construction, which builds the helper if
 * needed; stop later acts on that same client.
 */
package com.ralnozo.mplus.utils;

import android.content.Context;

import com.baidu.location.LocationClient;

/**
 * Stops the location client that LocationHelper runs.
 */
public class LocationService {

    private final LocationClient client;

    public LocationService(Context context) {
        client = LocationHelper.getInstance(context).client;
    }

    public void stop() {
        client.stop();
    }
}
