/*
 * Times work on background threads and stores each finished run as an interaction event. A start
 * call records the current view, time and thread in a static map keyed by thread id. A later
 * threadEnd on the same thread fills in class, method and duration, stores the event and removes
 * the entry. The map is shared across threads and guarded by objLock. When collection flag 11 is
 * off, threadStart(Object) and threadEnd empty the map instead of recording.
 */
package com.ixnodor.agent.app.mobile.events;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.HashMap;

public class MInteractionEvent extends EventBase {

    public final static String jsonPropName = "nest_interactive";

    /**
     * Every read and write goes through objLock.
     */
    private static HashMap<Long, MInteractionEvent> threadMap = new HashMap<Long, MInteractionEvent>();
    private static Object objLock = new Object();

    /**
     * Stays -1 until a start call sets it. The duration is the end time minus this value.
     */
    public long startTimeMilli = -1;
    public long durationTimeMilli = -1;
    /**
     * Serialized as "ism". The shown start path always sets it to false.
     */
    public boolean threadType = false;
    public long threadID = 0;
    public String threadName = "";
    public String className = "";
    public String methodName = "";
    public String viewClassName = "";
    public String eventType = "";

    public static void threadStart() {
        if (!CWUtil.isCollect(11)) {
            return;
        }

        try {
            Thread thread = Thread.currentThread();
            addStartThread(thread);
        } catch (Exception e) {

        } catch (Error e) {
        }
    }

    /**
     * Casts the argument to Thread, and a cast failure is caught and ignored. Unlike the
     * no-argument form, this form also clears pending starts when collection is disabled.
     */
    public static void threadStart(Object thread) {
        if (!CWUtil.isCollect(11)) {
            synchronized (objLock) {
                if (!threadMap.isEmpty()) {
                    threadMap.clear();
                }
            }
            return;
        }

        try {
            addStartThread((Thread) thread);
        } catch (Exception e) {

        } catch (Error e) {
        }
    }
    
    private static void addStartThread(Thread thread) {
        long currThreadID = thread.getId();
        synchronized (objLock) {
            boolean isExist = false;

            // Thread id 1 is never tracked.
            if (currThreadID == 1) {
                return;
            }

            // A second start on the same thread keeps the first entry, so the duration is measured
            // from the earliest start.
            if (!threadMap.isEmpty()) {
                if (threadMap.containsKey(currThreadID)) {
                    isExist = true;
                }
            }

            if (!isExist) {
                MInteractionEvent thisEvent = new MInteractionEvent();
                thisEvent.viewClassName = MobileDispatcher.currViewClassName;
                thisEvent.startTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
                thisEvent.threadID = currThreadID;
                thisEvent.threadName = thread.getName();
                thisEvent.eventType = "thread";
                thisEvent.threadType = false;

                threadMap.put(currThreadID, thisEvent);
            }
        }

    }

    public static void threadEnd(String className, String methodName) {
        if (!CWUtil.isCollect(11)) {
            synchronized (objLock) {
                if (!threadMap.isEmpty()) {
                    threadMap.clear();
                }
            }
            return;
        }

        try {
            // The entry is looked up by the current thread id, so the end call must run on the
            // thread that started it. If there is no entry, nothing is stored.
            long currThreadID = Thread.currentThread().getId();
            synchronized (objLock) {
                if (!threadMap.isEmpty()) {
                    if (threadMap.containsKey(currThreadID)) {
                        MInteractionEvent event = threadMap.get(currThreadID);

                        event.className = className;
                        event.methodName = methodName;
                        event.durationTimeMilli = IxnodorTimer.getIxnodorTimeMilli() - event.startTimeMilli;

                        CLog.i("[IXNODOR]", "Interaction thread Data : " + event.toString());
                        MobileDispatcher.dbinsert(event.toString(), jsonPropName, event, 0);
                        threadMap.remove(currThreadID);
                    }
                }
            }
        } catch (Exception e) {

        } catch (Error e) {
        }
    }

    public static MInteractionEvent getMThreadEvent(long threadID) {
        synchronized (objLock) {
            return threadMap.get(threadID);
        }
    }

    @Override
    public String toString() {
        // Builds the JSON by hand with short keys. tid is written quoted, like the string fields,
        // while st and du are written as bare numbers.
        return "{" +
                q + "st" + q + ":" + startTimeMilli + "," +
                q + "du" + q + ":" + durationTimeMilli + "," +
                q + "ism" + q + ":" + threadType + "," +
                q + "tid" + q + ":" + q + threadID + q + "," +
                q + "tn" + q + ":" + q + threadName + q + "," +
                q + "tcn" + q + ":" + q + className + q + "," +
                q + "mn" + q + ":" + q + methodName + q + "," +
                q + "vcn" + q + ":" + q + viewClassName + q + "," +
                q + "tp" + q + ":" + q + eventType + q + "}";
    }

}
