package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MHttpNative;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

/**
 * Moves the DNS, TCP, SSL and first-packet timings measured by the native library into
 * MobileDispatcher.mHttpNative, where insertHttp matches them to requests. Without the library
 * there is nothing to read and the thread ends at once.
 */
public class HttpNativeCollection extends Thread {
    // 超过此时长未被匹配的记录丢弃
    private static final long KEEP_MILLI = 60 * 1000;

    /**
     * Blocks until the native side has timings, then returns them as lines of
     * "url;cwsa;dnsStartTime;cwsa;dns;cwsa;tcp;cwsa;ssl;cwsa;first".
     */
    private static native String nativeTakeHttpInfo();

    @Override
    public void run() {
        if (!MobileDispatcher.isLoadLib) {
            return;
        }
        try {
            while (true) {
                String data = nativeTakeHttpInfo();
                if (data == null) {
                    continue;
                }
                synchronized (MobileDispatcher.httpNativeLock) {
                    for (String line : data.split("\n")) {
                        String[] f = line.split(";cwsa;");
                        if (f.length < 6) {
                            continue;
                        }
                        MHttpNative n = new MHttpNative();
                        n.url = f[0];
                        n.dnsStartTime = Long.parseLong(f[1]);
                        n.dnsdur = Float.parseFloat(f[2]);
                        n.tcpdur = Float.parseFloat(f[3]);
                        n.ssldur = Float.parseFloat(f[4]);
                        n.firstdur = Float.parseFloat(f[5]);
                        MobileDispatcher.mHttpNative.add(n);
                    }
                    long oldest = System.currentTimeMillis() - KEEP_MILLI;
                    while (!MobileDispatcher.mHttpNative.isEmpty() && MobileDispatcher.mHttpNative.get(0).dnsStartTime < oldest) {
                        MobileDispatcher.mHttpNative.remove(0);
                    }
                }
            }
        } catch (Throwable e) {
            CLog.e("[IXNODOR]", "HttpNativeCollection : " + e.toString());
        }
    }
}
