/*
 * Wraps an HttpURLConnection and forwards every call to it, while recording the request and
 * response in one TransactionState. Methods that touch the request first call getTransactionState,
 * which stamps the request id and lets TransactionStateUtil inspect the request. Methods that read
 * response metadata then call checkResponse so response details are captured the first time they
 * are available. Body streams are wrapped in counting streams whose listeners fill in byte counts;
 * reading the response ends the transaction and hands it to MobileDispatcher.insertHttpEvent.
 * Failures go through error or error2, which end the transaction and send it together with the
 * exception.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Only the URL reaches the superclass; every other behaviour comes from forwarding to the wrapped
 * connection, so the inherited connection fields are not used here.
 */
public class HttpUrlConnectionDelegate extends HttpURLConnection {
    /**
     * The wrapped connection that does the real network work; every forwarded call and every
     * inspection goes to this object.
     */
    private HttpURLConnection real;
    /**
     * The single record for this connection's exchange, created with the delegate and filled in
     * step by step as the caller uses the connection.
     */
    private TransactionState transactionState = new TransactionState();
    /**
     * Id produced from the transaction state at construction; it is copied into the state on each
     * getTransactionState call and may also be sent as a request header.
     */
    private String reqId;
    /**
     * URL-encoded POST parameters captured when the output stream completes; it stays empty unless
     * the server config enables post params, so a POST event sent earlier carries an empty body.
     */
    private String httpParams = "";

    public HttpUrlConnectionDelegate(HttpURLConnection inner) {
        super(inner.getURL());
        this.real = inner;
        this.reqId = HttpInjector.getIxnodorHeader(transactionState);
        // Headers are set on the inner connection here, before any connect, because
        // HttpURLConnection rejects new request properties once connected; both names carry the
        // same id, and the flag records that they were added.
        if (MobileDispatcher.mServerConfig != null &&
                StringUtil.isAddHeader(MobileDispatcher.mServerConfig.isAddHttpHeader, inner.getURL().toString(), MobileDispatcher.mServerConfig.httpDomainMap)) {
            inner.setRequestProperty("IXNODOR_REQUEST_INFO", reqId);
            inner.setRequestProperty("CLOUDWISEREQUESTINFO", reqId);
            transactionState.isAddHeader = true;

        }
    }

    public void addRequestProperty(String key, String value) {
        this.real.addRequestProperty(key, value);
    }

    public void disconnect() {
        // An unfinished transaction is ended and sent here before the connection is torn down,
        // because it cannot be read once disconnected.
        if (this.transactionState != null && !this.transactionState.isComplete()) {
            addTransactionAndErrorData(this.transactionState);
            // The method comparison is case-insensitive, so "post" also gets the captured
            // parameters attached before the event is queued.
            if (transactionState.getHttpMethod() != null && transactionState.getHttpMethod().toUpperCase().equals("POST")) {
                transactionState.setHttpBody(httpParams);
            }
            MobileDispatcher.insertHttpEvent(transactionState);
        }
        // The wrapped connection is disconnected whether or not an event was sent.
        this.real.disconnect();
    }

    public boolean usingProxy() {
        return this.real.usingProxy();
    }

    public void connect() throws IOException {
        // Instruments the request before connecting, so request details are recorded even if
        // connect fails.
        this.getTransactionState();

        try {
            this.real.connect();
        } catch (IOException e) {
            // The failure is reported and ended through error first, then the same exception is
            // rethrown so callers see unchanged behaviour.
            this.error(e);
            throw e;
        }
    }

    public boolean getAllowUserInteraction() {
        return this.real.getAllowUserInteraction();
    }

    public int getConnectTimeout() {
        return this.real.getConnectTimeout();
    }

