/*
 * Reads the user JSON stored under KEY_USER and parses it into the shared static user field.
 * Returns that user's member code, or an empty string when nothing is stored.
 */
package com.ralnozo.mplus;

import android.text.TextUtils;

import com.ralnozo.mplus.bean.User;
import com.ralnozo.mplus.utils.JSONUtils;
import com.ralnozo.mplus.utils.SPUtils;

public class GloableParams {
    public static User user;

    public static String getMemberCode() {
        String member_code = "";
        String userStr = (String) SPUtils.get(Constants.KEY_USER, "");
        if (!TextUtils.isEmpty(userStr)) {
            user = JSONUtils.string2Bean(userStr, User.class);
            member_code = user.getMemberCode();
        }
        return member_code;

    }
}
