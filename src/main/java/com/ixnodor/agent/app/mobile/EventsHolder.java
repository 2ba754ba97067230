package com.ixnodor.agent.app.mobile;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.mobile.events.LoadLibNativeCrash;
import com.ixnodor.agent.app.mobile.events.MBasic;
import com.ixnodor.agent.app.mobile.events.MSession;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

/**
 * Device, app, memory, storage and network figures of the running app. Every figure is read from
 * the platform when asked; only the network type is kept until the next dropData.
 */
public class EventsHolder {
    /**
     * Must be set before use; while it is null the reads below fail inside their catch and return
     * 0, "", "UNKNOWN" or null.
     */
    public static Context act;
    private static String access = null;

    /**
     * The device and app header of one upload.
     */
    public static MBasic collectInfo() {
        MBasic b = new MBasic();
        b.app_key = ConfManager.mappInfo.getAppKey();
        b.app_ver = versionName();
        b.pkg = act != null ? act.getPackageName() : "";
        b.uid = MobileDispatcher.uid;
        b.channel = MobileDispatcher.getChannel();
        b.device = Build.BRAND + " " + Build.MODEL;
        b.os_ver = Build.VERSION.RELEASE;
        b.cpu_arch = LoadLibNativeCrash.getCpuArchitecture();
        b.access = getAccess();
        b.carrier = carrier();
        ActivityManager.MemoryInfo mi = memoryInfo();
        b.mem_free = mi != null ? mi.availMem : 0;
        b.mem_total = mi != null ? mi.totalMem : 0;
        b.disk_free = getAvailableInternalMemorySize();
        b.cpu_used = AndroidCpuMemMonitor.cpuUsedPercent.get();
        b.session_id = MSession.getSessionId();
        b.current_time = IxnodorTimer.getIxnodorTimeMilli();
        return b;
    }

    /**
     * Clears the cached network type and the context; later reads return defaults until act is set
     * again.
     */
    public static void destory() {
        dropData();
        act = null;
    }

    /**
     * The device uid once the SDK has made it, else ANDROID_ID; never null.
     */
    public static String deviceId() {
        if (MobileDispatcher.uid != null) {
            return MobileDispatcher.uid;
        }
        try {
            String id = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID can be null; "" keeps the result non-null.
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    // 网络可能已变化，下次重新读取
    public static void dropData() {
        access = null;
    }

    /**
     * Free memory of the device in bytes, 0 when it cannot be read.
     */
    public static long freeMem() {
        ActivityManager.MemoryInfo mi = memoryInfo();
        return mi != null ? mi.availMem : 0;
    }

    private static ActivityManager.MemoryInfo memoryInfo() {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            return mi;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The network type: WIFI, the mobile subtype name (LTE, NR, ...), or NONE.
     */
    public static String getAccess() {
        // Only a successful read is cached; "UNKNOWN" on error is not, so the next call reads
        // again.
        if (access == null) {
            try {
                NetworkInfo ni = ((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (ni == null || !ni.isConnected()) {
                    access = "NONE";
                } else if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    access = "WIFI";
                } else {
                    access = ni.getSubtypeName() != null && ni.getSubtypeName().length() > 0 ? ni.getSubtypeName() : ni.getTypeName();
                }
            } catch (Exception e) {
                return "UNKNOWN";
            }
        }
        return access;
    }

    private static String carrier() {
        try {
            return ((TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Free bytes on the partition that holds the app's files and its database, 0 when unknown.
     */
    public static long getAvailableInternalMemorySize() {
        try {
            // Usable space counts only what this app may write, which can be less than the raw
            // free space.
            return act.getFilesDir().getUsableSpace();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The memory an event may still use: the app's free heap, or the device's free memory when
     * that is smaller.
     */
    public static long getAvailableMemSize() {
        long heap = getCurrAppMemAvail();
        long device = freeMem();
        // A device reading of 0 means it failed, so the heap alone counts.
        return device > 0 ? Math.min(heap, device) : heap;
    }

    /**
     * Heap the app can still allocate before reaching its limit.
     */
    public static long getCurrAppMemAvail() {
        Runtime rt = Runtime.getRuntime();
        // E.g. max 256 MB, total 64 MB, free 16 MB: 48 MB used, 208 MB still available.
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

    public static long getCurrAppMemUsed() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    public static boolean isNetworkConnected() {
        try {
            NetworkInfo ni = ((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static String versionName() {
        try {
            return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // null when act is unset or the package info cannot be read.
            return null;
        }
    }
}
