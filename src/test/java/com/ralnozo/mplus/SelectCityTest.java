/*
 * Checks the city and cinema screen reached from the splash screen: the located city, the selected
 * city, and cinema rows read back through the list adapter. open() runs the splash, advances the
 * clock and waits for cinemas. A test that wants a location fix must therefore call locateAt
 * before open().
 */
package com.ralnozo.mplus;

import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnozo.mplus.activity.SelectCityActivity;
import com.ralnozo.mplus.activity.SplashActivity;
import com.ralnozo.mplus.bean.Citys;
import com.ralnozo.mplus.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The city screen: a failed fix, relocating, and switching city in the popup. */
@RunWith(RobolectricTestRunner.class)
public class SelectCityTest extends AppTestBase {

    private SelectCityActivity city;
    private ListView cinemas;

    private String text(int id) {
        return ((TextView) city.findViewById(id)).getText().toString();
    }

    /**
     * Asks the adapter for a new row view at the position, so this works whether or not the list
     * has laid out any children.
     */
    private String row(int position, int id) {
        return ((TextView) cinemas.getAdapter().getView(position, null, cinemas).findViewById(id)).getText().toString();
    }

    private void open() {
        city = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), SelectCityActivity.class);
        cinemas = city.findViewById(R.id.lv_cinema);
        // Advancing the main looper by eleven seconds lets delayed main-thread work posted within
        // that window run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> cinemas.getAdapter().getCount() > 0);
    }

    @Test
    public void failedLocationShowsFirstCityThenRefreshLocates() {
        open();
        // No fix was set before open(), so the screen reports failure and selects the first city.
        // The distance below is empty because there is no position to measure from.
        assertEquals("定位失败", text(R.id.tv_city_loc));
        assertEquals("北京市", text(R.id.tv_city_selected));
        assertEquals("朝阳国际影城", row(0, R.id.tv_cinema_name));
        assertEquals("", row(0, R.id.tv_cinema_distance));

        // A fix set after the screen opened is only picked up once refresh is tapped.
        locateAt(30.66, 104.07, "成都市");
        city.findViewById(R.id.iv_refresh).performClick();
        waitFor(() -> "成都市".equals(text(R.id.tv_city_selected)));
        assertEquals("成都市", text(R.id.tv_city_loc));
        assertEquals("春熙路国际影城", row(0, R.id.tv_cinema_name));
        // The distance from the fix to the cinema is shown in kilometres with two decimals.
        assertEquals("1.01km", row(0, R.id.tv_cinema_distance));
    }

    @Test
    public void switchingCityShowsItsCinemas() {
        locateAt(23.13, 113.26, "广州市");
        open();
        city.findViewById(R.id.ll_city_selected).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("广州市", ((TextView) popup.getContentView().findViewById(R.id.tv_city)).getText().toString());
        ListView list = popup.getContentView().findViewById(R.id.lv_city);
        int chengdu = 0;
        // Scans the adapter for 成都市. The loop assumes that entry exists; otherwise getItem runs
        // past the end.
        while (!"成都市".equals(((Citys.CitiesBean) list.getAdapter().getItem(chengdu)).getCityName())) {
            chengdu++;
        }
        shadowOf(list).performItemClick(chengdu);
        assertFalse(popup.isShowing());
        assertEquals("成都市", text(R.id.tv_city_selected));
        assertEquals(2, cinemas.getAdapter().getCount());
        assertEquals("高新国际影城", row(0, R.id.tv_cinema_name));

        shadowOf(cinemas).performItemClick(0);
        // Tapping a cinema stores both the city code and the cinema code in preferences.
        assertEquals("00010002", SPUtils.get("city_code", ""));
        assertEquals("10020002", SPUtils.get("cinema_code", ""));
    }
}
