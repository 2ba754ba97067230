/*
 * Stand-in for the location service's client, on the platform's LocationManager and Geocoder.
 * start() takes one fix: the newest last known location of the providers, else the first update
 * an enabled provider sends within TIMEOUT_MS. The listeners get it on the main thread, with its
 * address if the option asks for one; with no fix they get a location without address.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes one platform fix and gives it to the listeners on the main thread, reverse-geocoded if the
 * option asks for it. Unlike the library, a failure comes with no location type code.
 */
public class LocationClient {

    private static final long TIMEOUT_MS = 10000;

    private final LocationManager manager;
    private final Geocoder geocoder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener updateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            deliver(null);
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(context);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        List<String> providers = new ArrayList<>();
        if (option.openGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        Location last = null;
        boolean requested = false;
        try {
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            if (last == null) {
                for (String provider : providers) {
                    if (manager.isProviderEnabled(provider)) {
                        manager.requestLocationUpdates(provider, 0, 0, updateListener, Looper.getMainLooper());
                        requested = true;
                    }
                }
            }
        } catch (SecurityException e) {
            // no location permission: no fix
        }
        final Location fix = last;
        if (requested) {
            handler.postDelayed(timeout, TIMEOUT_MS);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(fix);
                }
            });
        }
    }

    public void stop() {
        handler.removeCallbacks(timeout);
        manager.removeUpdates(updateListener);
        started = false;
    }

    private void deliver(Location fix) {
        if (!started) {
            return;
        }
        stop();
        // Coordinates stay the platform's own, while the library converts them to its configured
        // coordinate type, such as bd09ll.
        BDLocation location = fix == null ? new BDLocation(0, 0, null)
                : new BDLocation(fix.getLatitude(), fix.getLongitude(), option.needAddress ? addressOf(fix) : null);
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    private Address addressOf(Location fix) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<android.location.Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : new Address(found.get(0));
        } catch (IOException e) {
            return null;
        }
    }
}
