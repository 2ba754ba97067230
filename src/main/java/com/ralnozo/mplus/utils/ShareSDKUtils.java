/*
 * Shows a bottom share popup and sends a ShareModel to WeChat, WeChat Moments, QQ or Sina Weibo
 * through ShareSDK. share(Activity, ShareModel) builds or reuses the popup, dims the window and
 * stores the activity and model, and onItemClick later reads them to pick a platform method. Each
 * platform method logs an optional analytics event, calls init once, fills Platform.ShareParams
 * from the model and checks the client is installed before sharing. WeChat, Moments and Weibo
 * results are posted through the main-looper handler to the caller's listener. The three-argument
 * share routes by a platform constant without the popup.
 */
package com.ralnozo.mplus.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.brarizo.mobile.BfdAgent;
import com.mob.MobSDK;
import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.activity.ShareWeiBoActivity;
import com.ralnozo.mplus.adapter.ShareAdapter;
import com.ralnozo.mplus.bean.ShareModel;
import com.ralnozo.mplus.listener.MyPlatformActionListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareSDKUtils implements AdapterView.OnItemClickListener {

    private static ShareSDKUtils instance;
    /**
     * Per-instance flag, so MobSDK.init runs only on the first share call; every platform method
     * calls init before ShareSDK.getPlatform, so the SDK is ready before any platform lookup.
     */
    private boolean isInit = false;

    private void init(Activity activity) {
        if (!isInit) {
            MobSDK.init(activity);
            isInit = true;
        }
    }

    /**
     * Lazy singleton with a double-checked lock, so concurrent first calls still create one
     * instance.
     */
    public static ShareSDKUtils getInstance() {
        if (instance == null) {
            synchronized (ShareSDKUtils.class) {
                if (instance == null) {
                    instance = new ShareSDKUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Activity of the last popup share; onItemClick reads it, so share(Activity, ShareModel) must
     * run first, and each newer call replaces it.
     */
    Activity activity;
    /**
     * Main-looper handler. The platform callbacks below post through it, so listeners and toasts
     * run on the UI thread whatever thread the SDK calls back on.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public void share(Activity activity, ShareModel model) {//通过一个界面分享
        this.activity = activity;
        this.model = model;
        // The popup and its grid are built on the first call and rebuilt only when the cached view
        // belongs to another activity; a later call from the same activity reuses the grid built
        // then, even if the Constants flags have changed since.
        if (pop == null || v.getContext() != activity) {//首次或activity变了做节约形式
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            v = View.inflate(activity, R.layout.pop_share, null);
            GridView gvShare = v.findViewById(R.id.gv_share);
            // Icons keep the fixed order WeChat, Moments, QQ, Weibo, dropping platforms that are
            // switched off; WeChat is gated by SHOW_WEIXIN, QQ by SHOW_QQ, and Weibo appears only
            // when WEIBO_SHARE equals "0"; the column count equals the icon count so all icons fit
            // on one row.
            Integer[] arr;
            if (!Constants.SHOW_WEIXIN) {
                if (Constants.WEIBO_SHARE.equals("0")) {
                    if (!Constants.SHOW_QQ) {
                        arr = new Integer[]{R.drawable.share_weibo};
                        gvShare.setNumColumns(1);
                    } else {
                        arr = new Integer[]{R.drawable.share_qq, R.drawable.share_weibo};
                        gvShare.setNumColumns(2);
                    }
                } else {
                    if (!Constants.SHOW_QQ) {
                        arr = new Integer[]{};
                        gvShare.setNumColumns(0);
                    } else {
                        arr = new Integer[]{R.drawable.share_qq};
                        gvShare.setNumColumns(1);
                    }
                }
            } else {
                if (Constants.WEIBO_SHARE.equals("0")) {
                    if (!Constants.SHOW_QQ) {
                        arr = new Integer[]{R.drawable.share_weixin, R.drawable.share_weixin_moments, R.drawable.share_weibo};
                        gvShare.setNumColumns(3);
                    } else {
                        arr = new Integer[]{R.drawable.share_weixin, R.drawable.share_weixin_moments, R.drawable.share_qq, R.drawable.share_weibo};
                        gvShare.setNumColumns(4);
                    }
                } else {
                    if (!Constants.SHOW_QQ) {
                        arr = new Integer[]{R.drawable.share_weixin, R.drawable.share_weixin_moments};
                        gvShare.setNumColumns(2);
                    } else {
                        arr = new Integer[]{R.drawable.share_weixin, R.drawable.share_weixin_moments, R.drawable.share_qq};
                        gvShare.setNumColumns(3);
                    }
                }
            }
            // Example: SHOW_WEIXIN true, WEIBO_SHARE "0", SHOW_QQ false gives three icons (WeChat,
            // Moments, Weibo) in three columns, and a tap on position 2 reaches shareSina.
            List asList = Arrays.asList(arr);
            TextView tvCancel = v.findViewById(R.id.tv_cancel);
            gvShare.setAdapter(new ShareAdapter(activity, asList));
            // One listener is created per popup build and passed to whichever platform method a
            // tap selects.
            listener = new MyPlatformActionListener();
            gvShare.setOnItemClickListener(this);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pop.dismiss();
                }
            });
            // The last argument makes the popup focusable, so it takes key and touch input while
            // shown.
            pop = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pop.setAnimationStyle(R.style.PopupAnimation);
            // A background drawable lets a focusable popup close on outside touches and the back
            // key on older platform versions.
            pop.setBackgroundDrawable(new BitmapDrawable());
            // Restores full window opacity whenever the popup closes, whether through cancel, a
            // grid tap or an outside touch.
            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.alpha = 1f;
                    activity.getWindow().setAttributes(lp);
                }
            });
        }
        // Dims the window to 70% while the popup is shown; the dismiss listener sets it back to 1.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.7f;
        activity.getWindow().setAttributes(lp);
        pop.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Model of the last popup share, read by onItemClick.
     */
    private ShareModel model;
    PopupWindow pop;
    View v;
    private MyPlatformActionListener listener;

    //微信微信朋友圈QQ新浪
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissing first restores the window alpha before a share screen or toast appears.
        pop.dismiss();
        // Positions are matched against SHOW_WEIXIN and SHOW_QQ in the same order the icons were
        // listed; a position with no case does nothing.
        if (!Constants.SHOW_WEIXIN) {
            if (!Constants.SHOW_QQ) {
                switch (position) {
                    case 0:
                        shareSina(activity, model, listener);
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        shareQQ(activity, model, listener);
                        break;
                    case 1:
                        shareSina(activity, model, listener);
                        break;
                }
            }
        } else {
            if (!Constants.SHOW_QQ) {
                switch (position) {
                    case 0:
                        shareWechat(activity, model, listener);
                        break;
                    case 1:
                        shareWechatMoments(activity, model, listener);
                        break;
                    case 2:
                        shareSina(activity, model, listener);
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        shareWechat(activity, model, listener);
                        break;
                    case 1:
                        shareWechatMoments(activity, model, listener);
                        break;
                    case 2:
                        shareQQ(activity, model, listener);
                        break;
                    case 3:
                        shareSina(activity, model, listener);
                        break;
                }
            }
        }
    }

    /**
     * Weibo path used by the routed share: instead of calling ShareSDK it opens ShareWeiBoActivity
     * with the model as an extra.
     */
    public void showShareSina(Activity activity, ShareModel model, PlatformActionListener listener) {
        Intent newsIntent = new Intent(activity, ShareWeiBoActivity.class);
        Bundle data = new Bundle();
        // The extra key is the model's runtime class name, so the receiving activity must read it
        // with that same key.
        data.putSerializable(model.getClass().getName(), model);
        newsIntent.putExtras(data);
        activity.startActivity(newsIntent);
    }

    public void shareQQ(Activity activity, ShareModel model, PlatformActionListener listener) {
        // When analytics is enabled, logs the share with the model's title and activity id before
        // any SDK work, even if the QQ client turns out to be missing.
        if (Constants.bfdEnable) {
            Map<String, Object> key = new HashMap<>();
            key.put("activity_name", model.title);
            key.put("activity_id", model.activityId);
            BfdAgent.userAction(activity, "activity_detail_share_qqhy", key);
        }
        init(activity);
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setText(model.text);
        // A non-empty imgUrl wins; otherwise the local imagePath is used, and it may be null if
        // the model has neither.
        if (model.imgUrl != null && model.imgUrl.length() != 0) {
            sp.setImageUrl(model.imgUrl);
        } else {
            sp.setImagePath(model.imagePath);
        }
        sp.setTitle(model.title);
        // QQ takes the link as the title URL, so tapping the title opens model.url.
        sp.setTitleUrl(model.url);
        Platform qzone = ShareSDK.getPlatform(QQ.NAME);
        // Without a valid client a toast is shown and the method returns without calling the
        // listener, so the caller gets no callback.
        if (!qzone.isClientValid()) {
            ToastUtil.show("请您安装QQ客户端！");
            return;
        }
        // QQ hands the caller's listener to the SDK directly, without the handler wrapper the
        // other platforms use, so its callbacks arrive on whatever thread the SDK calls back on.
        qzone.setPlatformActionListener(listener);
        qzone.share(sp);
    }

    public void shareWechat(Activity activity, ShareModel model, PlatformActionListener listener) {
        if (Constants.bfdEnable) {
            Map<String, Object> key = new HashMap<>();
            key.put("activity_name", model.title);
            key.put("activity_id", model.activityId);
            BfdAgent.userAction(activity, "activity_detail_share_wxhy", key);
        }
        init(activity);
        Platform.ShareParams sp = new Platform.ShareParams();
        if (model.imgUrl != null && model.imgUrl.length() != 0) {
            sp.setImageUrl(model.imgUrl);
        } else {
            sp.setImagePath(model.imagePath);
        }
        // Activity shares keep title and text apart; other sources put both into the title, for
        // example title "A" and text "B" give title "AB" and no text.
        if (model.fromTag == ShareModel.FromTag.ACTIVITY) {
            sp.setText(model.text);
            sp.setTitle(model.title);
        } else {
            sp.setTitle(model.title + model.text);
        }
        // Sent as a web page card whose link is model.url.
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setUrl(model.url);
        Platform wx = ShareSDK.getPlatform(Wechat.NAME);
        if (!wx.isClientValid()) {
            ToastUtil.show("请您安装微信客户端！");
            return;
        }
        // Wraps the caller's listener so each callback is re-posted to the main thread before it
        // runs.
        wx.setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(final Platform platform, final int action, final HashMap<String, Object> res) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(platform, action, res);
                    }
                });
            }

            public void onError(final Platform platform, final int errorCode, final Throwable error) {
                // A null error message is replaced by a user-facing toast and a new Throwable
                // carrying that same text, so the listener always receives a message.
                if (error.getMessage() == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show("未安装微信或当前版本不支持");
                            listener.onError(platform, errorCode, new Throwable("未安装微信或当前版本不支持"));
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(platform, errorCode, error);
                        }
                    });
                }
            }

            public void onCancel(final Platform platform, final int errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCancel(platform, errorCode);
                    }
                });
            }
        });
        wx.share(sp);
    }

    public void shareMiniWechat(Activity activity, ShareModel model, PlatformActionListener listener) {
        init(activity);
        HashMap<String, Object> devInfo = new HashMap<String, Object>();
        // Builds the mini-program page path from the second '&'-separated piece of model.url; for
        // url "a?x=1&id=7" and title "T" the path is "pages/home/filmdes?id=7&filmName=T". The url
        // must contain at least one '&', or index 1 does not exist and the split throws
        // ArrayIndexOutOfBoundsException.
        devInfo.put("path", "pages/home/filmdes?" + model.url.split("&")[1] + "&filmName=" + model.title);
        // The dev info is registered under the Wechat platform before the platform object is
        // fetched below.
        ShareSDK.setPlatformDevInfo(Wechat.NAME, devInfo);
        Platform.ShareParams sp = new Platform.ShareParams();
        if (model.imgUrl != null && model.imgUrl.length() != 0) {
            sp.setImageUrl(model.imgUrl);
        } else {
            sp.setImagePath(model.imagePath);
        }

        if (model.fromTag == ShareModel.FromTag.ACTIVITY) {
            sp.setText(model.text);
            sp.setTitle(model.title);
        } else {
            sp.setTitle(model.title + model.text);
        }
        // 小程序分享类型
        sp.setShareType(11);
        sp.setUrl(model.url);
        Platform wx = ShareSDK.getPlatform(Wechat.NAME);
        if (!wx.isClientValid()) {
            ToastUtil.show("请您安装微信客户端！");
            return;
        }
        wx.setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(final Platform platform, final int action, final HashMap<String, Object> res) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(platform, action, res);
                    }
                });
            }

            public void onError(final Platform platform, final int errorCode, final Throwable error) {
                if (error.getMessage() == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show("未安装微信或当前版本不支持");
                            listener.onError(platform, errorCode, new Throwable("未安装微信或当前版本不支持"));
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(platform, errorCode, error);
                        }
                    });
                }
            }

            public void onCancel(final Platform platform, final int errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCancel(platform, errorCode);
                    }
                });
            }
        });
        wx.share(sp);
    }

    public void shareWechatMoments(Activity activity, ShareModel model, PlatformActionListener listener) {
        if (Constants.bfdEnable) {
            Map<String, Object> key = new HashMap<>();
            key.put("activity_name", model.title);
            key.put("activity_id", model.activityId);
            BfdAgent.userAction(activity, "activity_detail_share_pyq", key);
        }
        init(activity);
        Platform.ShareParams sp = new Platform.ShareParams();
        if (model.imgUrl != null && model.imgUrl.length() != 0) {
            sp.setImageUrl(model.imgUrl);
        } else {
            sp.setImagePath(model.imagePath);
        }
        if (model.fromTag == ShareModel.FromTag.ACTIVITY) {
            sp.setText(model.text);
            sp.setTitle(model.title);
        } else {
            sp.setTitle(model.title + model.text);
        }
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setUrl(model.url);
        // Same parameters as shareWechat, but sent to the Moments platform.
        Platform wxt = ShareSDK.getPlatform(WechatMoments.NAME);
        if (!wxt.isClientValid()) {
            ToastUtil.show("请您安装微信客户端！");
            return;
        }
        wxt.setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(final Platform platform, final int action, final HashMap<String, Object> res) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike shareWechat, a successful Moments share also shows a success
                        // toast after notifying the listener.
                        listener.onComplete(platform, action, res);
                        ToastUtil.show("分享成功");
                    }
                });
            }

            public void onError(final Platform platform, final int errorCode, final Throwable error) {
                if (error.getMessage() == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show("未安装微信或当前版本不支持");
                            listener.onError(platform, errorCode, new Throwable("未安装微信或当前版本不支持"));
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(platform, errorCode, error);
                        }
                    });
                }
            }

            public void onCancel(final Platform platform, final int errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCancel(platform, errorCode);
                    }
                });
            }
        });
        wxt.share(sp);
    }

    public void shareSina(Activity activity, ShareModel model, PlatformActionListener listener) {
        init(activity);
        Platform.ShareParams sp = new Platform.ShareParams();
        // Weibo takes no separate link field, so the URL is appended directly to textSina with no
        // separator.
        sp.setText(model.textSina + model.url);
        if (model.imgUrl != null && model.imgUrl.length() != 0) {
            sp.setImageUrl(model.imgUrl);
        } else {
            sp.setImagePath(model.imagePath);
        }
        Platform wb = ShareSDK.getPlatform(SinaWeibo.NAME);
        if (!wb.isClientValid()) {
            ToastUtil.show("请您安装新浪客户端！");
            return;
        }
        // Any stored Weibo authorization and its cookies are cleared before sharing, so the user
        // authorizes again on each share.
        if (wb.isAuthValid()) {
            wb.removeAccount(true);
            ShareSDK.removeCookieOnAuthorize(true);
        }
        wb.setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(final Platform platform, final int action, final HashMap<String, Object> res) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(platform, action, res);
                        ToastUtil.show("分享成功");
                    }
                });
            }

            public void onError(final Platform platform, final int errorCode, final Throwable error) {
                if (error.getMessage() == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show("未安装新浪客户端或当前版本不支持");
                            listener.onError(platform, errorCode, new Throwable("未安装新浪客户端或当前版本不支持"));
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(platform, errorCode, error);
                        }
                    });
                }
            }

            public void onCancel(final Platform platform, final int errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCancel(platform, errorCode);
                    }
                });
            }
        });
        wb.share(sp);
    }

    //通过多个界面分享
    public void share(Activity activity, ShareModel model, int share) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Each route gets a fresh listener and leaves the popup's stored activity and model
        // untouched; Weibo opens ShareWeiBoActivity rather than calling shareSina, and an unknown
        // constant does nothing.
        switch (share) {
            case Constants.SHARE_WECHAT:
                shareWechat(activity, model, new MyPlatformActionListener());
                break;
            case Constants.SHARE_WEIBO:
                showShareSina(activity, model, new MyPlatformActionListener());
                break;
            case Constants.SHARE_QQ:
                shareQQ(activity, model, new MyPlatformActionListener());
                break;
            case Constants.SHARE_WECHAT_MOMENTS:
                shareWechatMoments(activity, model, new MyPlatformActionListener());
                break;
        }
    }

}
