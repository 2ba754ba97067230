/*
 * Stand-in for the share and sign-in service's 微信好友 platform; its client app is com.tencent.mm.
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    public Wechat() {
        super(NAME, "com.tencent.mm");
    }
}
