/*
 * Static hooks that swap OkHttp 2 entry points for instrumented ones and finish each transaction.
 * newCall and open return wrappers. inspectAndInstrumentResponse reads trace and app-data headers
 * and the status code. For error statuses it also captures headers, the stack and the body, then
 * works out bytes received. Both it and okhttpError call end() and then
 * MobileDispatcher.insertHttpEvent, so each finished call is reported once through either path.
 */
package com.ixnodor.agent.app.mobile.okhttp;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpUrlConnectionDelegate;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.mobile.g2.TransactionStateUtil;
import com.ixnodor.agent.app.util.CWUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

public class OkhttpInjector {

	public static Call newCall(OkHttpClient client, Request originalRequest) {
		// The wrapper builds the real call itself, with the headered request.
		return new IxnodorCall(client, originalRequest);
	}

	public static HttpURLConnection open(OkUrlFactory okUrlFactory, URL url) {
		// The connection from the factory is wrapped in HttpUrlConnectionDelegate.
		return new HttpUrlConnectionDelegate(okUrlFactory.open(url));
	}

	public static Response inspectAndInstrumentResponse(TransactionState transactionState, Response response) {
		try {

            // IXNODOR_TRACE wins; CLOUDWISETRACE is read only when the first is missing or empty.
            // A value of "true" stores 1, and any other non-empty value stores 0.
            if (transactionState.isAddHeader) {
                String tmpIsOpenTrace = response.header("IXNODOR_TRACE");
                if (tmpIsOpenTrace != null && !tmpIsOpenTrace.equals("")) {
                    transactionState.setRequestTrace(tmpIsOpenTrace.equals("true") ? 1 : 0);
                } else {
                    tmpIsOpenTrace = response.header("CLOUDWISETRACE");
                    if (tmpIsOpenTrace != null && !tmpIsOpenTrace.equals("")) {
                        transactionState.setRequestTrace(tmpIsOpenTrace.equals("true") ? 1 : 0);
                    }
                }
            }
            
            String appData = response.header("X-ixnodor-App-Data");
            if (appData != null && !"".equals(appData)) {
                transactionState.setAppData(appData);
            }

            int statusCode = response.code();
            transactionState.setStatusCode(statusCode);
            long calleeLength = 0;
            // A body can be read only once, so after buffering it a new body made from the same
            // bytes replaces it for the caller. For example, a 512-byte error page sets
            // calleeLength to 512 and so skips the length step below. Any failure here is dropped
            // and leaves calleeLength 0.
            if (CWUtil.isHttpError(statusCode)) {
            	try {
            		if (response.headers().size() > 0) {
                       transactionState.responseHeadersMap.clear();
                       Set<String> headers = response.headers().names();
                       for (String header : headers) {
                           transactionState.responseHeadersMap.put(header, response.header(header));
                       }
	               }
            		// This is the stack of whichever thread handles the response; on the enqueue
            		// path that is the callback thread.
            		transactionState.threadStack = Thread.currentThread().getStackTrace();
	                ResponseBody body = response.body();
	                byte[] byteBody = body.bytes();
	                calleeLength = byteBody.length;
		            ResponseBody body2 = ResponseBody.create(body.contentType(), byteBody);
		            response = response.newBuilder().body(body2).build();
		            // The text is decoded with the platform default charset, not the body's
		            // content type.
		            transactionState.responseBody = new String(byteBody);
                }catch(Exception ex2) {}
            }

            try {
	            // Only buffers the body when its length is zero; a body of unknown length (-1, e.g.
	            // chunked or streaming replies) is handed on unread and its size is not recorded.
	            if (calleeLength <= 0 && response.body() != null) {
	                calleeLength = response.body().contentLength();
	                if (calleeLength == 0) {
	                	ResponseBody body = response.body();
		                byte[] byteBody = body.bytes();
		                calleeLength = byteBody.length;
			            ResponseBody body2 = ResponseBody.create(body.contentType(), byteBody);
			            response = response.newBuilder().body(body2).build();
	                }
	            }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A -1 length (unknown, or left over after a failed read) is not stored, keeping the
            // zero set at request time.
            if(calleeLength>=0){
            	transactionState.setBytesReceived(calleeLength);
            }
            // end() comes before the insert, so the event is built from a closed transaction.
            transactionState.end();
            MobileDispatcher.insertHttpEvent(transactionState);
		} catch (Exception e) {
			CLog.e("[APM_AGENT]","-------" + e.toString());
		} catch (Error e) {
			e.printStackTrace();
		}
		// It is built from whichever response is current, so a replaced, buffered body is what the
		// caller receives.
		return response.newBuilder().build();
	}

	public static void okhttpError(TransactionState transactionState, Exception e) {
        try {
            // The error code is derived from the exception type, and the exception is sent along
            // with the event. Any failure is swallowed, so this never throws into the caller's
            // error path.
            TransactionStateUtil.setErrorCodeFromException(transactionState, e);
            transactionState.end();
            MobileDispatcher.insertHttpEvent(transactionState, e);
        }catch(Exception ex){
        }
    }

}
