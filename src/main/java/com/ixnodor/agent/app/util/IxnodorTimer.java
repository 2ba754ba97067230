/*
 * Keeps a millisecond offset between the device clock and a time server, so event timestamps can
 * be expressed in server time. getIxnodorTime_ fetches the server time over HTTP, then sets diff
 * and synced. synceIxnodorTime makes one blocking attempt, while syncTimeCheck starts a background
 * thread that retries until one succeeds. Until then diff is 0, so converted times equal device
 * times.
 */
package com.ixnodor.agent.app.util;

import android.util.Log;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.conn.ConnectTimeoutException;

public class IxnodorTimer {
	/**
	 * Device time minus server time; subtracting it from a device reading gives server time.
	 */
	private static AtomicLong diff = new AtomicLong(0);
	private static boolean synced = false,isRequesting=false;
	/**
	 * Retry budget shared by every sync thread; see the trace in syncTimeCheck.
	 */
	private static int count = 3;
	private IxnodorTimer() {

	}
	private static void getIxnodorTime_() {
		HttpURLConnection connection = null;
		try {
			long sTime = System.currentTimeMillis();
			URL url = new URL(ConfManager.mgeneral.cloudTimer);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			InputStream inputStream = connection.getInputStream();
			byte[] b = new byte[128];
			int read;
			StringBuilder stringBuilder = new StringBuilder();
			while ((read = inputStream.read(b)) != -1) {
				stringBuilder.append(new String(b, 0, read));
			}
			inputStream.close();
			connection.disconnect();
			long eTime = System.currentTimeMillis();

			// The body must be only a number. All whitespace, including a trailing newline, is
			// removed first. Anything else makes the parse throw and leaves synced false.
			long serverTime = Long.parseLong(stringBuilder.toString().replaceAll("\\s+", ""));
			// Half the round trip is taken as the one-way delay. Example: a 200 ms request, server
			// value 10000 and local now 10300 give diff = 10300 - 10000 - 100 = 200.
			diff.set(System.currentTimeMillis() - serverTime - (eTime - sTime) / 2);
			synced=true;
			// Runs only after diff and synced are set, so the dispatcher sees the new offset.
			MobileDispatcher.updateSessionTime();

		} catch(ConnectTimeoutException e){
			Log.e("[IXNODOR]", "Time check ConnectTimeout.");
		}catch(SocketTimeoutException e){
			Log.e("[IXNODOR]", "Time check SocketTimeout.");
		}catch (Exception e) {
			Log.e("[IXNODOR]", "Time check Exception : " + e.toString());
		}catch (Error e){
			Log.e("[IXNODOR]", "Time check Error : " + e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static boolean synceIxnodorTime() {
		if(!synced){
			getIxnodorTime_();
		}
		return synced;
	}


	public static void syncTimeCheck() {
		try {
			if (synced) {
				return;
			}
			// Keeps a second caller from starting another thread while one is retrying; the flag
			// is cleared only when a sync succeeds or starting the thread throws.
			if (!isRequesting) {
				isRequesting = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							while (!synced) {
								getIxnodorTime_();
								if (!synced) {
									// With count at 3, failures one and two retry at once (count
									// 2, then 1). Failure three drops count to 0 and waits 60 s.
									// Every later failure also waits 60 s.
									if (count > 0) {
										count--;
										if (count > 0) {
											continue;
										}
									}
									Thread.sleep(60 * 1000);
									continue;
								}
								isRequesting = false;
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						} catch (Error e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			isRequesting = false;
		} catch (Error e) {
			e.printStackTrace();
			isRequesting = false;
		}
	}

	
	public static boolean isSynecd() {
		return synced;
	}

	public static void setSynecdFlag(boolean flag) {
		synced = flag;
	}

	/**
	 * Example: device time 5000 with diff 200 gives 4800.
	 */
	public static long getIxnodorTimeMilli() {
		return System.currentTimeMillis() - diff.get();
	}

	/**
	 * Returns the same millisecond value; nothing is scaled.
	 */
	public static long getIxnodorTimeMicro() {
		return getIxnodorTimeMilli();
	}
	
	public static long getDiff() {
		return diff.get();
	}

	public static long getIxnodorTimeMilli(long sysTimeMilli) {
		// Zero or negative inputs are returned unchanged instead of being shifted by the offset.
		if (sysTimeMilli > 0) {
			return sysTimeMilli - diff.get();
		} else {
			return sysTimeMilli;
		}
	}

	
}
