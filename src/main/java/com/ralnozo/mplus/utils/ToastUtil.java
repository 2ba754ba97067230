/*
 * Shows toasts in two styles on the application context. show() keeps one static Toast, cancels it
 * before making the next, so only the newest text is visible, and centres it with a length-based
 * duration. The showToast and showToastShort overloads resolve resource ids and defaults down to
 * one method that inflates a custom layout with an optional icon. That method drops a repeat of
 * the same text within two seconds.
 */
package com.ralnozo.mplus.utils;

import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.mplus.R;
import com.ralnozo.mplus.base.BaseApplication;

public class ToastUtil {

    /**
     * Last Toast made by show(), kept so the next call can cancel it.
     */
    private static Toast mToast;
    /**
     * Text and time of the last custom toast shown, used by the repeat check in showToast.
     */
    private static String lastToast = "";
    private static long lastToastTime;

    private ToastUtil() {
    }


    public static void show(CharSequence charSequence) {
        if (TextUtils.isEmpty(charSequence)) {
            return;
        }
        // Texts under 10 characters get LENGTH_SHORT, longer ones LENGTH_LONG; for example
        // "Shared" (6 chars) is short.
        int time = charSequence.length() < 10 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        if (mToast == null) {
            mToast = Toast.makeText(BaseApplication.getInstance(), charSequence, time);
        } else {
            // Cancelling the previous toast hides it at once instead of queuing the new one behind
            // it.
            mToast.cancel();
            mToast = Toast.makeText(BaseApplication.getInstance(), charSequence, time);
        }
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    /**
     * Resolves the string resource and shows it through show(CharSequence).
     */
    public static void show(@StringRes int charSequenceId) {
        show(BaseApplication.getInstance().getString(charSequenceId));
    }

    public static void showToast(int resid) {
        showToast(resid, Toast.LENGTH_LONG, 0);
    }

    public static void showToast(String str) {
        showToast(str, Toast.LENGTH_LONG, 0, Gravity.BOTTOM);
    }

    public static void showToast(int resid, int imgId) {
        showToast(resid, Toast.LENGTH_LONG, imgId);
    }

    public static void showToast(String str, int imgId) {
        showToast(str, Toast.LENGTH_LONG, imgId, Gravity.BOTTOM);
    }

    /**
     * 显示lengthLong为Toast.LENGTH_SHORT
     */
    public static void showToastShort(int resid) {
        showToast(resid, Toast.LENGTH_SHORT, 0);
    }

    public static void showToastShort(String str) {
        showToast(str, Toast.LENGTH_SHORT, 0, Gravity.BOTTOM);
    }

    /**
     * Formats the resource string with the given arguments and shows it short at the bottom.
     */
    public static void showToastShort(int resid, Object... objects) {
        showToast(resid, Toast.LENGTH_SHORT, 0, Gravity.BOTTOM, objects);
    }

    /**
     * @param resid      提示语资源id
     * @param showLength 显示时间长短,LENGHT_LONG或者SHORT
     * @param imgId      图片资源id
     */
    public static void showToast(int resid, int showLength, int imgId) {
        showToast(resid, showLength, imgId, Gravity.BOTTOM);
    }

    public static void showToast(int resid, int showLength, int imgId, int gravity) {
        String str = BaseApplication.getInstance().getString(resid);
        showToast(str, showLength, imgId, gravity);
    }

    public static void showToast(int resid, int showLength, int imgId, int gravity, Object... objects) {
        String str = BaseApplication.getInstance().getString(resid, objects);
        showToast(str, showLength, imgId, gravity);
    }

    /**
     * @param str        提示语
     * @param showLength 显示时间长短
     * @param imgId      图片资源id
     * @param gravity    显示位置
     */
    public static void showToast(String str, int showLength, int imgId, int gravity) {
        if (str == null || str.equalsIgnoreCase("")) {
            return;
        }
        //避免同一个toast重复显示频率过高
        long time = System.currentTimeMillis();
        // Same text, ignoring case, within 2000 ms of the last shown toast is dropped; for example
        // a repeat at +1500 ms is skipped and one at +2500 ms is shown.
        if (str.equalsIgnoreCase(lastToast) && Math.abs(time - lastToastTime) <= 2000) {
            return;
        }
        View v = LayoutInflater.from(BaseApplication.getInstance()).inflate(R.layout.view_toast, null);
        TextView toast_title = v.findViewById(R.id.title_tv);
        toast_title.setText(str);
        // An id of 0 means no icon, so the icon view keeps the layout's own visibility.
        if (imgId != 0) {
            ((ImageView) v.findViewById(R.id.icon_iv)).setImageResource(imgId);
            v.findViewById(R.id.icon_iv).setVisibility(View.VISIBLE);
        }
        Toast toast = new Toast(BaseApplication.getInstance());
        toast.setView(v);
        // Centred toasts sit exactly at centre; any other gravity gets a 25 px vertical offset.
        if (gravity == Gravity.CENTER) {
            toast.setGravity(gravity, 0, 0);
        } else {
            toast.setGravity(gravity, 0, 25);
        }
        toast.setDuration(showLength);
        toast.show();
        // Only a toast that was actually shown updates the repeat state.
        lastToast = str;
        lastToastTime = System.currentTimeMillis();
    }
}
