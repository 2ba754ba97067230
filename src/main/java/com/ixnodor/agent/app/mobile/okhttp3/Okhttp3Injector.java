/*
 * Static hooks that swap okhttp3 entry points for instrumented ones and finish each transaction.
 * newCall wraps OkHttpClient calls in IxnodorCall3, and open wraps URL connections.
 * inspectAndInstrumentResponse reads trace and app-data headers and the status. On error statuses
 * it captures headers, the stack and the body, then records bytes received. It and okhttpError
 * both end the transaction and pass it to MobileDispatcher. getCall unwraps a wrapper back to its
 * inner call.
 */
package com.ixnodor.agent.app.mobile.okhttp3;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.HttpUrlConnectionDelegate;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.mobile.g2.TransactionStateUtil;
import com.ixnodor.agent.app.util.CWUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Okhttp3Injector {

	/**
	 * 仅对 OkHttpClient 插桩，其他 Call.Factory 直接调用原方法
	 */
	public static Call newCall(Call.Factory factory, Request originalRequest) {
		// Subclasses of OkHttpClient also match here; calls from any other factory are never
		// recorded.
		if (factory instanceof OkHttpClient) {
			return new IxnodorCall3((OkHttpClient) factory, originalRequest);
		}
		return factory.newCall(originalRequest);
	}

	public static Call newCall(OkHttpClient okHttpClient, Request originalRequest) {
		// For callers typed to OkHttpClient this always wraps, with no factory check.
		return new IxnodorCall3(okHttpClient, originalRequest);
	}

	public static HttpURLConnection open(OkUrlFactory okUrlFactory, URL url) {
		return new HttpUrlConnectionDelegate(okUrlFactory.open(url));
	}

	public static Response inspectAndInstrumentResponse(TransactionState transactionState, Response response) {
		try {

            // IXNODOR_TRACE wins; CLOUDWISETRACE is used only when the first is missing or empty.
            // "true" maps to 1, and any other non-empty value maps to 0.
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
            // The body is single-use, so its bytes are buffered and a fresh body is swapped in for
            // the caller. For example, a 2048-byte error page sets calleeLength to 2048, and the
            // length step below is skipped. Failures are dropped and leave it 0.
            if (CWUtil.isHttpError(statusCode)) {
            	try {
            		if (response.headers().size() > 0) {
                       transactionState.responseHeadersMap.clear();
                       Set<String> headers = response.headers().names();
                       for (String header : headers) {
                           transactionState.responseHeadersMap.put(header, response.header(header));
                       }
	               }
            		// On the enqueue path this is the callback thread's stack, not the stack of
            		// the code that made the request.
            		transactionState.threadStack = Thread.currentThread().getStackTrace();
	                ResponseBody body = response.body();
	                byte[] byteBody = body.bytes();
	                calleeLength = byteBody.length;
		            ResponseBody body2 = ResponseBody.create(body.contentType(), byteBody);
		            response = response.newBuilder().body(body2).build();
		            // The text is decoded with the platform default charset.
		            transactionState.responseBody = new String(byteBody);
                }catch(Exception ex2) {}
            }

            // This block catches any Exception, not only IOException, so a failed length read
            // leaves calleeLength at its last value.
            try {
	            // Only a zero length reads the body; a body of unknown length (-1, e.g. chunked or
	            // streaming replies) is handed on unread and its size is not recorded.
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
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(calleeLength >= 0){
            	transactionState.setBytesReceived(calleeLength);
            }
            // The event is inserted only after end() has closed the transaction.
            transactionState.end();
            MobileDispatcher.insertHttpEvent(transactionState);
		} catch (Exception e) {
			CLog.e("[APM_AGENT]","-------" + e.toString());
		} catch (Error e) {
			e.printStackTrace();
		}
		// It is built from the current response, including any replaced body.
		return response.newBuilder().build();
	}

	public static void okhttpError(TransactionState transactionState, Exception e) {
        try {
            // The error code comes from the exception, which is also sent with the event; failures
            // are swallowed so the caller's error path continues.
            TransactionStateUtil.setErrorCodeFromException(transactionState, e);
            transactionState.end();
            MobileDispatcher.insertHttpEvent(transactionState, e);
        }catch(Exception ex){
        }
    }

	/**
	 * 获取被包装的原始 Call
	 **/
	public static Call getCall(Call call) {
		// Any call that is not a wrapper, such as one from a non-OkHttpClient factory, comes back
		// unchanged.
		return (call instanceof IxnodorCall3) ? ((IxnodorCall3) call).getCall() : call;
	}

}
