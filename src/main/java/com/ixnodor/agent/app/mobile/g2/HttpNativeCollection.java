package com.ixnodor.agent.app.mobile.g2;

/**
 * Stand-in for the HTTP timing collector of the agent's native library, which can't be had here:
 * no native library is loaded (MobileDispatcher.isLoadLib stays false), so run() ends at once and
 * MobileDispatcher.mHttpNative stays empty.
 */
public class HttpNativeCollection extends Thread {

	@Override
	public void run() {
	}
}
