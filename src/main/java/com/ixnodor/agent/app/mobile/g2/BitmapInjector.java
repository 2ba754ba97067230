/*
 * Times Android BitmapFactory decodes and records each one as an image event. Every public static
 * method takes the arguments of one BitmapFactory overload plus a url and a parentSpanID, then
 * checks CWUtil.isCollect(11). When that check is false, the method just returns the plain decode.
 * Otherwise it reads IxnodorTimer before and after the decode and passes the start time, elapsed
 * milliseconds, url, parentSpanID and the event type to MobileDispatcher.insertCommonEvent. It
 * then returns the decoded bitmap unchanged.
 */
package com.ixnodor.agent.app.mobile.g2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.TypedValue;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.FileDescriptor;
import java.io.InputStream;

/**
 * Extending BitmapFactory lets the nested Options type be named here without qualification; all
 * actual decoding is still delegated to BitmapFactory's static methods.
 */
public class BitmapInjector extends BitmapFactory  {

    /**
     * Event type string passed to insertCommonEvent by every overload below.
     */
    private static final String eventType = "image";

    public static Bitmap decodeByteArray(byte[] data, int offset, int length, String url, String parentSpanID) {
        // The collection check runs on each call, so a change in CWUtil.isCollect(11) takes effect
        // from the next decode; when it is false nothing is timed or recorded.
        if (!CWUtil.isCollect(11))
            return BitmapFactory.decodeByteArray(data, offset, length);
        long beginTime = IxnodorTimer.getIxnodorTimeMilli();
        // The event is recorded after the decode returns, even when BitmapFactory returns null for
        // data it cannot decode; if the decode throws, no event is recorded because there is no
        // try/finally.
        Bitmap ret = BitmapFactory.decodeByteArray(data, offset, length);
        long endTime = IxnodorTimer.getIxnodorTimeMilli();
        // Duration is end minus start in IxnodorTimer milliseconds, e.g. a begin of 1000 and an
        // end of 1042 record a 42 ms event starting at 1000.
        MobileDispatcher.insertCommonEvent(beginTime, endTime - beginTime, url, parentSpanID, eventType);
        return ret;
    }

    /**
     * opts is passed through untouched, so a bounds-only decode (inJustDecodeBounds), which
     * returns null, is still timed and recorded like a full decode.
     */
    public static Bitmap decodeByteArray(byte[] data, int offset, int length, Options opts, String url, String parentSpanID) {
        if (!CWUtil.isCollect(11))
            return BitmapFactory.decodeByteArray(data, offset, length, opts);
        long beginTime = IxnodorTimer.getIxnodorTimeMilli();
        Bitmap ret = BitmapFactory.decodeByteArray(data, offset, length, opts);
        long endTime = IxnodorTimer.getIxnodorTimeMilli();
        MobileDispatcher.insertCommonEvent(beginTime, endTime - beginTime, url, parentSpanID, eventType);
        return ret;
    }

    /**
     * Reading the file happens inside BitmapFactory.decodeFile, so disk time is part of the
     * recorded duration.
     */
    public static Bitmap decodeFile(String pathName, String url, String parentSpanID) {
        if (!CWUtil.isCollect(11))
            return BitmapFactory.decodeFile(pathName);
        long beginTime = IxnodorTimer.getIxnodorTimeMilli();
        Bitmap ret = BitmapFactory.decodeFile(pathName);
        long endTime = IxnodorTimer.getIxnodorTimeMilli();
        MobileDispatcher.insertCommonEvent(beginTime, endTime - beginTime, url, parentSpanID, eventType);
        return ret;
    }

    public static Bitmap decodeFile(String pathName, Options opts, String url, String parentSpanID) {
        if (!CWUtil.isCollect(11))
            return BitmapFactory.decodeFile(pathName, opts);
        long beginTime = IxnodorTimer.getIxnodorTimeMilli();
        Bitmap ret = BitmapFactory.decodeFile(pathName, opts);
        long endTime = IxnodorTimer.getIxnodorTimeMilli();
        MobileDispatcher.insertCommonEvent(beginTime, endTime - beginTime, url, parentSpanID, eventType);
        return ret;
    }