    public Object getContent() throws IOException {
        this.getTransactionState();

        Object ret;
        try {
            ret = this.real.getContent();
        } catch (IOException e) {
            this.error(e);
            throw e;
        }

        // A length of -1 means the server gave no Content-Length, in which case no byte count is
        // set and the transaction is not ended here.
        int contentLength = this.real.getContentLength();
        if (contentLength >= 0) {
            TransactionState state = this.getTransactionState();
            if (!state.isComplete()) {
                state.setBytesReceived(contentLength);
                this.addTransactionAndErrorData(state);
            }
        }
        if (transactionState.getHttpMethod() != null && transactionState.getHttpMethod().toUpperCase().equals("POST")) {
            transactionState.setHttpBody(httpParams);
        }
        // Runs on every successful call, whether or not the state was still incomplete above.
        MobileDispatcher.insertHttpEvent(transactionState);
        return ret;
    }

    public Object getContent(Class[] classes) throws IOException {
        this.getTransactionState();

        Object ret;
        try {
            ret = this.real.getContent(classes);
        } catch (IOException e) {
            this.error(e);
            throw e;
        }

        // Unlike the no-argument form, this only records response details and does not end or send
        // the transaction.
        this.checkResponse();
        return ret;
    }

    public String getContentEncoding() {
        // Each response-metadata getter follows this pattern: instrument the request, forward the
        // call (which may make the wrapped connection connect), then record the response through
        // checkResponse.
        this.getTransactionState();
        String ret = this.real.getContentEncoding();
        this.checkResponse();
        return ret;
    }

    public int getContentLength() {
        this.getTransactionState();
        int ret = this.real.getContentLength();
        this.checkResponse();
        return ret;
    }

    public String getContentType() {
        this.getTransactionState();
        String ret = this.real.getContentType();
        this.checkResponse();
        return ret;
    }

    public long getDate() {
        this.getTransactionState();
        long ret = this.real.getDate();
        this.checkResponse();
        return ret;
    }

    public InputStream getErrorStream() {
        // Stays 0 if the status code cannot be read, and the wrapping stream is still built with
        // that value.
        int statusCode = 0;
        this.getTransactionState();
        try {
            statusCode = this.real.getResponseCode();
        } catch (Exception ignored) {
        }
        try {
            // The true flag and status code are handed to the counting stream; if building it
            // throws, the raw error stream is returned instead.
            return new CountingInputStream(this.real.getErrorStream(), true, statusCode);
        } catch (Exception ignored) {
        }

        return this.real.getErrorStream();
    }

    public long getHeaderFieldDate(String name, long defaultValue) {
        this.getTransactionState();
        long ret = this.real.getHeaderFieldDate(name, defaultValue);
        this.checkResponse();
        return ret;
    }

    public boolean getInstanceFollowRedirects() {
        return this.real.getInstanceFollowRedirects();
    }

    public Permission getPermission() throws IOException {
        return this.real.getPermission();
    }

    public String getRequestMethod() {
        return this.real.getRequestMethod();
    }

    public int getResponseCode() throws IOException {
        this.getTransactionState();
        int code;

        try {
            code = this.real.getResponseCode();
            // Error details are captured only for the first error code seen, since setErrorData
            // sets isReadError at its end and this check skips it afterwards.
            if (CWUtil.isHttpError(code) && !transactionState.isReadError) {
                setErrorData(real);
            }
        } catch (IOException e) {
            // Uses error2 because the code could not be read, so the code is derived from the
            // exception instead of asking the connection again.
            this.error2(e);
            throw e;
        }

        this.checkResponse();
        return code;
    }

