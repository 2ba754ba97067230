/*
 * Wraps an okhttp3 call for timing and reporting, and implements Call directly rather than
 * extending it. The constructor rebuilds the request with tracking headers and records URL, method
 * and request size in a per-call TransactionState, then creates the real call from it. Every Call
 * method forwards to that inner call. execute and enqueue pass their results through
 * Okhttp3Injector, with enqueue using IxnodorCallback3 on the shared state. Reflective helpers
 * reach into okhttp3.RealCall for a two-argument enqueue and its engine field.
 */
package com.ixnodor.agent.app.mobile.okhttp3;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.HttpEngine;

/**
 * okhttp
 */

public class IxnodorCall3 implements Call {
    private String reqId = "";
	private Call impl;
	private OkHttpClient client;
	private Request request;
    private TransactionState transactionState = new TransactionState();

    public IxnodorCall3(OkHttpClient client, Request request) {
        this.client = client;
        // reinit runs before newCall so the inner call sends the headered request.
        this.request = reinit(request);
        this.impl = client.newCall(this.request);
    }

    private Request reinit(Request request) 
    {
    	// A null request skips recording and goes to client.newCall as given.
    	if (request == null) { return request; }
        Request.Builder builder = request.newBuilder();
        reqId = HttpInjector.getIxnodorHeader(transactionState);
        // Headers are added only when server config exists and the URL passes
        // StringUtil.isAddHeader; isAddHeader then decides whether response trace headers are
        // read.
        if (MobileDispatcher.mServerConfig != null && StringUtil.isAddHeader(MobileDispatcher.mServerConfig.isAddHttpHeader,request.url().toString(),MobileDispatcher.mServerConfig.httpDomainMap)) {
            builder.addHeader("IXNODOR_REQUEST_INFO", reqId);
            builder.addHeader("CLOUDWISEREQUESTINFO", reqId);
            transactionState.isAddHeader = true;
        }
        try {
            transactionState.IXNODOR_REQUEST_INFO = reqId;
            String sUrl = request.url().toString();
            transactionState.setUrl(sUrl != null ? sUrl : "");
            String sHttpMethod = request.method();
            transactionState.setHttpMethod(sHttpMethod != null ? sHttpMethod : "");
            transactionState.setBytesSent(0);
            transactionState.setBytesReceived(0);
            long callSize = 0;
            try {
                if (request.body() != null) {
                    // contentLength returns -1 for an unknown length, which is stored as the bytes
                    // sent.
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
    public void cancel()
    {
    	impl.cancel();
    }
    
    @Override
    public void enqueue(Callback responseCallback) 
    {
        // The wrapper callback shares this transactionState, so the outcome completes this call's
        // record.
        impl.enqueue(new IxnodorCallback3(responseCallback, transactionState));
    }

    @Override
    public Response execute() throws IOException 
    {
        // The same millisecond value goes into both start fields, right before the blocking call.
        transactionState.startTimeMicro = IxnodorTimer.getIxnodorTimeMilli();
        transactionState.startTime = transactionState.startTimeMicro;
        Response response = null;
        try {
            response = this.impl.execute();
        }catch(IOException e){
        	 try {
               Okhttp3Injector.okhttpError(transactionState, e);
             } catch (Exception e2) {}
        	throw e;
        }
        return Okhttp3Injector.inspectAndInstrumentResponse(transactionState, response);
    }
    
    @Override
    public boolean isCanceled()
    {
    	return impl.isCanceled();
    }

    @Override
    public boolean isExecuted() 
    {
    	return impl.isExecuted();
    }
    
    @Override
    public Request request()
    {
    	// This returns the rebuilt request with the added headers, not the one given to the
    	// constructor.
    	return impl.request();
    }

    /**
     * 反射调用发出异步请求
     */
	public void enqueue(Callback responseCallback, boolean forWebSocket) {
		try {
			Class<?> cl = Class.forName("okhttp3.RealCall");
			Method m = cl.getDeclaredMethod("enqueue", Callback.class, boolean.class);
			m.setAccessible(true);
			m.invoke(impl, responseCallback, forWebSocket);
		} catch (Throwable e) {
			e.printStackTrace();
			responseCallback.onFailure(this, new IOException(e));
		}
	}

	/**
	 * Set only by getField; it keeps its old value, null at first, when the lookup fails.
	 */
	public HttpEngine engine;
	/**
	 * Reads RealCall's private engine field from the inner call by reflection; every failure is
	 * printed and ignored.
	 */
	public void getField() {
		try {
			Class<?> cl = Class.forName("okhttp3.RealCall");
			Field f = cl.getDeclaredField("engine");
			f.setAccessible(true);
			engine = (HttpEngine)f.get(impl);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public Call getCall(){
		return impl;
	}
}
