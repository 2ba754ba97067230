package com.ixnodor.agent.app.mobile.dataupload;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.log.CLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the POST connections for the monitoring data and the live data.
 */
public class DataUpload {

    /**
     * Both connections share the settings in getConn, so only the target URL differs between them.
     */
    public static HttpURLConnection getCommonConn() {
        return getConn(ConfManager.mappInfo.dataURL);
    }

    public static HttpURLConnection getLiveConn() {
        return getConn(ConfManager.mappInfo.liveDataUrl);
    }

    /**
     * Returns null when the URL or the connection cannot be created. The connect and read timeouts
     * are 8 s.
     */
    private static HttpURLConnection getConn(String path) {
        try {
            // openConnection does not connect yet; the request goes out once the caller writes or
            // reads.
            HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            return conn;
        } catch (Exception e) {
            // A null or malformed URL from the config also ends here, so callers must check for
            // null.
            CLog.e("[IXNODOR]", "getConn exception : " + e.toString());
            return null;
        }
    }
}
