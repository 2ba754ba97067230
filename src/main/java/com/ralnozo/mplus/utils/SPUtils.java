package com.ralnozo.mplus.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnozo.mplus.base.BaseApplication;

/**
 * The app's settings, kept in one SharedPreferences file. Booleans are stored as booleans, every
 * other value as its text.
 */
public class SPUtils {

    private static final String FILE_NAME = "share_data";

    private static SharedPreferences getSp() {
        return BaseApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, Object object) {
        SharedPreferences.Editor editor = getSp().edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else {
            // Numbers come back as Strings for callers to parse. A null value stores null, which
            // SharedPreferences treats as removing the key.
            editor.putString(key, object == null ? null : object.toString());
        }
        editor.apply();
    }

    /**
     * Returns a Boolean when the default is a Boolean, otherwise a String.
     */
    public static Object get(String key, Object defaultObject) {
        if (defaultObject instanceof Boolean) {
            return getSp().getBoolean(key, (Boolean) defaultObject);
        }
        return getSp().getString(key, defaultObject == null ? null : defaultObject.toString());
    }
}
