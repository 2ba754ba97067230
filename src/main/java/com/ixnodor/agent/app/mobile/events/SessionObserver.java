/*
 * Groups activity lifecycle callbacks into sessions. An onStart or onCreate with no session open
 * starts one, and an onStop that leaves every tracked activity stopped ends it. The session id,
 * isInit and isFlag are static, so all instances share one open session, while the start time and
 * activity records belong to each instance. Opening a session stores an MSession through
 * MobileDispatcher. Timestamps taken before IxnodorTimer reports a sync are kept raw and flagged,
 * so that updateTime can correct them later.
 */
package com.ixnodor.agent.app.mobile.events;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class SessionObserver {
    private long startedMilli = 0;
    private int isStartup = 0;
    private Map<String, MAct> states = new HashMap<>();
    private static String session_id = "";
    public static boolean isInit = false;
    public static boolean isFlag = true;
    private static Object lock = new Object();
    public SessionObserver() {
        sessionInit();
    }

    public long getSessionStartTime() {
        if (startedMilli > 0) {
            return startedMilli;
        } else {
            return IxnodorTimer.getIxnodorTimeMilli();
        }
    }

    /**
     * Returns 1 while isStartup is still 0, and 0 afterwards. sessionInit reads it before setting
     * isStartup, so only the first session an instance opens reports 1.
     */
    public int getSessionStartup() {
        return isStartup == 0 ? 1 : 0;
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
     * Does nothing unless a session is open. It builds the closing MSession values, then calls
     * reset, which clears the records and drops isInit so that the next onStart or onCreate opens
     * a new session.
     */
    public void finishSession() {
        if(!isInit)
            return;
        MSession session = new MSession();
        session.is_setup = getSessionStartup();
        isStartup = 1;
        session.startMilli = startedMilli;
        session.endMilli = IxnodorTimer.getIxnodorTimeMilli();
        if (session.startMilli <= 0) {
            long min = Long.MIN_VALUE;
            synchronized (states) {
                for (Map.Entry<String, MAct> entry : states.entrySet()) {
                    if (entry.getValue().startTimeMilli < min)
                        min = entry.getValue().startTimeMilli;
                }
            }
            session.startMilli = min;
            // With no positive start available the start falls back to the end time, which gives a
            // duration of 0.
            if (session.startMilli <= 0) {
                session.startMilli = session.endMilli;
            }
        }

        if (session.endMilli < session.startMilli) {
            session.startMilli = session.endMilli;
        }

        session.durationMicro = Math.abs(session.endMilli - session.startMilli);
        reset();
    }

    public void reset() {
        synchronized (states) {
            states.clear();
        }
        isInit = false;
        startedMilli = 0;
    }

    public void sessionInit() {
        if(!isInit) {
            CLog.i("[IXNODOR]", "session init.");
            session_id = StringUtil.getUniqueID();
            long curTime = System.currentTimeMillis();
            // If the timer is not synced yet, the raw clock is kept and isFlag is cleared, so
            // updateTime can shift startedMilli once the difference is known.
            if (IxnodorTimer.isSynecd()) {
                isFlag = true;
                startedMilli = curTime - IxnodorTimer.getDiff();
                LoadLibNativeCrash.setJavaSession(getSessionStartup(), startedMilli, getSessionId());
            } else {
                isFlag = false;
                startedMilli = curTime;
            }
            isInit = true;
            MSession session = new MSession();
            session.is_setup = getSessionStartup();
            // Set only after setJavaSession and is_setup have read getSessionStartup, so they see
            // 1 for this instance's first session and 0 for any later one.
            isStartup = 1;
            session.session_id = session_id;
            session.startMilli = startedMilli;
            CLog.i("[IXNODOR]", "Session Data : " + session.toString());
            MobileDispatcher.dbinsert(session.toString(), "nest_sessions", session, 0);
        }
    }

    public void addActivityEvent(String className, String methodName) {
        System.currentTimeMillis();
        String ccName = className.replace('/', '.');
        boolean b = false;
        // Only onStart and onStop are recorded. onCreate can open a session but leaves no record,
        // and other methods are ignored.
        if (methodName.equals("onStart")) {
            if (states.size() == 0 && !isInit) {
                sessionInit();
            }
            b = true;
        } else if (methodName.equals("onStop")) {
            b = true;
        } else if (methodName.equals("onCreate")) {
            if (!isInit) sessionInit();
        }
        if (b) {
            // An existing record keeps the start time stamped when it was created; only its last
            // method name changes.
            MAct recode = states.get(ccName);
            if (recode == null) {
                synchronized (lock) {
                    recode = new MAct();
                    recode.methodName = methodName;
                    states.put(ccName, recode);
                }
            } else {
                recode.methodName = methodName;
                states.put(ccName, recode);
            }
            checkSessionFinished(methodName);
        }
    }

    /**
     * Ends the session, and calls MobileDispatcher.deleteClickEvents, only when every record's
     * last method is onStop. Example: A onStart, B onStart, A onStop leaves B at onStart, so
     * nothing ends; B's onStop then finishes the session.
     */
    public void checkSessionFinished(String methodName) {
        if (methodName.equals("onStop")) {
            boolean b = true;
            if (!states.isEmpty()) {
                for (Map.Entry<String, MAct> entry : states.entrySet()) {
                    if (!entry.getValue().methodName.equals("onStop")) {
                        b = false;
                        break;
                    }
                }
            }
            if (b) {
                finishSession();
                MobileDispatcher.deleteClickEvents();
            }
        }
    }

    /**
     * Each value stamped while unsynced has the difference subtracted once and its flag set, so
     * repeated calls do not shift it twice. Example: startedMilli 1000 with a difference of 200
     * becomes 800.
     */
    public void updateTime() {
        if(!isFlag&&startedMilli>0){
            isFlag = true;
            startedMilli -= IxnodorTimer.getDiff();
            LoadLibNativeCrash.setJavaSession(getSessionStartup(), startedMilli, getSessionId());
        }
        if(!states.isEmpty()) {
            for (String keyS : states.keySet() ) {
                MAct ai = states.get(keyS);
                if (!ai.isFlag) {
                    synchronized (lock) {
                        ai.isFlag = true;
                        ai.startTimeMilli -= IxnodorTimer.getDiff();
                        states.put(keyS, ai);
                    }
                }
            }
        }
    }

    static class MAct {
        boolean isFlag = false;
        String methodName;
        long startTimeMilli;

        public MAct() {
            if (IxnodorTimer.isSynecd()) {
                isFlag = true;
                startTimeMilli = System.currentTimeMillis() - IxnodorTimer.getDiff();
            } else {
                startTimeMilli = System.currentTimeMillis();
                isFlag = false;
            }
        }
    }
}
