/*
 * Opens the main screen and calls the JavaScriptInterface registered as "JSInterface" on its
 * WebView directly, then checks what each call produced. The first test reads the answers sent
 * back to the page as javascript: URLs, taken from the shadow WebView's last loaded URL. The
 * second test checks dialogs, toasts, a notification and started intents. Both rely on
 * AppTestBase's server, and they let posted work run before asserting, through idle for one looper
 * pass or waitFor for slower answers.
 */
package com.ralnozo.mplus;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.ralnozo.mplus.activity.SelectCityActivity;
import com.ralnozo.mplus.interf.JavaScriptInterface;
import com.ralnozo.mplus.utils.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's bridge calls, each reaching its javascript: callback or its toast, dialog, notification or screen. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppTestBase {

    @After
    public void resetFlags() {
        // This is a static field, so without this reset a value set during one test would carry
        // into the next test in the same JVM.
        Constants.IS_OR_NOT_CHANGEPSD = false;
    }

    /**
     * Unlike waitFor it neither polls nor sleeps, so it only suits effects that are already posted
     * by the time it runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callsAnsweredWithJavascript() throws IOException {
        // The shadow TelephonyManager reports this ID for slot 0, and getDeviceId must pass it to
        // the page unchanged.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(0, "860000000000001");
        MainActivity main = MainScreenTest.openMain();
        ShadowWebView web = shadowOf(main.mWebView);
        String index = web.getLastLoadedUrl();
        JavaScriptInterface js = (JavaScriptInterface) web.getJavascriptInterface("JSInterface");

        js.jPushInit();
        idle();
        // The push ID in the callback is expected to be empty.
        assertEquals("javascript:getPushId('')", web.getLastLoadedUrl());
        js.getDeviceId();
        idle();
        assertEquals("javascript:showdeviceCode('860000000000001')", web.getLastLoadedUrl());

        js.putCaChe("showPoint", "true");
        // The stored value is not read back through getCache; it is checked through the JSON that
        // onPageFinished sends to transferParams.
        assertEquals("this is android", js.getCache("showPoint"));
        // Calling onPageFinished by hand with the index URL makes the client push its params. The
        // JSON is escaped inside the call, which is why the match has backslashes.
        web.getWebViewClient().onPageFinished(main.mWebView, index);
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:transferParams(\"{"));
        assertTrue(web.getLastLoadedUrl().contains("\\\"redpoint\\\":\\\"true\\\""));
        // After readInformation, the next push carries redpoint as "false".
        js.readInformation();
        idle();
        web.getWebViewClient().onPageFinished(main.mWebView, index);
        assertTrue(web.getLastLoadedUrl().contains("\\\"redpoint\\\":\\\"false\\\""));

        js.updateUserInfo("{\"memberCode\":\"M00000001\"}");
        js.setTransferParams();
        idle();
        // The user JSON goes through JSON.toJSONString, so the expected argument is the quoted and
        // escaped string literal.
        assertEquals("javascript:loginSuccess(" + JSON.toJSONString("{\"memberCode\":\"M00000001\"}") + ")", web.getLastLoadedUrl());

        js.refreshUI();
        idle();
        // refreshUI shows up as exactly one reload of the WebView.
        assertEquals(1, web.getReloadInvocations());

        // 4096 bytes written to the cache directory make the reported size nonzero, so the answer
        // cannot be the 0B form.
        File cached = new File(main.getCacheDir(), "page.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        js.getVersionAndCacheSize();
        // This uses waitFor rather than idle because the answer may take longer than one looper
        // pass. Only the version prefix is fixed, and the size part varies with the cache
        // contents.
        waitFor(() -> web.getLastLoadedUrl().startsWith("javascript:showVersionAndCacheSize('3.5.0&"));
        assertNotEquals("javascript:showVersionAndCacheSize('3.5.0&0B')", web.getLastLoadedUrl());
        js.clearCache();
        waitFor(() -> "javascript:clearCacheSuccess()".equals(web.getLastLoadedUrl()));
        // clearCache must delete the file written above, answer the page and show a toast.
        assertFalse(cached.exists());
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callsAnsweredOnScreen() {
        // A version on the server higher than the app's makes the app offer an update, both at
        // start and on checkVersion.
        server.setVersionName("3.6.0");
        MainActivity main = MainScreenTest.openMain();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog shown at start is kept and dismissed, so the next wait can tell the
        // checkVersion dialog apart from it by identity.
        AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
        atStart.dismiss();
        JavaScriptInterface js = (JavaScriptInterface) shadowOf(main.mWebView).getJavascriptInterface("JSInterface");

        js.checkVersion();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != atStart);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本3.6.0", shadowOf(offer).getTitle().toString());
        // The positive button starts a VIEW intent whose data points at the test server.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().startsWith(server.getUrl()));

        js.toast("已加入想看");
        assertEquals("已加入想看", ShadowToast.getTextOfLatestToast());
        // A token is stored first so that logout can be seen setting it to an empty string: the
        // default null is not what comes back.
        SPUtils.put("token", "t1");
        js.logout();
        idle();
        assertEquals("", SPUtils.get("token", null));
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());

        js.showNotification("开场提醒", "您的影片将在30分钟后开场");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The notification's extras hold the title passed to showNotification.
        assertEquals("开场提醒", notification.extras.getString(Notification.EXTRA_TITLE));

        js.toBrowser("https://www.example.com/");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals("https://www.example.com/", browser.getDataString());
        // By default the link is sent explicitly to the stock browser package.
        assertEquals("com.android.browser", browser.getComponent().getPackageName());
        // Without the stock browser the link opens in any app that views it.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "org.example.viewer.View";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/")), viewer);
        // With checkActivities on, starting an intent that nothing resolves fails. The stock
        // browser intent then has no target, and the call must fall back to the viewer registered
        // above. The check is switched off again right after.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        js.toBrowser("https://www.example.com/");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        browser = shadowOf(main).getNextStartedActivity();
        assertEquals("https://www.example.com/", browser.getDataString());
        // The fallback intent has no component, which leaves the choice of app to the system.
        assertNull(browser.getComponent());

        js.exit();
        assertTrue(main.isFinishing());
        // toCinemaList is called after exit and still starts SelectCityActivity.
        js.toCinemaList();
        assertEquals(SelectCityActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
