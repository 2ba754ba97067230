/*
 * Tracks one HTTP transaction through three states, READY, SENT and COMPLETE, each compared by
 * enum ordinal. setBytesSent is the only step that moves to SENT, and it freezes url, method,
 * carrier, wanType and request id. end() moves to COMPLETE, stamps the end time and builds one
 * TransactionData, which is cached and returned on every later call. After completion most setters
 * are ignored, except setErrorCode, which forwards to the cached TransactionData.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.HashMap;

public final class TransactionState {
	private String url;
	private String httpMethod;
	/**
	 * The body, trace and request id start as "" and 0 rather than null, so getters return those
	 * values when nothing was set.
	 */
	private String httpbody = "";
	public String IXNODOR_REQUEST_INFO;
	public boolean isAddHeader = false;
	private int request_trace = 0;
	private String request_id = "";
	private int statusCode;
	private int errorCode;
	private long bytesSent;
	private long bytesReceived;
	public long startTime;
	private long endTime;
	private String appData;
	private TransactionData transactionData = null;
	public String session_id = "";
	public long mem_free = 0L;
	public long mem_used = 0L;
	public HashMap<String, Object> responseHeadersMap = new HashMap<String, Object>();
	public StackTraceElement[] threadStack = null;
	public String responseBody = "";
	public boolean isReadError = false;
	public Object httpResponse;
	public long startTimeMilli = 0;
	public long endTimeMicro = 0;
	public long startTimeMicro = 0;

	private String carrier = "unknown";

	private String wanType = "unknown";
	private String contentType;
	private State state;

	public TransactionState() {
		// Both start fields hold the same millisecond value from IxnodorTimer, whatever the
		// Micro name suggests.
		startTimeMicro = IxnodorTimer.getIxnodorTimeMilli();
		startTime = startTimeMicro;
		this.state = State.READY;

	}
	
	/**
	 * Ignored once the transaction is SENT or COMPLETE, because isSent compares ordinals.
	 */
	public void setCarrier(String carrier) {
		if (!isSent()) {
			this.carrier = carrier;
		}
	}

	/**
	 * 设置请求流程标记
	 * @param requestTrace
	 */
	public void setRequestTrace(int requestTrace) {
		this.request_trace = requestTrace;
	}

	public void setIsReadError(boolean isReadError) {
		this.isReadError = isReadError;
	}

	
	/**
	 * 设置requestID，发送后的设置会被忽略
	 * @param uuid
	 */
	public void setRequestID(String uuid){
		if(!isSent()){
			this.request_id = uuid;
		}
	}
	
	//业务入侵接口set（）
	/**
	 * 手动设置请求的body部分
	 * @param httpbody
	 */
	public void setHttpBody(String httpbody) {
		// Unlike most setters, this one is not guarded by state, so the body can change at any
		// time.
		this.httpbody = httpbody;
	}
	
	public void setWanType(final String wanType) {
		if (!isSent()) {
			this.wanType = wanType;
		}
	}
	
	//完成后不再修改
	public void setAppData(final String appData) {
		if (!isComplete()) {
			this.appData = appData;
		}
	}
	/**
	 * 必须在发送前设置URL.
	 * 
	 * @param url
	 *            transaction URL.
	 */
	public void setUrl(final String url) {
		if (url == null) {
			return;
		}

		if (!isSent()) {
			this.url = url;
		}
	}

	/**
	 * 必须在发送前设置好http method.
	 * 
	 * @param httpMethod
	 *            transaction http method.
	 */
	public void setHttpMethod(final String httpMethod) {
		if (!isSent()) {
			this.httpMethod = httpMethod;
		}
	}
	
	//业务入侵接口get（）
	public String getHttpBody() {
		return httpbody;
	}

	public String getUrl() {
		return url;
	}

	public String getHttpMethod() {
		return httpMethod;
	}
	
	/**
	 * Depends on the declaration order of State; moving a constant would change which setters are
	 * frozen.
	 */
	public boolean isSent() {
		return (this.state.ordinal() >= State.SENT.ordinal());
	}

	public boolean isComplete() {
		return (this.state.ordinal() >= State.COMPLETE.ordinal());
	}

	/**
	 * 设置响应状态码，完成后的设置会被忽略
	 * 
	 * @param statusCode
	 */
	public void setStatusCode(final int statusCode) {
		if (!isComplete()) {
			this.statusCode = statusCode;
		}
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	/**
	 * After completion the local errorCode stays fixed, but a late code still reaches the built
	 * record if end() already created it.
	 */
	public void setErrorCode(final int errorCode) {
		if (!isComplete()) {
			this.errorCode = errorCode;
		} else {
			if (this.transactionData != null) {
				this.transactionData.setErrorCode(errorCode);
			}
		}
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * Each call before completion overwrites bytesSent and sets SENT again. A call after COMPLETE
	 * changes nothing, so the state never moves backwards.
	 */
	public void setBytesSent(final long bytesSent) {
		if (!isComplete()) {
			this.bytesSent = bytesSent;
			this.state = State.SENT;
		}
	}

	public void setBytesReceived(final long bytesReceived) {
		if (!isComplete()) {
			this.bytesReceived = bytesReceived;
		}
	}

	public long getBytesReceived() {
		return bytesReceived;
	}

	/**
	 * 结束事务并记录结束时间
	 * 
	 * @return the transaction data.
	 */
	public TransactionData end() {
		// A second call does not re-stamp the times; it just returns the cached data. endTime and
		// endTimeMicro come from two separate timer reads, so they may differ slightly.
		if (!isComplete()) {
			this.state = State.COMPLETE;

			this.endTime = IxnodorTimer.getIxnodorTimeMilli();
			this.endTimeMicro =  IxnodorTimer.getIxnodorTimeMilli();

		}

		return toTransactionData();
	}

	/**
	 * Convert this transaction state to a transaction data, if possible.
	 * 
	 * @return a transaction data, or null if this cannot be constructed.
	 */
	private TransactionData toTransactionData() {
		isComplete();

		// With no url, null is returned and nothing is cached. setUrl is also ignored once SENT,
		// so a transaction ended without a url returns null from every later end() call.
		if (url == null) {
			return null;
		}

		if (this.transactionData == null) {
			// The duration is endTime - startTime in milliseconds; for example, start 1000 and end
			// 1250 give 250. The values are captured once here, so later changes to this object
			// are not reflected.
			this.transactionData = new TransactionData(this.url, this.httpMethod, this.carrier,
					(this.endTime - this.startTime), this.statusCode, this.errorCode, this.bytesSent,
					this.bytesReceived, this.appData, this.wanType);
			
		}

		return this.transactionData;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public String toString() {
		return "TransactionState{" + "url='" + url + '\'' + ", httpMethod='"
				+ httpMethod + '\'' + ", statusCode=" + statusCode
				+ ", errorCode=" + errorCode + ", bytesSent=" + bytesSent
				+ ", bytesReceived=" + bytesReceived + ", startTime="
				+ startTime + ", endTime=" + endTime + ", appData='" + appData
				+ '\'' + ", carrier='" + carrier + '\'' + ", wanType='"
				+ wanType + '\'' + ", state=" + state + ", contentType='"
				+ contentType + '\'' + ", transactionData=" + transactionData
				+ '}';
	}

	public TransactionData getTransactionData() {
		return transactionData;
	}
	
	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getBytesSent() {
		return bytesSent;
	}
	
	public int getRequestTrace() {
		return request_trace;
	}

	public String getRequestID() {
		return request_id;
	}
	
	// State-Machine
	private enum State {
		/**
		 * The order is significant: isSent and isComplete test ordinal() >= the named state.
		 */
		READY, SENT, COMPLETE
	}
}
