/*
 * Two logged checks: whether the active network is Wi-Fi, and whether the CPU use in
 * AndroidCpuMemMonitor is at most 50 percent. Both return true when the check throws, so a failure
 * reads like Wi-Fi or idle.
 */
package com.ixnodor.agent.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.AndroidCpuMemMonitor;

public class UploadUtil {
	
	/**
	 * 判断当前网络状态
	 * 
	 * @return true wifi  false not wifi
	 */
	public static boolean isWifiNet(Context context){
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network the NetworkInfo is null, giving false.
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
				//处于wifi状态
				CLog.i("[IXNODOR]", "The current network state is WIFI.");
				return true;
			}
			CLog.i("[IXNODOR]", "The current network state is not WIFI.");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * 判断当前是否处于空闲时间
	 * 
	 * @return true (cpu percent <=50) false 
	 */
	public static boolean isFreeTime(){
		try {
			// cpuUsedPercent is read separately for the log and for the test, so the logged figure
			// may differ from the one compared.
			CLog.e("[IXNODOR]", "CPU Percent : " + AndroidCpuMemMonitor.cpuUsedPercent.get() + "%");
			if(AndroidCpuMemMonitor.cpuUsedPercent.get() <= 50){
				CLog.i("[IXNODOR]", "Current application is idle.");
				return true;
			} else {
				CLog.i("[IXNODOR]", "Current application is not idle.");
				return false;
			}
		} catch (Exception e) {
			return true;
		}
	}
}
