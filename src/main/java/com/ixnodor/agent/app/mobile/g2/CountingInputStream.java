package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.util.CWUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes a response stream through unchanged while counting its bytes; the body of an error
 * response is kept too. With buffering enabled the whole stream is read up front and served from
 * memory, so its body is there at once. Listeners are told once: when the known length or the end
 * of the stream is reached, on close, or on the first failure.
 */
public class CountingInputStream extends InputStream {
    private InputStream impl;
    private final long contentLength;
    private final boolean capture;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private long count = 0;
    private boolean finished = false;
    private final List<FinishListener> listeners = new ArrayList<FinishListener>();

    public CountingInputStream(InputStream impl, boolean enableBuffering, int statusCode) throws IOException {
        this.impl = impl;
        // The buffered form has no known length, so only the end of the stream or close finishes
        // it.
        this.contentLength = -1;
        // capture stays false here, so reads do not copy the already buffered bytes into body a
        // second time.
        this.capture = false;
        if (enableBuffering) {
            byte[] buf = new byte[4096];
            int n;
            // Blocks until the whole response is read. An IOException reaches the caller before
            // any listener exists.
            while ((n = impl.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            // The source is closed now; a later close() only closes the in-memory copy.
            impl.close();
            // count starts at zero and grows as the caller reads this copy, just as for an
            // unbuffered stream.
            this.impl = new ByteArrayInputStream(body.toByteArray());
        }
    }

    public CountingInputStream(InputStream impl, int contentLength, int statusCode) {
        this.impl = impl;
        this.contentLength = contentLength;
        // Only error responses keep their body; the bodies of successful responses are only
        // counted.
        this.capture = CWUtil.isHttpError(statusCode);
    }

    public void addStreamCompleteListener(FinishListener listener) {
        listeners.add(listener);
    }

    public String getBufferAsString() {
        return body.toString();
    }

    @Override
    public int read() throws IOException {
        // Goes through the array read so that single-byte reads are counted and can finish the
        // stream too.
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // The mask maps the signed byte to 0..255, so a 0xFF byte is not mistaken for the end
        // value -1.
        return n == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n;
        try {
            n = impl.read(b, off, len);
        } catch (IOException e) {
            // Listeners hear of the failure before it is rethrown.
            finish(e);
            throw e;
        }
        if (n == -1) {
            finish(null);
        } else {
            count += n;
            if (capture) {
                body.write(b, off, n);
            }
            // A negative length means unknown. With a length of 100, the read that brings count to
            // 100 finishes it, before any -1 read.
            if (contentLength >= 0 && count >= contentLength) {
                finish(null);
            }
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        return impl.available();
    }

    @Override
    public void close() throws IOException {
        try {
            impl.close();
        } catch (IOException e) {
            finish(e);
            throw e;
        }
        // Closing after the end was reached leaves listeners untouched, because finish runs once.
        finish(null);
    }

    private void finish(Exception e) {
        // This guard means each listener hears exactly one of complete or error, once.
        if (finished) {
            return;
        }
        finished = true;
        // The body text uses the default charset; it is empty unless the stream was buffered or is
        // an error body.
        FinishEvent event = new FinishEvent(count, e, getBufferAsString(), "");
        for (FinishListener listener : listeners) {
            if (e == null) {
                listener.streamComplete(event);
            } else {
                listener.streamError(event);
            }
        }
    }
}
