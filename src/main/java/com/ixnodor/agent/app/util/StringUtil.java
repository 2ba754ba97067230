/*
 * Static string and URL helpers that keep no state between calls. printError flattens a throwable
 * into one '#'-separated line and uses replace to remove line breaks. getUniqueID builds a
 * UUID-form ID from clock values and the device ID held by EventsHolder. isAddHeader builds on
 * isExist, which matches a URL against rule substrings.
 */
package com.ixnodor.agent.app.util;

import com.ixnodor.agent.app.mobile.EventsHolder;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Each element's text is followed by '#', so the result ends with '#' and an empty array gives
	 * an empty string.
	 */
	public static String printStrackTrace(StackTraceElement[] elements){
		StringBuilder sb = new StringBuilder();
		for(StackTraceElement set : elements){
			sb.append(set.toString());
			sb.append("#");
		}
		return sb.toString();
	}
	
	/**
	 * Tabs and line breaks in the message become spaces, so the message and every frame stay on a
	 * single line.
	 */
	public static String printError(Throwable e) {
		StringBuilder sb = new StringBuilder();
		String err = e.getMessage();
		if (err != null) {
			err = replace(err, "\t", " ");
			err = replace(err, "\r", " ");
			err = replace(err, "\n", " ");
			sb.append(err);
			sb.append("#");
			// 错误消息
		} else {
			sb.append("No messages.#");
		}
		sb.append(printStrackTrace(e.getStackTrace()));
		return sb.toString();
	}
	/**
	 * ****************************************字符串操作功能*********************************************
	 */
	/**
	 * 
	 * 字符串替换
	 * @param str
	 *            "this is original str ",特别注意的是替换的字符串前后的空格都要保留
	 * @param org
	 *            "is ",
	 * @param rep
	 *            "was ",
	 * @return "thwas was original str ";
	 */
	public static String replace(String str, String org, String rep) {
		if (str == null || rep == null || org == null) {
			return str;
		}
		if (str.indexOf(org) < 0) {
			return str;
		}
		// temp collects output while tempa is a window of up to org.length() characters. A full
		// matching window emits rep and is cleared; otherwise its first character is emitted.
		// Matches run left to right without overlap, so replace("aaa", "aa", "b") gives "ba".
		final StringBuilder temp = new StringBuilder();
		final StringBuilder tempa = new StringBuilder();
		final int len = org.length();
		for (int i = 0; i < str.length(); i++) {
			tempa.append(str.charAt(i));
			if (tempa.length() == len) {
				if (tempa.toString().equals(org)) {
					temp.append(rep);
					tempa.delete(0, tempa.length());
				} else {
					temp.append(tempa.charAt(0));
					tempa.delete(0, 1);
				}
			}
		}
		// Flushes the last partial window; with an empty org the window never fills, so the input
		// comes back unchanged.
		temp.append(tempa);
		return temp.toString();
	}

	@SuppressWarnings("rawtypes")
	public static List<String> split(char splitChar, String message) {
		List list = new ArrayList();
		if (message == null) {
			return list;
		}
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < message.length(); i++) {
			final char c = message.charAt(i);
			// Empty pieces are never added, so split(',', ",a,,b,") yields ["a", "b"] and a null
			// message an empty list.
			if (c == splitChar) {
				if (buffer.length() > 0 && buffer.length() > 0) {
					list.add(buffer.toString());
					buffer.delete(0, buffer.length());
				}
			} else {
				buffer.append(c);
			}
		}
		if (buffer.length() > 0) {
			list.add(buffer.toString());
		}
		return list;
	}

	/**
	 * 字符串替换，将每个指定字符替换为给定字符串
	 */
	public static String replace(String str, char org, String rep) {
		if (str == null || rep == null) {
			return str;
		}
		if (str.indexOf(String.valueOf(org)) < 0) {
			return str;
		}
		final StringBuilder temp = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			final char c = str.charAt(i);
			if (c == org) {
				temp.append(rep);
			} else {
				temp.append(c);
			}
		}
		return temp.toString();
	}

	public static String getUniqueID() {
		String deviceID = EventsHolder.deviceId();//获取deviceId
		String androidID = "";
		
		// Without a device ID the first UUID comes only from the two clocks; with one, its halves
		// are hash codes of clock strings and of the device ID joined to the time.
		if (deviceID == null) {
			androidID = new UUID(System.currentTimeMillis(), System.nanoTime()).toString();
			
		} else {
			androidID = new UUID((String.valueOf(System.nanoTime()) + String.valueOf(System.currentTimeMillis())).hashCode(),
					(deviceID + System.currentTimeMillis()).hashCode()).toString();
		}

		String timeStr = String.valueOf(System.currentTimeMillis()) + String.valueOf(System.nanoTime());
		// number is an int widened to long by the UUID constructor, so a negative hash fills the
		// upper 32 bits of each half with ones.
		int number = androidID.hashCode();

		// 与时间串的hashCode组合得到更随机的数
		return new UUID(number, number | timeStr.hashCode()).toString();
	}

	public static boolean isExist(HashMap<String, String> ruleUrls, String value) {
		boolean isExist = false;
		if (ruleUrls == null || value == null || ruleUrls.isEmpty() || value.equals("")) {
			return isExist;
		}

		try {
			Iterator iterator = ruleUrls.keySet().iterator();
			String serviceType = null;
			while (iterator.hasNext()) {
				serviceType = (String) iterator.next();
				String url = ruleUrls.get(serviceType).toString().trim();
				// 规则字符串
				if (url.equals("")) {
					continue;
				}
				if (value.indexOf(url) >= 0) {
					isExist = true;
					break;
				}
			}
		} catch (Exception e) {
		}
		return isExist;
	}

	// 是否增加header标识
	public static boolean isAddHeader(boolean isTrace, String url, HashMap<String, String> ruleUrls) {
		if (!isTrace) {
			return false;
		}
		if (!isExist(ruleUrls, url)) {
			return false;
		}
		return true;
	}

	/**
	 * 判断url中是否包含domain
	 */
	public static boolean hasDomain(String url, String domain) {
		try{
		URL urlAddress = new URL(url);
		// This is a substring test on the host, so "a.com" also matches "ba.com". A malformed URL
		// or a null domain yields false.
		return urlAddress.getHost().contains(domain);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 获取url中的domain
	 */
	public static String getDomain(String url) {
		try{
		URL urlAddress = new URL(url);
		return urlAddress.getHost();
		}catch(Exception e){
			// On a parse failure the input itself is returned, so the result is not always a host.
			return url;
		}
	}
	
	/**
	 * 获取url地址的domain
	 */
	public static String parseUrlDomain(String url) {
		String domain = "";
		
		if (url != null) {
			url = (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) ? url : "http://" + url;
			Pattern pattern = Pattern.compile("://[^/]+");
			Matcher matcher = pattern.matcher(url);
			
			if (matcher.find()) {
				// The match runs from "://" to the first '/', and substring(3) drops "://". A port
				// stays and the query is cut next, so "a.com:80?x=1/p" becomes "a.com:80".
				domain = matcher.group();
				domain = domain.substring(3);
			}
			
			if (domain.trim().indexOf("?") > -1) {
				domain = domain.substring(0, domain.indexOf("?"));
			}
		}

		return domain;
	}

	/**
	 * 验证时间戳是否有效，即代表毫秒的时间戳，验证指定的长整型，转字符串长度是否为13
	 */
	public static boolean isTimestamp(long timestamp) {
		boolean isTimeStamp = false;
		try {
			// Counts decimal characters including any minus sign, so 1000000000000 through
			// 9999999999999 pass, as do negatives with twelve digits.
			int len = ("" + timestamp).length();
			if (len == 13)
				isTimeStamp = true;
		} catch (Exception e) {
		}
		return isTimeStamp;
	}

	public static boolean isEmpty(String str) {
		if (str == null) {
			return true;
		}
		if (str.equals("")) {
			return true;
		}
		// 为了提升效率把trim换到最后
		if (str.trim().equals("")) {
			return true;
		}
		return false;
	}
}
