/*
 * Starts TestActivity on its own, without the shared test base. It checks that the WebView loads
 * the bundled test.html and that the asset defines showInfoFromJava. Clicking the first child of
 * the WebView's parent must then call that function with '111' through a javascript: URL.
 */
package com.ralnozo.mplus;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The JS test page, started on its own: it loads test.html and its button calls the page's function. */
@RunWith(RobolectricTestRunner.class)
public class TestPageTest {

    @Test
    public void opensTheTestPageAndItsButtonCallsShowInfoFromJava() throws Exception {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        WebView webview = test.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webview);
        assertEquals("file:///android_asset/test.html", web.getLastLoadedUrl());
        // The "\\A" delimiter makes Scanner return the whole asset as a single token.
        String html = new Scanner(test.getAssets().open("test.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("function showInfoFromJava("));
        ((ViewGroup) webview.getParent()).getChildAt(0).performClick();
        assertEquals("javascript:showInfoFromJava('111')", web.getLastLoadedUrl());
    }
}
