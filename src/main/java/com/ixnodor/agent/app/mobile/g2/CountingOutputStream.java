/*
 * Wraps an outgoing stream to count its bytes. Every write path funnels into the array write,
 * which forwards the bytes first and only then counts them and copies them. finish builds one
 * FinishEvent and hands it to every registered listener.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes a request body through unchanged while counting its bytes. The body itself is kept only
 * when the server config asks for request parameters. Listeners are told once: on close, or on
 * the first failure.
 */
public class CountingOutputStream extends OutputStream {
    private final OutputStream impl;
    /**
     * Null when the body is not to be kept; finish then reports "" as the params.
     */
    private final ByteArrayOutputStream params;
    private long count = 0;
    private boolean finished = false;
    private final List<FinishListener> listeners = new ArrayList<FinishListener>();

    public CountingOutputStream(OutputStream impl) {
        this.impl = impl;
        // The server config is checked once here, so a later change to the config does not affect
        // a stream already created.
        this.params = MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenPostParams
                ? new ByteArrayOutputStream() : null;
    }

    /**
     * A listener added after finish has run is never called, so listeners must be registered
     * before the body is written or the stream is closed.
     */
    public void addStreamCompleteListener(FinishListener listener) {
        listeners.add(listener);
    }

    @Override
    public void write(int b) throws IOException {
        // The single byte goes through the array path so counting and capture happen in one place.
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // If the wrapped write throws, the bytes are neither counted nor captured, and listeners
        // receive the error with the count so far.
        try {
            impl.write(b, off, len);
        } catch (IOException e) {
            finish(e);
            throw e;
        }
        // The count only grows after a successful forward, so it reflects the bytes handed to the
        // wrapped stream.
        count += len;
        if (params != null) {
            params.write(b, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            // A flush failure also finishes the stream with that error, so a later close cannot
            // report success.
            impl.flush();
        } catch (IOException e) {
            finish(e);
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // On success the stream finishes cleanly; a failed close reports the error instead.
            impl.close();
        } catch (IOException e) {
            finish(e);
            throw e;
        }
        finish(null);
    }

    private void finish(Exception e) {
        // The guard makes listeners hear once, whichever of error, flush or close comes first.
        if (finished) {
            return;
        }
        finished = true;
        // The response body is always "" here, because this stream only sees the request side.
        FinishEvent event = new FinishEvent(count, e, "", params != null ? params.toString() : "");
        for (FinishListener listener : listeners) {
            if (e == null) {
                listener.streamComplete(event);
            } else {
                listener.streamError(event);
            }
        }
    }
}