    /**
     * Copies the response headers and the calling thread's stack into the transaction state; any
     * exception is swallowed so collecting error data never breaks the caller's request.
     */
    private void setErrorData(HttpURLConnection urlConnection) {
        try {
            Map<String, List<String>> headerFieldsMap = urlConnection.getHeaderFields();
            if (!headerFieldsMap.isEmpty()) {
                transactionState.responseHeadersMap.clear();
                for (Map.Entry<String, List<String>> entry : headerFieldsMap.entrySet()) {
                    // List.toString gives a bracketed form: a single value ["text/html"] becomes
                    // "[text/html]" and then "text/html" after stripping; two values become "a,
                    // b".
                    String value = entry.getValue().toString();
                    if (value.startsWith("[")) {
                        value = value.substring(1);
                    }
                    if (value.endsWith("]")) {
                        value = value.substring(0, value.length() - 1);
                    }
                    transactionState.responseHeadersMap.put(entry.getKey(), value);
                }
            }

            transactionState.threadStack = Thread.currentThread().getStackTrace();
            // Set last, so if anything above throws, the flag stays false and a later
            // getResponseCode call tries again.
            transactionState.setIsReadError(true);
        } catch (Exception ignored) {
        }
    }

    public String getResponseMessage() throws IOException {
        this.getTransactionState();

        String ret;
        try {
            ret = this.real.getResponseMessage();
        } catch (IOException e) {
            this.error(e);
            throw e;
        }

        this.checkResponse();
        return ret;
    }

    public void setChunkedStreamingMode(int chunkLength) {
        this.real.setChunkedStreamingMode(chunkLength);
    }

    public void setFixedLengthStreamingMode(int contentLength) {
        this.real.setFixedLengthStreamingMode(contentLength);
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        this.real.setInstanceFollowRedirects(followRedirects);
    }

    public void setRequestMethod(String method) throws ProtocolException {
        this.getTransactionState();

        try {
            this.real.setRequestMethod(method);
        } catch (ProtocolException e) {
            // A rejected method name goes through error, which ends and sends the transaction
            // before any connection is made.
            this.error(e);
            throw e;
        }
    }

    public boolean getDefaultUseCaches() {
        return this.real.getDefaultUseCaches();
    }

    public boolean getDoInput() {
        return this.real.getDoInput();
    }

    public boolean getDoOutput() {
        return this.real.getDoOutput();
    }

    public long getExpiration() {
        this.getTransactionState();
        long ret = this.real.getExpiration();
        this.checkResponse();
        return ret;
    }

    public String getHeaderField(int n) {
        this.getTransactionState();
        String ret = this.real.getHeaderField(n);
        this.checkResponse();
        return ret;
    }

    public String getHeaderField(String name) {
        this.getTransactionState();
        String ret = this.real.getHeaderField(name);
        this.checkResponse();
        return ret;
    }

    public int getHeaderFieldInt(String name, int defaultValue) {
        this.getTransactionState();
        int ret = this.real.getHeaderFieldInt(name, defaultValue);
        this.checkResponse();
        return ret;
    }

    public String getHeaderFieldKey(int n) {
        this.getTransactionState();
        String ret = this.real.getHeaderFieldKey(n);
        this.checkResponse();
        return ret;
    }

    public Map<String, List<String>> getHeaderFields() {
        this.getTransactionState();
        Map ret = this.real.getHeaderFields();
        this.checkResponse();
        return ret;
    }

    public long getIfModifiedSince() {
        this.getTransactionState();
        long ret = this.real.getIfModifiedSince();
        this.checkResponse();
        return ret;
    }

