/*
 * Helpers for crash and request collection. They rebuild session and crash records from JSON,
 * flatten stack traces into one delimited line, read per-feature switches from the dispatcher's
 * server config, and derive host:port strings from URLs. The JSON helpers return null instead of
 * throwing. The stack helpers return an empty string when something fails.
 */
package com.ixnodor.agent.app.util;

import com.ixnodor.agent.app.conf.MServerConfig;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MSession;
import com.ixnodor.agent.app.mobile.events.MThreadBreakdown;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.net.URL;

import org.json.JSONObject;

public class CWUtil {
	/**
	 * Appended after the exception header and after every frame, so stack text always ends with
	 * it.
	 */
	public final static String split = "||";

	public static MSession getMSessionFromCrash(JSONObject jsonObject) {
		MSession myMSession = new MSession();
		try {
			// Missing keys default to 0, and either timestamp being 0 makes the whole record
			// unusable.
			long startMilli=jsonObject.optLong("s_st", 0);
			long endMilli=jsonObject.optLong("s_et", 0);
			if(startMilli==0||endMilli==0){
				return null;
			}
			myMSession.is_setup=jsonObject.optInt("s_set", 0);
			myMSession.session_id=jsonObject.optString("ses_id", "");
			myMSession.startMilli=startMilli;
			myMSession.endMilli=endMilli;
			// Example: s_st 1000 and s_et 1750 give 750, the plain difference in the same unit as
			// the inputs.
			myMSession.durationMicro =myMSession.endMilli- myMSession.startMilli;
			return myMSession;
			
		} catch (Exception e) {
			return null;
		}		
	}
	
	/**
	 * Unlike getMSessionFromCrash this uses the strict getters. If any listed key is missing or
	 * has the wrong type, the whole conversion returns null.
	 */
	public static String getResetCrash(JSONObject jsonObject) {
		try {
			MThreadBreakdown myMThreadBreakdown = new MThreadBreakdown();
			myMThreadBreakdown.session_id=jsonObject.getString("ses_id");
			myMThreadBreakdown.class_name = jsonObject.getString("class_name");
			myMThreadBreakdown.method_name = jsonObject.getString("method_name");
			myMThreadBreakdown.lineNum = jsonObject.getString("lineNum");
			myMThreadBreakdown.crash_type = jsonObject.getInt("crash_type");
			myMThreadBreakdown.cpu_arch = jsonObject.getString("cpu_arch");
			myMThreadBreakdown.mem_free=jsonObject.getLong("mem_free");
			myMThreadBreakdown.cpu_used = jsonObject.getInt("cpu_used");
			myMThreadBreakdown.native_track = jsonObject.getString("native_track");
			myMThreadBreakdown.track_details = jsonObject.getString("track_details");
			myMThreadBreakdown.target_name=jsonObject.getString("target_name");
			myMThreadBreakdown.event_tag = jsonObject.getString("event_tag");
			
			myMThreadBreakdown.crash_name=jsonObject.getString("crash_name");
			myMThreadBreakdown.screenshot = jsonObject.getString("screenshot");
			myMThreadBreakdown.is_thread_break=jsonObject.getInt("is_thread_break");
			myMThreadBreakdown.timestamp=jsonObject.getLong("timestamp");
			myMThreadBreakdown.collect_time = jsonObject.getLong("collect_time");
			
			return myMThreadBreakdown.toResetString();
		} catch (Exception e) {
			return null;
		}
	}

	/***
	 * 提取异常堆栈前101层内容
	 * @return  异常堆栈内容
	 */
	public static String getStackFromThrowable(Throwable throwable) {
		StringBuffer sb = new StringBuffer();
		try {
			StackTraceElement[] stackArray = throwable.getStackTrace();
			// A throwable with no frames yields an empty string, without even its message.
			if(stackArray.length>0) {
				sb.append(throwable.toString() + split);
				sb.append(getStackFromStackTrace(stackArray));
			}
		}catch (Exception e){
			return "";
		}
		return sb.toString();
	}

	/***
	 * 提取异常堆栈前101层内容
	 * @return  异常堆栈内容
	 */
	public static String getStackFromStackTrace(StackTraceElement[] stackArray) {
		StringBuffer sb = new StringBuffer();
		try {
			int stackLen=stackArray.length;
			for (int i = 0; i < stackLen; i++) {
				// Only indexes 0 to 100 are kept, i.e. 101 frames. A 150-frame trace contributes
				// frames 0 to 100, and the other 49 are passed over.
				if(i<=100) {
					sb.append("  at " + stackArray[i] + split);
				}
			}
		}catch (Exception e){
			return "";
		}
		return sb.toString();
	}

	/**
	 * 判断是否要进行某项操作
	 *
	 * @param type 采集项类型
	 * @return true:采集 false:不采集
	 */
	public static boolean isCollect(int type) {
		boolean REVAL = false;
		try {
			// Until a server config exists, every item reads as not collected.
			if(MobileDispatcher.mServerConfig==null){
				return REVAL;
			}
			// Codes outside 1 to 11 fall through to false.
			switch (type) {
				case 1:
					return MobileDispatcher.mServerConfig.isOpenCrash;
				case 2:
					return MobileDispatcher.mServerConfig.isOpenAnr;
				case 3:
					return MobileDispatcher.mServerConfig.isOpenWebview;
				case 4:
					return MobileDispatcher.mServerConfig.isOpenSocket;
				case 5:
					return MobileDispatcher.mServerConfig.isOpenCurl;
				case 6:
					return MobileDispatcher.mServerConfig.isOpenPostParams;
				case 7:
					return MobileDispatcher.mServerConfig.isAddHttpHeader;
				case 8:
					return MobileDispatcher.mServerConfig.isFreeSend;
				case 9:
					return MobileDispatcher.mServerConfig.isWifiSend;
				case 10:
					return MobileDispatcher.mServerConfig.isOpenLive;
				case 11:
					return MobileDispatcher.mServerConfig.isOpenInteractive;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e){
			e.printStackTrace();
		}
		return REVAL;
	}



	/**
	 * A missing config counts as not expired.
	 */
	public static boolean isExpired(MServerConfig serverConfig){
		if(serverConfig!=null){
			return serverConfig.isExpired;
		}
		return false;
	}
	
	
	 /**
     * 从url中获取端口，如http的端口号是80
     */
    public static String getPortFromUrl(String url) {
    	try{
    		// Only the scheme prefix is checked. Anything starting with https gives 443;
    		// everything else, including a null url whose exception is swallowed, gives 80.
    		if (url.startsWith("https")) {
                return "443";
            }
    	}catch(Exception e){
    		
    	}
        return "80";
    }
    
    public static String getUriFromUrl(String url) {
    	
    	try {
    		URL sURL = new URL(url);
			// The port comes from the scheme alone, so an explicit port in the URL is ignored; an
			// https URL with host h gives h:443.
			return sURL.getHost()+":"+getPortFromUrl(url);
		} catch (Exception e) {
			CLog.e("[IXNODOR]", "getUriFromUrl exception : " + e.toString());
			// When parsing fails, the raw input stands in for the host, e.g. the whole string
			// followed by :80.
			return url + ":" + getPortFromUrl(url);
		}	
    }
    
    public static boolean isHttpError(int code) {
        // Every status from 400 upward, 4xx and 5xx alike, counts as an error.
        if (code >= 400) {
            return true;
        }
        return false;
    }
	

}
