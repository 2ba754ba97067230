/*
 * Drives the login screen that uses a phone number and an SMS verification code. getCode checks
 * the number, allows at most one request per 60 seconds, starts the countdown and asks the server
 * for a code. It remembers the number in mPhone only after a resultCode of "0". A login click
 * needs the agreement box ticked. toLogin then needs a valid number and code, and that same
 * number, before posting the login; the reply goes to the inherited callbackListener. WeChat login
 * sets the same static flag and calls the same inherited authorize as the password screen.
 */
package com.ralnozo.mplus.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.api.Api;
import com.ralnozo.mplus.listener.CallbackListener;
import com.ralnozo.mplus.utils.CommonUtils;
import com.ralnozo.mplus.utils.SPUtils;
import com.ralnozo.mplus.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录
 *
 */

public class LoginSMSFragment extends LoginBaseFragment implements View.OnClickListener {

    @InjectView(R.id.li_weixinlogin)
    LinearLayout li_weixinlogin;
    @InjectView(R.id.edit_phone)
    EditText edit_phone;
    @InjectView(R.id.edit_code)
    EditText edit_code;
    @InjectView(R.id.tv_getcode)
    TextView tv_getcode;
    @InjectView(R.id.btn_login)
    TextView btn_login;
    @InjectView(R.id.tv_agreement)
    TextView tv_agreement;
    @InjectView(R.id.ck_isOk)
    CheckBox ck_isOk;         //是否同意用户协议
    @InjectView(R.id.weixin_login)
    ImageView weixin_login;

    /**
     * Stays null until a code request succeeds, so login is refused until then.
     */
    private String mPhone;          //获取验证码时的手机号
    /**
     * 0 means no request is pending, which lets the first click through; a failed request resets
     * it to 0.
     */
    long mGetCodeTime = 0;          //点击获取验证码按钮的时间

    @Override
    protected void initViewsAndEvents(final Bundle savedInstanceState) {
        tv_agreement.setText("《" + getResources().getString(R.string.protocol) + "》");
        tv_agreement.setTextColor(Color.parseColor(Constants.TextColor));
        tv_getcode.setTextColor(Color.parseColor(Constants.TextColor));
        // tv_getcode and btn_login need GradientDrawable backgrounds for these casts. The 2-pixel
        // stroke takes the theme color here and is turned gray while the countdown runs.
        GradientDrawable info = (GradientDrawable) tv_getcode.getBackground();
        info.setStroke(2, Color.parseColor(Constants.TextColor));

        GradientDrawable drawable = (GradientDrawable) btn_login.getBackground();
        drawable.setColor(Color.parseColor(Constants.TextColor));

        if (!Constants.SHOW_WEIXIN) {
            li_weixinlogin.setVisibility(View.INVISIBLE);
        }

        tv_getcode.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        weixin_login.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_getcode://获取验证码
                getCode();
                break;

            case R.id.btn_login://点击登录
                // Only button clicks are gated on the agreement box; toLogin itself does not read
                // it.
                if (!ck_isOk.isChecked()) {
                    ToastUtil.show(R.string.tip_right_protocol);
                    return;
                }
                Constants.IS_OR_NOT_WINXINLOGIN = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toLogin();
                    }
                });
                break;

            case R.id.weixin_login://微信登录
                Constants.IS_OR_NOT_WINXINLOGIN = true;
                Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
                authorize(weixin);
                break;
        }
    }

    public void toLogin() {
        String phone = edit_phone.getText().toString();

        if (!CommonUtils.isMobileNum(phone))
            return;
        if (!CommonUtils.isRightContent(edit_code.getText().toString().trim(), 2))
            return;
        // Compares the current text with the number a code was sent to. If the field was edited
        // after the request, or no request has succeeded yet (mPhone still null), the user is
        // asked to get a new code.
        if (!edit_phone.getText().toString().equals(mPhone)) {//当修改了手机号重新获验证码
            ToastUtil.show("手机号变化请重新获取验证码");
            return;
        }
        CommonUtils.showProgressDialog(getActivity());
        Map<String, String> params = new HashMap<>();
        params.put("memberCode", phone);
        params.put("memberPhone", phone);
        // Trimmed the same way as in the check above, so the value sent is the one that was
        // checked.
        params.put("verifyCode", edit_code.getText().toString().trim());
        params.put("pushId", JPushInterface.getRegistrationID(getActivity()));
        params.put("phoneType", "0");
        try {
            params.put("vCode", "" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // Any failure reading the device id falls back to the literal text "null".
            params.put("deviceCode", "" + ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        } catch (Exception E) {
            params.put("deviceCode", "null");
        }
        params.put("osVersion", "" + Build.VERSION.SDK_INT);
        params.put("platType", "0");
        executeRequest(Api.MEMBER_SMS_LOGIN, params, callbackListener);
    }

    //获取验证码
    private void getCode() {
        if (!CommonUtils.isMobileNum(edit_phone.getText().toString())) {
            ToastUtil.show("请输入正确的手机号码");
            return;
        }
        // Whole seconds since the last accepted request. For example, a click 45 s after the last
        // one gives 45, which is below 60, so it is ignored silently. The first click measures
        // from 0 and always passes.
        long getCode = System.currentTimeMillis();
        long seconds = (getCode - mGetCodeTime) / 1000; // 秒为单位
        if (seconds < 60) {
            return;
        }
        // The countdown on tv_getcode starts from this same timestamp, and the button turns gray
        // to show it is locked.
        mGetCodeTime = System.currentTimeMillis();
        RegisterActivity.Countdown(getActivity(), mGetCodeTime, tv_getcode);
        tv_getcode.setTextColor(getResources().getColor(R.color.gray));
        ((GradientDrawable) tv_getcode.getBackground()).setStroke(2, getResources().getColor(R.color.gray));
        // Captured before the request, so the success handler stores the number the code was sent
        // to even if the field changes while waiting.
        final String phone = edit_phone.getText().toString();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("memberPhone", edit_phone.getText().toString());
        parameters.put("type", "3");
        executeRequest(Api.MEMBER_RVERIFYCODE, parameters, new CallbackListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Only resultCode "0" records the number. Any other code or unparsable JSON
                    // leaves mPhone as it was, so login with the new number stays blocked.
                    if (object.getString("resultCode").equals("0")) {
                        mPhone = phone;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String result) {
                // Setting the time back to 0 and stopping the countdown allows an immediate retry
                // after a failed request.
                mGetCodeTime = 0;
                RegisterActivity.stopCountdown(tv_getcode);
            }
        });
    }

    // 用户协议
    @OnClick({R.id.tv_agreement})
    public void Agreement() {
        // The stored cinema_code, or an empty string when none is saved, is added as a query
        // parameter to the agreement page URL, which H5Activity receives under "url".
        String URL = Api.HOST + Api.MOVIE_AGREEMENT + "&cinemaCode=" + SPUtils.get("cinema_code", "");
        Bundle bundle = new Bundle();
        bundle.putString("url", URL);
        startActivity(H5Activity.class, bundle);
    }

    @Override
    protected int getLayoutView() {
        return R.layout.fragment_login_sms;
    }
}
