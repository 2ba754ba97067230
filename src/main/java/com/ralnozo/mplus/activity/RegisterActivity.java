/*
 * Runs the phone-number registration screen: it requests a text verification code, shows a
 * 60-second countdown on the code button, and submits the registration. getCode stores the request
 * time in mGetCodeTime and the phone number in mPhone, but only when the code request succeeds,
 * and Register refuses to submit unless the current number equals mPhone. The static Countdown
 * method re-schedules itself to refresh the button label until 60 seconds have passed.
 * stopCountdown ends that loop early through the shared static field countdownTextView. On success
 * the phone number is sent back to the caller as the result and the activity finishes.
 */
package com.ralnozo.mplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import cn.jpush.android.api.JPushInterface;

import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.api.Api;
import com.ralnozo.mplus.base.BaseActivity;
import com.ralnozo.mplus.listener.CallbackListener;
import com.ralnozo.mplus.listener.ValidCharacterListener;
import com.ralnozo.mplus.utils.CommonUtils;
import com.ralnozo.mplus.utils.DownloadImageTask;
import com.ralnozo.mplus.utils.SPUtils;
import com.ralnozo.mplus.utils.TaskUtil;
import com.ralnozo.mplus.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity implements TextWatcher ,View.OnClickListener{

    @InjectView(R.id.ll_content)
     LinearLayout linearLayout;
    @InjectView(R.id.tv_title)
     TextView tv_title;
    @InjectView(R.id.iv_back)
     ImageView iv_back;
    @InjectView(R.id.edit_phone)
     EditText edit_phone;
    @InjectView(R.id.edit_code)
     EditText edit_code;
    @InjectView(R.id.edit_password)
     EditText edit_password;
    @InjectView(R.id.tv_getcode)
     TextView tv_getcode;
    @InjectView(R.id.tv_agreement)
     TextView tv_agreement;
    @InjectView(R.id.ck_isOk)
     CheckBox ck_isOk;
    @InjectView(R.id.iv_IsVisibile)
    ImageView iv_IsVisibile;
    @InjectView(R.id.btn_register)
     Button btn_register;
    @InjectView(R.id.title_rl)
    RelativeLayout title_background;
    @InjectView(R.id.invite_code)
    EditText invite_code;

     /**
      * Stays null until a code request for a number succeeds, so Register rejects every attempt
      * made before then.
      */
     String mPhone; //记录获取验证码时手机号
     /**
      * Zero means no code request is active: the elapsed time is then far above 60 s, so getCode
      * accepts a click and Countdown returns at once.
      */
     long  mGetCodeTime=0; //获取验证码时间
     boolean psd_IsVisible=false;//眼睛可见性

    @Override
    protected int getLayoutView() {
        return R.layout.activity_register;
    }

    @Override
    protected void initViewsAndEvents() {

        if (!Constants.thremColor.equals("f4523b")){   //非默认主题色时下载主题背景图
            new DownloadImageTask(linearLayout).execute(Constants.thremPicUrl);
        }
        iv_back.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left2));
        tv_title.setTextColor(Color.parseColor(Constants.titleTextColor));
        title_background.setBackgroundColor(Color.parseColor(Constants.thremColor));

        tv_agreement.setText("《"+getResources().getString(R.string.protocol)+"》");
        tv_agreement.setTextColor(Color.parseColor(Constants.TextColor));
        new ValidCharacterListener().setEditText(edit_password);                //过滤非法字符

        // The casts below need the button backgrounds to be GradientDrawable shapes; any other
        // drawable in the layout throws ClassCastException.
        tv_getcode.setTextColor(Color.parseColor(Constants.TextColor));
        ((GradientDrawable)tv_getcode.getBackground()).setStroke(2,Color.parseColor(Constants.TextColor));
        ((GradientDrawable)btn_register.getBackground()).setColor(Color.parseColor(Constants.TextColor));//注册底色

        // On a fresh instance mGetCodeTime is still 0, so this call returns without scheduling
        // anything. It only starts a countdown if the field already holds a recent time.
        Countdown(RegisterActivity.this,mGetCodeTime,tv_getcode);  //上次倒计时没结束   继续
        edit_password.addTextChangedListener(this);
        edit_code.addTextChangedListener(this);
        edit_phone.addTextChangedListener(this);
        // This click goes to onClick below and not to an injected listener, because no listener is
        // bound for this view by annotation.
        iv_IsVisibile.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }


    @OnClick(R.id.tv_getcode)
    public void getCode() {               //获取验证码
         // Integer division rounds down. For example, 59.9 s after the last request the value is
         // 59, so the click is ignored; at 60.0 s it is 60 and the request may go ahead.
         long  time=(System.currentTimeMillis()-mGetCodeTime)/1000;   //计算经过时间(秒),不小于60 可以点击获取验证码
        if (time<60){
            return;
        }

        final String phone=edit_phone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show(R.string.tip_input_phone);
            return;
        }
        if (!CommonUtils.isMobileNum(phone)) {
            return;
        }
        // The time is recorded before the request is sent, so the countdown and the 60-second lock
        // start at once; onFailure undoes both.
        mGetCodeTime=System.currentTimeMillis();               //记录获取验证码时间
        Countdown(RegisterActivity.this,mGetCodeTime,tv_getcode);
        tv_getcode.setTextColor(getResources().getColor(R.color.gray));
        ((GradientDrawable)tv_getcode.getBackground()).setStroke(2,getResources().getColor(R.color.gray));
        Map<String ,String > maps=new HashMap<>();
        maps.put("memberPhone",phone);
        maps.put("type","0");
        executeRequest(Api.MEMBER_RVERIFYCODE,maps,new CallbackListener(){

            @Override
            public void onSuccess(String string) {
                 // mPhone is set only on success, tying the code the user receives to this exact
                 // number.
                 mPhone=phone;
            }

            @Override
            public void onFailure(String string) {
                // Resetting to 0 lets the next click pass the 60-second check right away.
                // stopCountdown makes the running countdown loop restore the button on its next
                // pass.
                mGetCodeTime=0;
                stopCountdown(tv_getcode);
            }
        });
    }

    @OnClick(R.id.tv_agreement)
    public void Agreement(){                       //用户协议
        // The stored cinema code is appended as a query parameter to the agreement page address,
        // which H5Activity receives as "url".
        String url = Api.HOST + Api.MOVIE_AGREEMENT
                + "&cinemaCode=" + SPUtils.get("cinema_code","");
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        startActivity(H5Activity.class,bundle);
    }


    @OnClick(R.id.btn_register)
    public void Register(){                         //注册
        String phone=edit_phone.getText().toString().trim();
        String code= edit_code.getText().toString().trim();
        String password=edit_password.getText().toString().trim();
        // These checks return without a message of their own here. Any feedback to the user comes
        // from the CommonUtils helpers.
        if (!CommonUtils.isMobileNum(phone))    return;
        if (!CommonUtils.isRightContent(code,2))  return;
        if (!CommonUtils.isRightContent(password,1))     return;

        if (!ck_isOk.isChecked()){
            ToastUtil.show(R.string.tip_right_protocol);
            return;
        }
        // Blocks a submit after the number was edited. For example, a code sent to one number and
        // a number then changed to another fails this check until a new code is requested.
        if (!phone.equals(mPhone)){
            ToastUtil.show("手机号发生变化请重新获取验证码");
            return;
        }

         showProgressDialog();
        Map<String ,String >map=new HashMap<>();
        map.put("memberPhone",phone);
        map.put("memberPassword",password);
        map.put("verifyCode",code);
        map.put("pushId",JPushInterface.getRegistrationID(this));
        map.put("phoneType","0");
        try {
            // If the package lookup fails, the "vCode" key is left out of the request rather than
            // sent empty.
            map.put("vCode",getPackageManager().getPackageInfo(getPackageName(), 0).versionCode+"");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // Any exception from the telephony lookup stores the literal text "null". A null
            // device id gives the same text through string concatenation.
            map.put("deviceCode",((TelephonyManager) getSystemService(this.TELEPHONY_SERVICE)).getDeviceId()+"");
        } catch (Exception e) {
            map.put("deviceCode","null");
        }
        map.put("osVersion",Build.VERSION.SDK_INT+"");
        map.put("platType","0");
        map.put("inviteCode",invite_code.getText().toString().trim());
        executeRequest(Api.MEMBER_REGISTER,map,new CallbackListener(){

            @Override
            public void onSuccess(String string) {
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                bundle.putString("phone",phone);
                intent.putExtras(bundle);
                // The result carries the registered phone number under "phone", for whatever
                // screen started this activity.
                setResult(LoginPasswordFragment.RESULT_CODE,intent);

                finish();

                dismissDialog();
            }

            @Override
            public void onFailure(String string) {
                dismissDialog();
            }
        });
    }


    @Override//EditText 输入监听
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }
    @Override
    public void afterTextChanged(Editable s) {


    }

     /**
      * Shared by every instance and thread of this class. It holds a TextView only between a
      * stopCountdown call and the next countdown pass for that same view, which clears it again.
      */
     public static   TextView countdownTextView;

       /**
        * Each pass redraws the label and then calls Countdown again, so the chain keeps going
        * until 60 seconds pass, the activity finishes, or a stop is requested. The request time is
        * passed in as a value, so later changes to the activity field do not reach a running
        * chain.
        */
       public static void  Countdown( final Activity activity,final long mGetCodeTime, final TextView tv){      //设置验证码获取时间显示,mGetCodeTime 获取验证码时间
        //计算经过时间(秒),大于60 不再倒计时
        long  time=(System.currentTimeMillis()-mGetCodeTime)/1000;
        // Exactly 60 s still schedules one more pass. That pass then shows "0秒" if the time has
        // not moved past 60.
        if (time>60)
        { return;}
        TaskUtil.foreDelay(new Runnable() {
            @Override
            public void run() {
                // Stops the chain silently once the activity is gone or finishing, so a closed
                // screen's view is never updated.
                if (activity==null||activity.isFinishing()){
                    return;
                }
                // The stop request is consumed here and the button's text and colors are restored.
                // This only works if the stop was for this same TextView; a stop for another view
                // leaves this chain running.
                if (countdownTextView!=null&&countdownTextView==tv){
                    countdownTextView=null;
                    tv.setText(CommonUtils.getString(R.string.getcode));
                    tv.setTextColor(Color.parseColor(Constants.TextColor));
                    ((GradientDrawable) tv.getBackground()).setStroke(2, Color.parseColor(Constants.TextColor));

                    return;
                }
                long  time=(System.currentTimeMillis()-mGetCodeTime)/1000;   //计算经过时间
                if (time>60){
                    tv.setText(CommonUtils.getString(R.string.getcode));
                    tv.setTextColor(Color.parseColor(Constants.TextColor));
                    ((GradientDrawable) tv.getBackground()).setStroke(2, Color.parseColor(Constants.TextColor));

                    return;
                }
                // For example, a request made 25.4 s ago gives time 25, so the label reads "35秒".
                tv.setText((60-time)+"秒");
                Countdown(activity,mGetCodeTime,tv);
            }
        },300);
    }

    /**
     * This only marks the view as stopped. The restore happens on the next scheduled pass of
     * Countdown, and nothing happens if no countdown is running for tv.
     */
    public static void stopCountdown(TextView tv){
        countdownTextView=tv;
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.iv_IsVisibile){
            // The flag starts false, so the first click takes the first branch and shows the
            // psd_show icon; each further click switches between the two input types.
            psd_IsVisible=!psd_IsVisible;
            if (psd_IsVisible){
                 iv_IsVisibile.setImageResource(R.drawable.psd_show);
                edit_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD); //无文本类别，明文显示
            }else {
                iv_IsVisibile.setImageResource(R.drawable.psd_hide);
                edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }

    }


}
