/*
 * Wraps SocketChannel open, connect, read, write and close so that, when the server config has
 * socket monitoring on, each call is timed and written as a socket event row through
 * MobileDispatcher.dbinsert, and the real result or exception is then passed back to the caller. A
 * channel is tracked by its entry in mNIOEventMap: an open wrapper creates the entry, the
 * connecting step gives it a socket ID, reads and writes add to its running totals, and close
 * removes it and records a disconnect. A failure is turned into an error code plus a flattened
 * stack trace and recorded under the step's status before it is rethrown. With the config missing
 * or monitoring off, the wrappers call the channel directly and record nothing.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.EventsHolder;
import com.ixnodor.agent.app.mobile.events.MSocketEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.events.NIOEvent;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * <p>
 * 文件名称：com.ixnodor.agent.app.mobile.g2.NIOSocketInjector.java
 * <p>
 * 文件描述：NIO Socket Injector
 **/

public final class NIOSocketInjector {
    private static final String TAG = "NIOSocketInjector";

    /**
     * Per-channel tracking state. A channel with no entry here is never recorded by the read,
     * write or close wrappers. An entry whose socketID is still empty is also passed straight
     * through. The entry carries the socket ID and running send and receive totals between calls,
     * and is removed when the channel is closed through close(sc). Channels are used from several
     * threads, so the map is synchronized.
     */
    public static Map<SocketChannel, NIOEvent> mNIOEventMap = Collections.synchronizedMap(new HashMap<SocketChannel, NIOEvent>());

    /**
     * Creates an unconnected channel. While monitoring is on, it registers an entry with
     * needConnect set and no socket ID assigned here, so the later connect(sc, remote) is the call
     * that records the connecting event and fills in the ID.
     */
    public static SocketChannel open() throws IOException {
        if(MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenSocket) {
            return SocketChannel.open();
        }

        SocketChannel sc;
        // There is no event yet to attach an error to, so an open failure is rethrown unchanged
        // and nothing is recorded.
        try {
            sc = SocketChannel.open();
        } catch (IOException mIOException) {
            throw mIOException;
        }
        NIOEvent mNIOEvent = new NIOEvent();
        mNIOEvent.needConnect = true;
        mNIOEventMap.put(sc, mNIOEvent);
        return sc;
    }

    /**
     * Opens and connects in one call. The socket ID and connecting event are built before the
     * call, with no local address because no channel exists yet. The channel is registered only
     * after success, with needConnect false, so a later connect(sc, remote) on it is not recorded
     * a second time.
     */
    public static SocketChannel open(SocketAddress remote) throws IOException {
        if (MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenSocket) {
            return SocketChannel.open(remote);
        }
        MSocketEvent mSocketEvent = new MSocketEvent();
        mSocketEvent.sockID = initSocketID(remote);
        // Passing null as the channel makes initConnectingEvent skip the local address and the map
        // update.
        initConnectingEvent(null, remote, mSocketEvent);
        // The duration uses System.nanoTime, which is monotonic, while the start time stored on
        // the event comes from IxnodorTimer as a wall-clock value.
        long currentNanoTime = System.nanoTime();

        SocketChannel sc;
        try {
            sc = SocketChannel.open(remote);
            long endNanoTime = System.nanoTime();
            mSocketEvent.mConnectDurationTimeMilli = SocketInjector.countDurationNanoToMilli(currentNanoTime, endNanoTime);
        } catch (RuntimeException mRuntimeException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.mConnectDurationTimeMilli = SocketInjector.countDurationNanoToMilli(currentNanoTime, endNanoTime);
            socketClientError(mSocketEvent, mRuntimeException);
            throw mRuntimeException;
        } catch (IOException mIOException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.mConnectDurationTimeMilli = SocketInjector.countDurationNanoToMilli(currentNanoTime, endNanoTime);
            socketClientError(mSocketEvent, mIOException);
            throw mIOException;
        }
        // The success row is written only after the open returns. A failure is written by
        // socketClientError in the catch blocks instead, so each attempt yields one connecting row
        // while monitoring stays on.
        MobileDispatcher.dbinsert(mSocketEvent.toStringConnecting(), "nest_socket", mSocketEvent, 1);

        NIOEvent mNIOEvent = new NIOEvent();
        mNIOEvent.needConnect = false;
        // The entry takes the connecting event's socket ID, so later reads, writes and the close
        // are recorded under it.
        mNIOEvent.socketID = mSocketEvent.sockID;
        mNIOEventMap.put(sc, mNIOEvent);
        return sc;
    }

