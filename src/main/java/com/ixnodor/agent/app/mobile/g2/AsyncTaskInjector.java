package com.ixnodor.agent.app.mobile.g2;

/**
 * Its class object is the lock that instrumented background work shares.
 */
public class AsyncTaskInjector {
}
