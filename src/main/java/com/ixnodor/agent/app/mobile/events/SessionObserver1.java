/*
 * Groups activity lifecycle callbacks into sessions, keeping each activity's latest event time. A
 * session opens at the first onStart with nothing tracked, or at the launch class's onCreate. It
 * closes when an onStop leaves every tracked activity stopped. finishSession then computes the
 * span, resets the state and stores an MSession through MobileDispatcher. Timestamps taken before
 * IxnodorTimer reports a sync are kept raw and flagged, so that updateTime can subtract the
 * timer's difference later.
 */
package com.ixnodor.agent.app.mobile.events;

import android.content.Context;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

// 通过Activity生命周期来区分Session
// Session 开始时间为第一个Activity的启动时间
// Session 结束时间为最后一个Activity的停止时间。
public class SessionObserver1 {
    private long startedMilli = IxnodorTimer.getIxnodorTimeMilli();
    private int isStartup = 0;
    private Map<String, ActivityRecord> states = new HashMap<>();
    private static String session_id = "";
    public static boolean isFlag = true;
    private static Object lock = new Object();
    public SessionObserver1() {
        reset();
        session_id = StringUtil.getUniqueID();
    }

    public long getSessionStartTime() {
        return startedMilli;
    }

    /**
     * Returns the raw flag, which is 1 only after the launch class's onCreate or setSessionStartup
     * since the last reset.
     */
    public int getSessionStartup() {
        return isStartup;
    }

    public void setSessionStartup() {
        this.isStartup = 1;
    }

    public String getSessionId() {
        if (session_id.isEmpty())
            session_id = StringUtil.getUniqueID();
        return session_id;
    }


    /**
     * Ends the session only when records exist, so a second call after reset does nothing. The end
     * is the latest record timestamp. Example: start 1000 with records at 3000 and 4500 gives end
     * 4500 and duration 3500.
     */
    public void finishSession() {
        synchronized(states) {
            if(states.size() == 0)
                return;
        }
        MSession session = new MSession();
        session.is_setup = isStartup;
        session.startMilli = startedMilli;
        long max = Long.MIN_VALUE;
        synchronized(states) {
            for (Map.Entry<String, ActivityRecord> entry : states.entrySet()) {
                if(entry.getValue().timestampMilli > max)
                    max = entry.getValue().timestampMilli;
            }
        }
        session.endMilli = max;

        if (session.endMilli < session.startMilli) {
            session.startMilli = session.endMilli;
        }
        session.durationMicro = Math.abs(max - startedMilli);

        // The MSession already holds its values, so resetting before logging and storing it does
        // not change what is stored.
        reset();
        CLog.i("[IXNODOR]", "Session Data : " + session.toString());
        MobileDispatcher.dbinsert(session.toString(), "nest_sessions", session, 0);
    }

    public void reset() {
        synchronized (states) {
            states.clear();
        }
        isFlag = true;
        isStartup = 0;
        startedMilli = IxnodorTimer.getIxnodorTimeMilli();
    }

    public void addActivityLifecycleEvent(
            Context context, boolean bIsLaunchClass,
            String className, String methodName, long type) {
        long curTime = System.currentTimeMillis();
        String ccName = className.replace('/', '.');
        boolean b = false;
        // An onStart with no records starts a new session id and start time. Once any record
        // exists, later onStart calls only update their own record.
        if (methodName.equals("onStart")) {
            if (states.size() == 0) {
                session_id = StringUtil.getUniqueID();
                if(IxnodorTimer.isSynecd()){
                    isFlag = true;
                    startedMilli = curTime - IxnodorTimer.getDiff();
                    LoadLibNativeCrash.setJavaSession(isStartup, startedMilli, getSessionId());
                } else {
                    isFlag = false;
                    startedMilli = curTime;
                }
            }
            b = true;
        } else if (methodName.equals("onStop")) {
            b = true;
        } else if (methodName.equals("onCreate")) {
            // Only the launch class's onCreate is tracked. It marks the session as a startup and
            // restarts the start time; with nothing tracked it also opens a new session id.
            if (bIsLaunchClass) {
                if (states.size() == 0) {
                    session_id = StringUtil.getUniqueID();
                }
                isStartup = 1;
                if(IxnodorTimer.isSynecd()){
                    isFlag = true;
                    startedMilli = curTime - IxnodorTimer.getDiff();
                    LoadLibNativeCrash.setJavaSession(isStartup, startedMilli, getSessionId());
                } else {
                    isFlag = false;
                    startedMilli = curTime;
                }
                b = true;
            }
        }
        if (b) {
            ActivityRecord recode = states.get(ccName);
            if (recode == null) {
                recode = new ActivityRecord();
            }
            recode.methodName = methodName;
            // Every tracked event restamps its record, so a record's time is its latest event, and
            // finishSession's maximum is the last stop.
            synchronized (lock) {
                if (IxnodorTimer.isSynecd()) {
                    recode.isFlag = true;
                    recode.timestampMilli = curTime - IxnodorTimer.getDiff();
                } else {
                    recode.timestampMilli = curTime;
                    recode.isFlag = false;
                }
                states.put(ccName, recode);
            }
            // Records still at onCreate count as stopped and are rewritten to onStop; any other
            // method ends the scan without finishing. Putting to an existing key is not a
            // structural change to a HashMap, so the rewrite does not break the iteration.
            if (methodName.equals("onStop")) {
                boolean flag = true;
                if (!states.isEmpty()) {
                    for (Map.Entry<String, ActivityRecord> entry : states.entrySet()) {
                        if (!entry.getValue().methodName.equals("onStop")) {
                            if (entry.getValue().methodName.equals("onCreate")) {
                                ActivityRecord record = states.get(entry.getKey());
                                if (record != null) {
                                    record.methodName = "onStop";
                                    states.put(entry.getKey(), record);
                                }
                            } else {
                                flag = false;
                                break;
                            }
                        }
                    }
                }
                if (flag) {
                    finishSession();
                }
            }
        }
    }

    /**
     * Does nothing while no records exist. Otherwise it subtracts the timer difference once from
     * startedMilli and from each record stamped before the sync, and sets their flags so a repeat
     * call leaves them alone.
     */
    public void updateTime() {
        if(!states.isEmpty()) {
            if(startedMilli>0&&!isFlag){
                isFlag = true;
                startedMilli -= IxnodorTimer.getDiff();
                LoadLibNativeCrash.setJavaSession(isStartup, startedMilli, getSessionId());
            }
            for (String keyS : states.keySet() ) {
                ActivityRecord ai = states.get(keyS);
                if (!ai.isFlag) {
                    synchronized (lock) {
                        ai.isFlag = true;
                        ai.timestampMilli -= IxnodorTimer.getDiff();
                        states.put(keyS, ai);
                    }
                }
            }
        }
    }

    static class ActivityRecord {
        boolean isFlag = false;
        String methodName;
        long timestampMilli;

        /**
         * Returns just the last method name, so logging the map shows each activity's last
         * lifecycle step.
         */
        @Override
        public String toString() {
            return methodName;
        }
    }
}