    public static Bitmap decodeFileDescriptor(FileDescriptor fd, String url, String parentSpanID) {
        if (!CWUtil.isCollect(11))
            return BitmapFactory.decodeFileDescriptor(fd);
        long beginTime = IxnodorTimer.getIxnodorTimeMilli();
        Bitmap ret = BitmapFactory.decodeFileDescriptor(fd);
        long endTime = IxnodorTimer.getIxnodorTimeMilli();
        MobileDispatcher.insertCommonEvent(beginTime, endTime - beginTime, url, parentSpanID, eventType);
        return ret;
    }

    /**
     * outPadding is filled by BitmapFactory as usual; this wrapper neither reads nor resets it.
     */
    public static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, Options opts, String url, String parentSpanID) {
        if (!CWUtil.isCollect(11))
            return BitmapFactory.decodeFileDescriptor(fd, outPadding, opts);
        long beginTime = IxnodorTimer.getIxnodorTimeMilli();
        Bitmap ret = BitmapFactory.decodeFileDescriptor(fd, outPadding, opts);
        long endTime = IxnodorTimer.getIxnodorTimeMilli();
        MobileDispatcher.insertCommonEvent(beginTime, endTime - beginTime, url, parentSpanID, eventType);
        return ret;
    }

    /**
     * The resource id is not recorded; only the caller-supplied url and parentSpanID identify the
     * event.
     */
    public static Bitmap decodeResource(Resources res, int id, String url, String parentSpanID) {
        if (!CWUtil.isCollect(11))
            return BitmapFactory.decodeResource(res, id);
        long beginTime = IxnodorTimer.getIxnodorTimeMilli();
        Bitmap ret = BitmapFactory.decodeResource(res, id);
        long endTime = IxnodorTimer.getIxnodorTimeMilli();
        MobileDispatcher.insertCommonEvent(beginTime, endTime - beginTime, url, parentSpanID, eventType);
        return ret;
    }

    public static Bitmap decodeResource(Resources res, int id, Options opts, String url, String parentSpanID) {
        if (!CWUtil.isCollect(11))
            return BitmapFactory.decodeResource(res, id, opts);
        long beginTime = IxnodorTimer.getIxnodorTimeMilli();
        Bitmap ret = BitmapFactory.decodeResource(res, id, opts);
        long endTime = IxnodorTimer.getIxnodorTimeMilli();
        MobileDispatcher.insertCommonEvent(beginTime, endTime - beginTime, url, parentSpanID, eventType);
        return ret;
    }

    /**
     * This wrapper does not close is; the caller keeps ownership of the stream.
     */
    public static Bitmap decodeResourceStream(Resources res, TypedValue value, InputStream is, Rect pad, Options opts, String url, String parentSpanID) {
        if (!CWUtil.isCollect(11))
            return BitmapFactory.decodeResourceStream(res, value, is, pad, opts);
        long beginTime = IxnodorTimer.getIxnodorTimeMilli();
        Bitmap ret = BitmapFactory.decodeResourceStream(res, value, is, pad, opts);
        long endTime = IxnodorTimer.getIxnodorTimeMilli();
        MobileDispatcher.insertCommonEvent(beginTime, endTime - beginTime, url, parentSpanID, eventType);
        return ret;
    }

    /**
     * Stream decodes include the time spent reading from is, so a slow source shows up as a longer
     * image event.
     */
    public static Bitmap decodeStream(InputStream is, String url, String parentSpanID) {
        if (!CWUtil.isCollect(11))
            return BitmapFactory.decodeStream(is);
        long beginTime = IxnodorTimer.getIxnodorTimeMilli();
        Bitmap ret = BitmapFactory.decodeStream(is);
        long endTime = IxnodorTimer.getIxnodorTimeMilli();
        MobileDispatcher.insertCommonEvent(beginTime, endTime - beginTime, url, parentSpanID, eventType);
        return ret;
    }

    public static Bitmap decodeStream(InputStream is, Rect outPadding, Options opts, String url, String parentSpanID) {
        if (!CWUtil.isCollect(11))
            return BitmapFactory.decodeStream(is, outPadding, opts);
        long beginTime = IxnodorTimer.getIxnodorTimeMilli();
        Bitmap ret = BitmapFactory.decodeStream(is, outPadding, opts);
        long endTime = IxnodorTimer.getIxnodorTimeMilli();
        MobileDispatcher.insertCommonEvent(beginTime, endTime - beginTime, url, parentSpanID, eventType);
        return ret;
    }
}
