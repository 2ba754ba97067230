/*
 * Runs WeChat sign-in through ShareSDK. authorize drops any stored authorization, registers this
 * object as the platform's listener and asks for the user's profile; the callbacks act only on the
 * user-info action. On completion the profile fields become both a parameter map for the
 * third-party login API and a Bundle left in LoginBaseFragment.data. The login request then starts
 * on the main thread, and its result goes to the listener set beforehand. An error or cancel on
 * that action shows a toast and posts a WeChat-failure event on EventBus.
 */
package com.ralnozo.mplus.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.activity.LoginBaseFragment;
import com.ralnozo.mplus.api.Api;
import com.ralnozo.mplus.api.RequestUtils;
import com.ralnozo.mplus.bean.EventCenter;
import com.ralnozo.mplus.listener.CallbackListener;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信授权登录：取微信用户信息后请求服务器登录，失败或取消时通知网页(24)
 */
public class WinXinAuthorize implements PlatformActionListener {
    /**
     * Receives the server's login answer. It must be set before the user-info callback completes,
     * because the login callbacks call it directly.
     */
    private CallbackListener callbackListener;
    /**
     * Runs the toasts, the login request and the failure events on the main thread, whatever
     * thread the platform callbacks arrive on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public void setCallbackListener(CallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    /**
     * 授权登录
     * @param plat
     */
    public void authorize(Platform plat) {
        // Removing a still-valid account first forces a fresh authorization instead of reusing
        // stored credentials.
        if (plat.isAuthValid()) {
            plat.removeAccount(true);
        }
        plat.setPlatformActionListener(this);
        // showUser(null) asks for the signed-in user's own profile, which comes back through
        // onComplete with ACTION_USER_INFOR.
        plat.showUser(null);
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        if (action != Platform.ACTION_USER_INFOR) {
            return;
        }
        // City, country, head image and unionid come from the platform's stored database; the
        // other fields come from the response map. String.valueOf turns a missing key there into
        // the text "null".
        final Map<String, String> params = new HashMap<>();
        params.put("city", platform.getDb().get("city"));
        params.put("country", platform.getDb().get("country"));
        params.put("headimgurl", platform.getDb().getUserIcon());
        params.put("language", String.valueOf(res.get("language")));
        params.put("nickname", String.valueOf(res.get("nickname")));
        params.put("province", String.valueOf(res.get("province")));
        params.put("sex", String.valueOf(res.get("sex")));
        params.put("unionid", platform.getDb().get("unionid"));
        params.put("openid", String.valueOf(res.get("openid")));
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        // "nickName" copies nickname under a second key, in the Bundle only and not in the request
        // parameters.
        data.putString("nickName", params.get("nickname"));
        // Static hand-off: readers of LoginBaseFragment.data see this profile even before the
        // login request has answered.
        LoginBaseFragment.data = data;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show("授权成功");
                RequestUtils.executeRequest(Api.WEIXIN_THREELOGIN, params, new CallbackListener() {
                    @Override
                    public void onSuccess(String result) {
                        callbackListener.onSuccess(result);
                    }

                    @Override
                    public void onFailure(String result) {
                        callbackListener.onFailure(result);
                        // A server-side login failure posts the same failure event as a failed or
                        // cancelled authorization, with its own message.
                        EventBus.getDefault().post(new EventCenter<String>(Constants.EVENT_WinXinFailure, "登录失败"));
                    }
                });
            }
        });
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        if (action == Platform.ACTION_USER_INFOR) {
            failure("授权失败");
        }
        // The stack trace is printed for every action, though only user-info errors notify.
        t.printStackTrace();
    }

    @Override
    public void onCancel(Platform platform, int action) {
        if (action == Platform.ACTION_USER_INFOR) {
            failure("取消授权");
        }
    }

    private void failure(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(msg);
                EventBus.getDefault().post(new EventCenter<String>(Constants.EVENT_WinXinFailure, msg));
            }
        });
    }
}
