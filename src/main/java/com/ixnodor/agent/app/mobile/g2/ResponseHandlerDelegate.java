/*
 * Wraps an HTTP client ResponseHandler so each response first goes, along with a TransactionState,
 * to TransactionStateUtil.inspectAndInstrument. The wrapped handler then turns the same response
 * into the result. Instances are created only through the static wrap factory.
 */
package com.ixnodor.agent.app.mobile.g2;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public final class ResponseHandlerDelegate<T> implements ResponseHandler<T> {
    private final ResponseHandler<T> impl;
    private final TransactionState transactionState;

    private ResponseHandlerDelegate(ResponseHandler<T> impl, TransactionState transactionState) {
        this.impl = impl;
        this.transactionState = transactionState;
    }

    @Override
    public T handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        // Instrumentation runs before the wrapped handler reads the response. If it throws, the
        // wrapped handler is never called.
        TransactionStateUtil.inspectAndInstrument(this.transactionState, response);
        return this.impl.handleResponse(response);
    }

    public static <T> ResponseHandler<? extends T> wrap(ResponseHandler<? extends T> impl, TransactionState transactionState) {
        return new ResponseHandlerDelegate<>(impl, transactionState);
    }
}
