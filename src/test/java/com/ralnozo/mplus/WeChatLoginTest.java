/*
 * Exercises WeChat sign-in against the local backend and the Platform stub: each test signs a
 * WeChat user in with signInWeChat (or leaves none), triggers sign-in from a login tab's WeChat
 * button or from the page's wxLogin call, and checks the result. It checks the binding screen, the
 * stored token and user, and the javascript: callbacks sent to the web view. The @After hook
 * clears the remembered WeChat user so that the tests do not depend on each other's order.
 */
package com.ralnozo.mplus;

import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ralnozo.mplus.activity.BindingPhoneActivity;
import com.ralnozo.mplus.activity.LoginActivity;
import com.ralnozo.mplus.activity.LoginPasswordFragment;
import com.ralnozo.mplus.activity.LoginSMSFragment;
import com.ralnozo.mplus.interf.JavaScriptInterface;
import com.ralnozo.mplus.utils.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat sign-in from the login screen and from the page, binding a phone for a new WeChat user. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest extends AppTestBase {

    @After
    public void signOut() {
        // Storing null leaves no signed-in WeChat user, so the next WeChat showUser in the stub
        // cancels unless a test signs someone in first.
        Platform.signIn(Wechat.NAME, null);
    }

    static void signInWeChat(String unionid) {
        HashMap<String, Object> user = new HashMap<>();
        String[] keys = {"language", "nickname", "province", "sex", "openid", "unionid", "city", "country", "icon"};
        String[] values = {"zh_CN", "微信用户", "广东", "1", "open-" + unionid, unionid, "广州", "中国", "http://img/" + unionid};
        for (int i = 0; i < keys.length; i++) {
            user.put(keys[i], values[i]);
        }
        Platform.signIn(Wechat.NAME, user);
    }

    /** The login screen over the main screen, with the main screen's permission request set aside. */
    static LoginActivity openLogin() {
        LoginActivity login = LoginTest.openLogin();
        // getNextStartedActivity removes each intent it returns, so this empty loop drains the
        // queue; next() then sees only what the login screen starts.
        while (shadowOf(login).getNextStartedActivity() != null) {
        }
        return login;
    }

    private static JavaScriptInterface page() {
        return LoginTest.js(MainActivity.instance);
    }

    /**
     * The app answers the page through javascript: URLs, so the last URL loaded is the latest
     * callback sent to the page.
     */
    private static String lastPageUrl() {
        return shadowOf(MainActivity.instance.mWebView).getLastLoadedUrl();
    }

    /** Asks for a code, then binds the phone with the given code. */
    private String bind(BindingPhoneActivity bindPhone, String phone, String code, boolean agreed) {
        ((TextView) bindPhone.findViewById(R.id.edit_phone)).setText(phone);
        // With no code given, asks for one and reads it back from the backend; with a given code,
        // no new one is requested, which lets bindingRefusals reuse or spoil a code.
        if (code == null) {
            bindPhone.findViewById(R.id.tv_getcode).performClick();
            // Waits until the activity's mPhone field holds this phone before reading the code.
            waitFor(() -> phone.equals(ReflectionHelpers.getField(bindPhone, "mPhone")));
            // Type "3" is the code type the backend checks when binding a phone.
            code = server.getCode(phone, "3");
        }
        ((TextView) bindPhone.findViewById(R.id.edit_code)).setText(code);
        ((CheckBox) bindPhone.findViewById(R.id.ck_isOk)).setChecked(agreed);
        // Returns the code used so callers can replay it.
        bindPhone.findViewById(R.id.btn_bindphone).performClick();
        return code;
    }

    private void assertBoundAndSignedIn(BindingPhoneActivity bindPhone, String phone, String unionid) {
        waitFor(bindPhone::isFinishing);
        assertEquals(unionid, server.getMember(phone).getString("unionid"));
        // The backend issues a new token at each sign-in, so a match shows the binding answer's
        // token is the one stored.
        assertEquals(server.getMember(phone).getString("token"), SPUtils.get("token", ""));
        // The stored user string is JSON-quoted as the argument of loginSuccess.
        assertEquals("javascript:loginSuccess(" + JSON.toJSONString(SPUtils.get("user", "")) + ")", lastPageUrl());
    }

    @Test
    public void newWeChatUserFromTheLoginScreenBindsPhoneAndIsSignedIn() {
        LoginActivity login = openLogin();
        signInWeChat("union-new1");
        LoginTest.in(login, LoginPasswordFragment.class, R.id.weixin_login).performClick();
        BindingPhoneActivity bindPhone = next(login, BindingPhoneActivity.class);
        // The login screen finishes as soon as the binding screen opens.
        assertTrue(login.isFinishing());
        bind(bindPhone, "13800138000", null, true);
        assertBoundAndSignedIn(bindPhone, "13800138000", "union-new1");
    }

    @Test
    public void newWeChatUserFromThePageBindsPhoneAndIsSignedIn() {
        LoginActivity login = openLogin();
        signInWeChat("union-new2");
        page().wxLogin();
        BindingPhoneActivity bindPhone = next(login, BindingPhoneActivity.class);
        // The unbound answer {"isBinding":"0"} reaches the page as a JSON-quoted string before the
        // phone is bound.
        assertEquals("javascript:wxLoginAfter(" + JSON.toJSONString("{\"isBinding\":\"0\"}") + ")", lastPageUrl());
        bind(bindPhone, "13800138000", null, true);
        assertBoundAndSignedIn(bindPhone, "13800138000", "union-new2");
    }

    @Test
    public void boundWeChatUserIsSignedInDirectly() {
        LoginActivity login = openLogin();
        // This unionid already belongs to the member with phone 13900139000, as the token check
        // below relies on.
        signInWeChat("union-0002");
        login.findViewById(R.id.tv_title_sms).performClick();
        LoginTest.in(login, LoginSMSFragment.class, R.id.weixin_login).performClick();
        waitFor(login::isFinishing);
        // A bound user goes straight to sign-in, with no binding screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(server.getMember("13900139000").getString("token"), SPUtils.get("token", ""));
        assertEquals("javascript:loginSuccess(" + JSON.toJSONString(SPUtils.get("user", "")) + ")", lastPageUrl());
    }

    @Test
    public void cancelledSignInTellsPersonAndPage() {
        LoginActivity login = openLogin();
        // No user was signed in, so the stub cancels; both entry points must report the same
        // refusal.
        LoginTest.in(login, LoginPasswordFragment.class, R.id.weixin_login).performClick();
        LoginTest.toastIs("取消授权");
        page().wxLogin();
        waitFor(() -> "javascript:wxFailure(\"取消授权\")".equals(lastPageUrl()));
        assertEquals("", SPUtils.get("token", ""));
    }

    @Test
    public void bindingRefusals() {
        LoginActivity login = openLogin();
        signInWeChat("union-new3");
        login.findViewById(R.id.tv_title_sms).performClick();
        LoginTest.in(login, LoginSMSFragment.class, R.id.weixin_login).performClick();
        BindingPhoneActivity bindPhone = next(login, BindingPhoneActivity.class);
        // With the agreement unchecked, the tip toast appears, but the code has already been
        // issued and is kept for the later steps.
        String code = bind(bindPhone, "13900139000", null, false);
        LoginTest.toastIs(bindPhone.getString(R.string.tip_right_protocol));
        bind(bindPhone, "13900139000", RegisterTest.wrong(code), true);
        LoginTest.toastIs("验证码错误");
        // The wrong code reached the backend, so this refusal came from the server.
        assertEquals(RegisterTest.wrong(code), server.getLastParams().get("verifyCode"));
        // The code was issued for 13900139000, so switching numbers is refused.
        bind(bindPhone, "13800138000", code, true);
        LoginTest.toastIs("手机号变化请重新获取验证码");
        // The right phone and code still fail, because 13900139000 is bound to union-0002.
        bind(bindPhone, "13900139000", code, true);
        LoginTest.toastIs("该手机号已绑定其他微信");
        // Runs pending main-thread work so that a late finish would be caught by the next
        // assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(bindPhone.isFinishing());
        assertEquals("", SPUtils.get("token", ""));
    }
}
