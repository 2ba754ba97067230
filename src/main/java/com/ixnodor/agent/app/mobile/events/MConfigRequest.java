package com.ixnodor.agent.app.mobile.events;

/**
 * Body of the server config request.
 */
public class MConfigRequest extends EventBase {
    public String appKey = "";
    public String appVer = "";
    // 秒
    public long timestamp;

    @Override
    public String toString() {
        // timestamp must be in seconds; all three keys are always sent.
        return json("appKey", appKey, "appVer", appVer, "timestamp", timestamp);
    }
}
