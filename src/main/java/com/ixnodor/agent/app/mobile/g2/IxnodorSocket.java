/*
 * Wraps a plain socket so that its connect and close are written to the dispatcher's "nest_socket"
 * table as status "1" and "4" events, and its input and output are counted by wrapper streams.
 * Both events and both stream wrappers carry the same socket id, made lazily from the server
 * address the first time any of them needs it. Events are recorded only while the server config
 * has isOpenSocket set; the stream wrappers are built whatever the config says. None of the
 * constructors call SocketConnect, so the caller that timed the connect must report it.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.events.MSocketEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;

/**
 * A plain Socket whose connect and close become "nest_socket" events and whose streams are
 * measured by IxnodorInputStream and IxnodorOutputStream. One id ties the events of one socket
 * together.
 */
public class IxnodorSocket extends Socket {
    /**
     * Made once by id() and then shared by every event and both streams of this socket; null until
     * first asked for.
     */
    private String socketID;
    /**
     * Cached wrappers, so repeated getInputStream and getOutputStream calls return the same
     * counting stream instead of wrapping again.
     */
    private InputStream in;
    private OutputStream out;

    public IxnodorSocket() {
        super();
    }

    public IxnodorSocket(Proxy proxy) {
        super(proxy);
    }

    public IxnodorSocket(SocketImpl impl) throws SocketException {
        super(impl);
    }

    public IxnodorSocket(String host, int port) throws IOException {
        super(host, port);
    }

    public IxnodorSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {
        super(host, port, localAddr, localPort);
    }

    public IxnodorSocket(String host, int port, boolean stream) throws IOException {
        super(host, port, stream);
    }

    public IxnodorSocket(InetAddress address, int port) throws IOException {
        super(address, port);
    }

    public IxnodorSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException {
        super(address, port, localAddr, localPort);
    }

    public IxnodorSocket(InetAddress address, int port, boolean stream) throws IOException {
        super(address, port, stream);
    }

    /**
     * Read on every event, so a config change takes effect at the next connect or close; a missing
     * config counts as off.
     */
    private static boolean isOpen() {
        return MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket;
    }

    /**
     * Empty string while the socket has no remote address, so an event built before connect
     * carries no server IP.
     */
    private String serverIP() {
        return getInetAddress() != null ? getInetAddress().getHostAddress() : "";
    }

    private String clientIP() {
        return getLocalAddress() != null ? getLocalAddress().getHostAddress() : "";
    }

    /**
     * Synchronized so two threads asking at once cannot make two ids. The id is built from
     * serverIP(), so a first call before connect builds it from an empty address, and that id is
     * then kept for good.
     */
    private synchronized String id() {
        if (socketID == null) {
            socketID = SocketInjector.initSocketID(serverIP());
        }
        return socketID;
    }

    /**
     * Fills the fields common to connect and close events; Socket reports -1 as the local port
     * when unbound and 0 as the port when not connected.
     */
    private MSocketEvent event(String status) {
        MSocketEvent mse = new MSocketEvent();
        mse.sockID = id();
        mse.clientIP = clientIP();
        mse.clientPort = getLocalPort();
        mse.serverIP = serverIP();
        mse.serverPort = getPort();
        mse.socketStatus = status;
        return mse;
    }

    /**
     * Records the finished connect; the DNS time is the one SocketInjector measured for this
     * address.
     */
    public void SocketConnect(long startMilli, float durationMilli) {
        if (!isOpen()) {
            return;
        }
        MSocketEvent mse = event("1");
        // The DNS time is found under the key SocketInjector derives from the connected address.
        mse.mDNSTimeMilli = SocketInjector.getDuration(SocketInjector.getKey(getInetAddress()));
        mse.startConnectTimeMilli = startMilli;
        mse.mConnectDurationTimeMilli = durationMilli;
        // The trailing 1 matches the "1" status given to event() above.
        MobileDispatcher.dbinsert(mse.toStringConnecting(), "nest_socket", mse, 1);
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        // Wrapped lazily; if super.getInputStream throws on a closed or unconnected socket, in
        // stays null and a later call tries again.
        if (in == null) {
            in = new IxnodorInputStream(super.getInputStream(), id(), clientIP(), serverIP(), getPort());
        }
        return in;
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (out == null) {
            out = new IxnodorOutputStream(super.getOutputStream(), id(), clientIP(), serverIP(), getPort());
        }
        return out;
    }

    /**
     * A socket that never connected closes without an event; this is also the case when the
     * constructor's own connect fails.
     */
    @Override
    public synchronized void close() throws IOException {
        MSocketEvent mse = null;
        // Built before super.close, because afterwards isClosed() is true and this check could not
        // pass; a second close therefore adds no second event.
        if (isOpen() && isConnected() && !isClosed()) {
            mse = event("4");
            mse.endConnectTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        }
        try {
            super.close();
        } catch (IOException e) {
            // The failure is reported with the event, which is null when none was built, and the
            // exception still reaches the caller.
            NIOSocketInjector.socketClientError(mse, e);
            throw e;
        }
        // Written only after the close has succeeded.
        if (mse != null) {
            MobileDispatcher.dbinsert(mse.toStringDisconnected(), "nest_socket", mse, 4);
        }
    }
}
