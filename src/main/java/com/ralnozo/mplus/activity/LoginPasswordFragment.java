/*
 * Drives the phone-and-password login screen. initViewsAndEvents tints the views, hides the WeChat
 * row when it is switched off and sends every click to onClick. onClick then either runs toLogin,
 * toggles password visibility, opens the reset or register screens, or starts WeChat authorization
 * through the inherited authorize. toLogin checks the input and posts a login request whose reply
 * goes to the inherited callbackListener. A return from registration refills the phone field
 * through onActivityResult.
 */
package com.ralnozo.mplus.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.mob.MobSDK;
import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.api.Api;
import com.ralnozo.mplus.listener.ValidCharacterListener;
import com.ralnozo.mplus.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户登录
 *
 */

public class LoginPasswordFragment extends LoginBaseFragment implements View.OnClickListener {

    @InjectView(R.id.li_weixinlogin)
    LinearLayout li_weixinlogin;
    @InjectView(R.id.edit_phone)
    EditText edit_phone;
    @InjectView(R.id.edit_password)
    EditText edit_password;
    @InjectView(R.id.tv_register)
    TextView tv_register;
    @InjectView(R.id.tv_forget)
    TextView tv_forget;
    @InjectView(R.id.btn_login)
    TextView btn_login;
    @InjectView(R.id.iv_IsVisibile)
    ImageView iv_IsVisibile;
    @InjectView(R.id.weixin_login)
    ImageView weixin_login;

    /**
     * Starts false to match the masked input type; onClick flips it and sets the icon and input
     * type to agree with it.
     */
    boolean psd_IsVisible = false;    //密码是否可见

    /**
     * Request code passed when opening the register screen; onActivityResult acts only when it
     * comes back together with RESULT_CODE.
     */
    public static final int REQUST_CODE = 102;
    public static final int RESULT_CODE = 101;

    @Override
    protected void initViewsAndEvents(final Bundle savedInstanceState) {
        // The Mob SDK is initialised with the activity before onClick asks ShareSDK for the WeChat
        // platform.
        MobSDK.init(getActivity());
        // The login button background must be a GradientDrawable shape or this cast throws, and
        // Color.parseColor throws if Constants.TextColor is not a valid color string.
        GradientDrawable drawable = (GradientDrawable) btn_login.getBackground();
        drawable.setColor(Color.parseColor(Constants.TextColor));
        tv_register.setTextColor(Color.parseColor(Constants.TextColor));

        if (!Constants.SHOW_WEIXIN) {
            // INVISIBLE rather than GONE keeps the row's space, so the rest of the layout does not
            // move.
            li_weixinlogin.setVisibility(View.INVISIBLE);
        }

        tv_register.setOnClickListener(this);
        tv_forget.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        iv_IsVisibile.setOnClickListener(this);
        weixin_login.setOnClickListener(this);
        new ValidCharacterListener().setEditText(edit_password);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login://点击登录
                // Cleared before a password login so the app-wide static flag shows that this
                // login did not take the WeChat path.
                Constants.IS_OR_NOT_WINXINLOGIN = false;
                // onClick already runs on the UI thread, so runOnUiThread calls toLogin at once.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toLogin();
                    }
                });
                break;

            case R.id.iv_IsVisibile://切换密码可见
                psd_IsVisible = !psd_IsVisible;
                if (psd_IsVisible) {
                    iv_IsVisibile.setImageResource(R.drawable.psd_show);
                    // The visible-password variation shows the typed characters, and switching
                    // back to the password variation masks them again.
                    edit_password.setInputType(
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    iv_IsVisibile.setImageResource(R.drawable.psd_hide);
                    edit_password.setInputType(
                            InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                break;

            case R.id.tv_forget://忘记密码
                startActivity(LoginValidateActivity.class);
                break;

            case R.id.tv_register://注册
                startActivityForResult(RegisterActivity.class, REQUST_CODE);
                break;

            case R.id.weixin_login://微信登录
                // Set before authorization starts, so the flag marks the WeChat path while that
                // flow runs.
                Constants.IS_OR_NOT_WINXINLOGIN = true;
                Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
                authorize(weixin);
                break;
        }
    }

    /**
     * The annotation silences the lint permission warning for getDeviceId; a failure there at run
     * time is caught below.
     */
    @SuppressLint("MissingPermission")
    public void toLogin() {

        String phone = edit_phone.getText().toString();
        String password = edit_password.getText().toString();

        // Either failed check ends the method with no dialog and no request. The password is
        // checked and sent untrimmed.
        if (!CommonUtils.isMobileNum(phone))
            return;
        if (!CommonUtils.isRightContent(password, 1))
            return;
        CommonUtils.showProgressDialog(mContext);

        Map<String, String> params = new HashMap<>();
        // memberCode and memberPhone both carry the same phone number.
        params.put("memberCode", phone);
        params.put("memberPhone", phone);
        params.put("password", password);
        params.put("pushId", JPushInterface.getRegistrationID(getActivity()));
        params.put("phoneType", "0");
        try {
            // If the package lookup fails, vCode is left out of the map and the login still goes
            // ahead.
            params.put("vCode", "" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // Any exception while reading the device id, such as a refused permission, stores the
            // literal text "null" instead.
            params.put("deviceCode", "" + ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        } catch (Exception E) {
            params.put("deviceCode", "null");
        }
        params.put("osVersion", "" + Build.VERSION.SDK_INT);
        params.put("platType", "0");
        executeRequest(Api.MEMBER_LOGIN, params, callbackListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The branch runs only on a return from the register screen with RESULT_CODE. In that case
        // data must carry a "phone" extra, which fills the phone field while the password is
        // cleared and focused.
        if (REQUST_CODE == requestCode && RESULT_CODE == resultCode) {
            edit_phone.setText(data.getExtras().getString("phone"));
            edit_password.requestFocus();
            edit_password.setText("");
        }
    }

    @Override
    protected int getLayoutView() {
        return R.layout.fragment_login_password;
    }
}
