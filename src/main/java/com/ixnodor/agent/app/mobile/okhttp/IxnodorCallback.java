/*
 * Wraps an okhttp Callback so each asynchronous call reports to its TransactionState before the
 * app's own callback sees the result.
 */
package com.ixnodor.agent.app.mobile.okhttp;

import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * okhttp callback
 */

public class IxnodorCallback implements Callback {
    private Callback impl;
    private TransactionState transactionState;

    public IxnodorCallback(Callback responseCallback, TransactionState transactionState) {
        impl = responseCallback;
        this.transactionState = transactionState;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        // The error is recorded first, then handed on unchanged to the app's callback.
        OkhttpInjector.okhttpError(transactionState, e);
        impl.onFailure(request, e);
    }

    @Override
    public void onResponse(Response response) throws IOException {
        // The app receives whatever inspectAndInstrumentResponse returns, in place of the response
        // okhttp passed in.
        impl.onResponse(OkhttpInjector.inspectAndInstrumentResponse(transactionState, response));
    }
}
