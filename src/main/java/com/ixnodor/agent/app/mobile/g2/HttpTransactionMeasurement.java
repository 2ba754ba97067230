package com.ixnodor.agent.app.mobile.g2;

/**
 * A finished HTTP transaction's measurement, as TransactionState.end returns it.
 */
public interface HttpTransactionMeasurement {
}
