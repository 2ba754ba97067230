/*
 * Screen helpers for capture. They tell whether the app is in the foreground or the screen is
 * locked, draw the current activity's window below the status bar into a bitmap, turn a bitmap
 * into a Base64 JPEG string, and hash a string with MD5 through EncUtils.
 */
package com.brarizo.mobile.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class ScreemShotUtils {

    /**
     * 应用是否在后台
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.processName.equals(context.getPackageName())) {
                    // The app counts as foreground only when the process named after its package
                    // has FOREGROUND importance. A null list, or no matching process, falls
                    // through to background.
                    return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * 是否锁屏
     */
    public static boolean isClockScreem(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardLocked();
    }

    /**
     * 截取当前界面，不包含状态栏
     */
    public static Bitmap takeScreenShot(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        View view = activity.getWindow().getDecorView();
        int width = view.getWidth();
        // The top of the visible display frame is used as the status bar height. For example, a
        // 1920-high decor view with a 72-pixel bar gives a 1848-high bitmap. The canvas is shifted
        // up 72, so rows 72..1919 of the view are drawn.
        int statusBar = getStatusBar(activity);
        int height = view.getHeight() - statusBar;
        // Returns null before layout, while the view has no size, or when the bar height is the
        // whole view height or more.
        if (width <= 0 || height <= 0) {
            return null;
        }
        // RGB_565 has no alpha and uses two bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(0, -statusBar);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * 图片压缩后转Base64字符串
     */
    public static String bitmaptoString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 50, Base64-encoded with no line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static String stringToMD5(String string) {
        return EncUtils.md5(string);
    }

    /**
     * 状态栏高度
     */
    public static int getStatusBar(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }
}
