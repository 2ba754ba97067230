/*
 * Fills a TransactionState from an HttpURLConnection or an Apache HttpResponse, and turns
 * exceptions into error codes. The request side gives the URL and method; the response side gives
 * the status, a trace flag read from one of two headers, app data and the received byte count. For
 * Apache responses with an error status it also keeps every response header and the calling
 * thread's stack.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.util.CWUtil;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

/**
 * Copies request and response details into a TransactionState. Every method may run many times for
 * the same transaction; the state itself ignores changes once sent or complete.
 */
public class TransactionStateUtil {

    public static void inspectAndInstrument(TransactionState state, HttpURLConnection conn) {
        // The full URL text, query included, as the connection holds it.
        state.setUrl(conn.getURL().toString());
        state.setHttpMethod(conn.getRequestMethod());
    }

    public static void inspectAndInstrument(TransactionState state, HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        state.setStatusCode(statusCode);
        // Only when isAddHeader is set; IXNODOR_TRACE is preferred over CLOUDWISETRACE, see
        // setTrace.
        if (state.isAddHeader) {
            setTrace(state, value(response.getFirstHeader("IXNODOR_TRACE")), value(response.getFirstHeader("CLOUDWISETRACE")));
        }
        String appData = value(response.getFirstHeader("X-ixnodor-App-Data"));
        if (appData != null && !"".equals(appData)) {
            state.setAppData(appData);
        }
        // A length of -1 means the entity does not know its size, and the state keeps whatever
        // count it had.
        if (response.getEntity() != null && response.getEntity().getContentLength() >= 0) {
            state.setBytesReceived(response.getEntity().getContentLength());
        }
        // The map is cleared first so headers from an earlier call do not mix with this
        // response's; the stack is captured here, so it shows the thread and calls that are
        // reading the response.
        if (CWUtil.isHttpError(statusCode)) {
            state.responseHeadersMap.clear();
            for (Header header : response.getAllHeaders()) {
                state.responseHeadersMap.put(header.getName(), header.getValue());
            }
            state.threadStack = Thread.currentThread().getStackTrace();
        }
    }

    /**
     * Reads what the response says about itself; a connection that has no response yet leaves the
     * state as it is.
     */
    public static void inspectAndInstrumentResponse(TransactionState state, HttpURLConnection conn) {
        if (state.isAddHeader) {
            // getHeaderField returns null for a missing header, which lets setTrace fall back to
            // the second one.
            setTrace(state, conn.getHeaderField("IXNODOR_TRACE"), conn.getHeaderField("CLOUDWISETRACE"));
        }
        String appData = conn.getHeaderField("X-ixnodor-App-Data");
        if (appData != null && !"".equals(appData)) {
            state.setAppData(appData);
        }
        // getContentLength gives -1 when the length header is missing or not an int; the earlier
        // count is then kept.
        int contentLength = conn.getContentLength();
        if (contentLength >= 0) {
            state.setBytesReceived(contentLength);
        }
        // getResponseCode throws an IOException when the request fails, so the status is set last
        // and the fields above are already filled.
        try {
            state.setStatusCode(conn.getResponseCode());
        } catch (Exception ignored) {
        }
    }

    /**
     * Network failures get negative codes, so they stay apart from HTTP status codes.
     */
    public static void setErrorCodeFromException(TransactionState state, Exception e) {
        // Anything not listed, a plain IOException included, keeps -1; for example a read timeout,
        // a SocketTimeoutException, gives -1001.
        int code = -1;
        if (e instanceof UnknownHostException) {
            code = -1006;
        } else if (e instanceof SocketTimeoutException) {
            code = -1001;
        } else if (e instanceof ConnectException) {
            code = -1004;
        } else if (e instanceof MalformedURLException) {
            code = -1000;
        } else if (e instanceof SSLException) {
            code = -1200;
        } else if (e instanceof ClientProtocolException) {
            code = -1011;
        }
        state.setErrorCode(code);
    }

    private static void setTrace(TransactionState state, String trace, String fallback) {
        // The first header wins when it has text; an empty or missing one falls back to the
        // second. Only the exact text "true" gives 1; any other non-empty value, "TRUE" included,
        // gives 0, and two empty headers leave the flag as it was.
        String value = trace != null && !trace.equals("") ? trace : fallback;
        if (value != null && !value.equals("")) {
            state.setRequestTrace(value.equals("true") ? 1 : 0);
        }
    }

    /**
     * getFirstHeader returns null for a missing header; this keeps callers free of that check.
     */
    private static String value(Header header) {
        return header != null ? header.getValue() : null;
    }
}
