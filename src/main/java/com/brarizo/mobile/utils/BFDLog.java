/*
 * Thin logging wrapper over android.util.Log with a tag shared by all calls and settable through
 * setTag. d and both e overloads write only while DEBUG is true; developLog writes at error level
 * only while Develop is true. Every message first passes through buildMessage.
 */
package com.brarizo.mobile.utils;

import android.util.Log;

import java.util.Locale;

public class BFDLog {
	public static boolean DEBUG = false;
	public static boolean Develop = false;
	
	public static void setTag(String tag) {
		TAG = tag;
	}
	
	private static String TAG = "BfdAgent";

	/**
	 * Send a DEBUG log message.
	 * @param msg format msg
	 */
	public static void d(String msg, Object... args) {
		if (DEBUG) {
	        Log.d(TAG, buildMessage(msg, args));
		}
	}
	
	public static void e(String msg, Object... args) {
		if (DEBUG) {
	        Log.e(TAG, buildMessage(msg, args));
		}
	}
	
	public static void e(Throwable e, String msg, Object... args) {
		if (DEBUG) {
	        Log.e(TAG, buildMessage(msg, args), e);
		}
	}
	
	public static void developLog(Throwable e, String msg, Object... args) {
		if (Develop) {
	        Log.e(TAG, buildMessage(msg, args), e);
		}
	}
	
	/**
	 * Formats msg with args under Locale.US. If formatting throws, for example "%d" given a String
	 * argument, the error is swallowed and the unformatted msg is returned.
	 */
	private static String buildMessage(String msg, Object... args) {
		try {
			String formatted = msg;
			if (null != args) {
				formatted = String.format(Locale.US, msg, args);
			}
			msg = formatted;
		} catch (Exception e) {
		}
		return msg;
	}
	
}
