package com.ixnodor.agent.app.mobile.events;

import java.net.SocketAddress;

/**
 * Per-channel state of a tracked SocketChannel: its id, address and running totals.
 */
public class NIOEvent {
    /**
     * Mutable state with no JSON form; the totals start at zero and hold only what callers add.
     */
    public boolean needConnect = false;
    public String socketID = "";
    public SocketAddress address;
    public float sendDataTotalTimeMilli;
    public float recDataTotalTimeMilli;
    public long sendDataTotalNum;
    public long recDataTotalNum;
}
