/*
 * Tests login against AppTestBase's server. openMain goes from SplashActivity through the city
 * list to MainActivity, and openLogin asks the page bridge for LoginActivity. The helpers find the
 * password and SMS fragments in the activity's fragment manager, fill their fields and press their
 * buttons. assertSignedIn compares the stored token, member code and user JSON with the server's
 * member record and with the loginSuccess call made on the main WebView. The tests cover password
 * login, SMS login, login after tokenFailure, and the message shown for each refused attempt.
 */
package com.ralnozo.mplus;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ralnozo.mplus.activity.H5Activity;
import com.ralnozo.mplus.activity.LoginActivity;
import com.ralnozo.mplus.activity.LoginPasswordFragment;
import com.ralnozo.mplus.activity.LoginSMSFragment;
import com.ralnozo.mplus.activity.SelectCityActivity;
import com.ralnozo.mplus.activity.SplashActivity;
import com.ralnozo.mplus.interf.JavaScriptInterface;
import com.ralnozo.mplus.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login by password and by SMS code, from the page's toLogin / tokenFailure on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    /** The app from its launcher to the main screen. */
    static MainActivity openMain() {
        // locateAt runs before the splash screen is built, so the location fix and the geocoder
        // answer are in place when the app asks for them.
        locateAt(23.13, 113.26, "广州市");
        SelectCityActivity city = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), SelectCityActivity.class);
        ListView cinemas = city.findViewById(R.id.lv_cinema);
        // This waits for the server's cinema list to fill the adapter before clicking row 0, which
        // has to exist.
        waitFor(() -> cinemas.getAdapter().getCount() > 0);
        shadowOf(cinemas).performItemClick(0);
        // next fails the test if clicking the row starts any screen other than MainActivity.
        return next(city, MainActivity.class);
    }

    static JavaScriptInterface js(MainActivity main) {
        // The name must match the one the WebView registered, or the cast gets null.
        return (JavaScriptInterface) shadowOf(main.mWebView).getJavascriptInterface("JSInterface");
    }

    /** The page on the main screen asks for the login screen. */
    static LoginActivity openLogin() {
        MainActivity main = openMain();
        js(main).toLogin();
        return next(main, LoginActivity.class);
    }

    /**
     * Returns the first added fragment of the given class; an AssertionError naming the class
     * means no such fragment is attached.
     */
    static Fragment fragment(LoginActivity login, Class<? extends Fragment> type) {
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError(type.getName());
    }

    static View in(LoginActivity login, Class<? extends Fragment> type, int id) {
        // getView is null until the fragment's view exists, and then this line throws.
        return fragment(login, type).getView().findViewById(id);
    }

    static void passwordLogin(LoginActivity login, String phone, String password) {
        ((TextView) in(login, LoginPasswordFragment.class, R.id.edit_phone)).setText(phone);
        ((TextView) in(login, LoginPasswordFragment.class, R.id.edit_password)).setText(password);
        // Both fields are filled before the click, so the click sees the values.
        in(login, LoginPasswordFragment.class, R.id.btn_login).performClick();
    }

    static void toastIs(String text) {
        // Only the latest toast is compared. If the previous toast already had the same text, this
        // passes at once without waiting for a new one.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String page() {
        // The page is read through the static MainActivity.instance, so callers need no reference
        // to the main screen once login has finished.
        return shadowOf((WebView) MainActivity.instance.mWebView).getLastLoadedUrl();
    }

    private void assertSignedIn(LoginActivity login, String phone) {
        // The stored values are checked only after the login screen has begun finishing.
        waitFor(login::isFinishing);
        String user = (String) SPUtils.get("user", "");
        assertEquals(server.getMember(phone).getString("token"), SPUtils.get("token", ""));
        assertEquals(server.getMember(phone).getString("memberCode"), SPUtils.get("member_code", ""));
        assertTrue(user.contains("\"memberPhone\":\"" + phone + "\""));
        // The stored user string, escaped by JSON.toJSONString, must be exactly the argument of
        // the loginSuccess call on the main page.
        assertEquals("javascript:loginSuccess(" + JSON.toJSONString(user) + ")", page());
    }

    /** Asks for a login code on the SMS tab and, once the app has the answer, reads the SMS the server sent. */
    private String smsCode(LoginActivity login, String phone) {
        // This switches to the SMS tab before its fields are used.
        login.findViewById(R.id.tv_title_sms).performClick();
        ((TextView) in(login, LoginSMSFragment.class, R.id.edit_phone)).setText(phone);
        in(login, LoginSMSFragment.class, R.id.tv_getcode).performClick();
        Fragment sms = fragment(login, LoginSMSFragment.class);
        // The helper polls the fragment's mPhone field until it equals the phone; that is how it
        // knows the request was answered. Only then is the server asked for the code.
        waitFor(() -> phone.equals(ReflectionHelpers.getField(sms, "mPhone")));
        return server.getCode(phone, "3");
    }

    private void smsLogin(LoginActivity login, String phone, String code, boolean agreed) {
        ((TextView) in(login, LoginSMSFragment.class, R.id.edit_phone)).setText(phone);
        ((TextView) in(login, LoginSMSFragment.class, R.id.edit_code)).setText(code);
        ((CheckBox) in(login, LoginSMSFragment.class, R.id.ck_isOk)).setChecked(agreed);
        in(login, LoginSMSFragment.class, R.id.btn_login).performClick();
    }

    @Test
    public void passwordLoginStoresMemberAndTellsThePage() throws Exception {
        LoginActivity login = openLogin();
        // The login screen loads the member/login page from the server; fetching the same URL
        // directly checks that the server answers it with 200.
        String loginPage = server.getUrl() + "/page?pagePath=member/login";
        assertEquals(loginPage, page());
        assertEquals(200, ((HttpURLConnection) new URL(loginPage).openConnection()).getResponseCode());
        passwordLogin(login, "13800138000", "abc12345");
        assertSignedIn(login, "13800138000");
    }

    @Test
    public void smsLoginStoresMemberAndTellsThePage() {
        LoginActivity login = openLogin();
        String code = smsCode(login, "13900139000");
        // Opening the agreement on the way shows an H5Activity that loads the agreement page with
        // the stored cinema code, and SMS login still succeeds afterwards.
        in(login, LoginSMSFragment.class, R.id.tv_agreement).performClick();
        assertEquals(server.getUrl() + "/page?pagePath=useAgreement/agreement&cinemaCode=" + SPUtils.get("cinema_code", ""),
                shadowOf((WebView) next(login, H5Activity.class).findViewById(R.id.wv_content)).getLastLoadedUrl());
        smsLogin(login, "13900139000", code, true);
        assertSignedIn(login, "13900139000");
    }

    @Test
    public void loginAfterTokenFailureReloadsTheMainPage() {
        MainActivity main = openMain();
        String member = server.getUrl() + "/page?pagePath=member/index";
        // Calling shouldOverrideUrlLoading by hand moves the main WebView to the member page, as
        // following a link would.
        shadowOf(main.mWebView).getWebViewClient().shouldOverrideUrlLoading(main.mWebView, member);
        assertEquals(member, page());
        js(main).tokenFailure();
        LoginActivity login = next(main, LoginActivity.class);
        passwordLogin(login, "13800138000", "abc12345");
        waitFor(login::isFinishing);
        // After a login started from tokenFailure, the main page is loaded at home/index and not
        // at the member page it was on before.
        assertEquals(server.getUrl() + "/page?pagePath=home/index", page());
    }

    @Test
    public void refusedLoginsShowTheirMessage() {
        LoginActivity login = openLogin();
        // An unregistered number comes first, then a wrong password for a registered one.
        passwordLogin(login, "13700137000", "abc12345");
        toastIs("该手机号未注册");
        passwordLogin(login, "13800138000", "abc99999");
        toastIs("密码错误");
        String code = smsCode(login, "13800138000");
        // The right code with the agreement box unchecked gets the protocol tip.
        smsLogin(login, "13800138000", code, false);
        toastIs(login.getString(R.string.tip_right_protocol));
        smsLogin(login, "13800138000", RegisterTest.wrong(code), true);
        toastIs("验证码错误");
        // getLastParams shows that the altered code really reached the server as verifyCode.
        assertEquals(RegisterTest.wrong(code), server.getLastParams().get("verifyCode"));
        // A valid code used with a phone other than the one it was requested for is refused.
        smsLogin(login, "13900139000", code, true);
        toastIs("手机号变化请重新获取验证码");
        // A last idle lets any pending posted work run before the test checks that nothing signed
        // in.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        // An empty token means that none of the refused attempts stored one.
        assertEquals("", SPUtils.get("token", ""));
    }
}
