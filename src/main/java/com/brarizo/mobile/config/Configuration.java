/*
 * Holds the SDK's process-wide settings in one eagerly created instance with getters and setters.
 * A few getters derive their result. The config and multi URLs fall back to their default paths
 * while host equals the default host, and the recommendation host, URL and file name fall back
 * when unset. Values live only in memory in this object.
 */
package com.brarizo.mobile.config;

/**
 * 全局的参数设置(单例模式)
 */

public class Configuration {
    /**
     * Created when the class loads, so getInstance never returns null and needs no lazy check.
     */
    private static Configuration instance = new Configuration();
    private boolean mDebugMode = false; //Log 调试开关

    private boolean mIsCatch = true; //是否捕获系统的Exception

    private long mSessionInterval = 30000L; //session超时间隔

    private int mReportPolicy = 1; //上传事件的策略

    private long mReportInterval = 30000L; //从日志采集到上传的时间间隔

    private int mReportNum = 20; //从日志采集到上传的条数

    private int mCacheLimit = 5000; //文件的存储上限
    private int mEnc = 4; //数据上传时的加密设置
    private int mRequestType = 1; //数据发送类型
    private String appkey = null;
    private String channel = null;

    /**
     * Defaults used by the getters below. getConfigURL and getMultiURL compare host with defHost,
     * while getRecHost and getRecURL return defHost and defRecURL when their own field is null.
     */
    private String defHost = "m.api.tracking.example";
    private String defConfigURL = "/2.0/onlineconfig";
    private String defMultiURL = "/2.0/multi";
    private String defRecURL = "/rec";

    /**
     * Starts equal to defHost, so until setHost changes it the two path getters return the default
     * paths rather than configURL and multiURL.
     */
    private String host = "m.api.tracking.example"; //HTTP上传的服务器
    /**
     * Starts as an empty string rather than null and has no fallback in getPort.
     */
    private String port=""; //客户自定义端口
    private String configURL = "/probes/2.0/config/UserAction";
    private String multiURL = "/probes/2.0/multiInput/UserAction";
    private String recHost=null; //推荐选择host
    private String recPort=null; //推荐选择port
    private String recURL=null; //推荐选择url


    /**
     * While null, getRecFileName returns filename instead.
     */
    private String recCerFilename=null;//推荐key
    private String searchHost = "psearch.api.tracking.example";
    private String searchURL = "/2.0/Search.do?";

    private String filename = null;

    private boolean isDefPolicy = false;
    /**
     * Both start at -1 and are only stored and returned here.
     */
    private int mArpLimit = -1;
    private int mInstalledAPPsLimit = -1;

	private int serverType = 1;//服务器类型


	/**
	 * Expected as "host:port"; AnalyticsSocketManager splits it on ':' and makes no connection
	 * when there is no colon.
	 */
	private String marsHost;
    /**
     * Used by MarsConfig as the host of its config URL; an empty value means no URL is built.
     */
    private String marsConfig;

    /**
     * 私有化类，防止该类被外部所调用
     */
    private Configuration() {
    }

    /**
     * 返回一个单例对象(单例模式)
     *
     * @return singleton instance
     */
    public static Configuration getInstance() {
        return instance;
    }

    /**
     * 检测是否处于Debug模式
     *
     * @return true if debug or false if release
     */
    public boolean getDebugMode() {
        return mDebugMode;
    }

    public boolean getCatchUncaughtExceptions() {
        return mIsCatch;
    }

    /**
     * 返回应用程序的session 超时时间间隔 (以毫秒为单位)
     *
     * @return session timeout
     */
    public long getSessionTimeoutMillis() {
        return mSessionInterval;
    }

    /**
     * 获取加密参数
     *
     * @return encode mode
     */
    public int getEnc() {
        return mEnc;
    }

    /**
     * 获取数据的请求方式
     */
    public int getRequestType() {
        return mRequestType;
    }

    /**
     * 返回上传策略
     *
     * @return policy
     */
    public int getReportPolicy() {
        return mReportPolicy;
    }

    /**
     * 返回上传检测事件间隔 单位为毫秒
     *
     * @return interval value
     */
    public long getReportInterval() {
        return mReportInterval;
    }

    /**
     * 返回达到上传门限的事件数量
     *
     * @return data num
     */
    public int getReportNum() {
        return mReportNum;
    }

    /**
     * 返回日志文件的缓存大小
     */
    public int getCacheLimit() {
        return mCacheLimit;
    }

    /**
     * 获取默认的Host
     *
     * @return host
     */
    public String getHost() {
        return host;
    }

