/*
 * Wraps an OkHttp 2 call so each request is timed and reported. The constructor rebuilds the
 * request with tracking headers and records its URL, method and request size in a per-call
 * TransactionState. It then creates the real call from that rebuilt request. execute sends its
 * response through OkhttpInjector.inspectAndInstrumentResponse and its IOException through
 * okhttpError. enqueue wraps the callback in IxnodorCallback with the same state. cancel and
 * isCanceled act on the inner call, not on the superclass.
 */
package com.ixnodor.agent.app.mobile.okhttp;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * okhttp
 */

public class IxnodorCall extends Call {
    /**
     * Filled by reinit with the id from HttpInjector; it stays empty only when the request is
     * null.
     */
    private String reqId = "";
	private Call impl;
	private OkHttpClient client;
	private Request request;
    /**
     * Field initializers run right after super(), before the constructor body, so this object
     * already exists when reinit writes into it.
     */
    private TransactionState transactionState = new TransactionState();

    protected IxnodorCall(OkHttpClient client, Request request) {
        super(client, request);
        this.client = client;
        // reinit must run before newCall so the inner call carries the added headers; the rebuilt
        // request, not the caller's, is the one sent.
        this.request = reinit(request);
        this.impl = client.newCall(this.request);
    }

    private Request reinit(Request request) 
    {
    	// A null request skips all recording and headers and is passed to client.newCall
    	// unchanged.
    	if (request == null) { return request; }
        Request.Builder builder = request.newBuilder();
        // The id is generated and stored in the state even when no header is added, so every
        // recorded transaction carries one.
        reqId = HttpInjector.getIxnodorHeader(transactionState);
        // Headers go out only when a server config exists and StringUtil.isAddHeader accepts this
        // URL; isAddHeader later decides whether trace headers are read from the response.
        if (MobileDispatcher.mServerConfig != null && StringUtil.isAddHeader(MobileDispatcher.mServerConfig.isAddHttpHeader,request.urlString(),MobileDispatcher.mServerConfig.httpDomainMap)) {
            builder.addHeader("IXNODOR_REQUEST_INFO", reqId);
            builder.addHeader("CLOUDWISEREQUESTINFO", reqId);
            transactionState.isAddHeader = true;
        }
        try {
            transactionState.IXNODOR_REQUEST_INFO = reqId;
            String sUrl = request.urlString();
            transactionState.setUrl(sUrl != null ? sUrl : "");
            String sHttpMethod = request.method();
            transactionState.setHttpMethod(sHttpMethod != null ? sHttpMethod : "");
            // Counts are reset first, so if contentLength throws, bytes sent stays 0; an unknown
            // length of -1 is stored as is.
            transactionState.setBytesSent(0);
            transactionState.setBytesReceived(0);
            long callSize = 0;
            try {
                if (request.body() != null) {
                    callSize = request.body().contentLength();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            transactionState.setBytesSent(callSize);
        } catch (Exception e) {
            CLog.e("[APM_AGENT]", "reinit--------Error : " + e.toString());
        }
        return builder.build();
    }


    @Override
    public Response execute() throws IOException {
        // The same millisecond value goes into both start fields, taken just before the blocking
        // call.
        transactionState.startTimeMicro = IxnodorTimer.getIxnodorTimeMilli();
        transactionState.startTime = transactionState.startTimeMicro;
        Response response = null;
        try {
            response = this.impl.execute();
        }catch(IOException e){
        	 try {
               OkhttpInjector.okhttpError(transactionState, e);
             } catch (Exception e2) {}
        	throw e;
        }
        return OkhttpInjector.inspectAndInstrumentResponse(transactionState, response);
    }

    @Override
    public void enqueue(Callback responseCallback) {
        transactionState.startTimeMicro = IxnodorTimer.getIxnodorTimeMilli();
        transactionState.startTime = transactionState.startTimeMicro;
        // IxnodorCallback shares this transactionState, so the async outcome completes the same
        // record that was started here.
        impl.enqueue(new IxnodorCallback(responseCallback, transactionState));
    }

    @Override
    public void cancel() {
        impl.cancel();
    }

    @Override
    public boolean isCanceled() {
        return impl.isCanceled();
    }
}