    public InputStream getInputStream() throws IOException {
        final TransactionState transactionState = this.getTransactionState();

        CountingInputStream stream;
        try {
            int statusCode = 0;
            try {
                // Read before the stream is requested; any failure leaves 0 and does not stop the
                // stream from being wrapped.
                statusCode = this.real.getResponseCode();
            } catch (Exception ignored) {
            }
            stream = new CountingInputStream(this.real.getInputStream(), this.real.getContentLength(), statusCode);
            // Response details are recorded as soon as the input stream is obtained, before the
            // caller reads any bytes.
            TransactionStateUtil.inspectAndInstrumentResponse(transactionState, this.real);
        } catch (IOException e) {
            this.error(e);
            throw e;
        }

        stream.addStreamCompleteListener(new FinishListener() {
            public void streamComplete(FinishEvent event) {
                // The transaction is ended and sent only when the caller finishes reading the
                // body, and only if nothing else has completed it first.
                if (!transactionState.isComplete()) {
                    long bytes;
                    long length = HttpUrlConnectionDelegate.this.real.getContentLength();
                    long eventLength = event.getBytes();
                    // A header length wins over the counted bytes: with Content-Length 512 the
                    // event reports 512, and only with no header (-1) is the count read through
                    // the stream used.
                    if (length < 0L) {
                        bytes = eventLength;
                    } else {
                        bytes = length;
                    }
                    transactionState.setBytesReceived(bytes);
                    transactionState.responseBody = event.getResponseBody();
                    // Ending the state happens before the POST body is attached and the event
                    // queued, so the event carries both the final byte count and the parameters.
                    HttpUrlConnectionDelegate.this.addTransactionAndErrorData(transactionState);
                    if (transactionState.getHttpMethod() != null && transactionState.getHttpMethod().toUpperCase().equals("POST")) {
                        transactionState.setHttpBody(httpParams);
                    }
                    MobileDispatcher.insertHttpEvent(transactionState);
                }
            }

            public void streamError(FinishEvent event) {
                if (!transactionState.isComplete()) {
                    // Records how many bytes arrived before the failure, then error ends and sends
                    // the transaction with the stream's exception.
                    transactionState.setBytesReceived(event.getBytes());
                }
                HttpUrlConnectionDelegate.this.error(event.getException());
            }
        });
        return stream;
    }

    public long getLastModified() {
        this.getTransactionState();
        long ret = this.real.getLastModified();
        this.checkResponse();
        return ret;
    }

