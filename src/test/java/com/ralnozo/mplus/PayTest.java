/*
 * Exercises the bridge's pay methods from the page call through to the toast and the
 * javascript:paySuccess load. Setup picks a location, lets SelectCityActivity fill its cinema
 * list, taps the first cinema and takes the MainActivity that follows, along with its JSInterface.
 * Results are steered with PayTask.setNextResult and UPPayAssistEx.setNextResult before each call.
 * The UnionPay screen is built from the intent MainActivity started for result and its result is
 * fed back, while a WeChat answer is replayed by launching WXPayEntryActivity with a PayResp in
 * its extras.
 */
package com.ralnozo.mplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.ralnozo.mplus.activity.SelectCityActivity;
import com.ralnozo.mplus.activity.SplashActivity;
import com.ralnozo.mplus.interf.JavaScriptInterface;
import com.ralnozo.mplus.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unionpay.UPPayAssistEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page pays through the bridge: Alipay on its own thread, WeChat Pay, UnionPay through its pay screen. */
@RunWith(RobolectricTestRunner.class)
public class PayTest extends AppTestBase {

    private MainActivity main;
    private ShadowWebView web;
    private JavaScriptInterface page;

    @Before
    public void openMain() {
        locateAt(23.13, 113.26, "广州市");
        SelectCityActivity city = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), SelectCityActivity.class);
        ListView cinemas = city.findViewById(R.id.lv_cinema);
        // The cinema list fills asynchronously, so the test waits for at least one row before
        // clicking the first.
        waitFor(() -> cinemas.getAdapter().getCount() > 0);
        shadowOf(cinemas).performItemClick(0);
        main = next(city, MainActivity.class);
        // The shadow is taken from the view with id wv; its JSInterface is the bridge every test
        // calls.
        web = shadowOf((WebView) main.findViewById(R.id.wv));
        page = (JavaScriptInterface) web.getJavascriptInterface("JSInterface");
    }

    /** Plays the UnionPay screen the bridge started and hands its answer back to MainActivity. */
    private void answerUnionPay() {
        ShadowActivity shadowMain = shadowOf(main);
        ShadowActivity.IntentForResult started = shadowMain.getNextStartedActivityForResult();
        // 10 is the request code the bridge uses for the UnionPay screen; the result is routed
        // back under that same intent.
        assertEquals(10, started.requestCode);
        Activity pay = Robolectric.buildActivity(com.unionpay.uppay.PayActivity.class, started.intent).setup().get();
        shadowMain.receiveResult(started.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
    }

    /** Plays the WeChat app: starts the pay result screen with a PayResp, signed as the SDK's handleIntent checks. */
    private void answerWeChat(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        // toBundle writes errCode into the extras, where WXPayEntryActivity reads it back as the
        // response.
        resp.toBundle(bundle);
        Intent intent = new Intent().setClassName(main, WXPayEntryActivity.class.getName()).putExtras(bundle)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM, a.a(null, Build.SDK_INT, "com.tencent.mm"));
        // Cleared so that the wait below ends on this answer's toast and not on an earlier one.
        ShadowToast.reset();
        // The entry screen finishes itself during setup once it has handled the response.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get().isFinishing());
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    private void alipay() {
        ShadowToast.reset();
        // Alipay's result arrives off the call's thread, so the toast is awaited instead of read
        // at once.
        page.alipay("app_id=1&biz_content={}");
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void unpaidEndsInTheCodesMessages() {
        // With no result set, Alipay ends in the failure toast; status 8000 gives the
        // confirmation-pending toast.
        alipay();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        PayTask.setNextResult("8000", "", "");
        alipay();
        assertEquals("支付结果确认中", ShadowToast.getTextOfLatestToast());

        // No WeChat app is installed under Robolectric, so the call stops at the install-WeChat
        // toast.
        page.weixinPay("{\"appId\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"w1\",\"nonceStr\":\"n\","
                + "\"timeStamp\":\"1\",\"package\":\"Sign=WXPay\",\"signType\":\"MD5\"}");
        assertEquals("请您安装微信客户端！", ShadowToast.getTextOfLatestToast());

        // The pay type "-1" read from the bridge is passed straight into uppayType; with no next
        // result set, the UnionPay answer is a cancel.
        assertEquals("-1", page.getPayType());
        page.uppay("tn1");
        answerUnionPay();
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        UPPayAssistEx.setNextResult("fail");
        page.uppayType("tn2", page.getPayType());
        answerUnionPay();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // None of the failed, pending or cancelled answers may have reached paySuccess.
        assertFalse(web.getLastLoadedUrl().contains("paySuccess"));
    }

    @Test
    public void paidAnswerCallsPaySuccess() {
        // Status 9000 with a result whose code is 10000 is what counts as paid.
        PayTask.setNextResult("9000", "{\"code\":\"10000\"}", "");
        alipay();
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // paySuccess is loaded after the toast appears, so it is awaited separately.
        waitFor(() -> "javascript:paySuccess('支付成功')".equals(web.getLastLoadedUrl()));
        ((WebView) main.findViewById(R.id.wv)).loadUrl("about:blank");
        // The WebView was blanked first, so paySuccess must come from the UnionPay result, and it
        // is there as soon as the result is delivered.
        UPPayAssistEx.setNextResult("success");
        page.uppay("tn3");
        answerUnionPay();
        assertEquals("javascript:paySuccess('支付成功')", web.getLastLoadedUrl());
    }

    @Test
    public void weChatAnswerReachesThePage() {
        // A user cancel gives the cancel toast and no paySuccess; ERR_OK gives the success toast
        // and the paySuccess call.
        answerWeChat(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertFalse(web.getLastLoadedUrl().contains("paySuccess"));
        answerWeChat(BaseResp.ErrCode.ERR_OK);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:paySuccess('支付成功')", web.getLastLoadedUrl());
    }
}