    /**
     * Records the connecting event only for channels registered by open() with needConnect still
     * true. It returns the channel's own result.
     */
    public static boolean connect(SocketChannel sc, SocketAddress remote) throws IOException {
        if (MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenSocket) {
            return sc.connect(remote);
        }

        boolean connectable;
        NIOEvent nioEvent = mNIOEventMap.get(sc);
        // Channels not created through open(), and those from open(remote), connect without any
        // row being written.
        if (nioEvent == null || !nioEvent.needConnect) {
            return sc.connect(remote);
        }

        MSocketEvent mSocketEvent = new MSocketEvent();
        mSocketEvent.sockID = initSocketID(remote);
        // Runs before the connect so that the entry already holds the socket ID and remote address
        // even when the connect throws. A later close on that channel then still records a
        // disconnect under the same ID.
        initConnectingEvent(sc, remote, mSocketEvent);
        long currentNanoTime = System.nanoTime();
        try {
            // For a non-blocking channel this may return false with the connection still pending.
            // The measured duration then covers only the start of the connect, and the row is
            // written all the same.
            connectable = sc.connect(remote);
            long endNanoTime = System.nanoTime();
            mSocketEvent.mConnectDurationTimeMilli = SocketInjector.countDurationNanoToMilli(currentNanoTime, endNanoTime);
        } catch (RuntimeException mRuntimeException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.mConnectDurationTimeMilli = SocketInjector.countDurationNanoToMilli(currentNanoTime, endNanoTime);
            socketClientError(mSocketEvent, mRuntimeException);
            throw mRuntimeException;
        } catch (IOException mIOException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.mConnectDurationTimeMilli = SocketInjector.countDurationNanoToMilli(currentNanoTime, endNanoTime);
            socketClientError(mSocketEvent, mIOException);
            throw mIOException;
        }
        MobileDispatcher.dbinsert(mSocketEvent.toStringConnecting(), "nest_socket", mSocketEvent, 1);
        return connectable;
    }

    /**
     * Fills the common fields of a connecting event with status "1". When a tracked channel is
     * given, it also copies the new socket ID and remote address into that channel's map entry.
     */
    private static void initConnectingEvent(SocketChannel sc, SocketAddress remote, MSocketEvent mSocketEvent) {
        mSocketEvent.socketStatus = "1";
        // open(SocketAddress) has no channel yet
        if (sc != null) {
            mSocketEvent.clientIP = sc.socket().getLocalAddress().toString().replace("/", "");
            mSocketEvent.clientPort = sc.socket().getLocalPort();
        }
        mSocketEvent.startConnectTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        if (remote != null) {
            // The remote address must be an InetSocketAddress. Any other SocketAddress type fails
            // this cast before the connect is attempted.
            InetSocketAddress inetSocketAddress = (InetSocketAddress) remote;
            mSocketEvent.serverIP = inetSocketAddress.getAddress().getHostAddress();
            mSocketEvent.serverPort = inetSocketAddress.getPort();
            // Reads a DNS time recorded earlier by SocketInjector for this address, or 0 when
            // the address was not resolved through it.
            mSocketEvent.mDNSTimeMilli = SocketInjector.getDuration(SocketInjector.getKey(inetSocketAddress.getAddress()));
        }

        // When called from open(remote), sc is null and no entry is found, so nothing is updated
        // here.
        NIOEvent mNIOEvent = mNIOEventMap.get(sc);
        if (mNIOEvent != null) {
            mNIOEvent.socketID = mSocketEvent.sockID;
            mNIOEvent.address = remote;
            // The same entry object is changed in place and then stored again under the same key.
            mNIOEventMap.remove(sc);
            mNIOEventMap.put(sc, mNIOEvent);
        }
    }

