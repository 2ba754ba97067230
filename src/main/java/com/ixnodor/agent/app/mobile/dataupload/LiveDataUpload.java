/*
 * Posts a live-data string as-is, gzip-compressed, over the connection from
 * DataUpload.getLiveConn. It makes one blocking attempt with no retry and no local storage. The
 * result is true only when the body was written and the response was read to its end.
 */
package com.ixnodor.agent.app.mobile.dataupload;

import com.ixnodor.agent.app.log.CLog;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.zip.GZIPOutputStream;

public class LiveDataUpload {

    public static boolean directSendLiveData(String data) {
        HttpURLConnection connection = DataUpload.getLiveConn();
        if (connection == null) {
            return false;
        }

        try {
            connection.setRequestProperty("Content-Encoding", "gzip");
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    new GZIPOutputStream(os)));
            writer.write(data);
            writer.flush();
            // Closing the writer completes the gzip trailer before the response is read. Any
            // exception disconnects and reports false.
            writer.close();
            os.close();

            InputStream input = connection.getInputStream();
            while (input.read() != -1) {}
            input.close();
            connection.disconnect();
            CLog.i("[IXNODOR]", "Live Data is submitted successfully.");
            CLog.i("[IXNODOR]", "Live Data Info : " + data);
        } catch (Exception e) {
            e.printStackTrace();
            connection.disconnect();
            return false;
        }
        return true;
    }
}
