/*
 * Drives MainActivity's WebView screen by calling its WebViewClient, its JavaScript bridge and its
 * activity callbacks directly, then checks view visibility, the last loaded URL, toasts and
 * whether the activity is finishing. Every test starts from openMain and reads the first tab's URL
 * from the shadow WebView to compare against later loads. setNetwork swaps the active network in
 * the shadow ConnectivityManager before page callbacks or the refresh button are exercised. Checks
 * that follow bridge calls first idle the main looper, so work posted to the main thread has run.
 */
package com.ralnozo.mplus;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebViewClient;

import com.ralnozo.mplus.activity.SplashActivity;
import com.ralnozo.mplus.interf.JavaScriptInterface;
import com.ralnozo.mplus.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The H5 screen: no-network page, network return, back, pull to refresh, a notification's URL. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    /** A later start, phone state allowed: the launcher goes straight to MainActivity, which loads the first tab. */
    static MainActivity openMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Stored under the SPUtils key h5isFirst; false steers the splash screen away from its
        // first-start path.
        SPUtils.put("h5isFirst", false);
        MainActivity main = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        // Callers read the index URL from getLastLoadedUrl, so this waits until the first tab has
        // loaded something.
        waitFor(() -> shadowOf(main.mWebView).getLastLoadedUrl() != null);
        return main;
    }

    /**
     * Passing false sets no active network, which reads as offline; true installs a connected,
     * available Wi-Fi NetworkInfo with subtype 0.
     */
    static void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void lostNetworkShowsNoNetworkPageAndItsReturnReloads() {
        MainActivity main = openMain();
        ShadowWebView web = shadowOf(main.mWebView);
        WebViewClient client = web.getWebViewClient();
        String index = web.getLastLoadedUrl();
        View noNetwork = main.findViewById(R.id.nonetwork_rel);
        View refresh = main.findViewById(R.id.btn_refresh);

        // Offline, then one page cycle: the finished callback is where the WebView is hidden and
        // the no-network layout is shown.
        setNetwork(false);
        client.onPageStarted(main.mWebView, index, null);
        client.onPageFinished(main.mWebView, index);
        assertEquals(View.GONE, main.mWebView.getVisibility());
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        // While still offline, tapping refresh only shows the network-error toast.
        refresh.performClick();
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());

        setNetwork(true);
        // Blanking the WebView first means the next check can pass only if refresh itself reloads
        // the index URL.
        main.mWebView.loadUrl("about:blank");
        refresh.performClick();
        assertEquals(index, web.getLastLoadedUrl());
        assertEquals("正在刷新...", ShadowToast.getTextOfLatestToast());
        client.onPageStarted(main.mWebView, index, null);
        client.onPageFinished(main.mWebView, index);
        // Advances the main looper clock by 500 ms so posts delayed up to then run before
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, main.mWebView.getVisibility());
        assertEquals(View.GONE, noNetwork.getVisibility());

        // Blanked again so that only the connectivity broadcast below can bring the index URL
        // back.
        main.mWebView.loadUrl("about:blank");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(index, web.getLastLoadedUrl());

        ((JavaScriptInterface) web.getJavascriptInterface("JSInterface")).requestTimeOut();
        // A timeout reported by the page brings the no-network layout back once the looper has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
    }

    @Test
    public void backGoesBackInsidePagesAndTwiceOnATabExits() {
        MainActivity main = openMain();
        ShadowWebView web = shadowOf(main.mWebView);
        String index = web.getLastLoadedUrl();
        // False means the WebView loads this sub-page itself; back then runs the page's goBack
        // instead of leaving the screen.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(main.mWebView, server.getUrl() + "/page?pagePath=home/waiting"));
        main.onBackPressed();
        assertEquals("javascript:goBack()", web.getLastLoadedUrl());

        // True means the activity loaded the index itself, so the screen is on a tab again and
        // back now counts toward exiting.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(main.mWebView, index));
        assertEquals(index, web.getLastLoadedUrl());
        // First back on a tab only shows the press-again toast; the second back finishes the
        // activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsUnlessThePageForbidsIt() {
        MainActivity main = openMain();
        ShadowWebView web = shadowOf(main.mWebView);
        String index = web.getLastLoadedUrl();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // SwipeRefreshLayout has no getter for its listener, so it is read from the private field
        // mListener; a pull asks the page to run reloadFn.
        assertEquals("javascript:reloadFn()", web.getLastLoadedUrl());

        JavaScriptInterface js = (JavaScriptInterface) web.getJavascriptInterface("JSInterface");
        // Once the page forbids refresh, the gesture stays disabled even across a later
        // onPageFinished.
        js.setNoRefresh(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(swipe.isEnabled());
        web.getWebViewClient().onPageFinished(main.mWebView, index);
        assertFalse(swipe.isEnabled());

        // closeReloading both stops the spinner and re-enables swiping, undoing the earlier
        // setNoRefresh.
        swipe.setRefreshing(true);
        js.closeReloading();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(swipe.isEnabled());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void notificationUrlIsLoadedOnlyOnTheAppsHost() {
        MainActivity main = openMain();
        ShadowWebView web = shadowOf(main.mWebView);
        String index = web.getLastLoadedUrl();
        // A URL on another host is ignored and the index stays loaded; the same path on the test
        // server's host is loaded.
        openFromNotification(main, "http://elsewhere.example/page?pagePath=activity/index");
        assertEquals(index, web.getLastLoadedUrl());
        openFromNotification(main, server.getUrl() + "/page?pagePath=activity/index");
        assertEquals(server.getUrl() + "/page?pagePath=activity/index", web.getLastLoadedUrl());
    }

    private static void openFromNotification(MainActivity main, String url) {
        // onNewIntent is protected, so it is called by reflection with the URL in the
        // NotificationUrl extra.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra("NotificationUrl", url)));
    }

    @Test
    public void appLinkInThePageOpensItsApp() {
        MainActivity main = openMain();
        String link = "openapp://film?filmId=9";
        // True means the WebView does not load the custom-scheme link; an activity is started with
        // the link as its data instead.
        assertTrue(shadowOf(main.mWebView).getWebViewClient().shouldOverrideUrlLoading(main.mWebView, link));
        assertEquals(link, shadowOf(main).getNextStartedActivity().getDataString());
    }
}
