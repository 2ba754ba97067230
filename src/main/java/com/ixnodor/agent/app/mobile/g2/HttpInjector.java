package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.util.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Stands in for URL.openConnection: HTTP and HTTPS connections come back wrapped in the
 * delegates that measure them; any other connection is returned as it is.
 */
public class HttpInjector {

    /**
     * Makes the transaction's request id, which is also the value of the trace headers.
     */
    public static String getIxnodorHeader(TransactionState transactionState) {
        // Each call makes a fresh id, so calling twice for one transaction replaces the id stored
        // earlier.
        String requestId = StringUtil.getUniqueID();
        transactionState.setRequestID(requestId);
        return requestId;
    }

    public static URLConnection openConnection(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        // HTTPS is tested first because HttpsURLConnection extends HttpURLConnection; in the other
        // order HTTPS would get the plain delegate.
        if (conn instanceof HttpsURLConnection) {
            return new HttpsUrlConnectionDelegate((HttpsURLConnection) conn);
        } else if (conn instanceof HttpURLConnection) {
            return new HttpUrlConnectionDelegate((HttpURLConnection) conn);
        }
        return conn;
    }
}
