/*
 * Base for login fragments that also supports ShareSDK platform authorization. authorize clears
 * any old session and asks the platform for the user's profile. The listener callbacks turn each
 * outcome into a message for handler. On success, handler sends the profile to
 * Api.WEIXIN_THREELOGIN, and the result goes to the CallbackListener set by the host.
 */
package com.ralnozo.mplus.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.ralnozo.mplus.api.Api;
import com.ralnozo.mplus.base.BaseFragment;
import com.ralnozo.mplus.listener.CallbackListener;
import com.ralnozo.mplus.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class LoginBaseFragment extends BaseFragment implements View.OnClickListener,PlatformActionListener {

    CallbackListener callbackListener;

    /**
     * Static, so it is shared by every instance and replaced on each successful authorization.
     * LoginActivity reads it through loginPasswordFragment to pass the profile on to the binding
     * screen.
     */
    public static Bundle data;

    private static final int MSG_SMSSDK_CALLBACK = 1;
    private static final int MSG_AUTH_CANCEL = 2;
    private static final int MSG_AUTH_ERROR= 3;
    private static final int MSG_AUTH_COMPLETE = 4;

    public void setCallbackListener(CallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    /**
     * 授权登录
     * @param plat
     */
    public void authorize(Platform plat) {
        // A still-valid session is removed first, so showUser always goes through a fresh
        // authorization. showUser(null) requests the current user's own profile, and its results
        // come back as ACTION_USER_INFOR.
        if (plat.isAuthValid()) {
            plat.removeAccount(true);
        }
        plat.setPlatformActionListener(this);
        plat.showUser(null);
    }

    /**
     * Only the user-info action is handled. language, nickname, province, sex and openid must be
     * present in res, because calling toString on a missing entry throws. nickname is stored as
     * "nickName" and renamed back to "nickname" in the request parameters.
     */
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        if (action == Platform.ACTION_USER_INFOR) {
            Message msg = new Message();
            msg.what = MSG_AUTH_COMPLETE;
            Bundle data = new Bundle();
            data.putString("city", platform.getDb().get("city"));
            data.putString("country", platform.getDb().get("country"));
            data.putString("headimgurl", platform.getDb().getUserIcon());
            data.putString("language", res.get("language").toString());
            data.putString("nickName", res.get("nickname").toString());
            data.putString("province", res.get("province").toString());
            data.putString("sex", res.get("sex").toString());
            data.putString("openid", res.get("openid").toString());
            data.putString("unionid", platform.getDb().get("unionid"));

            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * Only a user-info failure is reported to handler, but the stack trace is printed for every
     * action.
     */
    public void onError(Platform platform, int action, Throwable t) {
        if (action == Platform.ACTION_USER_INFOR) {
            Message msg = new Message();
            msg.what = MSG_AUTH_ERROR;
            handler.sendEmptyMessage(msg.what);
        }
        t.printStackTrace();
    }
    public void onCancel(Platform platform, int action) {
        if (action == Platform.ACTION_USER_INFOR) {
            Message msg = new Message();
            msg.what = MSG_AUTH_CANCEL;
            handler.sendEmptyMessage(msg.what);
        }
    }

    /**
     * The no-argument Handler is tied to the looper of the thread that creates the fragment.
     * Toasts and the login request therefore run on that thread, whichever thread the platform
     * used to call back.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTH_CANCEL:
                    ToastUtil.show("取消授权");
                    break;
                case MSG_AUTH_ERROR: {
                    ToastUtil.show("授权失败");
                }
                break;
                case MSG_AUTH_COMPLETE: {
                    ToastUtil.show("授权成功");
                    // The static data is updated before the request goes out, so it already holds
                    // this profile when callbackListener handles the response.
                    data = msg.getData();
                    Map<String, String> params = new HashMap<>();
                    params.put("city", data.getString("city"));
                    params.put("country", data.getString("country"));
                    params.put("headimgurl", data.getString("headimgurl"));
                    params.put("language", data.getString("language"));
                    params.put("nickname", data.getString("nickName"));
                    params.put("province", data.getString("province"));
                    params.put("sex", data.getString("sex"));
                    params.put("unionid", data.getString("unionid"));
                    params.put("openid", data.getString("openid"));
                    // The result goes to whatever listener setCallbackListener stored. If none was
                    // set, null is passed on.
                    executeRequest(Api.WEIXIN_THREELOGIN, params, callbackListener);
                }
                break;
                default:
                    break;


            }
        }
    };
}
