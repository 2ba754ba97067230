/*
 * Finds the device's Wi-Fi MAC address by trying three sources in turn, and returns an all-zero
 * placeholder when none yields text. getLocalMacAddress asks WifiManager first, then the wlan0
 * network interface, then the sysfs address file. It moves on whenever a source gives null or the
 * fixed value named in the comments below. The result of the last source is used whatever its
 * value, unless it is empty.
 */
package com.ixnodor.agent.app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Android 6.0 获取MAC地址采取多种方法尽可能的获取到所需要的MAC地址
 * 
 */
public class MacAddrUtil {
	// 1.最常用的方法，使用WifiInfo类获取MAC地址，但是部分手机移除了该字段，所以很多时候返回null
	private static String getMacAddrFromWifiInfo(Context context) {
		try {
			String strMac = null;
			// Without ACCESS_WIFI_STATE granted, WifiManager is never queried and null is
			// returned; any exception also gives null.
			boolean hasPermission = (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE,
					context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
			if (hasPermission) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				strMac = wifiInfo.getMacAddress();
			}
			return strMac;
		} catch (Exception e) {
			return null;
		}
	}

	// 2.某些设备上面设置文件内容是固定为02:00:00:00:00:00，不正确。
	// 所以尝试其他方案获取Mac地址
	private static String getMacAddrFromProperty() {
		String strMac = null;
		try {
			// Only the first line the command prints is used; no output leaves null, and errors
			// are caught and also give null.
			Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			String ret = "";
			while ((ret = input.readLine()) != null) {
				if (ret != null) {
					strMac = ret.trim();
					break;
				}
			}
			input.close();
			pp.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strMac;
	}

	// 3.Android6.0返回固定mac ：02:00:00:00:00:00，但是部分设备任然可以的
	private static String getMacAddrFromNetworkInterface(String interfaceName) {
		String strMac = null;
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface nif = networkInterfaces.nextElement();
				byte[] macBytes = nif.getHardwareAddress();
				// Interfaces that report no hardware address are skipped.
				if (macBytes == null || macBytes.length == 0) {
					continue;
				}
				StringBuilder res = new StringBuilder();
				for (byte b : macBytes) {
					// Each byte becomes two uppercase hex digits and a colon, and the final colon
					// is then removed; bytes 0x0A and 0xFF give 0A:FF.
					res.append(String.format("%02X:", b));
				}

				if (res.length() > 0) {
					res.deleteCharAt(res.length() - 1);
				}
				// Overwritten for every interface that has an address, so if none is named
				// interfaceName the result is the last such interface's address rather than null.
				strMac = res.toString();
				if (nif.getName().equals(interfaceName)) {
					return strMac;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}

		return strMac;
	}

	public static String getLocalMacAddress(Context context) {
		String strMac = null;
		// 先尝试第一种
		strMac = getMacAddrFromWifiInfo(context);
		// The WifiInfo result is replaced when null or the fixed value, and the interface lookup
		// runs before the sysfs file.
		if (strMac == null || strMac.equals("02:00:00:00:00:00")) {
			// 尝试第三种
			strMac = getMacAddrFromNetworkInterface("wlan0");
			if (strMac == null || strMac.equals("02:00:00:00:00:00")) {
				// 尝试第二种
				strMac = getMacAddrFromProperty();
			}
		}

		// 还为空就使用默认的
		if (TextUtils.isEmpty(strMac)) {
			strMac = "00:00:00:00:00:00";
		}
		return strMac;
	}
}
