package com.ixnodor.agent.app.mobile.events;

/**
 * One error of a live-stream sample.
 */
public class MLiveEREvent extends EventBase {
    public int er_type;

    @Override
    public String toString() {
        // Gives {"er_type":n}; as a list item it is inserted as-is.
        return json("er_type", er_type);
    }
}
