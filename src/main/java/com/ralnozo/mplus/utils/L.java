/*
 * Static logging facade over android.util.Log: every method writes only while the public isDebug
 * flag is true, using either the fixed TAG or a caller-supplied tag.
 */
package com.ralnozo.mplus.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * @desc 日志工具类
 */
public class L {

    /**
     * Tag used by the one-argument methods.
     */
    private static final String TAG = "thyc";
    /**
     * 是否需要打印bug
     */
    public static boolean isDebug;

    /**
     * Throws so the class cannot be instantiated, even by reflection.
     */
    private L() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void i(String msg) {
        if (isDebug)
            Log.i(TAG, msg);
    }

    public static void d(String msg) {
        if (isDebug)
            Log.d(TAG, msg);
    }

    public static void e(String msg) {
        // Unlike the other methods, this also drops null or empty messages, since
        // TextUtils.isEmpty is true for both.
        if (isDebug && !TextUtils.isEmpty(msg))
            Log.e(TAG, msg);
    }

    public static void v(String msg) {
        if (isDebug)
            Log.v(TAG, msg);
    }

    // 下面四个是自定义tag的函数
    public static void i(String tag, String msg) {
        if (isDebug)
            Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug)
            Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isDebug)
            Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (isDebug)
            Log.v(tag, msg);
    }

}
