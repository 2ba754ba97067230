/*
 * Static helpers that read device, network and location facts from Android system services.
 * getDeviceInfo, getWifiInfo and getLocation store their results in the public static fields,
 * which stay null until those calls fill them; the other methods return their value directly.
 * Reads that need a permission check it first through BFDUtils.checkPermission. When it is missing
 * they return an empty string or leave the fields as they were. Several reads log platform
 * failures and carry on.
 */
package com.brarizo.mobile.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备信息
 */
public class DeviceUtils {
    public static String imei, imsi;
    public static String model, osversion, appVersion, brand;
    public static String operator, phoneNumber, packageName;
    public static String ssid, bssid;
    public static String gpsLat, gpsLng;

    public static void getDeviceInfo(Context context) {
        model = Build.MODEL;
        osversion = Build.VERSION.RELEASE;
        brand = Build.BRAND;
        packageName = context.getPackageName();
        try {
            // On failure appVersion keeps its previous value, and the fields below are still
            // filled.
            appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            BFDLog.developLog(e, "%s catch error", e.toString());
        }
        // The operator name is read with no permission check and no try block, so it is filled
        // even when READ_PHONE_STATE is denied.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        operator = tm.getNetworkOperatorName();
        // Without READ_PHONE_STATE, imei, imsi and phoneNumber keep their previous values, which
        // are null on the first call.
        if (BFDUtils.checkPermission(context, "android.permission.READ_PHONE_STATE")) {
            try {
                imei = tm.getDeviceId();
                imsi = tm.getSubscriberId();
                phoneNumber = tm.getLine1Number();
            } catch (Exception e) { // 高版本系统不再向应用提供设备标识
                BFDLog.developLog(e, "%s catch error", e.toString());
            }
        }
    }

    /**
     * 读取AndroidManifest中的meta-data
     */
    public static String getMetaDate(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Returns null when the key is absent. A non-string value comes back as its
            // String.valueOf text; for example, an integer 5 becomes "5".
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Exception e) {
            BFDLog.developLog(e, "%s catch error", e.toString());
        }
        return null;
    }

    public static String getMac(Context context) {
        // Returns an empty string without ACCESS_WIFI_STATE or when there is no connection info.
        // Otherwise it returns whatever WifiInfo reports as the MAC.
        if (!BFDUtils.checkPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            return "";
        }
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        return info == null ? "" : info.getMacAddress();
    }

    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Formatted as width*height in pixels, for example "1080*2340".
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 基站信息: mcc+mnc,lac,cid
     */
    public static String getSIMInfo(Context context) {
        // Needs fine location. Without it, or on any failure, the result is an empty string.
        if (!BFDUtils.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Starts as the MCC+MNC string. Only a GSM cell location appends lac and cid; for
            // example, lac 100 and cid 2000 add ",100,2000". For other cell types the result is
            // the operator code alone.
            String info = tm.getNetworkOperator();
            CellLocation location = tm.getCellLocation();
            if (location instanceof GsmCellLocation) {
                info += "," + ((GsmCellLocation) location).getLac() + "," + ((GsmCellLocation) location).getCid();
            }
            return info;
        } catch (Exception e) {
            BFDLog.developLog(e, "%s catch error", e.toString());
            return "";
        }
    }

    /**
     * 网络类型: wifi, 移动网络的子类型名, 无网络时为 none
     */
    public static String getNetType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // No active network, or one that is not connected, gives "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // For non-wifi networks the subtype name, such as LTE, is used. When that is empty, the
        // type name is used instead.
        return BFDUtils.isEmpty(info.getSubtypeName()) ? info.getTypeName() : info.getSubtypeName();
    }

    public static void getWifiInfo(Context context) {
        if (!BFDUtils.checkPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            return;
        }
        // ssid and bssid keep their previous values when the permission is missing or no
        // connection info is returned.
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        if (info != null) {
            ssid = info.getSSID();
            bssid = info.getBSSID();
        }
    }

    /**
     * 最近一次定位的经纬度
     */
    public static void getLocation(Context context) {
        // Either fine or coarse location is enough; the method returns early only when both are
        // missing.
        if (!BFDUtils.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                && !BFDUtils.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Enabled providers are tried in the order LocationManager lists them, and the first
            // non-null last-known fix wins. If no provider has a fix, gpsLat and gpsLng stay
            // unchanged.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    gpsLat = String.valueOf(location.getLatitude());
                    gpsLng = String.valueOf(location.getLongitude());
                    return;
                }
            }
        } catch (Exception e) {
            BFDLog.developLog(e, "%s catch error", e.toString());
        }
    }

    /**
     * 本机IPv4地址
     */
    public static String getNetIp(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A 4-byte address is IPv4. Loopback and 16-byte IPv6 addresses are skipped,
                    // and the first match across all interfaces is returned; with no match the
                    // result is an empty string.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            BFDLog.developLog(e, "%s catch error", e.toString());
        }
        return "";
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // The same test as getNetType's "none" case, as a boolean.
        return info != null && info.isConnected();
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when the connectivity service is unavailable, so callers see the same
        // result as having no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static WifiManager getWifiManager(Context context) {
        // Taken from the application context, so the manager is not tied to the caller's activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
