/*
 * Wraps a socket's InputStream, times each bulk read and reports it as a receive event. Both array
 * reads measure the call with System.nanoTime and add the bytes and milliseconds to per-stream
 * running totals. They then pass these to receData, or on IOException to receException before
 * rethrowing. Both reporters fill the one MSocketEvent built in the constructor, mark it status
 * "3" and insert it through MobileDispatcher.dbinsert only while mServerConfig is set and
 * isOpenSocket is true. The totals keep growing even while reporting is off.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MSocketEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.IOException;
import java.io.InputStream;

public class IxnodorInputStream extends InputStream {


    /**
     * Wrapped stream; every read and close is delegated to it.
     */
    public InputStream is;

     public String socketid = "";
    private String cIp = "";
    private String sIp = "";
    private int sPort = 0;
    private MSocketEvent mse;

    /**
     * Bytes received across all recorded reads on this stream; failed reads never add to it.
     */
    private long receDataTotalNum = 0;

    /**
     * Milliseconds spent in array reads, summed from successful and failed reads alike; e.g. reads
     * taking 2.5 ms and 1.0 ms leave 3.5.
     */
    private float receDataTotalTime = 0;

    public IxnodorInputStream(InputStream is, String socketid, String cIp, String sIp, int sPort) {
        this.is = is;
        this.socketid = socketid;
        this.cIp = cIp;
        this.sIp = sIp;
        this.sPort = sPort;

        // One event object per stream carries the socket identity set here; each report overwrites
        // its per-read fields before inserting it.
        this.mse = new MSocketEvent();
        mse.sockID = socketid;
        mse.clientIP = this.cIp;
        mse.serverIP = this.sIp;
        mse.serverPort = this.sPort;
    }

    @Override
    public int read(byte[] byteArray) throws IOException {
        int count = 0;
        // The IxnodorTimer value is reported as the read's start time, while the nanoTime pair
        // gives its duration.
        long recStartTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        long startNano = System.nanoTime();
        try {
            count = is.read(byteArray);
            // Only positive counts are recorded, so end of stream (-1) adds nothing to the total.
            if (count > 0) {
                CLog.i("[IXNODOR]", "Socket Read Data Count : " + count + "B");
                long endNano = System.nanoTime();
                receDataTotalNum += count;
                long receDataNum = count;
                float receDataTimeMilli = SocketInjector.countDurationNanoToMilli(startNano, endNano);
                receDataTotalTime += receDataTimeMilli;
                receData(recStartTimeMilli, receDataNum, receDataTimeMilli, receDataTotalNum, receDataTotalTime);
            }
        } catch (IOException ioe) {
            // A failed read is reported only for a non-empty array, with 0 bytes received, unlike
            // the three-argument read, which reports the requested byteCount.
            if (byteArray != null && byteArray.length > 0) {
                long endNano = System.nanoTime();
                long receDataNum = 0;
                float receDataTimeMilli = SocketInjector.countDurationNanoToMilli(startNano, endNano);
                receDataTotalTime += receDataTimeMilli;
                receException(ioe, recStartTimeMilli, receDataNum, receDataTotalNum, receDataTimeMilli, receDataTotalTime);
            }
            throw ioe;
        }
        return count;
    }

    @Override
    public int read(byte[] byteArray, int offset, int byteCount) throws IOException {
        int count = 0;
        long recStartTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
        long startNano = System.nanoTime();
        try {
            count = is.read(byteArray, offset, byteCount);
            if (count > 0) {
                CLog.i("[IXNODOR]", "Socket Read Data Count : " + count + "B");
                long endNano = System.nanoTime();
                receDataTotalNum += count;
                long receDataNum = count;
                float receDataTimeMilli = SocketInjector.countDurationNanoToMilli(startNano, endNano);
                receDataTotalTime += receDataTimeMilli;
                receData(recStartTimeMilli, receDataNum, receDataTimeMilli, receDataTotalNum, receDataTotalTime);
            }
        } catch (IOException ioe) {
            long endNano = System.nanoTime();
            float receDataTimeMilli = SocketInjector.countDurationNanoToMilli(startNano, endNano);
            receDataTotalTime += receDataTimeMilli;
            // Passes the requested byteCount, not the bytes actually read, as this read's count;
            // the running byte total is left unchanged.
            receException(ioe, recStartTimeMilli, byteCount, receDataTotalNum, receDataTimeMilli, receDataTotalTime);
            throw ioe;
        }
        return count;
    }

    public void receData(long recStartTimeMilli, long recDataNum, float recDataTimeMilli, long recDataTotalNum, float recDataTotalTimeMilli) {
        // MobileDispatcher.mServerConfig is read on every call, so switching isOpenSocket applies
        // from the next read.
        if(MobileDispatcher.mServerConfig!=null&&MobileDispatcher.mServerConfig.isOpenSocket) {
            mse.recDataNum = recDataNum;
            mse.recDataTimeMilli = recDataTimeMilli;
            mse.recDataTotalNum = recDataTotalNum;
            mse.recDataTotalTimeMilli = recDataTotalTimeMilli;
            mse.recStartTimeMilli = recStartTimeMilli;
            mse.socketStatus = "3";
            mse.errorCode = 0;
            mse.exceptionInfo = "";

            MobileDispatcher.dbinsert(mse.toStringReceData(), "nest_socket", mse, 2);
        }
    }

    /**
     * Parameter order differs from receData: here the byte total comes before the read's duration,
     * so callers must follow this order.
     */
    public void receException(Exception e, long recStartTimeMilli, long recDataNum, long recDataTotalNum, float recDataTimeMilli, float recDataTotalTimeMilli) {
        if(MobileDispatcher.mServerConfig!=null&&MobileDispatcher.mServerConfig.isOpenSocket) {
            mse.recDataNum = recDataNum;
            mse.recDataTimeMilli = recDataTimeMilli;
            mse.recDataTotalNum = recDataTotalNum;
            mse.recDataTotalTimeMilli = recDataTotalTimeMilli;
            mse.recStartTimeMilli = recStartTimeMilli;
            mse.socketStatus = "3";
            // Unlike receData, errorCode and exceptionInfo are not reset here; the event and the
            // exception are handed to NIOSocketInjector.socketErrorEnum.
            NIOSocketInjector.socketErrorEnum(mse, e);

            MobileDispatcher.dbinsert(mse.toStringReceData(), "nest_socket", mse, 2);
        }
    }

    // Single-byte reads are forwarded to the wrapped stream but not recorded.
    @Override
    public int read() throws IOException {
        return is.read();
    }

    @Override
    public void close() throws IOException {
        is.close();
    }
}
