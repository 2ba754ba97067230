/*
 * Bridges JavaScript in a web page to the hosting Activity. Each @JavascriptInterface method is
 * callable from the page and does one of these: starts an Activity, writes to SPUtils storage,
 * launches a payment SDK, shows a system notification, or posts an EventCenter code on the default
 * EventBus for subscribers elsewhere to handle. Cache work goes through TaskUtil.backFore: onBack
 * computes or deletes, and onFore posts the resulting event. The Alipay call runs on its own
 * thread and returns its outcome through mHandler. The Activity given to the constructor starts
 * every screen, creates the payment SDK objects and supplies the notification service.
 */
package com.ralnozo.mplus.interf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.GloableParams;
import com.ralnozo.mplus.MainActivity;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.activity.LoginActivity;
import com.ralnozo.mplus.activity.SelectCityActivity;
import com.ralnozo.mplus.base.BaseApplication;
import com.ralnozo.mplus.bean.ActivityBean;
import com.ralnozo.mplus.bean.EventCenter;
import com.ralnozo.mplus.bean.Film;
import com.ralnozo.mplus.bean.PayResult;
import com.ralnozo.mplus.bean.ShareModel;
import com.ralnozo.mplus.utils.CommonUtils;
import com.ralnozo.mplus.utils.DataCleanManager;
import com.ralnozo.mplus.utils.JSONUtils;
import com.ralnozo.mplus.utils.L;
import com.ralnozo.mplus.utils.SPUtils;
import com.ralnozo.mplus.utils.TaskUtil;
import com.ralnozo.mplus.utils.ToastUtil;
import com.ralnozo.mplus.utils.VersionManager;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.unionpay.UPPayAssistEx;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {

    /**
     * Host Activity set once by the constructor. All navigation, payment and notification calls in
     * this class act on this one Activity.
     */
    Activity mActivity;
    /**
     * Receives the Alipay outcome from the thread started in alipay(). msg.obj is the payV2 result
     * map serialized to a JSON string, which is parsed back into PayResult here. The no-argument
     * Handler binds to the Looper of the thread that constructs this object, so the toasts and the
     * EventBus post run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 获得支付结果
            PayResult result = JSONUtils.string2Bean((String) msg.obj, PayResult.class);

            String resultInfo = result.getResult();

            String resultStatus = result.getResultStatus();

            // 判断是否支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                ToastUtil.show("支付成功");
                EventBus.getDefault().post(new EventCenter(Constants.EVENT_PAY_SUCCESS));
            } else {

                if (TextUtils.equals(resultStatus, "8000")) {
                    ToastUtil.show("支付结果确认中");

                } else {
                    ToastUtil.show("支付失败");
                }
            }
        }
    };

    public JavaScriptInterface(Activity mActivity) {
        this.mActivity = mActivity ;
    }

    /**
     * Returned unchanged by getPayType. It starts at "-1", and no method in this class assigns it.
     */
    public String uppType = "-1";
    /**
     * 跳转到选择城市页面
     */
    @JavascriptInterface
    public void  toCinemaList(){
        // Sets the shared IS_OR_NOT_CHANGEPSD flag before leaving. logout() reads this flag to
        // decide whether to show its toast and report the sign-off.
        Constants.IS_OR_NOT_CHANGEPSD = true;
        Intent intent= new Intent(mActivity,SelectCityActivity.class);
        mActivity.startActivity(intent);
        // Finishes the main screen through the static MainActivity.instance, so that field must
        // already be set when the page calls this.
        MainActivity.instance.finshActivity();
    }
    /**
     * 推送初始化
     */
    @JavascriptInterface
    public void jPushInit(){
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_JPUSHID));
    }

    @JavascriptInterface
    public void userDescription(){
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_REGISTERDESCRIPTION));
    }

    /**
     * 微信登录
     */
    @JavascriptInterface
    public void wxLogin(){

        EventBus.getDefault().post(new EventCenter(Constants.EVENT_WEIXINLOGIN));

    }

    /**
     * 跳转到登陆页面
     */
    @JavascriptInterface
    public void toLogin(){
        // Constants.TOKEN is true when the page asks for login and false when tokenFailure reports
        // a failed token. This method also posts EVENT_H5TOLOGIN first, while tokenFailure only
        // sets the flag and opens the same login screen.
        Constants.TOKEN =true;
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_H5TOLOGIN));
        Intent intent = new Intent(mActivity,LoginActivity.class);
        mActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void tokenFailure(){
        Constants.TOKEN =false;
        Intent intent = new Intent(mActivity,LoginActivity.class);
        mActivity.startActivity(intent);

    }


    @JavascriptInterface
    public void toast(String toast){
        ToastUtil.show(toast);
    }

    /**
     * 检查版本
     */
    @JavascriptInterface
    public void checkVersion(){
        new VersionManager(mActivity).checkVersion();
    }


    /**
     * 退出登录
     */
    @JavascriptInterface
    public void logout(){
        // Overwrites token and user with empty strings, then broadcasts EVENT_LOGOUT so other
        // screens can react.
        SPUtils.put("token", "");
        SPUtils.put("user", "");
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_LOGOUT));
        // When toCinemaList has set the flag, logout is silent: no toast and no MobclickAgent
        // sign-off.
        if(!Constants.IS_OR_NOT_CHANGEPSD){
            ToastUtil.show("注销成功");
            MobclickAgent.onProfileSignOff();

        }

    }

    /**
     * h5存数据
     * @param key
     * @param value
     */

    @JavascriptInterface
    public void putCaChe(String key,String value){
        // Uses the same SPUtils store that logout and updateUserInfo write to.
        SPUtils.put(key,value);
    }

    public void logoutToken(){
        SPUtils.put("token", "");
        SPUtils.put("user", "");
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_LOGOUT));
    }
    /**
     * 网页调用，清除缓存
     */
    @JavascriptInterface
    public void clearCache() {
        // backFore receives the deletion of three directories in onBack and the
        // EVENT_CLEAR_SUCCESS post in onFore. The three directories are the app cache dir,
        // Constants.getDir() and the ralnozo folder on external storage.
        TaskUtil.backFore(new TaskUtil.BackFore() {
            @Override
            public void onFore() {
                EventBus.getDefault().post(new EventCenter(Constants.EVENT_CLEAR_SUCCESS));
            }

            @Override
            public void onBack() {
                DataCleanManager.deleteFilesByDirectory(BaseApplication.getInstance().getCacheDir());
                DataCleanManager.deleteFilesByDirectory(Constants.getDir());
                DataCleanManager.deleteFilesByDirectory(new File(Environment.getExternalStorageDirectory().getPath() + "/ralnozo/"));

            }
        });
    }

    /**
     * 获取设备号
     */
    @JavascriptInterface
    public void getDeviceId() {
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_GETDEVICEID));
    }

    /**
     * 网页调用，获取版本号和缓存大小
     */
    @JavascriptInterface
    public void getVersionAndCacheSize() {
        TaskUtil.backFore(new TaskUtil.BackFore() {
            // Shared by the two callbacks: onBack assigns it and onFore reads it. If onFore ran
            // before onBack, the concatenation would insert the text "null".
            private String size;

            @Override
            public void onFore() {
                // The payload joins the version name and size string with '&'. For example,
                // version "2.1.0" and size string S give "2.1.0&S".
                EventBus.getDefault().post(new EventCenter(Constants.EVENT_CACHE_SIZE,VersionManager.getAppVersionName(mActivity) + "&" + size));
            }

            @Override
            public void onBack() {
                // Passes the cache dir, files dir and external ralnozo folder together, so the
                // single string covers all three locations.
                size = DataCleanManager.getDirSizeStr(BaseApplication.getInstance().getCacheDir(),
                        BaseApplication.getInstance().getFilesDir(),
                        new File(Environment.getExternalStorageDirectory().getPath() + "/ralnozo/"));
            }
        });
    }


    /**
     * 微信支付
     */
    @JavascriptInterface
    public void weixinPay(String orderInfo) {
        L.d("orderInfo=" + orderInfo);
        try {
            // orderInfo must be a JSON object with appId, partnerid, prepayid, nonceStr,
            // timeStamp, package and signType. getString throws JSONException on any missing key,
            // and the catch only prints the trace, so no request is sent and the page receives no
            // result.
            JSONObject json = new JSONObject(orderInfo);
            String appId = json.getString("appId");
            IWXAPI api = WXAPIFactory.createWXAPI(mActivity, appId);
            api.registerApp(appId);

            // After the toast, execution continues, so the request is still built and passed to
            // sendReq.
            if (!(api.isWXAppInstalled())) {
                ToastUtil.show("请您安装微信客户端！");
            }
            PayReq request = new PayReq();
            request.appId = json.getString("appId");
            request.partnerId = json.getString("partnerid");
            request.prepayId = json.getString("prepayid");
            request.nonceStr = json.getString("nonceStr");
            request.timeStamp = json.getString("timeStamp");
            request.packageValue = json.getString("package");
            request.sign = json.getString("signType");
            request.extData = "app data";

            api.sendReq(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 支付宝支付
     */
    @JavascriptInterface
    public void alipay(final String orderInfo) {
        L.d("orderInfo=" + orderInfo);


        // payV2 runs on a new thread, and its result reaches the page only indirectly. The map is
        // serialized with fastjson and handed to mHandler, which shows the toast and posts the
        // event.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                L.d(result.toString());
                Message msg = new Message();
                msg.obj = JSON.toJSONString(result);
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }

    /**
     * 银联支付
     */
    @JavascriptInterface
    public void uppay(String payInfo) {
        // Passes the page's payInfo to UPPayAssistEx unchanged, together with the fixed arguments
        // null, null and "00".
        UPPayAssistEx.startPay(mActivity, null, null, payInfo, "00");
    }

    @JavascriptInterface
    public void uppayType(String payInfo, String type) {
        // Same as uppay, but through startSEPay, which also receives the type string supplied by
        // the page.
        UPPayAssistEx.startSEPay(mActivity, null, null, payInfo, "00", type);
    }

    @JavascriptInterface
    public String getPayType() {
        return uppType;
    }


    /**
     * 网页调用，更新头像
     */
    @JavascriptInterface
    public void uploadAvatar() {
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_TAKE_PHOTO));
    }
    /**
     * 网页调用，扫描
     */
    @JavascriptInterface
    public void scanCode() {
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_SCAN));
    }

    /**
     * 网页调用，请求超时
     */
    @JavascriptInterface
    public void requestTimeOut() {
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_REQUESTTIMEOUT));
    }


    @JavascriptInterface
    public void setTransferParams() {
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_TRANSFERPARAMS));
        L.e("调用setTransferParams");
    }


    /**
     * 网页调用，关闭加载中
     */
    @JavascriptInterface
    public void closeReloading() {
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_CLOSERELOADING));
    }


    /**
     * 网页调用，刷新ui
     */
    @JavascriptInterface
    public void refreshUI() {
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_REFRESH_UI));
    }

    @JavascriptInterface
    public void readInformation() {
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_READINFORMATION));
    }

    /**
     * 网页调用，设置不可刷新
     */
    @JavascriptInterface
    public void setNoRefresh(boolean isNoRefresh) {
        // The boolean travels as the event's payload, unlike most events here, which carry only a
        // code.
        EventBus.getDefault().post(new EventCenter(Constants.EVENT_NO_REFRESH,isNoRefresh));
    }

    /**
     * 网页调用，关闭当前页面
     */
    @JavascriptInterface
    public void exit() {
        // Finishes only the host Activity; other Activities in the task stay open.
        mActivity.finish();
    }

    /**
     * 网页调用，更新user
     */
    @JavascriptInterface
    public void updateUserInfo(String userInfo) {
        // Stores the page's string as given, without parsing. Later readers of "user" get exactly
        // this text.
        SPUtils.put("user", userInfo);
    }


    /**
     * 网页调用，分享
     */
    @JavascriptInterface
    public void share(String string, String type) {
        // type selects the payload format: "1" is Film JSON, "2" is count and url joined by '_',
        // and "3" is ActivityBean JSON. Anything else, including null, shows a failure toast and
        // posts nothing.
        if ("1".equals(type)) {
            Film film = JSONUtils.string2Bean(string, Film.class);
            TextUtils.isEmpty(film.getFilmDesc());

            ShareModel shareModel = new ShareModel();
            shareModel.title = "《" + film.getFilmName() + "》";
            shareModel.text = film.getShareStr();
            shareModel.textSina = film.getShareStr();

            shareModel.url = film.getShareUrl();
            shareModel.imgUrl = film.getFilmPosterNew();
            shareModel.fromTag = ShareModel.FromTag.FILM;
            EventBus.getDefault().post(new EventCenter<ShareModel>(Constants.EVENT_SHARE, shareModel));
        }else if("2".equals(type)){ //分享电影行迹
            // Splits on '_': "12_abc" gives count "12" and url "abc". A string with no '_' throws
            // ArrayIndexOutOfBoundsException at the second split. If more '_' follow, only the
            // text between the first and second becomes the url.
            String movieSum= string.split("_")[0];
            String url =string.split("_")[1];
            String memberCode = GloableParams.getMemberCode();
            String cinemacode = (String) SPUtils.get("cinema_code","");

            ShareModel shareModel = new ShareModel();
            shareModel.title = "光影的行迹";
            shareModel.text = "我已经看过了"+movieSum+"部电影，快来看看都有哪些你也看过？";
            shareModel.url = url;

            shareModel.textSina = "我已经看过了"+movieSum+"部电影，快来看看都有哪些你也看过？";
            // This type sets imagePath from a file obtained from the share_movies.png asset,
            // instead of the imgUrl that types 1 and 3 set.
            shareModel.imagePath = CommonUtils.getAssetsCacheFile(mActivity,"share_movies.png");
            EventBus.getDefault().post(new EventCenter<ShareModel>(Constants.EVENT_SHARE, shareModel));

        }else if ("3".equals(type)){
            ActivityBean activityBean = JSONUtils.string2Bean(string, ActivityBean.class);
            ShareModel shareModel = new ShareModel();
            shareModel.title = activityBean.getEventTitle();
            shareModel.text = activityBean.getEventTitle();
            shareModel.textSina = activityBean.getEventTitle();
            shareModel.fromTag = ShareModel.FromTag.ACTIVITY;
            // Appends '&' to the share URL: "a?id=5" becomes "a?id=5&".
            shareModel.url = activityBean.getShareUrl()+"&";
            shareModel.imgUrl = activityBean.getEventImg();
            shareModel.activityId = activityBean.getId();
            EventBus.getDefault().post(new EventCenter<ShareModel>(Constants.EVENT_SHARE, shareModel));


        }else{
            ToastUtil.showToast("分享失败，未定义分享类型");
        }

    }


    /**
     * 跳转系统浏览器
     */
    @JavascriptInterface
    public void toBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        // Pins the stock browser component. If that app is absent, startActivity throws
        // ActivityNotFoundException. If no app can handle the link at all, the retry in the catch
        // throws as well, and nothing here catches it.
        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No stock browser on this device: any app that views the link opens it.
            intent.setComponent(null);
            mActivity.startActivity(intent);
        }
    }


    /**
     * 显示通知
     * @param title 标题
     * @param content 内容
     */
    @JavascriptInterface
    public void showNotification(String title, String content) {

        // Each call builds a channel id from the current time in milliseconds. On API 26 and
        // later, every notification therefore registers its own channel under group "group_id".
        String channelId = System.currentTimeMillis() + "";
        String name = mActivity.getString(R.string.app_name);
        String description = name + "通知";
        NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(mActivity, MainActivity.class);
        intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and update one
        // PendingIntent. Tapping any of these notifications opens MainActivity with
        // FLAG_ACTIVITY_NEW_TASK.
        PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(
                    "group_id", description));
            NotificationChannel channel = new NotificationChannel(channelId, name,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("通知消息");
            channel.setGroup("group_id");
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);

            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(
                    "group_id", description));

            Notification.BigTextStyle style = new Notification.BigTextStyle();//更多信息
            style.bigText(content);
            Notification notification = new Notification.Builder(mActivity, channelId)

                    .setTicker(title)
                    .setStyle(style)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setAutoCancel(true).build();

            // The id is the millisecond time cast to int, which keeps its low 32 bits: 4294967301
            // becomes 5. Calls made in different milliseconds normally get different ids, so they
            // do not replace each other.
            notificationManager.notify((int) System.currentTimeMillis(), notification);

        } else {
            // The pre-O path uses the support builder without a channel. setOngoing(true) is
            // paired with setAutoCancel(true), so tapping removes the notification but the user
            // cannot swipe it away.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mActivity);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();//更多信息
            style.bigText(content);
            builder.setTicker(title);
            builder.setContentTitle(title);
            builder.setStyle(style);
            builder.setContentText(content);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(true);
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            notificationManager.notify((int) System.currentTimeMillis(), notification);

        }
    }

    /**
     * 和h5交互
     *
     * @param key 存储的key
     * @return 固定字符串
     */
    @JavascriptInterface
    public String getCache(String key) {
        // Ignores key and returns the same fixed string on every call.
        return "this is android";
    }


}
