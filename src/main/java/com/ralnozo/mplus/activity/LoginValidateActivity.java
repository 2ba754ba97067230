/*
 * Runs a screen where a user resets a password with a phone verification code: it themes its views
 * from Constants, requests a code for the entered number and then submits the new password with
 * that code. getCode records the request time in mGetCodeTime, and it records the number in mPhone
 * once the server answers with resultCode "0". The next button only submits while the phone field
 * still equals mPhone. settingPassWord sends mPhone, the new password and the code, and on success
 * opens LoginActivity with the phone passed along.
 */
package com.ralnozo.mplus.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.api.Api;
import com.ralnozo.mplus.base.BaseActivity;
import com.ralnozo.mplus.listener.CallbackListener;
import com.ralnozo.mplus.listener.ValidCharacterListener;
import com.ralnozo.mplus.utils.CommonUtils;
import com.ralnozo.mplus.utils.DownloadImageTask;
import com.ralnozo.mplus.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 验证码找回密码
 * </pre>
 */

public class LoginValidateActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(R.id.tv_next)
    TextView tv_next;
    @InjectView(R.id.edit_phone)
    EditText et_phone;
    @InjectView(R.id.edit_code)
    EditText et_code;
    @InjectView(R.id.edit_password)
    EditText et_password;
    @InjectView(R.id.edit_password_confirm)
    EditText et_password_confirm;
    @InjectView(R.id.tv_getcode)
    TextView tv_getcode;
    @InjectView(R.id.iv_IsVisibile)
    ImageView iv_IsVisibile;
    @InjectView(R.id.iv_IsVisibile_confirm)
    ImageView iv_IsVisibile_confirm;
    @InjectView(R.id.iv_back)
    ImageView iv_back;
    @InjectView(R.id.ll_content)
    LinearLayout linearLayout;
    @InjectView(R.id.title_rl)
    RelativeLayout title_background;
    @InjectView(R.id.tv_title)
    TextView tv_title;
    boolean psd_IsVisible = false;          // 记录密码是否可见
    boolean psd_IsVisible_confirm = false;    // 记录确认密码是否可见
    /**
     * Zero means no request is holding the 60 second lock; onFailure in getCode resets it to 0 so
     * the lock lifts at once.
     */
    long mGetCodeTime = 0;              // 存放获取验证码的时间
    /**
     * Stays null until a code request succeeds, so the next button is refused before that, because
     * a trimmed field text never equals null.
     */
    private String mPhone;                       //存储获取验证码时的手机号


    @Override
    protected void initViewsAndEvents() {
        // For any theme colour other than f4523b, the picture at thremPicUrl is loaded into the
        // content layout by a DownloadImageTask.
        if (!Constants.thremColor.equals("f4523b")) {
            DownloadImageTask downloadImageTask = new DownloadImageTask(linearLayout);
            downloadImageTask.execute(Constants.thremPicUrl);
        }
        iv_back.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left2));
        tv_title.setTextColor(Color.parseColor(Constants.titleTextColor));
        title_background.setBackgroundColor(Color.parseColor(Constants.thremColor));//设置标题背景颜色
        ((GradientDrawable) tv_next.getBackground()).setColor(Color.parseColor(Constants.TextColor));//设置按钮背景颜色
        tv_getcode.setTextColor(Color.parseColor(Constants.TextColor));
        ((GradientDrawable) tv_getcode.getBackground()).setStroke(2, Color.parseColor(Constants.TextColor));

        /**
         * 显示验证码剩余的倒计时时长
         */
        RegisterActivity.Countdown(this, mGetCodeTime, tv_getcode);

        //限定密码输入的字符
        new ValidCharacterListener().setEditText(et_password);
    }

    @Override
    protected void initData() {
        tv_getcode.setOnClickListener(this);
        tv_next.setOnClickListener(this);
        iv_IsVisibile.setOnClickListener(this);
        iv_IsVisibile_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_IsVisibile:
                // Each click flips the flag, switches the icon between psd_show and psd_hide and
                // sets a new input type on the field; the confirm branch below does the same for
                // the second field.
                psd_IsVisible = !psd_IsVisible;
                if (psd_IsVisible) {
                    iv_IsVisibile.setImageResource(R.drawable.psd_show);//显示密码可见
                    et_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);

                } else {
                    iv_IsVisibile.setImageResource(R.drawable.psd_hide);//隐藏密码可见
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;
            case R.id.iv_IsVisibile_confirm:
                psd_IsVisible_confirm = !psd_IsVisible_confirm;
                if (psd_IsVisible_confirm) {
                    iv_IsVisibile_confirm.setImageResource(R.drawable.psd_show);//显示密码可见
                    et_password_confirm.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    iv_IsVisibile_confirm.setImageResource(R.drawable.psd_hide);//隐藏密码可见
                    et_password_confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;
            case R.id.tv_getcode:
                getCode();
                break;
            case R.id.tv_next:
                // The checks run in this order and stop at the first failure: phone format, code
                // under rule 2, equal passwords, password under rule 1, then the trimmed phone
                // equal to mPhone; only the mismatch and changed-phone cases show a toast in this
                // method.
                if (!CommonUtils.isMobileNum(et_phone.getText().toString().trim())) {
                    return;
                } else if (!CommonUtils.isRightContent(et_code.getText().toString(), 2))
                    return;
                else if (!et_password.getText().toString().equals(et_password_confirm.getText().toString())) {//两次输入的密码不相同
                    showToast("两次输入的密码不匹配");
                    return;
                } else if (!CommonUtils.isRightContent(et_password.getText().toString(), 1)) {
                    return;
                } else if (!et_phone.getText().toString().trim().equals(mPhone)) {
                    ToastUtil.show("手机号发生变化请重新获取验证码");
                    return;
                }
                //调用设置密码的接口
                settingPassWord();

                break;
        }
    }

    /**
     * 通过手机号码来设置密码
     */
    private void settingPassWord() {
        // mPhone is the number the code was requested for, and the last check in onClick made it
        // equal to the trimmed phone field.
        Map<String, String> map = new HashMap<>();
        map.put("memberPhone", mPhone);
        map.put("newPassword", et_password.getText().toString());
        map.put("verifyCode", et_code.getText().toString());
        map.put("type", "1");
        executeRequest(Api.MEMBER_PASSWORD, map, new CallbackListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String validResponse = jsonObject.getString("resultCode");
                    // Only resultCode "0" leads anywhere; any other code is dropped without a
                    // message, and a body with no resultCode throws JSONException into the catch.
                    if (validResponse.equals("0")) {
                        ToastUtil.show("修改成功");
                        Intent intent = new Intent(LoginValidateActivity.this, LoginActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
                        // LoginActivity in the task, and the phone extra carries mPhone to it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle bundle = new Bundle();
                        bundle.putString("phone", mPhone);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                ToastUtil.show(errorMsg);
            }
        });
    }

    /**
     * 请求验证码
     */
    private void getCode() {

        if (!CommonUtils.isMobileNum(et_phone.getText().toString())) {
            ToastUtil.show("请输入正确的手机号码");
            return;
        } else if ((System.currentTimeMillis() - mGetCodeTime) / 1000 < 60)//为了防止频繁获取验证码，设置60秒内不能重复获取
            return;
        // The time is stored and the countdown started before the request goes out, so a second
        // click is blocked while the first is still pending.
        mGetCodeTime = System.currentTimeMillis();
        RegisterActivity.Countdown(this, mGetCodeTime, tv_getcode);//显示验证码剩余的倒计时时长
        tv_getcode.setTextColor(getResources().getColor(R.color.gray));
        ((GradientDrawable) tv_getcode.getBackground()).setStroke(2, getResources().getColor(R.color.gray));

        // Captured at click time, so mPhone gets the number the code was sent to even if the field
        // is edited before the response arrives.
        final String phone = et_phone.getText().toString();//记录当前获取验证码时的手机号，为了判断输入完验证码后，手机是否发生变化
        Map<String, String> map = new HashMap<>();
        map.put("memberPhone", et_phone.getText().toString());
        map.put("type", "2");
        executeRequest(Api.MEMBER_RVERIFYCODE, map, new CallbackListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String success = jsonObject.getString("resultCode");
                    if (success.equals("0")) {
                        mPhone = phone;//记录当前获取验证码时的手机号
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                // Resetting the time to 0 lets the next click pass the 60 second check, and the
                // countdown on the button is stopped.
                mGetCodeTime = 0;
                RegisterActivity.stopCountdown(tv_getcode);
            }


        });

    }

    @Override
    protected int getLayoutView() {
        return R.layout.activity_login_validate;
    }
}
