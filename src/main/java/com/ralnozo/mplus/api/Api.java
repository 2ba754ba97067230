/*
 * Holds the server base addresses and the request paths the app calls. HOST is empty until setHost
 * runs. Each constant built as HOST plus a path is concatenated once, when the class initializes,
 * so it keeps the HOST value of that moment; later setHost calls change only HOST itself.
 * GET_BASE_CONFIGURATION alone is a bare path, which suits executeRequest because that method
 * prepends Api.HOST itself.
 */
package com.ralnozo.mplus.api;

/**
 * Api路径配置
 *
 */
public class Api {
    public static String HOST = "";
    public static String FRISTIP = "https://light.service.example/";

    /**
     * RequestUtils.executeRequest reads HOST on every call, so a new value takes effect there at
     * once.
     */
    public static void setHost(String host) {
        HOST = host;
    }

    /**
     * Replaces the default FRISTIP address for all later getFRISTIP calls.
     */
    public static void setFRISTIP(String fRISTIP) {
        FRISTIP = fRISTIP;
    }

    public static String getFRISTIP() {
        return FRISTIP;
    }

    public static String LOGIN = HOST + "/page?pagePath=member/login";

    /**
     * Returns a fixed absolute address that does not depend on HOST.
     */
    public static String getSystemInfo() {
        return "https://api.service.example/mplus/app/System/getsysteminfo";
    }

    /**
     * 首页
     */
    public static String INDEX = HOST + "/app/film/index";
    /**
     * 获取app版本
     */
    public static String VERSION = HOST + "/app/CommonSystem/getVersion";
    /**
     * 获取城市列表
     */
    public static String GET_CINEMAS_CITIES = HOST + "/app/CommonSystem/getCinemasCities";
    /**
     * 系统启动时，加载系统配置信息
     */
    public static String GET_SYSTEM_INFO = HOST + "/app/System/getsysteminfo";
    /**
     * 注册
     */
    public static String MEMBER_REGISTER = HOST + "/app/member/register";
    /**
     * 电影协议
     */
    public static String MOVIE_AGREEMENT = HOST + "/page?pagePath=useAgreement/agreement";
    /**
     * 验证码
     */
    public static String MEMBER_RVERIFYCODE = HOST + "/app/CommonSystem/verifyCode";
    /**
     * 设置密码
     */
    public static String MEMBER_PASSWORD = HOST + "/app/member/setpassword";
    /**
     * 手机登录(密码登录)
     */
    public static String MEMBER_LOGIN = HOST + "/app/member/login";
    /**
     * 手机验证码登录
     */
    public static String MEMBER_SMS_LOGIN = HOST + "/app/member/verifyCodeLogin";
    /**
     * 图片上传
     */
    public static String IMAGE_UPLOAD = HOST + "/app/member/headImageupload";
    /**
     * 初始化会员信息
     */
    public static String MEMBER_MEMBER = HOST + "/app/member/member";
    /**
     * 基础信息配置
     */
    public static String GET_BASE_CONFIGURATION = "/app/CommonSystem/getBaseConfiguration";
    /**
     * 查询图片Logo等信息
     */
    public static String GET_BASE_IMG_LOGO = HOST + "/app/CommonSystem/getMoviePics";
    /**
     * 微信登录判断是否绑定手机号
     */
    public static String WEIXIN_THREELOGIN = HOST + "/app/member/wxCheckLogin";
    /**
     * 微信绑定手机号
     */
    public static String WEIXIN_BINDPHONE = HOST + "/app/member/wxBindingPhone";
}
