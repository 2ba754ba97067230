package com.ralnozo.mplus.bean;

/**
 * An event posted through EventBus: a code saying what happened, with optional data.
 */
public class EventCenter<T> {

    private int eventCode;
    private T data;

    /**
     * Data is null for events that carry only a code.
     */
    public EventCenter(int eventCode) {
        this(eventCode, null);
    }

    public EventCenter(int eventCode, T data) {
        this.eventCode = eventCode;
        this.data = data;
    }

    public int getEventCode() {
        return eventCode;
    }

    public T getData() {
        return data;
    }
}