    /**
     * 获取默认的上传数据的URL
     *
     * @return upload url
     */
    public String getConfigURL() {
        // While host is left at its default, setConfigURL has no visible effect here. Any other
        // host, including null, makes this return configURL.
        return defHost.equals(host)? defConfigURL:configURL;
    }

    /**
     * 获取默认的AppKey
     *
     * @return applicaiton key
     */
    public String getAppkey() {
        return appkey;
    }

    /**
     * 获取默认的Channel
     *
     * @return applicaiton channel
     */
    public String getChannel() {
        return channel;
    }

    public void setDebugMode(boolean debug) {
        mDebugMode = debug;
    }

    public void setCatchUncaughtExceptions(boolean isCatch) {
        mIsCatch = isCatch;
    }

    /**
     * 设定session 超时间隔
     *
     * @param interval time interval in millisecond
     */
    public void setSessionTimeoutMillis(long interval) {
        mSessionInterval = interval;
    }

    /**
     * 设定加密方式
     *
     * @param enc encode mode
     */
    public void setEnc(int enc) {
        mEnc = enc;
    }

    /**
     * 设定数据的发送方式
     */
    public void setRequestType(int t) {
        mRequestType = t;
    }

    /**
     * 设定上传策略
     */
    public void setReportPolicy(int policy) {
        mReportPolicy = policy;
    }

    /**
     * 设定上传的时间间隔
     *
     * @param interval time interval in millisecond
     */
    public void setReportInterval(long interval) {
        mReportInterval = interval;
    }

    /**
     * 设定缓存队列中保存事件数量
     *
     * @param num data amount
     */
    public void setReportNum(int num) {
        mReportNum = num;
    }

    /**
     * 设定日志文件缓存大小
     */
    public void setCacheLimit(int size) {
        mCacheLimit = size;
    }

    /**
     * 设定应用程序的Appkey
     */
    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * 设定应用程序的渠道
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setMultiURL(String multiURL) {
        this.multiURL = multiURL;
    }

    public String getMultiURL() {
        // Same rule as getConfigURL: multiURL is returned only when host differs from defHost.
        return defHost.equals(host)? defMultiURL:multiURL;
    }

    public String getRecHost() {
        // Only null selects the default; any value set through setRecHost is returned as is.
        return recHost==null? defHost:recHost;
    }
    public void setRecHost(String recHost) {
        this.recHost = recHost;
    }

    public String getRecURL() {
        // Falls back to defRecURL only when recURL is null.
        return recURL==null? defRecURL:recURL;
    }
    public void setRecURL(String recURL) {
        this.recURL = recURL;
    }

    public String getRecPort() {
        // Unlike the recommendation host and URL, the port has no fallback and stays null until
        // set.
        return recPort;
    }
    public void setRecPort(String recPort) {
        this.recPort = recPort;
    }

    public String getRecFileName() {
        // Falls back to filename, which may itself still be null.
        return recCerFilename==null? filename:recCerFilename;
    }

    public void setRecFileName(String recCerFilename) {
        this.recCerFilename = recCerFilename;
    }

    public void setConfigURL(String URL) {
        configURL = URL;
    }

    /**
     * Setting any value other than defHost switches getConfigURL and getMultiURL to configURL and
     * multiURL.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public String getFileName() {
        return filename;
    }

    public void setFileName(String filename) {
        this.filename = filename;
    }

    /**
     * Only stores the flag; nothing in this class reads it except getUseDefPolicy.
     */
    public void setUseDefPolicy(boolean isDef) {

        isDefPolicy = isDef;
    }

    public boolean getUseDefPolicy() {

        return isDefPolicy;
    }

    public int getArpLimit() {

        return mArpLimit;
    }

    public void setArpLimit(int limit) {

        mArpLimit = limit;
    }

    public void setInstalledAPPsLimit(int limit) {
        mInstalledAPPsLimit = limit;
    }

    public int getInstalledAPPsLimit() {
        return mInstalledAPPsLimit;
    }

    public void setSearchHost(String host) {
        searchHost = host;
    }

    public String getSearchHost() {

        return searchHost;
    }

    public void setSearchURL(String url) {
        searchURL = url;
    }

    public String getSearchURL() {

        return searchURL;
    }
    public String getMarsHost() {
        return marsHost;
    }

    public void setMarsHost(String marsHost) {
        this.marsHost = marsHost;
    }

    public String getMarsConfig() {
        return marsConfig;
    }

    public void setMarsConfig(String marsConfig) {
        this.marsConfig = marsConfig;
    }

	public int getServerType() {
		return serverType;
	}
	public void setServerType(int serverType) {
		this.serverType=serverType;
	}
    public void setPort(String port) {
        this.port=port;
    }
    public String getPort(){
        return port;
    }

}
