/*
 * Static helpers for the agent: empty-string checks, millisecond timestamps, random session ids,
 * stack-trace text, process-name lookup and permission checks. Each method catches its own
 * exceptions and falls back to null, false or an alternate value rather than throwing.
 * generateSessionId is the only one that calls another helper here, isEmpty, besides the external
 * EncUtils.md5.
 */
package com.brarizo.mobile.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BFDUtils {
	
	public static boolean isEmpty(String value) {
		if(value == null || "".equals(value)) {
			return true;
		}
		return false;
	}
	
	@SuppressLint("DefaultLocale")
	public static String getCurrentTime () {
		String now = null;
		try {
			now = String.format("%d", System.currentTimeMillis());
		} catch (Exception e) {
			now = String.valueOf(System.currentTimeMillis()) ;
		}
		
		return now;
	}
	
	/**
	 * 生成sessionid
	 */
	public static String generateSessionId() {
		String sessionId = null;
		try {
			UUID uuid = UUID.randomUUID();
			long time = System.currentTimeMillis();
			if (uuid != null && uuid.toString() != null) {
				sessionId = EncUtils.md5(uuid.toString() + String.valueOf(time));
			}
		} catch (Exception e) {
		}
		if (isEmpty(sessionId)){
			UUID uuid = UUID.randomUUID();
			try {
				if (uuid == null || uuid.toString() == null) {
					sessionId = EncUtils.md5(String.valueOf(System.currentTimeMillis()));
				} else {
					sessionId = uuid.toString().replace("-", "");
				}
			} catch (Exception e) {
			}
			
		}
		return sessionId;
	}
	
	/**
	 * Prints the throwable's stack trace, then its direct cause's trace, into one string. It
	 * returns null for null input or if writing fails.
	 */
	public static String getErrorStr(Throwable throwable) {
		if (throwable == null) return null;
		try {
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			throwable.printStackTrace(printWriter);
			Throwable cause = throwable.getCause();
			if (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			String result = writer.toString();
			try {
				writer.close();
			} catch (Exception e) {
			}
			printWriter.close();
			return result;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Scans the running app processes for the entry whose pid matches. It returns null if there is
	 * no match, the list is null, or a lookup throws.
	 */
	public static String getProcessName(Context context, int pID) {
		String processName = null;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List ps = am.getRunningAppProcesses();
			if (ps == null) return null;
			Iterator it = ps.iterator();
			while (it.hasNext()) {
				ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) it.next();
				if (info.pid == pID) {
					processName = info.processName;
					break;
				}
			}
		} catch (Exception e) {
		}
		return processName;
	}
	
	/**
	 * 检测 Permission 是否被允许
	 */
	public static boolean checkPermission(Context context, String permission) {
		try {
			if (context != null) {
				if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED){
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	
}
