/*
 * Shared app-wide values: the H5 cache path, event codes, share-target ids, storage keys and
 * response field names. It also holds mutable settings such as the page URL, app id, login and
 * share switches and theme colors. The non-final fields are global state that other code can
 * change at runtime. Several initializers call BaseApplication and CommonUtils when the class
 * first loads.
 */
package com.ralnozo.mplus;

import android.content.Context;

import com.ralnozo.mplus.base.BaseApplication;
import com.ralnozo.mplus.utils.CommonUtils;

import java.io.File;

public class Constants {
    /**
     * Its leading and trailing slashes let it be appended directly to a directory path.
     */
    public static final String APP_CACAHE_DIRNAME = "/H5cache/";
    /**
     * Computed when the class loads, from the application's private "cache" directory. It depends
     * on BaseApplication.getInstance() returning a usable Context by the time Constants is first
     * used.
     */
    public static final String APP_CACHE_PATH = BaseApplication.getInstance().getDir("cache", Context.MODE_PRIVATE).getPath() + APP_CACAHE_DIRNAME;


    /**
     * The event codes are distinct: 1 through 24 in sequence, then 55 for EVENT_WX_LOGIN_SUCCESS.
     */
    public static final int EVENT_PAY_SUCCESS = 1;
    public static final int EVENT_TAKE_PHOTO = 2;

    public static final int EVENT_CACHE_SIZE = 3;
    public static final int EVENT_CLEAR_SUCCESS = 4;

    public static final int EVENT_LOGIN_SUCCESS = 5;
    public static final int EVENT_SHARE = 6;
    public static final int EVENT_LOGOUT = 7;
    public static final int EVENT_NO_REFRESH = 8;
    public static final int EVENT_EXIT = 9;

    public static final int EVENT_NET_CHANGE = 10;
    public static final int EVENT_REFRESH_UI = 11;
    public static final int EVENT_REQUESTTIMEOUT = 12;
    public static final int EVENT_CLOSERELOADING = 13;
    public static final int EVENT_READINFORMATION = 14;

    public static final int EVENT_TOKENFAILUER = 15;
    public static final int EVENT_SCANSUCCESS = 16;
    public static final int EVENT_SCAN = 17;
    public static final int EVENT_TRANSFERPARAMS = 18;

    public static final int EVENT_WEIXINLOGIN = 19;
    public static final int EVENT_JPUSHID = 20;
    public static final int EVENT_REGISTERDESCRIPTION = 21;
    public static final int EVENT_H5TOLOGIN = 22;
    public static final int EVENT_GETDEVICEID = 23;
    public static final int EVENT_WinXinFailure = 24;
    public static final int EVENT_WX_LOGIN_SUCCESS = 55;

    /**
     * 分享
     */
    public static final int SHARE_WECHAT = 0;
    /**
     * Share target ids run 0 through 3, with SHARE_WECHAT at 0.
     */
    public static final int SHARE_WEIBO = 1;
    public static final int SHARE_QQ = 2;
    public static final int SHARE_WECHAT_MOMENTS = 3;

    /**
     * SP KEY
     */
    public static final String KEY_IS_FIRST = "h5isFirst";
    /**
     * These are key strings for values kept through SPUtils; GloableParams reads the user JSON
     * under KEY_USER.
     */
    public static final String KEY_HOST = "host";
    public static final String KEY_BASE_CONFIG = "base_config";
    public static final String KEY_USER = "user";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_CITY_CODE = "city_code";


    public static final String KEY_MEMBER_CODE = "member_code";
    public static final String KEY_CINEMA = "cinema";

    public static final String KEY_START_IMG = "start_img";
    public static final String KEY_TOP_IMG = "top_img";
    public static final String KEY_READ_MESSAGE = "showPoint";
    public static final String KEY_CINEMA_CODE = "cinema_code";
    /**
     * Its stored key is "member_name", a string distinct from the "member_code" used by
     * KEY_MEMBER_CODE.
     */
    public static final String KEY_CINEMA_NAME = "member_name";

    /**
     * 结果字段
     */
    public static final String RESULT_CODE = "resultCode";
    /**
     * Field names read from response objects: status code, description and payload.
     */
    public static final String RESULT_DESC = "resultDesc";
    public static final String RESULT_DATA = "resultData";

    /**
     * H5页面地址
     */
    public static String URL = "http://h5demo.example/active/";

    /**
     * Empty until assigned at runtime; like URL above, it is not final.
     */
    public static String ZIP_URL = "";
    /**
     * 运营ID
     */
    public static String APP_ID = "";

    /**
     * debug模式，可打印日志
     */
    public static final boolean isDebug = BuildConfig.DEBUG;
    public static final boolean isEncrypt = false;


    /**
     * 是否修改过密码
     */
    public static boolean IS_OR_NOT_CHANGEPSD = false;

    /**
     * token状态标志
     */
    public static boolean TOKEN = true;

    /**
     * 微信登录
     */
    public static boolean IS_OR_NOT_WINXINLOGIN = false;

    /**
     * 是否显示微信
     */
    public static boolean SHOW_WEIXIN = true;

    /**
     * 是否显示qq
     */
    public static boolean SHOW_QQ = true;

    /**
     * 主题色
     */
    public static String thremColor = CommonUtils.getString(R.color.title_color);

    /**
     * 微博分享
     */
    public static String WEIBO_SHARE = "";

    /**
     * 文本色
     */
    public static String TextColor = CommonUtils.getString(R.color.text_font_color);

    /**
     * 标题色
     */
    public static String titleTextColor = CommonUtils.getString(R.color.title_font_color);

    /**
     * LOGO URL
     */
    public static String logoUrl = "";

    /**
     * 启动图URL
     */
    public static String startUrl = "";

    /**
     * 顶部图URL
     */
    public static String topUrl = "";

    /**
     * TAB主题图片URl
     */
    public static String thremPicUrl = "";

    /**
     * 大数据标志，数据打点开关
     */
    public static boolean bfdEnable = false;

    /**
     * Returns a File for APP_CACHE_PATH; building it does not create the H5cache directory on
     * disk.
     */
    public static File getDir() {
        return new File(APP_CACHE_PATH);
    }

}
