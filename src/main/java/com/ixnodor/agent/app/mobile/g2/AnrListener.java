package com.ixnodor.agent.app.mobile.g2;

import android.content.Context;
import android.os.FileObserver;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MAnrEvent;
import com.ixnodor.agent.app.mobile.events.MSession;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Watches the system's ANR trace folder. A trace written there that mentions this app's package
 * becomes a "nest_anr" event holding the app's part of the trace. Where the folder cannot be
 * watched (newer Android versions keep it private), nothing is collected.
 */
public class AnrListener extends FileObserver {
    private final String dir;
    private final String packageName;

    public AnrListener(Context context, String path) {
        // CLOSE_WRITE fires after the writer closes the file, so the trace is read whole rather
        // than mid-write.
        super(path, FileObserver.CLOSE_WRITE);
        this.dir = path;
        this.packageName = context.getPackageName();
    }

    @Override
    public void startWatching() {
        try {
            // Caught so that a folder that cannot be watched only logs a warning instead of
            // throwing to the caller.
            super.startWatching();
        } catch (Exception e) {
            CLog.w("[IXNODOR]", "ANR folder cannot be watched : " + e.toString());
        }
    }

    @Override
    public void onEvent(int event, String path) {
        // path can be null for some events; without a file name there is nothing to read.
        if (path == null || !CWUtil.isCollect(2)) {
            return;
        }
        // FileObserver reports names relative to the watched folder, so dir is joined back on.
        String trace = readAppTrace(new File(dir, path));
        if (trace == null) {
            return;
        }
        MAnrEvent anr = new MAnrEvent();
        anr.submitTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        anr.session_id = MSession.getSessionId();
        anr.target_name = MobileDispatcher.currViewClassName;
        anr.track_details = trace;
        CLog.i("[IXNODOR]", "ANR Data : " + anr.toString());
        MobileDispatcher.dbinsert(anr.toString(), "nest_anr", anr, 0);
    }

    /**
     * The lines of the trace's block for this app's process, joined with "||"; null when the
     * trace is about another process or unreadable.
     */
    private String readAppTrace(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            boolean inApp = false;
            String line;
            while ((line = reader.readLine()) != null) {
                // Each process block starts with a Cmd line. contains also matches a longer name
                // that includes the package, such as its ":remote" process.
                if (line.startsWith("Cmd line:")) {
                    inApp = line.contains(packageName);
                } else if (line.startsWith("----- end")) {
                    inApp = false;
                }
                // Blank lines are dropped, and each kept line ends with the separator, so the
                // result has a trailing one.
                if (inApp && line.length() > 0) {
                    sb.append(line).append(CWUtil.split);
                }
            }
            // null when no block matched, so traces of other apps produce no event.
            return sb.length() > 0 ? sb.toString() : null;
        } catch (Exception e) {
            // A file that vanished or cannot be read is treated like a trace from another app.
            return null;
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
