/*
 * Routes each collected value by the current send policy: 1 stores it in the event database for
 * the timed uploader, 2 hands it to a background direct send, and 3 or any other code drops it.
 */
package com.ixnodor.agent.app.mobile.dataupload;

import com.ixnodor.agent.app.mobile.db.EventsDatasource;

public class DataUploadUtil {

    public static void dbinsert(EventsDatasource db, String type, String value, int isNew, long timestamp) {

        switch (SendPolicyUtil.getSendPolicyType()) {

            case 1:
                // collect data and insert database.
                db.insert(value, type, timestamp);
                break;

            case 2:
                // direct send data
                CommonDataUpload.directSendData(db, type, value, isNew);
                break;

            case 3:
                // discard the data.
                break;

            default:
                break;
        }
    }

    /**
     * Live data is dropped only under policy 3. Every other policy, including 1, sends it at once
     * on the calling thread and returns whether that succeeded.
     */
    public static boolean submitLiveData(String livedeta) {
        int policyType = SendPolicyUtil.getSendPolicyType();
        switch (policyType) {

            case 3:
                // discard the data.
                return false;

            default:
                return LiveDataUpload.directSendLiveData(livedeta);
        }
    }

}
