/*
 * Chains a crash recorder in front of the default uncaught-exception handler that was set before.
 * When CWUtil.isCollect(1) allows it, the recorder builds an MThreadBreakdown from the exception,
 * device figures, the current view and the session. It inserts the record under
 * "thread_breakdowns" through MobileDispatcher.dbinsert and resets the session observer. Then it
 * hands the crash to the previous handler.
 */
package com.ixnodor.agent.app.intercept;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.AndroidCpuMemMonitor;
import com.ixnodor.agent.app.mobile.EventsHolder;
import com.ixnodor.agent.app.mobile.events.LoadLibNativeCrash;
import com.ixnodor.agent.app.mobile.events.MThreadBreakdown;
import com.ixnodor.agent.app.mobile.events.MUserEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;

/**
 * Java crash capture: an uncaught exception is stored as a "thread_breakdowns" event, then the
 * handler that was installed before runs as usual.
 */
public class InterceptHelper implements Thread.UncaughtExceptionHandler {
    /**
     * May be null when no default handler existed. Then the crash is only recorded.
     */
    private final Thread.UncaughtExceptionHandler previous;

    private InterceptHelper(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    /**
     * Installs the handler once; a second call keeps the chain as it is.
     */
    public static void handleException() {
        try {
            Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
            // The instanceof test stops a repeated install from wrapping this handler around
            // itself, which would record each crash twice.
            if (!(current instanceof InterceptHelper)) {
                Thread.setDefaultUncaughtExceptionHandler(new InterceptHelper(current));
            }
        } catch (Exception e) {
            CLog.e("[IXNODOR]", "handleException : " + e.toString());
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The save is caught as Throwable, so even an Error raised while saving still lets the
        // previous handler run.
        try {
            if (CWUtil.isCollect(1)) {
                saveCrash(thread, ex);
            }
        } catch (Throwable e) {
            CLog.e("[IXNODOR]", "save crash : " + e.toString());
        }
        // Runs after the save, so the crash is stored before the previous handler takes over,
        // which usually ends the process.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }

    private static void saveCrash(Thread thread, Throwable ex) {
        MThreadBreakdown crash = new MThreadBreakdown();
        crash.crash_type = 1;
        crash.cpu_arch = LoadLibNativeCrash.getCpuArchitecture();
        crash.mem_free = EventsHolder.freeMem();
        crash.cpu_used = AndroidCpuMemMonitor.cpuUsedPercent.get();
        crash.crash_name = ex.getClass().getName();
        StackTraceElement[] stack = ex.getStackTrace();
        // The top frame supplies class, method and line. An empty stack leaves those fields at
        // their defaults.
        if (stack.length > 0) {
            crash.class_name = stack[0].getClassName();
            crash.method_name = stack[0].getMethodName();
            crash.lineNum = "" + stack[0].getLineNumber();
        }
        crash.track_details = CWUtil.getStackFromThrowable(ex);
        crash.native_track = MobileDispatcher.CRASH_DEFAULT;
        // A thread with id 1 gives 0. Any other thread, or a null thread, gives 1.
        crash.is_thread_break = thread == null || thread.getId() != 1 ? 1 : 0;
        crash.target_name = MobileDispatcher.currViewClassName;
        crash.event_tag = MUserEvent.globalEventTag;
        crash.collect_time = IxnodorTimer.getIxnodorTimeMilli();
        // timestamp and session_end both equal collect_time.
        crash.timestamp = crash.collect_time;
        if (MobileDispatcher.sessionObserver != null) {
            crash.session_setup = MobileDispatcher.sessionObserver.getSessionStartup();
            crash.session_start = MobileDispatcher.sessionObserver.getSessionStartTime();
            crash.session_id = MobileDispatcher.sessionObserver.getSessionId();
        } else {
            // Without a session observer, the session is taken to start at the crash, and
            // session_setup and session_id keep their defaults.
            crash.session_start = crash.collect_time;
        }
        crash.session_end = crash.collect_time;
        CLog.i("[IXNODOR]", "Crash Data : " + crash.toString());
        MobileDispatcher.dbinsert(crash.toString(), "thread_breakdowns", crash, 0);
        // Reset only after the insert, so the stored crash keeps the session values read above.
        if (MobileDispatcher.sessionObserver != null) {
            MobileDispatcher.sessionObserver.reset();
        }
    }
}
