/*
 * Wraps a socket's OutputStream, times each write and reports it as a send event. Every write
 * overload delegates to the wrapped stream and measures the call with System.nanoTime. It then
 * adds the bytes and milliseconds to per-stream running totals and calls sendData, or on
 * IOException calls sendException before rethrowing. Both reporters fill the single MSocketEvent
 * built in the constructor, mark it status "2" and insert it through MobileDispatcher.dbinsert
 * only while mServerConfig is set and isOpenSocket is true. flush and close pass straight through
 * without being recorded.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MSocketEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.IOException;
import java.io.OutputStream;

public class IxnodorOutputStream extends OutputStream {


    /**
     * Wrapped stream that receives every write, flush and close.
     */
    public OutputStream os;

     public String socketid = "";
    private String cIp = "";
    private String sIp = "";
    private int sPort = 0;
    private MSocketEvent mse;

    /**
     * Bytes counted across all recorded writes, including writes that threw, so it can exceed what
     * actually reached the stream.
     */
    private long sendDataTotalNum = 0;

    /**
     * Milliseconds summed over successful and failed writes; e.g. writes taking 1.2 ms and 0.8 ms
     * leave 2.0.
     */
    private float sendDataTotalTime = 0;

    public IxnodorOutputStream(OutputStream os, String socketid, String cIp, String sIp, int sPort) {
        this.os = os;
        this.socketid = socketid;
        this.cIp = cIp;
        this.sIp = sIp;
        this.sPort = sPort;
        // A single event object is reused for every report from this stream; the socket identity
        // set here stays, while each report overwrites the send fields.
        this.mse = new MSocketEvent();
        mse.sockID = socketid;
        mse.clientIP = this.cIp;
        mse.serverIP = this.sIp;
        mse.serverPort = this.sPort;
    }

    @Override
    public void write(int oneByte) throws IOException {

        // Every single-byte write, failed or not, makes its own dbinsert when reporting is on, so
        // a caller writing byte by byte produces one event per byte.
        long startTime = IxnodorTimer.getIxnodorTimeMilli();
        long startNanoTime = System.nanoTime();
        try {
            os.write(oneByte);
            // The int argument is one byte's value, so each call counts one byte, whatever its value.
            long endNano = System.nanoTime();
            sendDataTotalNum += 1;
            long sendDataNum = 1;
            float sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(startNanoTime, endNano);
            sendDataTotalTime += sendDataTimeMilli;
            sendData(startTime, sendDataNum, sendDataTimeMilli, sendDataTotalNum, sendDataTotalTime);
        } catch (IOException e) {
            long endNanoTime;
            endNanoTime = System.nanoTime();
            float sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(startNanoTime, endNanoTime);
            sendDataTotalTime += sendDataTimeMilli;
            // Unlike the receive side, a failed write still adds its byte to the running total.
            sendDataTotalNum += 1;
            long sendDataNum = 1;
            sendException(e, startTime, sendDataNum, sendDataTotalNum, sendDataTimeMilli, sendDataTotalTime);
            throw e;
        }

    }

    @Override
    public void write(byte[] buffer) throws IOException {
        long startTime = IxnodorTimer.getIxnodorTimeMilli();
        long startNanoTime = System.nanoTime();
        long endNanoTime;
        try {
            os.write(buffer);
            // The length check runs after the write, so an empty array is forwarded but not
            // recorded.
            if (buffer != null && buffer.length > 0) {
                CLog.i("[IXNODOR]", "Socket Send Data Count : " + buffer.length + "B");
                endNanoTime = System.nanoTime();
                sendDataTotalNum += buffer.length;
                long sendDataNum = buffer.length;
                float sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(startNanoTime, endNanoTime);
                sendDataTotalTime += sendDataTimeMilli;
                sendData(startTime, sendDataNum, sendDataTimeMilli, sendDataTotalNum, sendDataTotalTime);
            }
        } catch (IOException e) {
            // A failure on a null or empty array is rethrown without being recorded.
            if (buffer != null && buffer.length > 0) {
                endNanoTime = System.nanoTime();
                float sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(startNanoTime, endNanoTime);
                sendDataTotalTime += sendDataTimeMilli;
                sendDataTotalNum += buffer.length;
                long sendDataNum = buffer.length;
                sendException(e, startTime, sendDataNum, sendDataTotalNum, sendDataTimeMilli, sendDataTotalTime);
            }
            throw e;
        }
    }


    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        long startTime = IxnodorTimer.getIxnodorTimeMilli();
        long startNanoTime = System.nanoTime();
        long endNanoTime;
        try {
            // Counts the caller's count, not buffer.length; e.g. write(buf, 10, 90) on a 1024-byte
            // buffer records 90 bytes.
            os.write(buffer, offset, count);
            if (count > 0) {
                CLog.i("[IXNODOR]", "Socket Send Data Count : " + count + "B");
                endNanoTime = System.nanoTime();
                sendDataTotalNum += count;
                long sendDataNum = count;
                float sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(startNanoTime, endNanoTime);
                sendDataTotalTime += sendDataTimeMilli;
                sendData(startTime, sendDataNum, sendDataTimeMilli, sendDataTotalNum, sendDataTotalTime);
            }
        } catch (IOException e) {
            // A failed write with a positive count still adds that count to the total as if it
            // were sent, then reports it with that count.
            if (count > 0) {
                endNanoTime = System.nanoTime();
                float sendDataTimeMilli = SocketInjector.countDurationNanoToMilli(startNanoTime, endNanoTime);
                sendDataTotalTime += sendDataTimeMilli;
                sendDataTotalNum += count;
                long sendDataNum = count;
                sendException(e, startTime, sendDataNum, sendDataTotalNum, sendDataTimeMilli, sendDataTotalTime);
            }
            throw e;
        }
    }

    @Override
    public void flush() throws IOException {
        os.flush();
    }

    @Override
    public void close() throws IOException {
        os.close();
    }

    public void sendData(long sendStartTimeMilli, long sendDataNum, float sendDataTimeMilli, long sendDataTotalNum, float sendDataTotalTimeMilli) {
        // MobileDispatcher.mServerConfig is checked on each call, so the switch applies from the
        // next write; the caller has already updated the totals either way.
        if(MobileDispatcher.mServerConfig!=null&&MobileDispatcher.mServerConfig.isOpenSocket) {
            mse.sendDataNum = sendDataNum;
            mse.sendDataTimeMilli = sendDataTimeMilli;
            mse.sendStartTimeMilli = sendStartTimeMilli;
            mse.sendDataTotalNum = sendDataTotalNum;
            mse.sendDataTotalTimeMilli = sendDataTotalTimeMilli;
            mse.socketStatus = "2";
            mse.errorCode = 0;
            mse.exceptionInfo = "";

            MobileDispatcher.dbinsert(mse.toStringSendData(), "nest_socket", mse, 3);
        }
    }

    /**
     * Parameter order differs from sendData: here the byte total comes before this write's
     * duration.
     */
    public void sendException(Exception e, long sendStartTimeMilli, long sendDataNum, long sendDataTotalNum, float sendDataTimeMilli, float sendDataTotalTimeMilli) {
        if(MobileDispatcher.mServerConfig!=null&&MobileDispatcher.mServerConfig.isOpenSocket) {
            mse.sendDataNum = sendDataNum;
            mse.sendDataTimeMilli = sendDataTimeMilli;
            mse.sendStartTimeMilli = sendStartTimeMilli;
            mse.sendDataTotalNum = sendDataTotalNum;
            mse.sendDataTotalTimeMilli = sendDataTotalTimeMilli;
            mse.socketStatus = "2";
            // Unlike sendData, errorCode and exceptionInfo are not reset here; the event and the
            // exception are handed to NIOSocketInjector.socketErrorEnum.
            NIOSocketInjector.socketErrorEnum(mse, e);

            MobileDispatcher.dbinsert(mse.toStringSendData(), "nest_socket", mse, 3);
        }
    }
}
