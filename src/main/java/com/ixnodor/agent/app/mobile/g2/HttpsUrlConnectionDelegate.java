/*
 * Wraps an existing HttpsURLConnection, forwards every call to it, and records one HTTP
 * transaction in a TransactionState that this delegate owns and shares with its stream listeners.
 * The constructor gets a request id and, when the server config allows it for the URL, adds that
 * id as two request headers. Response-side getters refresh the state before the real call and
 * inspect the response after it. Counting streams report bytes, the response body and POST
 * parameters through finish listeners. Transactions are ended and handed to
 * MobileDispatcher.insertHttpEvent from stream completion, getContent, disconnect or the error
 * helpers; the non-error paths do this only while isComplete() is false.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class HttpsUrlConnectionDelegate extends HttpsURLConnection {
	/**
	 * The wrapped connection; every forwarded call, header and stream comes from it.
	 */
	private HttpsURLConnection real;
	/**
	 * Created once per delegate and never replaced in the shown code, so every method and both
	 * anonymous listeners write to the same transaction.
	 */
	private TransactionState transactionState = new TransactionState();
	/**
	 * Set once in the constructor and copied into the state on each getTransactionState call.
	 */
	private String reqId ;
	/**
	 * Starts empty and is filled only when an output stream completes with isOpenPostParams on; it
	 * becomes the recorded body for POST transactions.
	 */
	private String httpParams = "";
	private InputStream httpis = null;

	public HttpsUrlConnectionDelegate(HttpsURLConnection toDelegate) {
		// The base class is given the wrapped connection's URL so base-class state matches the
		// real request.
		super(toDelegate.getURL());
		this.real = toDelegate;
		reqId = HttpInjector.getIxnodorHeader(transactionState);
		// Headers are added only when a server config exists and StringUtil.isAddHeader accepts
		// this URL against the domain map; isAddHeader on the state records that they were sent.
		if (MobileDispatcher.mServerConfig != null && StringUtil.isAddHeader(
				MobileDispatcher.mServerConfig.isAddHttpHeader, toDelegate.getURL().toString(),
				MobileDispatcher.mServerConfig.httpDomainMap)) {
			// Request properties can only be set before the wrapped connection connects, so the
			// delegate has to be built around an unconnected connection.
			toDelegate.setRequestProperty("IXNODOR_REQUEST_INFO", reqId);
			toDelegate.setRequestProperty("CLOUDWISEREQUESTINFO", reqId);
			transactionState.isAddHeader = true;
		}

	}


	public String getCipherSuite() {
		return this.real.getCipherSuite();
	}

	public Certificate[] getLocalCertificates() {
		return this.real.getLocalCertificates();
	}

	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
		try {
			return this.real.getServerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			// The failure is recorded as a transaction error before the same exception is
			// rethrown, so callers see the usual behaviour.
			this.error(e);
			throw e;
		}
	}

	public void addRequestProperty(String field, String newValue) {
		this.real.addRequestProperty(field, newValue);
	}

	public void disconnect() {
		// If the caller disconnects before the transaction is complete, close the measurement
		// and send it here. Otherwise nothing would be recorded for a connection that was never read.
		if (this.transactionState != null && !this.transactionState.isComplete()) {
			this.addTransactionAndErrorData(this.transactionState);
			// The method name is compared in upper case, so "post" and "POST" both get the
			// captured parameters as body.
			if (transactionState.getHttpMethod() != null && transactionState.getHttpMethod().toUpperCase().equals("POST")) {
				transactionState.setHttpBody(httpParams);
			}
			MobileDispatcher.insertHttpEvent(transactionState);
		}

		// The real disconnect always runs, after any pending event has been queued.
		this.real.disconnect();
	}

	public boolean usingProxy() {
		return this.real.usingProxy();
	}

	public void connect() throws IOException {
		// Refreshes the request id and request-side data on the state before the socket is opened.
		this.getTransactionState();
		CLog.e("[IXNODOR]","TransactionState 1 startTime : "+( IxnodorTimer.getIxnodorTimeMilli() - transactionState.startTimeMicro));
		try {
			real.connect();
		} catch (IOException e) {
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
		TransactionState state = this.getTransactionState();
		Object content = null;

		try {
			content = this.real.getContent();
		} catch (IOException e) {
			this.error(e);
			throw e;
		}

		// Only a known length (0 or more) finishes the transaction here; -1 means unknown and
		// leaves it open for the other completion paths.
		int size = this.real.getContentLength();
		if (size >= 0) {
			state = this.getTransactionState();
			if (!state.isComplete()) {
				state.setBytesReceived(size);
				this.addTransactionAndErrorData(state);
				if (state.getHttpMethod() != null && state.getHttpMethod().toUpperCase().equals("POST")) {
					state.setHttpBody(httpParams);
				}
				MobileDispatcher.insertHttpEvent(state);
			}
		}
		return content;
	}

	public Object getContent(Class[] types) throws IOException {
		this.getTransactionState();

		Object content;
		try {
			content = this.real.getContent(types);
		} catch (IOException e) {
			this.error(e);
			throw e;
		}

		// Inspects the response after the content is fetched, unless the state is already
		// complete.
		this.checkResponse();
		return content;
	}

	public String getContentEncoding() {
		this.getTransactionState();
		String result = this.real.getContentEncoding();
		this.checkResponse();
		return result;
	}

	public int getContentLength() {
		this.getTransactionState();
		int result = this.real.getContentLength();
		this.checkResponse();
		return result;
	}

	public String getContentType() {
		this.getTransactionState();
		String result = this.real.getContentType();
		this.checkResponse();
		return result;
	}

	public long getDate() {
		this.getTransactionState();
		long result = this.real.getDate();
		this.checkResponse();
		return result;
	}

	public InputStream getErrorStream() {
		this.getTransactionState();
		// Stays 0 when the response code cannot be read, and that 0 is passed on to the counting
		// stream.
		int code = 0;
		try {
			code = real.getResponseCode();
		} catch (Exception e) {
		}

		try {
			// The flag and code are passed so the counting stream handles error content; if
			// wrapping throws, the raw error stream is returned.
			return new CountingInputStream(this.real.getErrorStream(), true,code);
		} catch (Exception e) {

			return this.real.getErrorStream();
		}
	}

	public long getHeaderFieldDate(String key, long defaultValue) {
		this.getTransactionState();
		long result = this.real.getHeaderFieldDate(key, defaultValue);
		this.checkResponse();
		return result;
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

		int responseCode;
		try {
			responseCode = this.real.getResponseCode();

			// Error headers are captured at most once per transaction because setErrorData sets
			// isReadError.
			if (CWUtil.isHttpError(responseCode) && !transactionState.isReadError) {
				setErrorData(real);
			}

		} catch (IOException e) {
			// error2 takes the error code from the exception rather than asking the connection
			// again, since getResponseCode has just thrown.
			this.error2(e);
			throw e;
		}

		this.checkResponse();
		return responseCode;
	}

	/**
	 * Copies response headers into the state and marks it as a read error; any failure is
	 * swallowed so the caller's getResponseCode result is unaffected.
	 */
	private void setErrorData(HttpsURLConnection connection) {
		try {
			Map<String, List<String>> map = connection.getHeaderFields();
			if (!map.isEmpty()) {
				String value;
				transactionState.responseHeadersMap.clear();
				for (Map.Entry<String, List<String>> entry : map.entrySet()) {
					// A header list prints as "[a, b]"; stripping the brackets stores "a, b", for
					// example ["text/html"] becomes "text/html".
					value = entry.getValue().toString();
					if (value.startsWith("["))
						value = value.substring(1);
					if (value.endsWith("]"))
						value = value.substring(0, value.length() - 1);
					transactionState.responseHeadersMap.put(entry.getKey(), value);
				}

			}
			// The stack of the thread that read the error code is kept with the transaction.
			transactionState.threadStack  = Thread.currentThread().getStackTrace();
			// Set even when the header map is empty, which stops later getResponseCode calls from
			// repeating this.
			transactionState.setIsReadError(true);
		}catch (Exception e){
		}

	}


	public String getResponseMessage() throws IOException {
		this.getTransactionState();

		String result;
		try {
			result = this.real.getResponseMessage();
		} catch (IOException e) {
			this.error(e);
			throw e;
		}

		this.checkResponse();
		return result;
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
		try {
			this.real.setRequestMethod(method);
		} catch (ProtocolException e) {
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
		long result = this.real.getExpiration();
		this.checkResponse();
		return result;
	}

	public String getHeaderField(int pos) {
		this.getTransactionState();
		String result = this.real.getHeaderField(pos);
		this.checkResponse();
		return result;
	}

	public String getHeaderField(String key) {
		this.getTransactionState();
		String result = this.real.getHeaderField(key);
		this.checkResponse();
		return result;
	}

	public int getHeaderFieldInt(String field, int defaultValue) {
		this.getTransactionState();
		int result = this.real.getHeaderFieldInt(field, defaultValue);
		this.checkResponse();
		return result;
	}

	public String getHeaderFieldKey(int posn) {
		this.getTransactionState();
		String result = this.real.getHeaderFieldKey(posn);
		this.checkResponse();
		return result;
	}

	public Map<String, List<String>> getHeaderFields() {
		this.getTransactionState();
		Map<String, List<String>> result = this.real.getHeaderFields();
		this.checkResponse();
		return result;
	}

	public long getIfModifiedSince() {
		this.getTransactionState();
		long result = this.real.getIfModifiedSince();
		this.checkResponse();
		return result;
	}


	public InputStream getInputStream() throws IOException {
		final TransactionState state = this.getTransactionState();

		CountingInputStream is;
		try {
			int code =0;
			try {
				// Read first so the code goes to the counting stream; a failure leaves 0 and does
				// not stop the stream from opening.
				code = real.getResponseCode();
			} catch (Exception e) {

			}

			is = new CountingInputStream(this.real.getInputStream(), this.real.getContentLength(),code);
			// Runs only after the real input stream opened; an IOException from either step ends
			// the transaction through error().
			TransactionStateUtil.inspectAndInstrumentResponse(state, this.real);
		} catch (IOException e) {
			this.error(e);
			throw e;
		}

		is.addStreamCompleteListener(new FinishListener() {
			public void streamError(FinishEvent e) {

				// Bytes read before the failure are stored only if the transaction is still open;
				// the error is reported either way.
				if (!state.isComplete()) {
					state.setBytesReceived(e.getBytes());
				}

				HttpsUrlConnectionDelegate.this.error(e.getException());
			}

			public void streamComplete(FinishEvent e) {
				long contentLength;
				if (!state.isComplete()) {
					contentLength = HttpsUrlConnectionDelegate.this.real.getContentLength();
					long bytes = e.getBytes();
					// An unknown length (-1, for example with chunked responses) falls back to the
					// bytes actually counted, so -1 with 2048 bytes read records 2048.
					if (contentLength < 0L) {
						contentLength = bytes;
					}

					state.setBytesReceived(contentLength);
					state.responseBody = e.getResponseBody();
					// Ends the transaction and, for status 400 or above, also reads the error body
					// before the event is queued.
					addTransactionAndErrorData(state);
					if (state.getHttpMethod() != null && state.getHttpMethod().toUpperCase().equals("POST")) {
						state.setHttpBody(httpParams);
					}
					MobileDispatcher.insertHttpEvent(state);
				}

			}
		});
		return is;
	}

	public long getLastModified() {
		this.getTransactionState();
		long result = this.real.getLastModified();
		this.checkResponse();
		return result;
	}

	public OutputStream getOutputStream() throws IOException {
		final TransactionState state = this.getTransactionState();
		final CountingOutputStream os;

		try {
			os = new CountingOutputStream(this.real.getOutputStream());
		} catch (IOException e) {
			this.error(e);
			throw e;
		}

		os.addStreamCompleteListener(new FinishListener() {
			public void streamError(FinishEvent e) {
				if (!state.isComplete()) {
					state.setBytesSent(e.getBytes());
				}
				HttpsUrlConnectionDelegate.this.error(e.getException());
			}

			public void streamComplete(FinishEvent e) {
				if (!state.isComplete()) {
					// A declared content-length wins over the counted bytes; a value that does not
					// parse, such as "abc", keeps the counted figure.
					String lengthString = HttpsUrlConnectionDelegate.this.real.getRequestProperty("content-length");
					long contentLength = e.getBytes();

					if (lengthString != null) {
						try {
							contentLength = Long.parseLong(lengthString);
						} catch (NumberFormatException e1) {
						}
					}
					if (MobileDispatcher.mServerConfig!=null && MobileDispatcher.mServerConfig.isOpenPostParams) {
						// Only the output side sets httpParams; its completion records sent bytes
						// but does not end or send the transaction.
						httpParams = URLEncoder.encode(e.getParams() );
					}
					state.setBytesSent(contentLength);
				}
			}
		});
		return os;
	}

	public int getReadTimeout() {
		return this.real.getReadTimeout();
	}

	public Map<String, List<String>> getRequestProperties() {
		return this.real.getRequestProperties();
	}

	public String getRequestProperty(String field) {
		return this.real.getRequestProperty(field);
	}

	public URL getURL() {
		return this.real.getURL();
	}

	public boolean getUseCaches() {
		return this.real.getUseCaches();
	}

	public void setAllowUserInteraction(boolean newValue) {
		this.real.setAllowUserInteraction(newValue);
	}

	public void setConnectTimeout(int timeout) {
		this.real.setConnectTimeout(timeout);
	}

	public void setDefaultUseCaches(boolean newValue) {
		this.real.setDefaultUseCaches(newValue);
	}

	public void setDoInput(boolean newValue) {
		this.real.setDoInput(newValue);
	}

	public void setDoOutput(boolean newValue) {
		this.real.setDoOutput(newValue);
	}

	public void setIfModifiedSince(long newValue) {
		this.real.setIfModifiedSince(newValue);
	}

	public void setReadTimeout(int timeout) {
		this.real.setReadTimeout(timeout);
	}

	public void setRequestProperty(String field, String newValue) {
		this.real.setRequestProperty(field, newValue);
	}

	public void setUseCaches(boolean newValue) {
		this.real.setUseCaches(newValue);
	}

	public String toString() {
		return this.real.toString();
	}

	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		return this.real.getPeerPrincipal();
	}

	public Principal getLocalPrincipal() {
		return this.real.getLocalPrincipal();
	}

	public void setHostnameVerifier(HostnameVerifier v) {
		this.real.setHostnameVerifier(v);
	}

	public HostnameVerifier getHostnameVerifier() {
		return this.real.getHostnameVerifier();
	}

	public void setSSLSocketFactory(SSLSocketFactory sf) {
		this.real.setSSLSocketFactory(sf);
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return this.real.getSSLSocketFactory();
	}

	/**
	 * The state is fetched, and so re-instrumented, before and inside the check; response
	 * inspection is skipped once the state is complete.
	 */
	private void checkResponse() {
		if (!this.getTransactionState().isComplete()) {
			TransactionStateUtil.inspectAndInstrumentResponse(this.getTransactionState(), this.real);
		}
	}

	/**
	 * Called at the start of most methods, so request-side data is refreshed on each call, not
	 * just once.
	 */
	private TransactionState getTransactionState() {
		if (transactionState != null) {
			transactionState.IXNODOR_REQUEST_INFO = reqId;
			TransactionStateUtil.inspectAndInstrument(this.transactionState, this.real);
		}
		return this.transactionState;
	}

	private void error(Exception e) {

		TransactionState state = this.getTransactionState();

		try {
			// The status code is best-effort; if the connection cannot give one, the previous
			// error code on the state stays.
			state.setErrorCode(real.getResponseCode());
		} catch (IOException e1) {
		}
		// The transaction is ended only if still open, but the event with the exception is queued
		// in every case.
		if (!state.isComplete()) {
			TransactionStateUtil.inspectAndInstrumentResponse(state, this.real);
			state.end();
		}
		if (state.getHttpMethod() != null && state.getHttpMethod().toUpperCase().equals("POST")) {
			state.setHttpBody(httpParams);
		}
		MobileDispatcher.insertHttpEvent(state,e);
	}

	private void error2(Exception e) {

		TransactionState state = this.getTransactionState();

		TransactionStateUtil.setErrorCodeFromException(state,e);
		if (!state.isComplete()) {
			TransactionStateUtil.inspectAndInstrumentResponse(state, this.real);
			state.end();
		}
		if (state.getHttpMethod() != null && state.getHttpMethod().toUpperCase().equals("POST")) {
			state.setHttpBody(httpParams);
		}
		MobileDispatcher.insertHttpEvent(state,e);
	}

	private void addTransactionAndErrorData(TransactionState state) {
		// A null measurement from end() means nothing more is recorded here.
		HttpTransactionMeasurement transaction = state.end();
		if(transaction==null){
			return;

		}
		long statusCode = state.getStatusCode();
		// For status 400 and above, getErrorStream() is read to buffer the error body, which the
		// transaction keeps. The attribute map built below is local and is not used after this method.
		if (statusCode >= 400L) {
			StringBuilder builder = new StringBuilder();
			try {
				// getErrorStream wraps the error stream in a CountingInputStream; any other stream
				// type, or a failure, leaves the stored body empty.
				InputStream is = this.getErrorStream();
				if (is instanceof CountingInputStream) {
					builder.append(((CountingInputStream)is).getBufferAsString());
				}
			} catch (Exception  e) {
			}
			// For example, a 404 response stores the buffered error text as the response body.
			state.responseBody = builder.toString();
			Map<String, String> attributeMap = new TreeMap();
			String contentType = this.real.getContentType();
			if (contentType != null && !"".equals(contentType)) {
				attributeMap.put("content_type", contentType);
			}

			attributeMap.put("content_length", "" + state.getBytesReceived());
		}
	}


}