    /**
     * Records one send row, status "2", for each call that writes at least one byte. The row's
     * sendDataNum holds this call's count and its totals hold the channel's running sums.
     */
    public static int write(SocketChannel sc, ByteBuffer src) throws IOException {
        if (MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenSocket) {
            return sc.write(src);
        }

        int writtenBytes;
        NIOEvent nioEvent = mNIOEventMap.get(sc);
        // Passes through when the channel has no entry or its connect has not been recorded yet.
        if (nioEvent == null || nioEvent.socketID.equals("")) {
            return sc.write(src);
        }
        MSocketEvent mSocketEvent = new MSocketEvent();
        mSocketEvent.sockID = nioEvent.socketID;
        mSocketEvent.socketStatus = "2";
        // Local and remote addresses are read from the channel before the write, so the row
        // carries them even if the write then fails.
        mSocketEvent.clientIP = sc.socket().getLocalAddress().toString().replace("/", "");
        mSocketEvent.serverIP = sc.socket().getInetAddress().getHostAddress().toString();
        mSocketEvent.serverPort = sc.socket().getPort();
        mSocketEvent.sendStartTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        long currentSendDataNanoTime = System.nanoTime();
        try {
            writtenBytes = sc.write(src);
            // A non-blocking write can return 0 when the socket buffer is full. That produces no
            // row and leaves the totals unchanged.
            if (writtenBytes > 0) {
                long endNanoTime = System.nanoTime();
                CLog.i("[IXNODOR]", "SocketChannel Send Data Count : " + writtenBytes + "B");
                mSocketEvent.sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentSendDataNanoTime, endNanoTime);
                mSocketEvent.sendDataNum = writtenBytes;
                // Totals are updated before the insert so that the row carries them. For example,
                // writes of 100 and then 50 bytes give rows with sendDataNum 100 and 50 and
                // sendDataTotalNum 100 and 150.
                initSendData(sc, mSocketEvent, nioEvent);
                MobileDispatcher.dbinsert(mSocketEvent.toStringSendData(), "nest_socket", mSocketEvent, 3);
            }

        } catch (RuntimeException mRuntimeException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentSendDataNanoTime, endNanoTime);
            // A failed write adds nothing to the running totals. Only the error row is written,
            // carrying the time spent before the exception.
            socketClientError(mSocketEvent,  mRuntimeException);
            throw mRuntimeException;
        } catch (IOException mIOException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentSendDataNanoTime, endNanoTime);
            socketClientError(mSocketEvent, mIOException);
            throw mIOException;
        }
        return writtenBytes;
    }

    /**
     * Adds one write's count and duration to the channel's running totals and copies the new sums
     * onto the event. It is static synchronized, so it shares the class lock with initRecData and
     * concurrent writers cannot lose an update. Storing the entry again keeps the same object
     * under the same key.
     */
    public static synchronized void initSendData(SocketChannel sc, MSocketEvent mSocketEvent, NIOEvent mNIOEvent) {
        mNIOEvent.sendDataTotalTimeMilli += mSocketEvent.sendDataTimeMilli;
        mNIOEvent.sendDataTotalNum += mSocketEvent.sendDataNum;
        mSocketEvent.sendDataTotalNum = mNIOEvent.sendDataTotalNum;
        mSocketEvent.sendDataTotalTimeMilli = mNIOEvent.sendDataTotalTimeMilli;
        mNIOEventMap.put(sc, mNIOEvent);
    }

    /**
     * Gathering-write variant. It uses the same recording rules as the single-buffer write.
     */
    public static long write(SocketChannel sc, ByteBuffer[] srcs) throws IOException {
        if(MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenSocket){
            return sc.write(srcs);
        }
        // The result is long because the channel's gathering write returns long, and a total
        // across several buffers can exceed the int range.
        long writtenBytes;
        NIOEvent mNIOEvent = mNIOEventMap.get(sc);
        if (mNIOEvent == null || mNIOEvent.socketID.equals("")) {
            return sc.write(srcs);
        }
        MSocketEvent mSocketEvent = new MSocketEvent();
        mSocketEvent.sockID = mNIOEvent.socketID;
        mSocketEvent.socketStatus = "2";
        mSocketEvent.clientIP = sc.socket().getLocalAddress().toString().replace("/", "");
        mSocketEvent.serverIP = sc.socket().getInetAddress().getHostAddress().toString();
        mSocketEvent.serverPort = sc.socket().getPort();
        mSocketEvent.sendStartTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        long currentSendDataNanoTime = System.nanoTime();
        try {
            writtenBytes = sc.write(srcs);
            if (writtenBytes > 0) {
                long endNanoTime = System.nanoTime();
                CLog.i("[IXNODOR]", "SocketChannel Send Data Count : " + writtenBytes + "B");
                mSocketEvent.sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentSendDataNanoTime, endNanoTime);
                mSocketEvent.sendDataNum = writtenBytes;
                initSendData(sc, mSocketEvent, mNIOEvent);
                MobileDispatcher.dbinsert(mSocketEvent.toStringSendData(), "nest_socket", mSocketEvent, 3);
            }
        } catch (RuntimeException mRuntimeException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentSendDataNanoTime, endNanoTime);
            socketClientError(mSocketEvent,  mRuntimeException);
            throw mRuntimeException;
        } catch (IOException mIOException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentSendDataNanoTime, endNanoTime);
            socketClientError(mSocketEvent, mIOException);
            throw mIOException;
        }
        return writtenBytes;
    }

    /**
     * Writes only the length buffers starting at srcs[offset], and follows the same recording
     * rules as the other writes.
     */
    public static long write(SocketChannel sc, ByteBuffer[] srcs, int offset, int length, String type, String startTime) throws IOException {
        if (MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenSocket) {
            return sc.write(srcs, offset, length);
        }
        long writtenBytes;
        NIOEvent mNIOEvent = mNIOEventMap.get(sc);

        if (mNIOEvent == null || mNIOEvent.socketID.equals("")) {
            return sc.write(srcs, offset, length);
        }

        MSocketEvent mSocketEvent = new MSocketEvent();
        mSocketEvent.sockID = mNIOEvent.socketID;
        mSocketEvent.socketStatus = "2";
        mSocketEvent.clientIP = sc.socket().getLocalAddress().toString().replace("/", "");
        mSocketEvent.serverIP = sc.socket().getInetAddress().getHostAddress().toString();
        mSocketEvent.serverPort = sc.socket().getPort();
        mSocketEvent.sendStartTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        long currentSendDataNanoTime = System.nanoTime();
        try {
            writtenBytes = sc.write(srcs, offset, length);
            if (writtenBytes > 0) {
                long endNanoTime = System.nanoTime();
                CLog.i("[IXNODOR]", "SocketChannel Send Data Count : " + writtenBytes + "B");
                mSocketEvent.sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentSendDataNanoTime, endNanoTime);
                mSocketEvent.sendDataNum = writtenBytes;
                initSendData(sc, mSocketEvent, mNIOEvent);
                MobileDispatcher.dbinsert(mSocketEvent.toStringSendData(), "nest_socket", mSocketEvent, 3);
            }

        } catch (RuntimeException mRuntimeException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentSendDataNanoTime, endNanoTime);
            socketClientError(mSocketEvent, mRuntimeException);
            throw mRuntimeException;
        } catch (IOException mIOException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentSendDataNanoTime, endNanoTime);
            socketClientError(mSocketEvent, mIOException);
            throw mIOException;
        }
        return writtenBytes;
    }

    /**
     * Records one receive row, status "3", for each call that reads at least one byte. It is built
     * the same way as the send rows, with the receive fields in place of the send fields.
     */
    public static int read(SocketChannel sc, ByteBuffer dst) throws IOException {
        if(MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenSocket){
            return sc.read(dst);
        }
        int readBytes;
        NIOEvent mNIOEvent = mNIOEventMap.get(sc);
        if (mNIOEvent == null || mNIOEvent.socketID.equals("")) {
            return sc.read(dst);
        }
        MSocketEvent mSocketEvent = new MSocketEvent();
        mSocketEvent.sockID = mNIOEvent.socketID;
        mSocketEvent.socketStatus = "3";
        mSocketEvent.clientIP = sc.socket().getLocalAddress().toString().replace("/", "");
        mSocketEvent.serverIP = sc.socket().getInetAddress().getHostAddress().toString();
        mSocketEvent.serverPort = sc.socket().getPort();
        mSocketEvent.recStartTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        long currentRecDataNanoTime = System.nanoTime();
        try {
            readBytes = sc.read(dst);
            // A non-blocking read can return 0, and end of stream returns -1. Neither produces a
            // row or changes the totals.
            if (readBytes > 0) {
                long endNanoTime = System.nanoTime();
                CLog.i("[IXNODOR]", "SocketChannel Read Data Count : " + readBytes + "B");
                mSocketEvent.recDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentRecDataNanoTime, endNanoTime);
                mSocketEvent.recDataNum = readBytes;
                initRecData(sc, mSocketEvent, mNIOEvent);
                // Receive rows are inserted with type 2, although their status is "3". Send rows
                // are the reverse, status "2" with type 3, and socketClientError uses the same
                // pairing.
                MobileDispatcher.dbinsert(mSocketEvent.toStringReceData(), "nest_socket", mSocketEvent, 2);
            }
        } catch (RuntimeException mRuntimeException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.recDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentRecDataNanoTime, endNanoTime);
            socketClientError(mSocketEvent,  mRuntimeException);
            throw mRuntimeException;
        } catch (IOException mIOException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.recDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentRecDataNanoTime, endNanoTime);
            socketClientError(mSocketEvent,  mIOException);
            throw mIOException;
        }
        return readBytes;
    }

    /**
     * Adds one read's count and duration to the channel's receive totals and copies the sums onto
     * the event. It holds the same class lock as initSendData, so updates from reads and writes on
     * any channel are serialized.
     */
    public static synchronized void initRecData(SocketChannel sc, MSocketEvent mSocketEvent, NIOEvent mNIOEvent) {
        mNIOEvent.recDataTotalTimeMilli += mSocketEvent.recDataTimeMilli;
        mNIOEvent.recDataTotalNum += mSocketEvent.recDataNum;
        mSocketEvent.recDataTotalNum = mNIOEvent.recDataTotalNum;
        mSocketEvent.recDataTotalTimeMilli = mNIOEvent.recDataTotalTimeMilli;
        mNIOEventMap.put(sc, mNIOEvent);
    }

    /**
     * Reads into the length buffers starting at dsts[offset], with the same recording rules as
     * read(sc, dst).
     */
    public static long read(SocketChannel sc, ByteBuffer[] dsts, int offset, int length) throws IOException {
        if(MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenSocket){
            return sc.read(dsts, offset, length);
        }
        long readBytes;
        NIOEvent mNIOEvent = mNIOEventMap.get(sc);
        if (mNIOEvent == null || mNIOEvent.socketID.equals("")) {
            return sc.read(dsts, offset, length);
        }
        MSocketEvent mSocketEvent = new MSocketEvent();
        mSocketEvent.sockID = mNIOEvent.socketID;
        mSocketEvent.socketStatus = "3";
        mSocketEvent.clientIP = sc.socket().getLocalAddress().toString().replace("/", "");
        mSocketEvent.serverIP = sc.socket().getInetAddress().getHostAddress().toString();
        mSocketEvent.serverPort = sc.socket().getPort();
        mSocketEvent.recStartTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        long currentRecDataNanoTime = System.nanoTime();
        try {
            // Same recording rules as the single-buffer read.
            readBytes = sc.read(dsts, offset, length);
            if (readBytes > 0) {
                long endNanoTime = System.nanoTime();
                CLog.i("[IXNODOR]", "SocketChannel Read Data Count : " + readBytes + "B");
                mSocketEvent.recDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentRecDataNanoTime, endNanoTime);
                mSocketEvent.recDataNum = readBytes;
                initRecData(sc, mSocketEvent, mNIOEvent);
                MobileDispatcher.dbinsert(mSocketEvent.toStringReceData(), "nest_socket", mSocketEvent, 2);
            }
        } catch (RuntimeException mRuntimeException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.recDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentRecDataNanoTime, endNanoTime);
            socketClientError(mSocketEvent,  mRuntimeException);
            throw mRuntimeException;
        } catch (IOException mIOException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.recDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentRecDataNanoTime, endNanoTime);
            socketClientError(mSocketEvent,  mIOException);
            throw mIOException;
        }
        return readBytes;
    }

    /**
     * Scattering read over all of dsts, with the same recording rules as the single-buffer read.
     */
    public static long read(SocketChannel sc, ByteBuffer[] dsts) throws IOException {
        if (MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenSocket) {
            return sc.read(dsts);
        }
        long readBytes;
        NIOEvent mNIOEvent = mNIOEventMap.get(sc);
        if (mNIOEvent == null || mNIOEvent.socketID.equals("")) {
            return sc.read(dsts);
        }
        MSocketEvent mSocketEvent = new MSocketEvent();
        mSocketEvent.sockID = mNIOEvent.socketID;
        mSocketEvent.socketStatus = "3";
        mSocketEvent.clientIP = sc.socket().getLocalAddress().toString().replace("/", "");
        mSocketEvent.serverIP = sc.socket().getInetAddress().getHostAddress().toString();
        mSocketEvent.serverPort = sc.socket().getPort();
        mSocketEvent.recStartTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        long currentRecDataNanoTime = System.nanoTime();
        try {
            // The scattering read fills the buffers in order and returns the total across all of
            // them, so one row covers the whole call.
            readBytes = sc.read(dsts);
            if (readBytes > 0) {
                long endNanoTime = System.nanoTime();
                CLog.i("[IXNODOR]", "SocketChannel Read Data Count : " + readBytes + "B");
                mSocketEvent.recDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentRecDataNanoTime, endNanoTime);
                mSocketEvent.recDataNum = readBytes;
                initRecData(sc, mSocketEvent, mNIOEvent);
                MobileDispatcher.dbinsert(mSocketEvent.toStringReceData(), "nest_socket", mSocketEvent, 2);
            }
        } catch (RuntimeException mRuntimeException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.recDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentRecDataNanoTime, endNanoTime);
            socketClientError(mSocketEvent,  mRuntimeException);
            throw mRuntimeException;
        } catch (IOException mIOException) {
            long endNanoTime = System.nanoTime();
            mSocketEvent.recDataTimeMilli = SocketInjector.countDurationNanoToMilli(currentRecDataNanoTime, endNanoTime);
            socketClientError(mSocketEvent,  mIOException);
            throw mIOException;
        }
        return readBytes;
    }

    /**
     * Records a disconnect event for tracked channels. The channel's map entry is removed.
     */
    public static void close(SocketChannel sc) throws IOException {
        // The entry is removed even with monitoring off, so a channel registered while it was on
        // does not stay in the map.
        if (MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenSocket) {
            mNIOEventMap.remove(sc);
            sc.close();
            return;
        }

        MSocketEvent mSocketEvent = new MSocketEvent();
        // Removing before the close means the entry is gone even if the close throws. From then
        // on, reads and writes on this channel pass through unrecorded.
        NIOEvent mNIOEvent = mNIOEventMap.remove(sc);

        if (mNIOEvent == null || mNIOEvent.socketID.equals("")) {
            sc.close();
            return;
        }

        mSocketEvent.sockID = mNIOEvent.socketID;
        mSocketEvent.socketStatus = "4";
        // The addresses and end time are captured before the close, because they are read from the
        // channel's socket.
        mSocketEvent.clientIP = sc.socket().getLocalAddress().toString().replace("/", "");
        // A channel whose connect failed or is still pending may have no remote address.
        mSocketEvent.serverIP = sc.socket().getInetAddress() != null ? sc.socket().getInetAddress().getHostAddress() : "";
        mSocketEvent.serverPort = sc.socket().getPort();
        // This end time is taken just before the close itself.
        mSocketEvent.endConnectTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        try {
            sc.close();
        } catch (RuntimeException mRuntimeException) {
            socketClientError(mSocketEvent, mRuntimeException);
            throw mRuntimeException;
        } catch (IOException mIOException) {
            socketClientError(mSocketEvent, mIOException);
            throw mIOException;
        }

        // The disconnect row is written only after a successful close. A failed close is recorded
        // by socketClientError, with status "4", instead.
        MobileDispatcher.dbinsert(mSocketEvent.toStringDisconnected(), "nest_socket", mSocketEvent, 4);
    }

    /**
     * Builds a per-connection ID. The high 64 bits come from the remote address hash and the low
     * 64 bits from the device ID hash XOR the current-millisecond hash. Each int hash is
     * sign-extended to a long. Two connects to the same address within the same millisecond from
     * the same device get equal IDs.
     */
    public static String initSocketID(SocketAddress remote) {
        // A null remote throws NullPointerException from toString here, before any ID is built.
        String address = remote.toString();
        String mDeviceID = EventsHolder.deviceId();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // Example: an address hash of 5 and an XOR result of -1 give UUID(5L, -1L), which prints
        // as 00000000-0000-0005-ffff-ffffffffffff. The negative int shows up as all f's because it
        // is sign-extended.
        return new UUID(address.hashCode(), mDeviceID.hashCode() ^ timestamp.hashCode()).toString();
    }

    /**
     * Flattens the exception into one line for storage. Each part ends with "||", giving for
     * example "java.net.ConnectException: refused|| at a.B.c(B.java)||". Only this exception's own
     * frames are included, not those of its cause.
     */
    public static String printStackTrace(Exception mException) {
        StringBuffer mStringBuffer = new StringBuffer();
        StackTraceElement[] mStackTraceElement = mException.getStackTrace();
        mStringBuffer.append(mException.toString() + "||");
        for (int i = 0; i < mStackTraceElement.length; i++) {
            mStringBuffer.append(" at " + mStackTraceElement[i].toString() + "||");
        }
        return mStringBuffer.toString();
    }

    /**
     * Sets errorCode and exceptionInfo on the given event and returns that same object. The order
     * of the checks matters: ConnectException and NoRouteToHostException are subclasses of
     * SocketException, so they are tested before the SocketException fallback. Any other exception
     * gets the final code.
     */
    public static MSocketEvent socketErrorEnum(MSocketEvent mSocketEvent, Exception mException) {
        if (mException instanceof UnknownHostException || mException instanceof UnresolvedAddressException || mException instanceof UnsupportedAddressTypeException) {
            mSocketEvent.errorCode = 10014;
        } else if (mException instanceof ProtocolException) {
            mSocketEvent.errorCode = 10041;
        } else if (mException instanceof ConnectException || mException instanceof NoRouteToHostException) {
            mSocketEvent.errorCode = 10050;
        } else if (mException instanceof NotYetConnectedException) {
            mSocketEvent.errorCode = 10057;
        } else if (mException instanceof ClosedChannelException) {
            mSocketEvent.errorCode = 10058;
        } else if (mException instanceof SocketTimeoutException) {
            mSocketEvent.errorCode = 10060;
        } else if (mException instanceof SocketException) {
            mSocketEvent.errorCode = 20000;
        } else {
            mSocketEvent.errorCode = 20001;
        }

        mSocketEvent.exceptionInfo = printStackTrace(mException);
        return mSocketEvent;
    }

    /**
     * Writes an error row whose format and type are chosen by the event's status. Any status other
     * than "1" to "4" is classified but not written. The config is checked again here because this
     * method is public and can be called from outside the wrappers.
     */
    public static void socketClientError(MSocketEvent mSocketEvent, Exception mException) {
        if (MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenSocket) {
            return;
        }

        // A null event is ignored, so nothing is classified or written.
        if (mSocketEvent == null) return;

        mSocketEvent = socketErrorEnum(mSocketEvent, mException);
        if (mSocketEvent.socketStatus.equals("1")) {
            MobileDispatcher.dbinsert(mSocketEvent.toStringConnecting(), "nest_socket", mSocketEvent, 1);
        } else if (mSocketEvent.socketStatus.equals("2")) {
            // A failed send is recorded with a count of zero, whatever value the field held
            // before.
            mSocketEvent.sendDataNum = 0L;
            MobileDispatcher.dbinsert(mSocketEvent.toStringSendData(), "nest_socket", mSocketEvent, 3);
        } else if (mSocketEvent.socketStatus.equals("3")) {
            // A failed receive is recorded with a count of zero, in the same way as a failed send.
            mSocketEvent.recDataNum = 0L;
            MobileDispatcher.dbinsert(mSocketEvent.toStringReceData(), "nest_socket", mSocketEvent, 2);
        } else if (mSocketEvent.socketStatus.equals("4")) {
            MobileDispatcher.dbinsert(mSocketEvent.toStringDisconnected(), "nest_socket", mSocketEvent, 4);
        }
    }
}
