/*
 * Null-tolerant wrappers over an EventsDatasource for counting, inserting and deleting stored
 * events, plus two upload helpers. prepareForSubmit copies the stored events of one type into an
 * MBasic batch and reports the highest row id it saw. getEffectiveTime picks the timestamp that
 * stands for a given event object. The delete helpers return -1 when there is no datasource, and
 * the time-based ones also return -1 when nothing is stored; otherwise they return what the
 * datasource returns.
 */
package com.ixnodor.agent.app.util;

import com.ixnodor.agent.app.mobile.db.EventsDatasource;
import com.ixnodor.agent.app.mobile.db.MEvent;
import com.ixnodor.agent.app.mobile.events.MAnrEvent;
import com.ixnodor.agent.app.mobile.events.MBasic;
import com.ixnodor.agent.app.mobile.events.MInteractionEvent;
import com.ixnodor.agent.app.mobile.events.MRequest;
import com.ixnodor.agent.app.mobile.events.MSession;
import com.ixnodor.agent.app.mobile.events.MSocketEvent;
import com.ixnodor.agent.app.mobile.events.MStartup;
import com.ixnodor.agent.app.mobile.events.MThreadBreakdown;
import com.ixnodor.agent.app.mobile.events.MUserEvent;
import com.ixnodor.agent.app.mobile.events.MViewController;
import com.ixnodor.agent.app.mobile.events.MWebViewAjaxEvent;
import com.ixnodor.agent.app.mobile.events.MWebViewResourceEvent;

import java.util.List;

public class DBUtils {
    /**
     * 按时间删除事件
     */
    public static int deleteCommentsByTime(EventsDatasource events, long millis) {
        int REVAL = -1;
        if (events == null) {
            return REVAL;
        } else {
            // The count check skips the delete on an empty store, so -1 here also means the store
            // was empty, not only that the datasource was missing.
            if (events.getEventsCount() > 0) {
                REVAL = events.deleteCommentsByTime(millis);
                return REVAL;
            } else {
                return REVAL;
            }
        }

    }

    /**
     * 按时间和类型删除事件
     */
    public static int deleteCommentsByTime(EventsDatasource events, long millis, String type) {
        int REVAL = -1;
        if (events == null) {
            return REVAL;
        } else {
            if (events.getEventsCount() > 0) {
                // Same as the time-only overload, but narrowed by type as the datasource
                // interprets it.
                REVAL = events.deleteCommentsByTime(millis, type);
                return REVAL;
            } else {
                return REVAL;
            }
        }
    }

    /**
     * Unlike the time-based deletes there is no emptiness check; the datasource call runs whenever
     * one is given.
     */
    public static int deleteCommentsById(EventsDatasource events, long id) {
        int REVAL = -1;
        if (events == null) {
            return REVAL;
        } else {
            REVAL = events.deleteCommentsById(id);
            return REVAL;
        }
    }

    /**
     * Requires a non-null datasource and batch, since neither is checked before use.
     */
    public static long prepareForSubmit(EventsDatasource events, MBasic basicMobile, int type) {
        // Starts at 0, so with no stored events of this type the result is 0; otherwise it is the
        // largest _id seen, e.g. ids 7, 3, 9 give 9.
        long m_id = 0;
        List<MEvent> eventList = events.getEvents(type);

        if (eventList.size() > 0) {
            for (int i = 0; i < eventList.size(); i++) {
                MEvent mEvent = eventList.get(i);
                if (mEvent.get_id() > m_id) {
                    m_id = mEvent.get_id();
                }
                // Events are appended in the order the datasource returned them, whatever their
                // ids.
                basicMobile.addList(basicMobile, (mEvent).getType(), (mEvent).getEvent());
            }
        }
        return m_id;
    }

    public static int getEventsCount(EventsDatasource events) {
        int REVAL = 0;
        if (events == null) {
            return REVAL;
        } else {
            return events.getEventsCount();
        }
    }

    /**
     * Returns true as soon as insert has been called; the outcome of the insert itself is not
     * checked.
     */
    public static boolean insert(EventsDatasource events, String CLASS, String RECORD_DATA, long time) {
        boolean REVAL = false;
        if (events == null) {
            return REVAL;
        } else {
            events.insert(CLASS, RECORD_DATA, time);
            REVAL = true;
        }
        return REVAL;
    }


    public static long getEffectiveTime(Object oData, int type) {
        // Defaults to the synced clock now. That default covers classes not listed below and
        // MSocketEvent with a type other than 1 to 4.
        long effectiveTime = IxnodorTimer.getIxnodorTimeMilli();

        // Matching is by exact class, so a subclass of a listed event also gets the default time.
        if (oData.getClass() == MAnrEvent.class) {
            effectiveTime = ((MAnrEvent) oData).submitTimeMilli;

        } else if (oData.getClass() == MRequest.class) {
            effectiveTime = ((MRequest) oData).execute_time;

        } else if (oData.getClass() == MSession.class) {
            effectiveTime = ((MSession) oData).startMilli;

        } else if (oData.getClass() == MStartup.class) {
            effectiveTime = ((MStartup) oData).endMilli;

        } else if (oData.getClass() == MSocketEvent.class) {
            // For socket events, type picks the phase: 1 connect start, 2 receive start, 3 send
            // start, 4 connect end.
            switch (type) {
                case 1:
                    effectiveTime = ((MSocketEvent) oData).startConnectTimeMilli;
                    break;
                case 2:
                    effectiveTime = ((MSocketEvent) oData).recStartTimeMilli;
                    break;
                case 3:
                    effectiveTime = ((MSocketEvent) oData).sendStartTimeMilli;
                    break;
                case 4:
                    effectiveTime = ((MSocketEvent) oData).endConnectTimeMilli;
                    break;
            }

        } else if (oData.getClass() == MThreadBreakdown.class) {
            effectiveTime = ((MThreadBreakdown) oData).timestamp;

        } else if (oData.getClass() == MViewController.class) {
            effectiveTime = ((MViewController) oData).timestamp;

        } else if (oData.getClass() == MUserEvent.class) {
            effectiveTime = ((MUserEvent) oData).timestamp;

        } else if (oData.getClass() == MWebViewAjaxEvent.class) {
            effectiveTime = ((MWebViewAjaxEvent) oData).timestamp;

        } else if (oData.getClass() == MWebViewResourceEvent.class) {
            effectiveTime = ((MWebViewResourceEvent) oData).timestamp;

        } else if (oData.getClass() == MInteractionEvent.class) {
            effectiveTime = ((MInteractionEvent) oData).startTimeMilli;

        }

        return effectiveTime;
    }
}
