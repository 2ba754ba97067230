/*
 * Runs each test against a BackendServer. Before each test it starts one and stores its URL in the
 * "url" setting and in Api's host, and after each test it stops it. The static helpers all work
 * through the main looper. waitFor polls a condition between looper idles. next uses waitFor to
 * catch the intent another screen started and then builds that screen. locateAt seeds the shadow
 * LocationManager and the geocoder held inside LocationHelper, so location lookups get the given
 * city.
 */
package com.ralnozo.mplus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ralnozo.mplus.api.Api;
import com.ralnozo.mplus.utils.LocationHelper;
import com.ralnozo.mplus.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in and points the app's server setting at it, as a person would in DebugActivity. */
public abstract class AppTestBase {

    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        // The URL goes both to the stored setting and straight to Api, so code that reads either
        // one reaches this test's server.
        SPUtils.put("url", server.getUrl());
        Api.setHost(server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, letting Volley's threads answer in between. */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is fifteen seconds from the first call; a condition still false after that
        // fails the test with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before each check runs whatever was posted to the main looper since the last
            // pass, so a condition that a posted callback makes true is seen.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep gives background threads time to finish and post their results
                // before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the screen that {@code from} starts, checks its class and brings it up with that intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // This is a one-element array because the lambda may capture only effectively final locals
        // but must hand back the intent it found.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call to next consumes one
        // start and a later call waits for the one after it.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup takes the new activity through create, start and resume with the captured intent.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Gives the device a fix, and the geocoder the city it lies in. */
    public static void locateAt(double lat, double lon, String city) {
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix is stamped with the current time and stored under the network provider.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        android.location.Address address = new android.location.Address(Locale.CHINA);
        address.setLocality(city);
        address.setCountryName("中国");
        address.setLatitude(lat);
        address.setLongitude(lon);
        // This reaches through LocationHelper's private field client to that object's field
        // geocoder, so renaming either field breaks this helper at run time and not at compile
        // time.
        Object client = ReflectionHelpers.getField(LocationHelper.getInstance(app), "client");
        shadowOf((Geocoder) ReflectionHelpers.getField(client, "geocoder"))
                .setFromLocation(Collections.singletonList(address));
    }
}
