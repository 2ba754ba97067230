/*
 * Stand-in for the share and sign-in service's entry point: one Platform per name, the
 * per-platform developer info, and whether authorizing forgets the remembered sign-in.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    private static final HashMap<String, Platform> platforms = new HashMap<>();
    static boolean removeCookieOnAuthorize;

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            if (Wechat.NAME.equals(name)) {
                platform = new Wechat();
            } else if (WechatMoments.NAME.equals(name)) {
                platform = new WechatMoments();
            } else if (QQ.NAME.equals(name)) {
                platform = new QQ();
            } else if (SinaWeibo.NAME.equals(name)) {
                platform = new SinaWeibo();
            } else {
                return null;
            }
            platforms.put(name, platform);
        }
        return platform;
    }

    public static void setPlatformDevInfo(String name, HashMap<String, Object> devInfo) {
        getPlatform(name).devInfo = devInfo;
    }

    public static void removeCookieOnAuthorize(boolean remove) {
        removeCookieOnAuthorize = remove;
    }
}
