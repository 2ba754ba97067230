package com.ralnozo.mplus.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.ralnozo.mplus.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CommonUtils {

    private static ProgressDialog progressDialog;

    /**
     * A colour id gives its "#aarrggbb" text.
     */
    public static String getString(int resId) {
        return BaseApplication.getInstance().getResources().getString(resId);
    }

    /**
     * Shows the app's one progress dialog, closing any earlier one.
     */
    public static void showProgressDialog(Context context) {
        dismissDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("加载中...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public static void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when not showing, so no reference to the old dialog or its Context remains.
        progressDialog = null;
    }

    /**
     * Shows a toast when the number is not a mainland mobile number.
     */
    public static boolean isMobileNum(String phone) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show("请输入手机号");
            return false;
        }
        // 11 digits, starting with 1 and then 3-9; e.g. 13000000000 passes and 12000000000 does
        // not.
        if (!phone.matches("^1[3-9]\\d{9}$")) {
            ToastUtil.show("请输入正确的手机号码");
            return false;
        }
        return true;
    }

    /**
     * @param type 1 密码(6-16位), 2 验证码
     */
    public static boolean isRightContent(String content, int type) {
        // Type 2 only checks for emptiness, and any other type returns true.
        if (type == 1) {
            if (TextUtils.isEmpty(content)) {
                ToastUtil.show("请输入密码");
                return false;
            }
            // The limits are inclusive, so 6 and 16 characters both pass.
            if (content.length() < 6 || content.length() > 16) {
                ToastUtil.show("请输入6-16位密码");
                return false;
            }
        } else if (type == 2 && TextUtils.isEmpty(content)) {
            ToastUtil.show("请输入验证码");
            return false;
        }
        return true;
    }

    public static boolean isEmpty(String str) {
        // Text that is only whitespace counts as empty, unlike TextUtils.isEmpty.
        return str == null || str.trim().length() == 0;
    }

    /**
     * Copies an asset into the cache folder and returns the copy's path, or null when it cannot be
     * read.
     */
    public static String getAssetsCacheFile(Context context, String fileName) {
        // Each call overwrites any earlier copy with the same name.
        File cacheFile = new File(context.getCacheDir(), fileName);
        try {
            OutputStream out = new FileOutputStream(cacheFile);
            FileUtils.copy(context.getAssets().open(fileName), out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return cacheFile.getAbsolutePath();
    }

    /**
     * Returns the date's milliseconds, or 0 when it does not match the pattern.
     */
    public static long getMillionSeconds(String date, String pattern) {
        try {
            // Parses with the device's default locale and time zone.
            return new SimpleDateFormat(pattern).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
