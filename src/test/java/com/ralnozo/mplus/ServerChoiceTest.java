/*
 * Checks which API server the app talks to. One test picks the last spinner entry in DebugActivity
 * and types in the URL of a second BackendServer. It then expects the city screen's request at
 * that server and the URL stored under "url". The other test points "url" at a closed port. Start
 * must still reach the city screen while a base configuration is stored, and must go to
 * DebugActivity once that configuration is emptied.
 */
package com.ralnozo.mplus;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralnozo.mplus.activity.DebugActivity;
import com.ralnozo.mplus.activity.SelectCityActivity;
import com.ralnozo.mplus.activity.SplashActivity;
import com.ralnozo.mplus.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The API server: chosen in DebugActivity from the city screen, and the start when it refuses. */
@RunWith(RobolectricTestRunner.class)
public class ServerChoiceTest extends AppTestBase {

    private static SplashActivity start() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void customServerChosenFromCityScreenGetsTheRequests() throws Exception {
        // Port 0 lets the system pick a free port. The finally block stops the server even when an
        // assertion fails.
        BackendServer other = BackendServer.start(0);
        try {
            locateAt(23.13, 113.26, "广州市");
            SelectCityActivity city = next(start(), SelectCityActivity.class);
            city.findViewById(R.id.tv_debug).performClick();
            DebugActivity debug = next(city, DebugActivity.class);
            Spinner urls = debug.findViewById(R.id.sp_url);
            // The last entry must reveal the custom URL field checked below. Idling the looper
            // lets the selection listener run first.
            urls.setSelection(urls.getAdapter().getCount() - 1);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            EditText custom = debug.findViewById(R.id.et_url);
            assertEquals(View.VISIBLE, custom.getVisibility());
            custom.setText(other.getUrl());
            debug.findViewById(R.id.tv_ok).performClick();

            next(debug, SelectCityActivity.class);
            waitFor(() -> other.getLastParams() != null);
            assertEquals("23.13", other.getLastParams().get("lat"));
            assertEquals(other.getUrl(), SPUtils.get("url", ""));
        } finally {
            other.stop();
        }
    }

    @Test
    public void refusedStartOpensServerChoiceUnlessConfigurationStored() throws Exception {
        next(start(), SelectCityActivity.class);
        int closed;
        // Binding a socket on port 0 and then closing it yields a local port that nothing listens
        // on right afterwards, so requests to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        SPUtils.put("url", "http://127.0.0.1:" + closed);
        // The first start stored base_config, so the refused server still leads to the city
        // screen.
        next(start(), SelectCityActivity.class);

        // Emptying base_config removes that fallback, and start must then open the server choice.
        SPUtils.put("base_config", "");
        next(start(), DebugActivity.class);
    }
}
