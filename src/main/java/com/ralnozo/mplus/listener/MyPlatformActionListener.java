/*
 * Reports ShareSDK share outcomes: each callback logs through L and shows a toast for completion,
 * error or cancellation, and ignores the action code and the result map.
 */
package com.ralnozo.mplus.listener;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.ralnozo.mplus.utils.L;
import com.ralnozo.mplus.utils.ToastUtil;

import java.util.HashMap;

public class MyPlatformActionListener implements PlatformActionListener {
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
        L.i("onComplete");
        ToastUtil.show("分享成功");
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        L.i("onError");
        L.i(platform.toString());
        // Appending the empty string turns a null message into the text "null", so L.i never
        // receives null.
        L.i(throwable.getMessage() + "");
        ToastUtil.show("分享失败");
    }

    @Override
    public void onCancel(Platform platform, int action) {
        L.i("onCancel");
        ToastUtil.show("取消分享");
    }

}
