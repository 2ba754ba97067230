/*
 * Keeps one TCP connection to the host:port stored as Configuration's mars host and reads server
 * messages on a background thread, turning them into message codes for the Handler passed to
 * startSocket. startSocket opens the socket on its own thread. ReadThread then parses each
 * received chunk as JSON, while a repeating heartbeat on mHandler sends an urgent byte whenever
 * nothing was written for five seconds. sendTime is shared by sendMsg, sendUrgentData and the
 * heartbeat, and overdueTime marks when the socket opened so ReadThread can close it if acceptance
 * never comes. stopSocket stops the heartbeat and reader, closes the socket and then sends
 * START_THREAD to the Handler.
 */
package com.brarizo.mobile.analytics;

import android.app.Activity;
import android.os.Handler;

import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.utils.BFDUtils;
import com.brarizo.mobile.utils.DeviceUtils;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;
import com.ixnodor.agent.app.mobile.g2.SocketInjector;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsSocketManager {
    /**
     * Lazily created singleton, so the same socket reference, threads and timestamps are reused
     * across every start and stop.
     */
    private static AnalyticsSocketManager socketManager = null;
    /**
     * The socket is reached only through a SoftReference, so every use calls get() again and
     * treats a null result as no connection.
     */
    private SoftReference<Socket> mSocket;
    /**
     * sendTime is the time of the last successful write of any kind, which the heartbeat compares
     * with HEART_BEAT_RATE. overdueTime is when the socket was opened and starts the 30 second
     * acceptance deadline.
     */
    private long sendTime = 0, overdueTime = 0;
    /**
     * handler receives AnalyticsControl message codes and is set by startSocket. mHandler
     * schedules the heartbeat, and having no Looper argument it binds to the thread that first
     * builds the singleton, which therefore needs a Looper.
     */
    private Handler handler, mHandler = new Handler();
    private ReadThread mReadThread;
    private final static long HEART_BEAT_RATE = 5 * 1000;//心跳间隔时间

    public static AnalyticsSocketManager getInstance() {
        if (socketManager == null) {
            socketManager = new AnalyticsSocketManager();
        }
        return socketManager;
    }

    /**
     * Returns false without sending when there is no socket, the socket is closed, its output is
     * shut down, or the send throws. Only a successful send updates sendTime, which pushes the
     * next heartbeat probe back.
     */
    public boolean sendUrgentData() {
        if (mSocket != null && mSocket.get() != null) {
            Socket socket = mSocket.get();
            try {
                if (socket.isClosed() || socket.isOutputShutdown()) {
                    return false;
                }
                // 发送心跳包
                socket.sendUrgentData(255);
                sendTime = System.currentTimeMillis();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * 发送数据
     */
    public boolean sendMsg(String message, Activity act) {
        if (!DeviceUtils.isNetworkAvailable(act)) {
            return false;
        }
        if (mSocket != null && mSocket.get() != null) {
            Socket socket = mSocket.get();
            try {
                if (socket.isClosed() || socket.isOutputShutdown()) {
                    return false;
                }
                OutputStream out = socket.getOutputStream();
                out.write((message + "\\0").getBytes());
                out.flush();
                sendTime = System.currentTimeMillis();
                Configuration.getInstance().getDebugMode();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * The handler is stored before the connect thread starts, because parseJson and stopSocket
     * later send messages to it. Connecting runs on InitSocketThread so the caller does not wait
     * on the connect.
     */
    public void startSocket(Handler handler) {
        this.handler = handler;
        new InitSocketThread().start();
    }

    class InitSocketThread extends Thread {
        @Override
        public void run() {
            MobileDispatcher.IxnodorThreadStart();
            initSocket();
            MobileDispatcher.IxnodorThreadEnd("java.lang.Thread", "run");
        }

        @Override
        public synchronized void start() {
            MobileDispatcher.IxnodorThreadStart(this);
            super.start();
        }
    }

    /**
     * Reads marsHost as "host:port" and returns before scheduling any heartbeat when there is no
     * colon or either part is empty. A null host or a bad port throws and is caught. The heartbeat
     * is still scheduled in that case, and if no usable socket exists its first probe fails and it
     * calls AnalyticsControl.closeSocket.
     */
    private void initSocket() {
        try {
            String server = Configuration.getInstance().getMarsHost();
            if (!server.contains(":")) {
                return;
            }
            // Only the first two parts are used, so "a:1:2" gives host "a" and port 1. "h:" splits
            // into a single element, and the index access below throws into the catch.
            String[] ss = server.split(":");
            if (BFDUtils.isEmpty(ss[0]) || BFDUtils.isEmpty(ss[1])) {
                return;
            }
            //java socket连接
            Socket socket = SocketInjector.Socket(ss[0], Integer.parseInt(ss[1]));
            //心跳设置保持会话
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            // The socket is published before ReadThread starts, because ReadThread reads
            // mSocket.get() as its first step.
            mSocket = new SoftReference<Socket>(socket);
            mReadThread = new ReadThread();
            mReadThread.start();

            // Starts the acceptance clock: if isConnect is still false 30 seconds after this
            // point, ReadThread asks AnalyticsControl to close the socket.
            overdueTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
    }

    /**
     * Runs on mHandler's thread and reposts itself after every run until stop removes it. It
     * probes only when nothing was written for at least 5000 ms. For example, a sendMsg at t=3000
     * followed by a check at t=5000 gives 2000 ms, so that check skips the probe.
     */
    private Runnable heartBeatRunnable = new Runnable() {

        @Override
        public void run() {
            MobileDispatcher.IxnodorThreadStart();
            if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE) {
                if (!sendUrgentData()) {
                    AnalyticsControl.getInstance().closeSocket();
                }
            }
            mHandler.postDelayed(this, HEART_BEAT_RATE);
            MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
        }
    };

    /**
     * Removes the pending heartbeat and asks the reader to exit; the socket itself stays open
     * until releaseLastSocket closes it.
     */
    protected void stop() {
        mHandler.removeCallbacks(heartBeatRunnable);
        if (mReadThread != null) {
            mReadThread.release();
        }
    }

    /**
     * Closes the socket behind the given reference only if it is still reachable and open; errors
     * during close are printed and ignored.
     */
    private void releaseLastSocket(SoftReference<Socket> mSocket) {
        try {
            if (mSocket != null) {
                Socket sk = mSocket.get();
                if (sk != null && !sk.isClosed()) {
                    sk.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes without opening a new socket. The heartbeat runs at once, and a new reader is
     * started only if the old one has exited. Otherwise the old reader's flag is set back to true
     * so its loop keeps going.
     */
    public void restart() {
        mHandler.post(heartBeatRunnable);
        if (mReadThread == null || !mReadThread.isAlive()) {
            mReadThread = new ReadThread();
            mReadThread.start();
        } else {
            mReadThread.isStart = true;
        }
    }

    /**
     * The AnalyticsControl flags are set first, then the heartbeat and reader are stopped and the
     * socket closed, and only after that is START_THREAD sent. handler must already have been set
     * by startSocket.
     */
    public void stopSocket() {
        AnalyticsControl.getInstance().isCloseSocket = true;
        AnalyticsControl.getInstance().isConnect = false;
        stop();
        releaseLastSocket(mSocket);
        handler.sendEmptyMessage(AnalyticsControl.START_THREAD);
    }

    class ReadThread extends Thread {
        /**
         * Loop flag, cleared by release and set again by restart.
         */
        private boolean isStart = true;

        public void release() {
            isStart = false;
        }

        @Override
        public void run() {
            MobileDispatcher.IxnodorThreadStart();
            try {
                Socket idSocket = mSocket.get();
                InputStream inputStream = idSocket.getInputStream();
                byte[] buf = new byte[4096];
                // A read waits at most one second, so the accept deadline below is checked while
                // the server stays silent.
                idSocket.setSoTimeout(1000);
                // The loop ends when release() clears isStart, when the socket closes, when input
                // is shut down, or when the server closes its side; release() takes effect once the
                // waiting read returns.
                while (isStart && !idSocket.isClosed()
                        && !idSocket.isInputShutdown()) {
                    int read;
                    try {
                        read = inputStream.read(buf);
                    } catch (SocketTimeoutException e) {
                        // A timeout counts as zero bytes, so the loop falls through to the
                        // acceptance deadline check instead of ending.
                        read = 0;
                    }
                    // -1 means the server closed its side, which ends the reader.
                    if (read == -1) {
                        break;
                    }
                    if (read > 0) {
                        // Each non-empty read is decoded with the default charset and passed to
                        // parseJson as one whole message.
                        String keepAliveMsg = new String(buf, 0, read);
                        Configuration.getInstance().getDebugMode();
                        parseJson(keepAliveMsg);
                        // continue skips the deadline check, so that check runs only after a read
                        // timeout.
                        continue;
                    }
                    // 连接未被确认且超时，关闭socket
                    if (!AnalyticsControl.getInstance().isConnect) {
                        // With overdueTime at t=0 and timeouts at t=1000, 2000 and so on, the
                        // first timeout at or after t=30000 with isConnect still false calls
                        // closeSocket. The loop does not stop by itself, so later timeouts repeat
                        // the call while the socket stays open.
                        long intervalTime = System.currentTimeMillis() - overdueTime;
                        if (intervalTime >= 30 * 1000) {
                            AnalyticsControl.getInstance().closeSocket();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            MobileDispatcher.IxnodorThreadEnd("java.lang.Thread", "run");
        }

        @Override
        public synchronized void start() {
            MobileDispatcher.IxnodorThreadStart(this);
            super.start();
        }
    }

    /**
     * Dispatches on the "method" field. "accept_connection", "deny_connection", "configuration"
     * and "close" each become the matching AnalyticsControl message on handler. "response" only
     * reads data.code, and any other method is ignored. A JSONException, such as one from a
     * missing field, is printed and the message is dropped.
     */
    public void parseJson(String json) {
        try {
            JSONObject result = JSONObjectInjector.JSONObjectInjector(json,"com/brarizo/mobile/analytics/AnalyticsSocketManager","parseJson");
            String method = result.getString("method");
            if (method.equals("response")) {
                JSONObject reData = result.getJSONObject("data");
                reData.getInt("code");

            } else if (method.equals("accept_connection")) {
                handler.sendEmptyMessage(AnalyticsControl.ACCEPT_CONNETION);
            } else if (method.equals("deny_connection")) {
                handler.sendEmptyMessage(AnalyticsControl.DENY_CONNETION);
            } else if (method.equals("configuration")) {
                handler.sendEmptyMessage(AnalyticsControl.GET_CONFIGRATION);
            } else if (method.equals("close")) {
                handler.sendEmptyMessage(AnalyticsControl.CLOSE_SOCKET);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
