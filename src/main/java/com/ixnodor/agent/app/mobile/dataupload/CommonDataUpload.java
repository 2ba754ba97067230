/*
 * Uploads collected events as gzip-compressed POSTs, either through an endless background loop
 * that drains the local event store in batches of SEND_BATCH_DATA_NUM, or as a single event sent
 * on the shared thread pool. Each loop round sleeps for the server-set interval and applies the
 * free-time rule. prepareSendData then picks a batch limit from memory, Wi-Fi state and store
 * size, and ContinuedOrNotSendData repeats immediateSendData until a stop condition holds. A batch
 * is deleted by its highest id only after a successful send. Failures and a missing app key
 * instead prune events older than the save interval.
 */
package com.ixnodor.agent.app.mobile.dataupload;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.EventsHolder;
import com.ixnodor.agent.app.mobile.db.EventsDatasource;
import com.ixnodor.agent.app.mobile.db.MEvent;
import com.ixnodor.agent.app.mobile.events.MBasic;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.UploadUtil;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class CommonDataUpload {

    /**
     * Runs forever on its caller's thread. Every Exception and Error is printed and swallowed, so
     * one bad round does not end the loop. isNew is copied unchanged into each batch's is_new
     * field.
     */
    public static void timingSendData(EventsDatasource db, int isNew) {
        int freeFailCount = 0;
        while (true) {
            try {
                // The 60-second default applies while no server config is loaded. The interval is
                // in seconds, hence the multiplication by 1000 before sleeping.
                long interval = 60L;
                if (MobileDispatcher.mServerConfig != null) {
                    interval = MobileDispatcher.mServerConfig.submitInterval.get();
                }
                CLog.i("[IXNODOR]", "submitInterval : " + interval);
                Thread.sleep(interval * 1000L);
                if (MobileDispatcher.mServerConfig.isFreeSend) {
                    CLog.i("[IXNODOR]", "Support FreeSend.");
                    if (UploadUtil.isFreeTime()) {
                        CLog.i("[IXNODOR]", "Current is FreeSend.");
                        freeFailCount = 0;
                    } else {
                        CLog.i("[IXNODOR]", "Current is not FreeSend.");
                        // Outside free time a round is skipped, but only twice in a row. On the
                        // third consecutive non-free round the counter resets and data is sent
                        // anyway.
                        freeFailCount++;
                        if (freeFailCount < 3)  continue;
                        freeFailCount = 0;
                    }
                }else {
                    CLog.i("[IXNODOR]", "do not support FreeSend.");
                    freeFailCount = 0;
                }
                prepareSendData(db, isNew);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error error) {
                error.printStackTrace();
            }
        }
    }

    private static void prepareSendData(EventsDatasource db, int isNew) {
        if (db == null) {
            return;
        }
        try {
            // Avoiding the OOM
            if (EventsHolder.getAvailableMemSize() < SendPolicyUtil.MEM_UNUSED_SIZE) {
                CLog.w("[IXNODOR]", "There is not enough available memory.");
                return;
            }
            // iSAll lets the batch loop run until the store is drained. Otherwise resendNum caps
            // the number of batches, and it defaults to one.
            boolean iSAll = false;
            int resendNum = 1;
            if (!MobileDispatcher.mServerConfig.isWifiSend) {
                CLog.i("[IXNODOR]", "do not support WIFI.");
                iSAll = true;
            }else {
                CLog.i("[IXNODOR]", "Support WIFI.");
                if (UploadUtil.isWifiNet(MobileDispatcher.mAPPContext)) {
                    // Send all data in WiFi environment
                    iSAll = true;
                    CLog.i("[IXNODOR]", "WiFi environment, send all data.");
                } else {
                    CLog.i("[IXNODOR]", "Non WiFi environment, send some data.");
                    int totalDataNum = db.getEventsCount();
                    CLog.i("[IXNODOR]", "sqlite total number = " + totalDataNum);

                    // Batch limit off Wi-Fi, with 20 events per batch: 150 stored events give 5
                    // batches, because 60% is 90, which is not above 100. 500 events give ceil(300
                    // / 20) = 15. 12000 events, above the 10000 limit, give ceil((12000 + 6000 -
                    // 10000) / 20) = 400.
                    if (totalDataNum <= SendPolicyUtil.SQLITE_DATA_NUM) {
                        resendNum = 5;
                        if (totalDataNum > SendPolicyUtil.SEND_ONCE_DATA_NUM) {
                            int sendDataNum = (int) Math.ceil(totalDataNum * SendPolicyUtil.SEND_DATA_PERCENT);
                            if (sendDataNum > SendPolicyUtil.SEND_ONCE_DATA_NUM) {
                                resendNum = (int) Math.ceil(sendDataNum
                                        / (double) SendPolicyUtil.SEND_BATCH_DATA_NUM);
                            }
                        }
                    } else {
                        resendNum = (int) Math.ceil((totalDataNum + 6000.0 - SendPolicyUtil.SQLITE_DATA_NUM)
                                / (double) SendPolicyUtil.SEND_BATCH_DATA_NUM);
                    }
                    CLog.i("[IXNODOR]", "num = " + resendNum);
                }
            }
            ContinuedOrNotSendData(db, iSAll, resendNum, isNew);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    private static void ContinuedOrNotSendData(EventsDatasource db, boolean iSAll,
                                               int resendNum, int isNew) {
        int count = 0;
        boolean sendDataFlag = true;
        while (sendDataFlag) {
            int totalDataNum = db.getEventsCount();
            // The short-circuit order matters. Nothing is sent when the store is empty. The loop
            // stops after a failed send, or after a send that began with less than a full batch
            // stored. When not sending all, it also stops once the pre-incremented count reaches
            // resendNum, so resendNum = 5 sends exactly five batches and resendNum = 1 sends one.
            sendDataFlag = (totalDataNum > 0)
                    && immediateSendData(db, isNew)
                    && (totalDataNum >= SendPolicyUtil.SEND_BATCH_DATA_NUM)
                    && (iSAll || (++count < resendNum));
        }
    }

    public static boolean immediateSendData(EventsDatasource datasource, int isNew) {

        // Check Appkey
        String appKey = ConfManager.mappInfo.getAppKey();
        // Without an app key nothing is uploaded. Events older than the save interval (seconds,
        // converted to milliseconds) are pruned, and false stops the batch loop.
        if (appKey == null || appKey.equals("")) {
            CLog.w("[IXNODOR]", "Ixnodor Appkey is null and data is not sent.");
            datasource.deleteCommentsByTime(IxnodorTimer.getIxnodorTimeMilli()
                    - ConfManager.mgeneral.getSaveIntervalSeconds() * 1000);
            return false;
        }

        MBasic mBasic = EventsHolder.collectInfo();
        mBasic.is_new = isNew;
        long submitId = getSubmitDataFromDB(datasource, mBasic, SendPolicyUtil.SEND_BATCH_DATA_NUM);
        // A zero id means no events were read, which counts as success with nothing to send.
        if (submitId <= 0) {
            return true;
        }

        mBasic.is_tracking = true;
        if (send(mBasic)) {
            // Rows are deleted only after the server accepted the batch, keyed by the batch's
            // highest id. On failure they stay for a later round, except those past the save
            // interval.
            datasource.deleteCommentsById(submitId);
            return true;
        } else {
            CLog.w("[IXNODOR]", "Failed to send data.");
            datasource.deleteCommentsByTime(IxnodorTimer.getIxnodorTimeMilli()
                    - ConfManager.mgeneral.getSaveIntervalSeconds() * 1000);
        }

        return false;
    }

    /**
     * Sends one event without storing it, on MobileDispatcher.fixedThreadPool, so the caller is
     * not blocked and gets no result. Only one attempt is made. A failure prunes stored events
     * past the save interval, and the event itself is not kept.
     */
    public static void directSendData(final EventsDatasource db, final String type,
                                      final String value, final int isNew) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                // Ensure that the data length greater than zero is sent
                if (value == null || value.equals("")) {
                    CLog.w("[IXNODOR]", "Data content is empty.");
                    return;
                }

                // Check Appkey
                String appKey = ConfManager.mappInfo.getAppKey();
                if (appKey == null || appKey.equals("")) {
                    CLog.w("[IXNODOR]", "Ixnodor Appkey is null and data is not sent.");
                    db.deleteCommentsByTime(IxnodorTimer.getIxnodorTimeMilli()
                            - ConfManager.mgeneral.getSaveIntervalSeconds() * 1000);
                    return;
                }

                MBasic mBasic = EventsHolder.collectInfo();
                mBasic.is_new = isNew;
                mBasic.addList(mBasic, type, value);

                mBasic.is_tracking = true;
                if (!resend(mBasic)) {
                    CLog.w("[IXNODOR]", "Failed to send data.");
                    db.deleteCommentsByTime(IxnodorTimer.getIxnodorTimeMilli()
                            - ConfManager.mgeneral.getSaveIntervalSeconds() * 1000);
                }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        };

        MobileDispatcher.fixedThreadPool.execute(task);
    }

    /**
     * Calls resend back to back with no delay between attempts, stopping at the first success.
     */
    private static boolean send(MBasic mBasic) {
        int failCount = 1;  // attempt counter, at most three attempts
        boolean result = false;
        while (failCount <= 3 && !result) {
            result = resend(mBasic);
            failCount++;
        }
        return result;
    }

    private static boolean resend(MBasic mBasic) {

        HttpURLConnection connection = DataUpload.getCommonConn();
        if(connection == null){
            return false;
        }
        try {
            // The body is a form-style string with fixed type and version fields followed by the
            // MBasic text. The whole string is gzip-compressed to match the Content-Encoding
            // header.
            String toBeEncoder = "type=android&version=v2&rumData="
                    + mBasic.toString();

            connection.setRequestProperty("Content-Encoding", "gzip");
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    new GZIPOutputStream(os)));
            writer.write(toBeEncoder);
            writer.flush();
            // Closing the writer finishes the gzip stream and writes its trailer, which must
            // happen before the response is requested.
            writer.close();
            os.close();

            // Reading the response to its end is what confirms delivery. HttpURLConnection throws
            // here for error status codes, which lands in the catch and returns false.
            InputStream input = connection.getInputStream();
            while (input.read() != -1) {}
            input.close();
            connection.disconnect();
            CLog.i("[IXNODOR]", "Data is submitted successfully.");
            CLog.i("[IXNODOR]", "Data Info : " + mBasic.toString());
        } catch (Exception e) {
            e.printStackTrace();
            connection.disconnect();
            return false;
        }
        return true;
    }

    private static long getSubmitDataFromDB(EventsDatasource datasource, MBasic mBasic,
                                            int numOfEvent) {
        // Appends up to numOfEvent stored events to mBasic and returns the largest _id among them,
        // or 0 when none came back.
        List<MEvent> works = datasource.getEvents(numOfEvent);
        long maxId = 0;
        if (works.size() > 0) {
            for (int num = 0; num < works.size(); num++) {
                MEvent work = works.get(num);
                if (work.get_id() > maxId) {
                    maxId = work.get_id();
                }
                mBasic.addList(mBasic, work.getType(), work.getEvent());
            }
        }
        return maxId;
    }


}
