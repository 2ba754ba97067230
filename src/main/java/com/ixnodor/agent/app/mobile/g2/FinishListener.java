package com.ixnodor.agent.app.mobile.g2;

/**
 * Told once when a counted stream ends normally or fails.
 */
public interface FinishListener {
    void streamComplete(FinishEvent event);

    /**
     * Called instead of streamComplete when the stream fails, not in addition to it.
     */
    void streamError(FinishEvent event);
}
