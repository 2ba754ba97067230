/*
 * Covers registration and password reset started from the login screen, checking both the screens
 * and the server's member records. LoginTest's helpers open the login screen, reach views inside
 * its password fragment and log in. code() gets an SMS code for a phone, and wrong() derives one
 * that never matches it. Each flow first submits the wrong code and checks that it is rejected and
 * changes nothing, then submits the right one. The last test builds a WebResourceRequest through a
 * dynamic proxy to check link handling in H5Activity.
 */
package com.ralnozo.mplus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralnozo.mplus.activity.H5Activity;
import com.ralnozo.mplus.activity.LoginActivity;
import com.ralnozo.mplus.activity.LoginPasswordFragment;
import com.ralnozo.mplus.activity.LoginValidateActivity;
import com.ralnozo.mplus.activity.RegisterActivity;
import com.ralnozo.mplus.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Scanner;

import static com.ralnozo.mplus.LoginTest.in;
import static com.ralnozo.mplus.LoginTest.openLogin;
import static com.ralnozo.mplus.LoginTest.passwordLogin;
import static com.ralnozo.mplus.LoginTest.toastIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register (with the agreement page) and reset the password, from the login screen the page opens. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTestBase {

    /**
     * The cast to TextView covers EditText fields as well.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Asks the screen for a code and, once the screen has the answer, reads the SMS the server sent. */
    private String code(Activity screen, String phone, String type) {
        type(screen, R.id.edit_phone, phone);
        screen.findViewById(R.id.tv_getcode).performClick();
        // mPhone is read by reflection; polling it keeps getCode from asking the server before the
        // code request has completed.
        waitFor(() -> phone.equals(ReflectionHelpers.getField(screen, "mPhone")));
        // The type is "0" for registration and "2" for password reset, as the tests below pass it.
        return server.getCode(phone, type);
    }

    static String wrong(String code) {
        // Any code other than 000000 maps to 000000, and 000000 maps to 111111, so the result
        // never equals its input.
        return code.equals("000000") ? "111111" : "000000";
    }

    @Test
    public void newMemberRegistersAfterReadingTheAgreement() throws Exception {
        LoginActivity login = openLogin();
        in(login, LoginPasswordFragment.class, R.id.tv_register).performClick();
        RegisterActivity register = next(login, RegisterActivity.class);

        register.findViewById(R.id.tv_agreement).performClick();
        H5Activity agreement = next(register, H5Activity.class);
        String url = shadowOf((WebView) agreement.findViewById(R.id.wv_content)).getLastLoadedUrl();
        // The agreement URL carries the cinema code kept in SPUtils, or an empty string if none is
        // stored.
        assertEquals(server.getUrl() + "/page?pagePath=useAgreement/agreement&cinemaCode="
                + SPUtils.get("cinema_code", ""), url);
        // With \A as the delimiter, Scanner reads the whole response as one token, so the page the
        // server serves can be checked for its heading.
        assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("<h1>用户协议</h1>"));

        String code = code(register, "13700137000", "0");
        type(register, R.id.edit_code, wrong(code));
        type(register, R.id.edit_password, "pass1234");
        ((CheckBox) register.findViewById(R.id.ck_isOk)).setChecked(true);
        register.findViewById(R.id.btn_register).performClick();
        toastIs("验证码错误");
        // The server received the wrong code and created no member for that phone.
        assertEquals(wrong(code), server.getLastParams().get("verifyCode"));
        assertNull(server.getMember("13700137000"));
        type(register, R.id.edit_code, code);
        register.findViewById(R.id.btn_register).performClick();
        // After the right code the screen finishes and the server holds the new member with the
        // chosen password.
        waitFor(register::isFinishing);
        assertEquals("pass1234", server.getMember("13700137000").getString("password"));

        Intent result = shadowOf(register).getResultIntent();
        // The result fed back to the login screen fills the phone field of its password fragment.
        shadowOf(login).receiveResult(register.getIntent(), shadowOf(register).getResultCode(), result);
        assertEquals("13700137000", ((TextView) in(login, LoginPasswordFragment.class, R.id.edit_phone)).getText().toString());
    }

    @Test
    public void passwordResetByCodeThenLoginWithTheNewOne() {
        LoginActivity login = openLogin();
        in(login, LoginPasswordFragment.class, R.id.tv_forget).performClick();
        LoginValidateActivity reset = next(login, LoginValidateActivity.class);
        String code = code(reset, "13800138000", "2");
        type(reset, R.id.edit_code, wrong(code));
        type(reset, R.id.edit_password, "newpass88");
        type(reset, R.id.edit_password_confirm, "newpass88");
        reset.findViewById(R.id.tv_next).performClick();
        toastIs("验证码错误");
        assertEquals(wrong(code), server.getLastParams().get("verifyCode"));
        // abc12345 is the member's existing password, still in place after the rejected code.
        assertEquals("abc12345", server.getMember("13800138000").getString("password"));
        type(reset, R.id.edit_code, code);
        reset.findViewById(R.id.tv_next).performClick();
        toastIs("修改成功");
        // On success the reset screen starts LoginActivity with the phone in the phone extra.
        Intent back = shadowOf(reset).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("13800138000", back.getStringExtra("phone"));

        // The old password is now refused, the new one succeeds, and the saved token matches the
        // member's token on the server.
        passwordLogin(login, "13800138000", "abc12345");
        toastIs("密码错误");
        passwordLogin(login, "13800138000", "newpass88");
        waitFor(login::isFinishing);
        assertEquals(server.getMember("13800138000").getString("token"), SPUtils.get("token", ""));
    }

    @Test
    public void linkOnTheAgreementPageOpensItsPage() {
        H5Activity page = Robolectric.buildActivity(H5Activity.class,
                new Intent().putExtra("url", server.getUrl() + "/page?pagePath=useAgreement/agreement")).setup().get();
        WebView web = page.findViewById(R.id.wv_content);
        String link = server.getUrl() + "/page?pagePath=useAgreement/privacy";
        // The proxy returns the link's Uri for any method, which is what getUrl needs to report
        // the tapped link.
        WebResourceRequest tap = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(link));
        // True means the WebView does not handle the link on its own; the activity loads it, so it
        // becomes the last loaded URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tap));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }
}
