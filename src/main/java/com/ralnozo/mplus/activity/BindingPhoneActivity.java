/*
 * Screen that attaches a phone number to a set of profile fields that arrive in the starting
 * intent's extras. The user enters a number and requests a verification code, which is limited to
 * once per 60 seconds and shows a countdown on the button. The user then types the code, ticks the
 * agreement box and submits, and toBind sends the code together with device data and the profile
 * fields. The server reply goes to a static listener stored beforehand through
 * setCallbackListener, and a static instance reference lets other code reach and finish the live
 * screen.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;

import cn.jpush.android.api.JPushInterface;

import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.api.Api;
import com.ralnozo.mplus.base.BaseActivity;
import com.ralnozo.mplus.listener.CallbackListener;
import com.ralnozo.mplus.utils.CommonUtils;
import com.ralnozo.mplus.utils.DownloadImageTask;
import com.ralnozo.mplus.utils.SPUtils;
import com.ralnozo.mplus.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingPhoneActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Points to the most recently initialized screen; set in initViewsAndEvents and cleared in
     * onDestroy.
     */
    private static BindingPhoneActivity instance;
    @InjectView(R.id.ll_content)
    LinearLayout linearLayout;
    @InjectView(R.id.iv_back)
    ImageView  ivBack;
    /**
     * Static, so it has to be stored through setCallbackListener before toBind runs; toBind hands
     * it unchanged to executeRequest.
     */
    private static CallbackListener callbackListener;
    @InjectView(R.id.iv_title)
    TextView    iv_title;
    @InjectView(R.id.edit_phone)
    EditText    edit_phone;
    @InjectView(R.id.tv_getcode)
    TextView    tv_getcode;
    @InjectView(R.id.edit_code)
    EditText    edit_code;
    @InjectView(R.id.ck_isOk)
    CheckBox    ck_isOk;
    @InjectView(R.id.btn_bindphone)
    Button      btnBindPhone;
    private Bundle bundle;
    @InjectView(R.id.title_rl)
    RelativeLayout title_background;
    public static BindingPhoneActivity getInstance() {
        return instance;
    }

    @Override
    protected int getLayoutView() {
        return R.layout.activity_bindphone;
    }

    @Override
    protected void initViewsAndEvents() {
        // The theme picture is loaded into the content layout by DownloadImageTask only when the
        // theme color differs from this literal.
        if(!Constants.thremColor.equals("f4523b")){
            new DownloadImageTask(linearLayout).execute(Constants.thremPicUrl);
        }
        ivBack.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left2) );
        title_background.setBackgroundColor(Color.parseColor(Constants.thremColor));
        instance = this;
        bundle = getIntent().getExtras();
        ivBack.setOnClickListener(this);
        iv_title.setTextColor(Color.parseColor(Constants.titleTextColor));
        tv_getcode.setTextColor(Color.parseColor(Constants.TextColor));
        // The casts require the backgrounds of tv_getcode and btnBindPhone to be GradientDrawable;
        // any other drawable throws ClassCastException here.
        GradientDrawable GtvDrawable=(GradientDrawable)(tv_getcode.getBackground());
        GtvDrawable.setStroke(2,Color.parseColor(Constants.TextColor));
        GradientDrawable GDrawable=(GradientDrawable)(btnBindPhone.getBackground());
        GDrawable.setColor(Color.parseColor(Constants.TextColor));
        // 获取验证码
        tv_getcode.setOnClickListener(this);
        // 绑定
        btnBindPhone.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_getcode:
                getCode();
                break;
            case R.id.btn_bindphone:
                // The agreement box gates binding: if it is unchecked, a tip is shown and toBind
                // is skipped.
                if (!ck_isOk.isChecked()) {
                    ToastUtil.show(R.string.tip_right_protocol);
                    return;
                }
                toBind();
                break;
        }
    }

    /**
     * Time of the last code request in milliseconds; zero means none is active, so the first
     * request always passes the 60-second check.
     */
    long     mGetCodeTime = 0;
    /**
     * Number for which the server last confirmed sending a code; toBind rejects any other number.
     */
    private String mPhone;

    /**
     * 获取验证码
     */
    private void getCode() {
        String phone = edit_phone.getText().toString();
        if (!CommonUtils.isMobileNum(edit_phone.getText().toString())) {
            ToastUtil.show("请输入正确的手机号码");
            return;
        }
        // 判断是否60秒
        if ((System.currentTimeMillis() - mGetCodeTime) / 1000 < 60) {
            // Elapsed time is measured in whole seconds since the last request: a click 45000 ms
            // after it gives 45 and returns here, while a click at 60000 ms gives 60 and proceeds.
            return;
        }
        // The timestamp is recorded before the request is sent, so repeated clicks while the call
        // is running are also blocked.
        mGetCodeTime = System.currentTimeMillis();
        // 开始倒计时
        RegisterActivity.Countdown(this, mGetCodeTime, tv_getcode);
        tv_getcode.setTextColor(getResources().getColor(R.color.gray));
        GradientDrawable GDrawable=(GradientDrawable)(tv_getcode.getBackground());
        GDrawable.setStroke(2,getResources().getColor(R.color.gray));
        // 请求接口
        Map<String, String> map = new HashMap<>();
        map.put("memberPhone", edit_phone.getText().toString());
        map.put("type", "3");
        executeRequest(Api.MEMBER_RVERIFYCODE, map, new CallbackListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // mPhone is updated only when resultCode is "0"; other replies and JSON errors
                    // leave it unchanged while the countdown keeps running.
                    if (object.getString("resultCode").equals("0")) {
                        // 请求成功
                        mPhone = phone;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String result) {
                // Resetting the timestamp lets the user request a code again at once after a
                // failure, and the countdown on tv_getcode is stopped.
                mGetCodeTime = 0; // 停止倒计时
                RegisterActivity.stopCountdown(tv_getcode);
            }
        });
    }


    /**
     * 绑定
     */
    public void toBind() {


        String memberPhone = edit_phone.getText().toString();
        // The profile fields come from the starting intent's extras; bundle is null if the intent
        // had none, and these calls would then throw.
        String nickName = bundle.getString("nickName");
        String city = bundle.getString("city");
        String country = bundle.getString("country");
        String headimgurl = bundle.getString("headimgurl");
        String language = bundle.getString("language");
        String province = bundle.getString("province");
        String sex = bundle.getString("sex");
        String unionid = bundle.getString("unionid");
        String openid = bundle.getString("openid");
        // An invalid number, or a code that fails CommonUtils.isRightContent with rule 2, returns
        // silently without a message.
        if (!CommonUtils.isMobileNum(memberPhone))
            return;
        if (!CommonUtils.isRightContent(edit_code.getText().toString().trim(), 2))
            return;
        // If no code request has succeeded, mPhone is null and this check always fails, so a code
        // must be requested for the exact number shown.
        if(!edit_phone.getText().toString().equals(mPhone)){
            ToastUtil.show("手机号变化请重新获取验证码");
            return;
        }
        CommonUtils.showProgressDialog(this);
        Map<String, String> map = new HashMap<>();
        map.put("cinemaCode", (String) SPUtils.get("cinema_code", ""));
        map.put("memberPhone", memberPhone);
        map.put("verifyCode", edit_code.getText().toString().trim());
        map.put("pushId", JPushInterface.getRegistrationID(this));
        map.put("phoneType", "0");
        try {
            // vCode is left out of the map when the package lookup fails.
            map.put("vCode", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // Any exception while reading the device id, such as a missing permission, stores the
            // text "null" instead.
            map.put("deviceCode", "" + ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        } catch (Exception e) {
            map.put("deviceCode", "null");
        }
        map.put("osVersion", "" + Build.VERSION.SDK_INT);
        map.put("platType", "0");
        map.put("city",city);
        map.put("country",country);
        map.put("headimgurl",headimgurl);
        map.put("language",language);
        map.put("nickname",nickName);
        map.put("province",province);
        map.put("sex",sex);
        map.put("unionid",unionid);
        map.put("openid",openid);
        // The result is delivered to the static callbackListener, not to this screen.
        executeRequest(Api.WEIXIN_BINDPHONE, map, callbackListener);

    }
    public static void setCallbackListener(CallbackListener callback_Listener) {

        callbackListener = callback_Listener;
    }

    /**
     * Acts on the static instance rather than on this, finishing whichever screen initialized
     * last.
     */
    public void finshActivity() {
        instance.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps an older screen's destruction from clearing a newer screen's
        // reference.
        if (instance == this) {
            instance = null;
        }
    }
}
