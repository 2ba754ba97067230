/*
 * Tests the share popup built by ShareSDKUtils and the page's share types reached through
 * JavaScriptInterface.share. Client apps are installed in the shadow package manager, and flags in
 * Constants decide which platforms the popup lists. Tapping an entry records what the platform was
 * handed in Platform.lastShared. tap() clears that field first, so a null result means nothing was
 * shared. The Constants flags are static, so restoreFlags puts them back after each test.
 */
package com.ralnozo.mplus;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnozo.mplus.activity.ShareWeiBoActivity;
import com.ralnozo.mplus.bean.ShareModel;
import com.ralnozo.mplus.interf.JavaScriptInterface;
import com.ralnozo.mplus.listener.MyPlatformActionListener;
import com.ralnozo.mplus.utils.ShareSDKUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share popup from the page, each platform, the page's share types and the Weibo screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestBase {

    /**
     * Page payload for share type "1". shareUrl already has a query, so the tests can check that
     * it is passed on unchanged.
     */
    static final String FILM = "{\"filmName\":\"流浪地球\",\"shareStr\":\"正在热映\","
            + "\"shareUrl\":\"http://m.test/film?a=1&filmId=9\",\"filmPosterNew\":\"http://img.test/p.jpg\"}";

    @After
    public void restoreFlags() {
        // Without this reset, the flag combination left by one test would carry into the next.
        Constants.SHOW_WEIXIN = true;
        Constants.SHOW_QQ = true;
        Constants.WEIBO_SHARE = "";
    }

    static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    static void install(String... names) {
        for (String name : names) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            packages().installPackage(info);
        }
    }

    /** The showing popup's grid. */
    static GridView popup() {
        // Idling first lets main-thread work queued by the share call run before the popup is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The popup comes from the singleton's pop field, so this returns the popup of the latest
        // share call on the singleton.
        PopupWindow pop = ReflectionHelpers.getField(ShareSDKUtils.getInstance(), "pop");
        assertTrue(pop.isShowing());
        return pop.getContentView().findViewById(R.id.gv_share);
    }

    static String label(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv)).getText().toString();
    }

    /** Taps a platform in the popup; answers what it handed to its client, or null. */
    static Platform.ShareParams tap(GridView grid, int position) {
        // With the field cleared first, a platform that refuses to share, such as one whose client
        // is missing, leaves the result null.
        Platform.lastShared = null;
        // No row view is passed; only the position and id reach the item listener.
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return Platform.lastShared;
    }

    @Test
    public void pageSharesFilmToEachPlatformOrSaysTheClientIsMissing() {
        install("com.tencent.mm", "com.tencent.mobileqq");
        // "0" adds Weibo to the popup. No Weibo client is installed here, so tapping that entry
        // must give the install toast.
        Constants.WEIBO_SHARE = "0";
        JavaScriptInterface js = LoginTest.js(LoginTest.openMain());
        String[] labels = {"微信", "朋友圈", "QQ", "微博"};
        // null marks the entry expected to share nothing.
        String[] platforms = {Wechat.NAME, WechatMoments.NAME, QQ.NAME, null};
        for (int i = 0; i < labels.length; i++) {
            // Each round opens the popup anew before the next entry is tapped.
            js.share(FILM, "1");
            GridView grid = popup();
            assertEquals(labels.length, grid.getAdapter().getCount());
            assertEquals(labels[i], label(grid, i));
            Platform.ShareParams shared = tap(grid, i);
            if (platforms[i] == null) {
                assertNull(shared);
                LoginTest.toastIs("请您安装新浪客户端！");
                continue;
            }
            LoginTest.toastIs("分享成功");
            assertEquals(platforms[i], shared.values.get("platform"));
            assertEquals("http://img.test/p.jpg", shared.values.get("imageUrl"));
            // QQ gets the film name in 《》 as title, the share string as text and the link as
            // titleUrl. The other platforms get the name and string joined into one title, and the
            // link as url.
            if (platforms[i].equals(QQ.NAME)) {
                assertEquals("《流浪地球》", shared.values.get("title"));
                assertEquals("正在热映", shared.values.get("text"));
                assertEquals("http://m.test/film?a=1&filmId=9", shared.values.get("titleUrl"));
            } else {
                assertEquals("《流浪地球》正在热映", shared.values.get("title"));
                assertEquals("http://m.test/film?a=1&filmId=9", shared.values.get("url"));
            }
        }
    }

    @Test
    public void popupShowsAndSharesWhatTheFlagsAllow() {
        install("com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo");
        ShareModel model = new ShareModel();
        model.title = "标题";
        model.text = "内容";
        model.textSina = "微博内容";
        model.url = "http://m.test/a";
        // The three low bits of flags switch on the Wechat pair (1), QQ (2) and Weibo (4), so all
        // eight combinations are checked, including an empty popup at 0. The expected lists follow
        // popup order: Wechat, moments, QQ, Weibo.
        for (int flags = 0; flags < 8; flags++) {
            Constants.SHOW_WEIXIN = (flags & 1) != 0;
            Constants.SHOW_QQ = (flags & 2) != 0;
            Constants.WEIBO_SHARE = (flags & 4) != 0 ? "0" : "";
            List<String> labels = new ArrayList<>();
            List<Integer> icons = new ArrayList<>();
            List<String> platforms = new ArrayList<>();
            if (Constants.SHOW_WEIXIN) {
                labels.addAll(Arrays.asList("微信", "朋友圈"));
                icons.addAll(Arrays.asList(R.drawable.share_weixin, R.drawable.share_weixin_moments));
                platforms.addAll(Arrays.asList(Wechat.NAME, WechatMoments.NAME));
            }
            if (Constants.SHOW_QQ) {
                labels.add("QQ");
                icons.add(R.drawable.share_qq);
                platforms.add(QQ.NAME);
            }
            if ((flags & 4) != 0) {
                labels.add("微博");
                icons.add(R.drawable.share_weibo);
                platforms.add(SinaWeibo.NAME);
            }
            // A new activity each round gives the popup a window to attach to.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ShareSDKUtils.getInstance().share(activity, model);
            GridView grid = popup();
            assertEquals(labels.size(), grid.getAdapter().getCount());
            for (int i = 0; i < labels.size(); i++) {
                View item = grid.getAdapter().getView(i, null, grid);
                assertEquals(labels.get(i), label(grid, i));
                // Each entry's icon must come from the drawable expected at that position.
                assertEquals((int) icons.get(i), shadowOf(((ImageView) item.findViewById(R.id.iv)).getDrawable()).getCreatedFromResId());
                assertEquals(platforms.get(i), tap(grid, i).values.get("platform"));
            }
        }
        // The loop ended with flags at 7, so all flags are on. Position 0 is therefore Wechat and
        // position 2 is QQ, now without their clients.
        packages().deletePackage("com.tencent.mm");
        packages().deletePackage("com.tencent.mobileqq");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareSDKUtils.getInstance().share(activity, model);
        GridView grid = popup();
        assertNull(tap(grid, 0));
        LoginTest.toastIs("请您安装微信客户端！");
        assertNull(tap(grid, 2));
        LoginTest.toastIs("请您安装QQ客户端！");
    }

    @Test
    public void pageShareTypesBuildTheirModels() {
        install("com.tencent.mm");
        JavaScriptInterface js = LoginTest.js(LoginTest.openMain());
        // In type "2" the payload is a count, an underscore and a URL. The title is built from the
        // count, and the bundled share_movies.png is shared as a file.
        js.share("12_http://m.test/trace?x=1", "2");
        Platform.ShareParams trace = tap(popup(), 0);
        assertEquals("光影的行迹我已经看过了12部电影，快来看看都有哪些你也看过？", trace.values.get("title"));
        assertEquals("http://m.test/trace?x=1", trace.values.get("url"));
        File image = new File((String) trace.values.get("imagePath"));
        assertEquals("share_movies.png", image.getName());
        assertTrue(image.length() > 0);

        // Type "3" takes event JSON. The shared url is shareUrl with a trailing & appended, and
        // the event title serves as both title and text.
        js.share("{\"id\":\"A7\",\"eventTitle\":\"会员日\",\"eventImg\":\"http://img.test/a.jpg\",\"shareUrl\":\"http://m.test/act?id=7\"}", "3");
        Platform.ShareParams event = tap(popup(), 0);
        assertEquals("会员日", event.values.get("title"));
        assertEquals("会员日", event.values.get("text"));
        assertEquals("http://m.test/act?id=7&", event.values.get("url"));
        assertEquals("http://img.test/a.jpg", event.values.get("imageUrl"));

        js.share(FILM, "4");
        // An unknown type shares nothing. Its message sits in title_tv of a custom toast view, so
        // it is read from that view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.title_tv);
        assertEquals("分享失败，未定义分享类型", toast.getText().toString());
    }

    @Test
    public void weiboScreenSharesTheEditedText() {
        MainActivity main = LoginTest.openMain();
        ShareModel model = new ShareModel();
        model.text = "正在热映";
        model.url = "http://m.test/film";
        model.imagePath = "";
        // Share type 1 opens ShareWeiBoActivity instead of the popup.
        ShareSDKUtils.getInstance().share(main, model, 1);
        ShareWeiBoActivity weibo = next(main, ShareWeiBoActivity.class);
        TextView text = weibo.findViewById(R.id.et_text);
        assertEquals("正在热映", text.getText().toString());
        weibo.findViewById(R.id.iv_right).performClick();
        LoginTest.toastIs("请您安装新浪客户端！");
        // Without the Weibo client, sending only shows the install toast and leaves the screen
        // open.
        assertFalse(weibo.isFinishing());

        install("com.sina.weibo");
        ShareSDKUtils.getInstance().share(main, model, 1);
        weibo = next(main, ShareWeiBoActivity.class);
        Platform.lastShared = null;
        ((TextView) weibo.findViewById(R.id.et_text)).setText("好电影，推荐");
        weibo.findViewById(R.id.iv_right).performClick();
        waitFor(weibo::isFinishing);
        LoginTest.toastIs("分享成功");
        assertEquals(SinaWeibo.NAME, Platform.lastShared.values.get("platform"));
        assertEquals("好电影，推荐http://m.test/film", Platform.lastShared.values.get("text"));
    }

    @Test
    public void miniProgramShareAnswersItsListener() {
        install("com.tencent.mm");
        ShareModel model = new ShareModel();
        model.title = "流浪地球";
        model.text = "正在热映";
        model.url = "http://m.test/film?a=1&filmId=9";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This uses a new ShareSDKUtils instead of the singleton. The mini-program path takes
        // filmId from the url's query and the model title as filmName.
        new ShareSDKUtils().shareMiniWechat(activity, model, new MyPlatformActionListener());
        LoginTest.toastIs("分享成功");
        assertEquals("pages/home/filmdes?filmId=9&filmName=流浪地球", Platform.lastShared.values.get("path"));
    }
}
