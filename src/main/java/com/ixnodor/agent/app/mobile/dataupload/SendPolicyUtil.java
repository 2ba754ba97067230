/*
 * Chooses how collected data is handled, based on free internal storage and free memory. Both
 * sufficient gives 1 (store in the database). Low storage with enough memory gives 2 (send
 * immediately). Low memory, whether storage is low or not, gives 3 (discard).
 */
package com.ixnodor.agent.app.mobile.dataupload;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.EventsHolder;

public class SendPolicyUtil {

    /**
     * These thresholds use the same units the EventsHolder size queries return: 5 * 1024 * 1024 =
     * 5,242,880 for storage and 1,048,576 for memory.
     */
    public static final long DISK_UNUSED_SIZE = 5 * 1024 * 1024;   // 5M
    public static final long MEM_UNUSED_SIZE  = 1 * 1024 * 1024;   // 1M

    /**
     * Batch-sizing inputs for CommonDataUpload: the store size above which the large-backlog
     * formula applies, the count above which only a fraction is sent, that fraction, and the
     * number of events per upload.
     */
    public static final int SQLITE_DATA_NUM = 10000;
    public static final int SEND_ONCE_DATA_NUM = 100;
    public static final double SEND_DATA_PERCENT = 0.6;
    public static final int SEND_BATCH_DATA_NUM = 20;

    public static final int THREAD_POOL_COUNT = 20;
    public static final long HTTP_SLEEP_TIME = 4000;    // in ms

    public static int getSendPolicyType() {

        try {
            // Check the internal storage state
            long inUnusedSize = EventsHolder.getAvailableInternalMemorySize();

            // Check the available memory
            long inMemoryUnusedSize = EventsHolder.getAvailableMemSize();

            if (inUnusedSize < DISK_UNUSED_SIZE) {
                if (inMemoryUnusedSize < MEM_UNUSED_SIZE) {
                    CLog.w("[IXNODOR]", "There is not enough available memory and not enough available storage.");
                } else {
                    CLog.w("[IXNODOR]", "There is not enough available internal storage.");
                    CLog.i("[IXNODOR]", "Send data immediately.");
                    return 2;
                }
            } else {
                if (inMemoryUnusedSize < MEM_UNUSED_SIZE) {
                    CLog.w("[IXNODOR]", "There is not enough available memory.");
                } else {
                    CLog.i("[IXNODOR]", "Data is collected successfully.");
                    return 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 3;
    }
}