    public OutputStream getOutputStream() throws IOException {
        final TransactionState transactionState = this.getTransactionState();

        CountingOutputStream stream;
        try {
            stream = new CountingOutputStream(this.real.getOutputStream());
        } catch (IOException e) {
            this.error(e);
            throw e;
        }

        stream.addStreamCompleteListener(new FinishListener() {
            public void streamComplete(FinishEvent event) {
                if (!transactionState.isComplete()) {
                    // An explicit content-length request property overrides the counted bytes; a
                    // value that does not parse as a long leaves the counted value in place.
                    String header = HttpUrlConnectionDelegate.this.real.getRequestProperty("content-length");
                    long bytes = event.getBytes();
                    if (header != null) {
                        try {
                            bytes = Long.parseLong(header);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenPostParams) {
                        // The one-argument URLEncoder.encode uses the platform default charset.
                        httpParams = URLEncoder.encode(event.getParams());
                    }
                    // Completing the request body only records bytes sent; the event itself goes
                    // out later when the response is read, on disconnect, or on an error.
                    transactionState.setBytesSent(bytes);
                }
            }

            public void streamError(FinishEvent event) {
                if (!transactionState.isComplete()) {
                    transactionState.setBytesSent(event.getBytes());
                }

                HttpUrlConnectionDelegate.this.error(event.getException());
            }
        });
        return stream;
    }

    public int getReadTimeout() {
        return this.real.getReadTimeout();
    }

    public Map<String, List<String>> getRequestProperties() {
        return this.real.getRequestProperties();
    }

    public String getRequestProperty(String key) {
        return this.real.getRequestProperty(key);
    }

    public URL getURL() {
        return this.real.getURL();
    }

    public boolean getUseCaches() {
        return this.real.getUseCaches();
    }

    public void setAllowUserInteraction(boolean allowUserInteraction) {
        this.real.setAllowUserInteraction(allowUserInteraction);
    }

    public void setConnectTimeout(int timeout) {
        this.real.setConnectTimeout(timeout);
    }

    public void setDefaultUseCaches(boolean defaultUseCaches) {
        this.real.setDefaultUseCaches(defaultUseCaches);
    }

    public void setDoInput(boolean doInput) {
        this.real.setDoInput(doInput);
    }

    public void setDoOutput(boolean doOutput) {
        this.real.setDoOutput(doOutput);
    }

    public void setIfModifiedSince(long ifModifiedSince) {
        this.real.setIfModifiedSince(ifModifiedSince);
    }

    public void setReadTimeout(int timeout) {
        this.real.setReadTimeout(timeout);
    }

    public void setRequestProperty(String key, String value) {
        this.real.setRequestProperty(key, value);
    }

    public void setUseCaches(boolean useCaches) {
        this.real.setUseCaches(useCaches);
    }

    public String toString() {
        return this.real.toString();
    }

    /**
     * Does nothing once the transaction is complete; otherwise records response details, calling
     * getTransactionState twice and so re-running request inspection each time.
     */
    private void checkResponse() {
        if (!this.getTransactionState().isComplete()) {
            TransactionStateUtil.inspectAndInstrumentResponse(this.getTransactionState(), this.real);
        }

    }

    /**
     * Called at the start of nearly every instrumented method, so inspectAndInstrument runs many
     * times on the same state and the request id is written again on each call.
     */
    private TransactionState getTransactionState() {
        if (this.transactionState != null) {
            this.transactionState.IXNODOR_REQUEST_INFO = reqId;
            TransactionStateUtil.inspectAndInstrument(this.transactionState, this.real);
        }

        return this.transactionState;
    }

    private void error(Exception error) {
        // Tries to take the status code from the connection first; an IOException here leaves
        // whatever code was already set.
        try {
            this.transactionState.setErrorCode(this.real.getResponseCode());
        } catch (IOException ignored) {
        }

        TransactionState state = this.getTransactionState();
        // Ends the state only if it is still open, but the event below is sent with the exception
        // in either case.
        if (!state.isComplete()) {
            TransactionStateUtil.inspectAndInstrumentResponse(state, this.real);
            state.end();
        }

        try {
            // Asked again after ending, so a code that becomes readable after inspection replaces
            // the earlier attempt.
            state.setErrorCode(this.real.getResponseCode());
        } catch (IOException ignored) {
        }
        if (transactionState.getHttpMethod() != null && transactionState.getHttpMethod().toUpperCase().equals("POST")) {
            transactionState.setHttpBody(httpParams);
        }
        MobileDispatcher.insertHttpEvent(state, error);
    }

    private void error2(Exception error) {
        TransactionState state = this.getTransactionState();
        // Sets the error code from the exception rather than the connection, because this path
        // runs when getResponseCode itself failed.
        TransactionStateUtil.setErrorCodeFromException(state, error);
        if (!state.isComplete()) {
            TransactionStateUtil.inspectAndInstrumentResponse(state, this.real);
            state.end();
        }
        if (transactionState.getHttpMethod() != null && transactionState.getHttpMethod().toUpperCase().equals("POST")) {
            transactionState.setHttpBody(httpParams);
        }
        MobileDispatcher.insertHttpEvent(state, error);
    }

    private void addTransactionAndErrorData(TransactionState state) {
        // A null result from end() makes this return without touching the response body.
        if (state.end() == null) {
            return;
        }
        // For 4xx/5xx responses the error stream is read through getErrorStream and kept as the
        // response body; any failure is ignored so the request still ends normally.
        if (state.getStatusCode() >= 400) {
            StringBuilder body = new StringBuilder();
            Map tree = null;
            try {
                // This goes through the delegate's own getErrorStream, so the stream is a
                // CountingInputStream when wrapping succeeded and its buffer can be read as text.
                InputStream errorStream = this.getErrorStream();
                if (errorStream instanceof CountingInputStream) {
                    body.append(((CountingInputStream) errorStream).getBufferAsString());
                }
            } catch (Exception ignored) {
            }
            // Becomes an empty string when the error stream could not be wrapped or reading its
            // buffer failed.
            state.responseBody = body.toString();
            tree = new TreeMap();
            String contentType = this.real.getContentType();
            if (contentType != null && !"".equals(contentType)) {
                tree.put("content_type", contentType);
            }
            tree.put("content_length", "" + state.getBytesReceived());
        }

    }

}
