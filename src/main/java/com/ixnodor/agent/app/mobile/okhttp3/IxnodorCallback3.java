/*
 * Wraps a caller's okhttp3 callback so each outcome is recorded in the call's shared
 * TransactionState before the caller's code runs. Failures go through okhttpError, and responses
 * through inspectAndInstrumentResponse.
 */
package com.ixnodor.agent.app.mobile.okhttp3;

import com.ixnodor.agent.app.mobile.g2.TransactionState;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * okhttp callback
 */

public class IxnodorCallback3 implements Callback {
    private Callback impl;
    private TransactionState transactionState;

    public IxnodorCallback3(Callback responseCallback,
            TransactionState transactionState) {
        impl = responseCallback;
        this.transactionState = transactionState;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Okhttp3Injector.okhttpError(transactionState, e);
        impl.onFailure(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The caller gets the rebuilt response, whose body may have been buffered and replaced,
        // instead of the original object.
        Response response2 = Okhttp3Injector.inspectAndInstrumentResponse(transactionState, response);
        impl.onResponse(call, response2);
    }
}
