/*
 * Follows a first launch: splash, then the city screen with a fix, then cinema rows. Tapping the
 * first cinema opens MainActivity, whose WebView loads a page from the test server. A second
 * launch then goes straight to MainActivity, which shows that the cinema choice was kept. The
 * println lines only write the screen contents to the test output and assert nothing.
 */
package com.ralnozo.mplus;

import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.mplus.activity.SelectCityActivity;
import com.ralnozo.mplus.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app from its launcher: the first start reaches the city screen, a cinema opens the H5 screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void firstStartPicksCinemaThenNextStartGoesStraightToMain() {
        // The fix is set before the splash runs, so the city screen starts located.
        locateAt(23.13, 113.26, "广州市");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SelectCityActivity city = next(splash, SelectCityActivity.class);
        ListView cinemas = city.findViewById(R.id.lv_cinema);
        waitFor(() -> cinemas.getAdapter().getCount() > 0);
        TextView located = city.findViewById(R.id.tv_city_loc);
        System.out.println("城市页: 定位 " + located.getText() + ", 已选 "
                + ((TextView) city.findViewById(R.id.tv_city_selected)).getText());
        for (int i = 0; i < cinemas.getAdapter().getCount(); i++) {
            android.view.View row = cinemas.getAdapter().getView(i, null, cinemas);
            System.out.println("  " + ((TextView) row.findViewById(R.id.tv_cinema_name)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.tv_cinema_distance)).getText());
        }
        assertEquals("广州市", located.getText().toString());

        shadowOf(cinemas).performItemClick(0);
        MainActivity main = next(city, MainActivity.class);
        ShadowWebView web = shadowOf((android.webkit.WebView) main.findViewById(R.id.wv));
        waitFor(() -> web.getLastLoadedUrl() != null);
        System.out.println("首页: " + web.getLastLoadedUrl());
        // The home page must be served from the test backend.
        assertTrue(web.getLastLoadedUrl().startsWith(server.getUrl()));

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After a cinema was picked, a new splash must skip the city screen.
        next(again, MainActivity.class);
    }
}
