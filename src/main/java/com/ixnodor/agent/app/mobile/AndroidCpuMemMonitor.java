/*
 * Runs as its own thread. It reads the process tick count once, then every 5 seconds reads it
 * again. Each sample is the ticks spent in that span, as a share of the elapsed wall time
 * multiplied by the core count. It is published in cpuUsedPercent, which InterceptHelper and
 * EventsHolder read. Sampling ends on interrupt or once a read fails.
 */
package com.ixnodor.agent.app.mobile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Samples the app's CPU use every few seconds from /proc/self/stat (user plus system time) and
 * keeps it as a percentage of all cores.
 */
public class AndroidCpuMemMonitor extends Thread {
    public static AtomicInteger cpuUsedPercent = new AtomicInteger(0);
    private static final long INTERVAL_MILLI = 5000;
    // USER_HZ
    private static final long CLOCK_TICKS = 100;

    @Override
    public void run() {
        long lastTicks = readCpuTicks();
        long lastNano = System.nanoTime();
        // A failed read returns -1 and is kept as lastTicks, so the loop stops after that round. A
        // failed first read means no sample is ever taken.
        while (lastTicks >= 0) {
            try {
                Thread.sleep(INTERVAL_MILLI);
            } catch (InterruptedException e) {
                return;
            }
            long ticks = readCpuTicks();
            long nano = System.nanoTime();
            // Example: 250 ticks in 5 s on 4 cores is 2500 ms of CPU against 20000 ms available.
            // 2500 * 100 / 20000 = 12.5, which rounds to 13. The result is capped at 100.
            double cpuMilli = (ticks - lastTicks) * 1000.0 / CLOCK_TICKS;
            double wallMilli = (nano - lastNano) / 1000000.0 * Runtime.getRuntime().availableProcessors();
            if (ticks >= 0 && wallMilli > 0) {
                cpuUsedPercent.set((int) Math.min(100, Math.round(cpuMilli * 100 / wallMilli)));
            }
            lastTicks = ticks;
            lastNano = nano;
        }
    }

    /**
     * utime + stime of this process in clock ticks, -1 when /proc is unreadable.
     */
    private static long readCpuTicks() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/stat"));
            String line = reader.readLine();
            // 进程名可含空格，从最后一个')'之后开始数字段
            String[] f = line.substring(line.lastIndexOf(')') + 2).split(" ");
            // After ") " the first field is the state, which is field 3 of the stat line. So f[11]
            // and f[12] are fields 14 and 15, utime and stime.
            return Long.parseLong(f[11]) + Long.parseLong(f[12]);
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
