/*
 * Runs the login screen. It switches between SMS and password login fragments and starts WeChat
 * authorization when an event asks for it. It also hosts a script-enabled web view that receives
 * the push registration id. All three login paths report to the single callbackListener. On
 * success, callbackListener registers the user with push and analytics, posts login or token
 * events, and saves the user. It then picks the next screen from the static flags in Constants.
 */
package com.ralnozo.mplus.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.MainActivity;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.base.BaseActivity;
import com.ralnozo.mplus.bean.EventCenter;
import com.ralnozo.mplus.bean.User;
import com.ralnozo.mplus.interf.JavaScriptInterface;
import com.ralnozo.mplus.listener.CallbackListener;
import com.ralnozo.mplus.utils.DownloadImageTask;
import com.ralnozo.mplus.utils.JSONUtils;
import com.ralnozo.mplus.utils.L;
import com.ralnozo.mplus.utils.OpenFileWebChromeClient;
import com.ralnozo.mplus.utils.SPUtils;
import com.ralnozo.mplus.utils.WinXinAuthorize;
import com.ralnozo.mplus.view.MyWebView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.Set;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    @InjectView(R.id.ll_content)
    LinearLayout linearLayout;//整体容器

    @InjectView(R.id.tv_title_psd)
    TextView tv_title_psd;//密码登录标题

    @InjectView(R.id.tv_title_sms)
    TextView tv_title_sms;//验证码登录标题

    @InjectView(R.id.tv_right)
    TextView tv_right;

    @InjectView(R.id.tv_title)
    TextView tv_title;//标题

    @InjectView(R.id.iv_back)
    ImageView back;//返回键

    @InjectView(R.id.wv)
    MyWebView mWebView;

    @InjectView(R.id.title_rl)
    RelativeLayout title_background;//title背景

    LoginPasswordFragment loginPasswordFragment;//密码登录

    LoginSMSFragment loginSMSFragment;//验证码登录

    WinXinAuthorize winXinAuthorize;//微信授权登录

    /**
     * Holds the fragment's data bundle only long enough to pass it to BindingPhoneActivity when a
     * WeChat user still needs a phone binding.
     */
    private Bundle bundle;

    public final static int RESULT_CODE = 101;
    /**
     * Created when the field is initialised, with this activity passed in; it is attached to
     * mWebView at the end of initViewsAndEvents.
     */
    public OpenFileWebChromeClient mOpenFileWebChromeClient = new OpenFileWebChromeClient(this);

    @Override
    protected int getLayoutView() {
        return R.layout.activity_login;
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void initViewsAndEvents() {
        // As in the other themed screens, a background image is downloaded only when the theme
        // color differs from the literal "f4523b".
        if (!(Constants.thremColor.equals("f4523b"))) {
            new DownloadImageTask(linearLayout).execute(Constants.thremPicUrl);
        }
        back.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left2));
        tv_title.setTextColor(Color.parseColor(Constants.titleTextColor));
        tv_right.setTextColor(Color.parseColor(Constants.titleTextColor));
        title_background.setBackgroundColor(Color.parseColor(Constants.thremColor));
        // The SMS fragment, the password fragment and the WeChat authorizer all get the same
        // callbackListener, so every login result arrives in one place.
        loginPasswordFragment = new LoginPasswordFragment();
        loginSMSFragment = new LoginSMSFragment();
        winXinAuthorize = new WinXinAuthorize();
        loginSMSFragment.setCallbackListener(callbackListener);
        loginPasswordFragment.setCallbackListener(callbackListener);
        winXinAuthorize.setCallbackListener(callbackListener);
        // The password title starts highlighted because the password fragment is the one left
        // visible by the transaction below.
        tv_title_psd.setTextColor(Color.parseColor(Constants.TextColor));
        tv_title_psd.setOnClickListener(this);
        tv_title_sms.setOnClickListener(this);
        back.setOnClickListener(this);
        tv_right.setOnClickListener(this);
        // Both fragments are added to the same container and the SMS one is hidden at once.
        // onClick can then switch them with hide and show, which keeps each fragment and its input
        // alive instead of recreating it.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fl_cotent, loginSMSFragment);
        transaction.add(R.id.fl_cotent, loginPasswordFragment);
        transaction.hide(loginSMSFragment);
        transaction.commit();
        // Page scripts can reach a JavaScriptInterface under the name "JSInterface". The
        // EVENT_JPUSHID branch of onEventComming relies on JavaScript being enabled to call
        // getPushId.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_CACHE_ELSE_NETWORK uses any cached copy, even an expired one, and goes to the
        // network only when nothing is cached. Database and app cache files are kept in H5cache
        // under the app's internal files directory.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        String cacheDirPath = getFilesDir().getAbsolutePath() + "/H5cache/";
        mWebView.getSettings().setDatabasePath(cacheDirPath);
        mWebView.getSettings().setAppCachePath(cacheDirPath);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebChromeClient(mOpenFileWebChromeClient);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onEventComming(EventCenter eventCenter) {
        super.onEventComming(eventCenter);
        // WeChat login sets IS_OR_NOT_WINXINLOGIN before authorizing, and
        // callbackListener.onSuccess reads it to choose the binding path. Nothing in this class
        // sets it back to false.
        if (eventCenter.getEventCode() == Constants.EVENT_WEIXINLOGIN) {
            Constants.IS_OR_NOT_WINXINLOGIN = true;
            Platform weChat = ShareSDK.getPlatform(Wechat.NAME);
            winXinAuthorize.authorize(weChat);
        } else if (eventCenter.getEventCode() == Constants.EVENT_JPUSHID) {
            // The registration id is put inside single quotes in a javascript: URL, so the page
            // must define a global getPushId that takes one string.
            String registrationID = JPushInterface.getRegistrationID(LoginActivity.this);
            mWebView.loadUrl("javascript:getPushId('" + registrationID + "')");
        } else if (eventCenter.getEventCode() == Constants.EVENT_REGISTERDESCRIPTION) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every login path ends here. It resumes push, parses the response twice (the raw "resultData"
     * string for storage and a User bean for the fields), signs the member in to analytics by
     * member code and sets the push alias to the phone number. It then posts events and navigates.
     */
    private CallbackListener callbackListener = new CallbackListener() {
        @Override
        public void onSuccess(String responseData) {
            JPushInterface.resumePush(getApplication());
            String json = JSONUtils.getString(responseData, "resultData");
            User user = JSONUtils.string2Bean2(responseData, User.class);
            MobclickAgent.onProfileSignIn(user.getMemberCode());
            JPushInterface.setAlias(LoginActivity.this, user.getMemberPhone(), new TagAliasCallback() {
                @Override
                public void gotResult(int i, String s, Set<String> set) {
                    L.e(i + "\u8bbe\u7f6e\u522b\u540d" + s);
                }
            });
            // With a valid token, EVENT_LOGIN_SUCCESS is posted only for a bound user, so
            // isBinding "0" posts nothing. Without a token, EVENT_TOKENFAILUER is posted whether
            // or not the user is bound.
            if (Constants.TOKEN) {
                if (!user.getIsBinding().equals("0")) {
                    EventBus.getDefault().post(new EventCenter<String>(Constants.EVENT_LOGIN_SUCCESS, json));
                }
            } else {
                EventBus.getDefault().post(new EventCenter<String>(Constants.EVENT_TOKENFAILUER, json));
            }


            // Both fragments are told to dismiss their dialogs because either one may have started
            // the request.
            dismissFragmentDialog();
            if (Constants.IS_OR_NOT_WINXINLOGIN) {
                // An unbound WeChat user is sent to BindingPhoneActivity with this same listener,
                // so the binding's later success runs this method again. On that second pass the
                // WeChat flag is still true, and a bound result reaches the branch that closes
                // BindingPhoneActivity.
                if (user.getIsBinding().equals("0")) {
                    BindingPhoneActivity.setCallbackListener(callbackListener);
                    bundle = loginPasswordFragment.data;
                    startActivity(BindingPhoneActivity.class, bundle);
                    finish();
                } else {
                    // The user JSON, member code and token are stored under the keys "user",
                    // "member_code" and "token".
                    SPUtils.put("user", json);
                    SPUtils.put("member_code", user.getMemberCode());
                    SPUtils.put("token", user.getToken());
                    // When IS_OR_NOT_CHANGEPSD is set, the existing MainActivity is closed and a
                    // fresh one is started in place of this screen. Otherwise the user simply
                    // returns to where they came from.
                    if (Constants.IS_OR_NOT_CHANGEPSD) {
                        MainActivity.instance.finshActivity();
                        startActivityThenKill(MainActivity.class);
                    } else {
                        // If a BindingPhoneActivity is still open, closing it is enough. Otherwise
                        // this activity finishes itself.
                        BindingPhoneActivity phoneActivity = BindingPhoneActivity.getInstance();
                        if (phoneActivity != null && (!phoneActivity.isFinishing())) {
                            phoneActivity.finshActivity();
                        } else {
                            finish();
                        }
                    }
                }
            } else {
                SPUtils.put("user", json);
                SPUtils.put("member_code", user.getMemberCode());
                SPUtils.put("token", user.getToken());
                if (Constants.IS_OR_NOT_CHANGEPSD) {
                    MainActivity.instance.finshActivity();
                    startActivityThenKill(MainActivity.class);
                } else {
                    finish();
                }
            }
        }

        @Override
        public void onFailure(String responseData) {
            dismissFragmentDialog();
        }
    };

    /**
     * Either fragment may be showing a progress dialog, so both are dismissed.
     */
    public void dismissFragmentDialog() {
        loginPasswordFragment.dismissDialog();
        loginSMSFragment.dismissDialog();
    }

    @Override
    public void onClick(View view) {
        // One transaction is begun for every click and committed after the switch, including the
        // back and right-text cases that add nothing to it.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        switch (view.getId()) {
            // The chosen title gets the theme text color and the other one turns gray, so the
            // highlight always follows the visible fragment.
            case R.id.tv_title_psd:
                transaction.hide(loginSMSFragment).show(loginPasswordFragment);
                tv_title_psd.setTextColor(Color.parseColor(Constants.TextColor));
                tv_title_sms.setTextColor(getResources().getColor(R.color.gray));
                break;
            case R.id.tv_title_sms:
                transaction.hide(loginPasswordFragment).show(loginSMSFragment);
                tv_title_sms.setTextColor(Color.parseColor(Constants.TextColor));
                tv_title_psd.setTextColor(getResources().getColor(R.color.gray));
                break;
            // Same exit rules as onBackPressed. With a token, it either restarts MainActivity or
            // just finishes. Without one, it posts EVENT_TOKENFAILUER with an empty payload before
            // finishing, so listeners can react to a login screen closed without logging in.
            case R.id.iv_back:
                if (Constants.TOKEN) {
                    if (Constants.IS_OR_NOT_CHANGEPSD) {
                        MainActivity.instance.finshActivity();
                        startActivityThenKill(MainActivity.class);
                    } else {
                        finish();
                    }
                } else {
                    EventBus.getDefault().post(new EventCenter<String>(Constants.EVENT_TOKENFAILUER, ""));
                    finish();
                }
                break;
            case R.id.tv_right:
                // The "h5isFirst" preference is set to true before DebugActivity opens.
                SPUtils.put("h5isFirst", true);
                startActivity(DebugActivity.class);
                break;
        }
        transaction.commit();
    }

    /**
     * Replaces the default back handling, since super is not called, with the same token-dependent
     * exit used by the back icon.
     */
    @Override
    public void onBackPressed() {
        if (Constants.TOKEN) {
            if (Constants.IS_OR_NOT_CHANGEPSD) {
                MainActivity.instance.finshActivity();
                startActivityThenKill(MainActivity.class);
            } else {
                finish();
            }
        } else {
            EventBus.getDefault().post(new EventCenter<String>(Constants.EVENT_TOKENFAILUER, ""));
            finish();
        }
    }
}
