/*
 * Times Android SQLiteDatabase calls made through static wrappers and reports each timing to
 * MobileDispatcher. Every public wrapper takes the database as its first argument and checks
 * CWUtil.isCollect(11). If that returns false, it calls the same SQLiteDatabase method directly.
 * Otherwise it records a start time, makes the call and hands the start time and operation name to
 * insertDBEvent, which computes the duration and sends a "db" event. A separate per-thread path
 * keeps entry times in a static map keyed by thread id. enterSQLiteOperation stores an entry and
 * exitSQLiteOperation consumes it to build and dispatch an MInteractionEvent.
 */
package com.ixnodor.agent.app.mobile.g2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;

import com.ixnodor.agent.app.mobile.events.MInteractionEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.HashMap;
import java.util.Map;

public final class SQLiteDatabaseInjector {
    /**
     * Maps a thread id to its entry time in milliseconds, with at most one pending entry per
     * thread. A second enter on the same thread overwrites the first before any exit reads it.
     */
    private static Map<Long, Long> enterSQLiteTime = new HashMap<>();
    /**
     * Event type written into each MInteractionEvent that exitSQLiteOperation builds.
     */
    private static final String eventType = "db";

    /**
     * The thread id and timestamp are read before the lock is taken. The stored time is therefore
     * when this method ran, not when the lock was obtained.
     */
    private static void enterSQLiteOperation() {
        Thread currentThread = Thread.currentThread();
        long threadID = currentThread.getId();
        long enterTime = IxnodorTimer.getIxnodorTimeMilli();
        synchronized (SQLiteDatabaseInjector.class) {
            enterSQLiteTime.put(threadID, enterTime);
        }
    }

    /**
     * Pairs with an earlier enterSQLiteOperation on the current thread. The duration is the
     * current time minus the stored entry time; for example, entry at 5000 and exit at 5030 gives
     * durationTimeMilli 30. With no stored entry, the method returns without dispatching anything.
     */
    private static void exitSQLiteOperation(String className, String methodName) {
        // Any Exception raised while building or dispatching the event is caught and discarded, so
        // it does not reach the caller.
        try {
            synchronized (AsyncTaskInjector.class) {
                Thread currentThread = Thread.currentThread();
                if (!enterSQLiteTime.containsKey(currentThread.getId())) {
                    return;
                }
                Long startTimeMilli = enterSQLiteTime.get(currentThread.getId());
                if (startTimeMilli == null) {
                    return;
                }
                MInteractionEvent mue=new MInteractionEvent();
                mue.startTimeMilli = startTimeMilli;
                mue.durationTimeMilli = IxnodorTimer.getIxnodorTimeMilli() - mue.startTimeMilli;
                mue.threadType = currentThread.getId() == 1;
                mue.threadID = currentThread.getId();
                mue.threadName = currentThread.getName();
                mue.className = className;
                mue.methodName = methodName;
                mue.eventType = eventType;
                // The entry is removed before dispatch. A repeated exit without a new enter on
                // this thread then finds nothing and reports nothing.
                enterSQLiteTime.remove(currentThread.getId());
                MobileDispatcher.dbinsert(mue.toString(),"nest_interactive",mue,0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * When collection is off, the wrapper adds only the isCollect check. When it is on, the timed
     * span starts just before the database call and ends inside insertDBEvent after the call
     * returns. Later reads from the returned cursor are not included.
     */
    public static Cursor query(SQLiteDatabase db, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        if (!CWUtil.isCollect(11)){
            return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
                long start= IxnodorTimer.getIxnodorTimeMilli();
                // As in every wrapper here, if the database call throws, insertDBEvent is skipped
                // and the exception propagates unchanged. Failed operations therefore produce no
                // event.
                Cursor cursor=db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
                insertDBEvent(start,"query");
                return cursor;

    }

    /**
     * Same timing as the plain query, with the CancellationSignal forwarded. A query that ends in
     * an exception, including one raised on cancellation, leaves no event.
     */
    public static Cursor query(SQLiteDatabase db, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit, CancellationSignal cancellationSignal) {
        if (!CWUtil.isCollect(11)){
            return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        Cursor cursor= db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);
        insertDBEvent(start,"query");
        return cursor;
    }

    /**
     * Reported under the name "query" like the other query overloads. Events do not show which
     * overload or which arguments were used.
     */
    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        if (!CWUtil.isCollect(11)){
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        Cursor cursor= db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        insertDBEvent(start,"query");
        return cursor;
    }

    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        if (!CWUtil.isCollect(11)){
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        Cursor cursor= db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        insertDBEvent(start,"query");
        return cursor;
    }

    /**
     * Reported as "queryWithFactory", separately from "query". The CursorFactory is passed to the
     * database call unchanged.
     */
    public static Cursor queryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        if (!CWUtil.isCollect(11)){
            return db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        Cursor cursor=db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        insertDBEvent(start,"queryWithFactory");
        return cursor;
    }

    public static Cursor queryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit, CancellationSignal cancellationSignal) {
        if (!CWUtil.isCollect(11)){
            return db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        Cursor cursor=db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);
        insertDBEvent(start,"queryWithFactory");
        return cursor;
    }

    /**
     * The event carries neither the SQL text nor its arguments, only the timing and the name
     * "rawQuery".
     */
    public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
        if (!CWUtil.isCollect(11)){
            return db.rawQuery(sql, selectionArgs);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        Cursor cursor=db.rawQuery(sql, selectionArgs);
        insertDBEvent(start,"rawQuery");
        return cursor;
    }

    public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs, CancellationSignal cancellationSignal) {
        if (!CWUtil.isCollect(11)){
            return db.rawQuery(sql, selectionArgs, cancellationSignal);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        Cursor cursor=db.rawQuery(sql, selectionArgs, cancellationSignal);
        insertDBEvent(start,"rawQuery");
        return cursor;
    }

    /**
     * The CursorFactory and editTable arguments are forwarded untouched, and the event name is
     * "rawQueryWithFactory".
     */
    public static Cursor rawQueryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory, String sql, String[] selectionArgs, String editTable) {
        if (!CWUtil.isCollect(11)){
            return db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        Cursor cursor=db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable);
        insertDBEvent(start,"rawQueryWithFactory");
        return cursor;
    }

    public static Cursor rawQueryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory, String sql, String[] selectionArgs, String editTable, CancellationSignal cancellationSignal) {
        if (!CWUtil.isCollect(11)){
            return db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable, cancellationSignal);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        Cursor cursor=db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable, cancellationSignal);
        insertDBEvent(start,"rawQueryWithFactory");
        return cursor;
    }

    /**
     * The row id from db.insert is returned unchanged. An insert that signals failure by returning
     * -1 instead of throwing is still timed and reported like a success.
     */
    public static long insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        if (!CWUtil.isCollect(11)){
            return db.insert(table, nullColumnHack, values);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        long result=db.insert(table, nullColumnHack, values);
        insertDBEvent(start,"insert");
        return result;
    }

    /**
     * insertOrThrow signals failure by throwing SQLException, which bypasses insertDBEvent. Only
     * inserts that return produce an event.
     */
    public static long insertOrThrow(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) throws SQLException {
        if (!CWUtil.isCollect(11)){
            return db.insertOrThrow(table, nullColumnHack, values);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        long result=db.insertOrThrow(table, nullColumnHack, values);
        insertDBEvent(start,"insertOrThrow");
        return result;
    }

    /**
     * The conflictAlgorithm value is forwarded as given and does not appear in the event.
     */
    public static long insertWithOnConflict(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        if (!CWUtil.isCollect(11)){
            return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        long result=db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        insertDBEvent(start,"insertWithOnConflict");
        return result;
    }

    /**
     * replace and replaceOrThrow follow the same split as insert and insertOrThrow. The throwing
     * variant reports only when the call returns normally.
     */
    public static long replace(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        if (!CWUtil.isCollect(11)){
            return db.replace(table, nullColumnHack, values);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        long result=db.replace(table, nullColumnHack, values);
        insertDBEvent(start,"replace");
        return result;
    }

    public static long replaceOrThrow(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) throws SQLException {
        if (!CWUtil.isCollect(11)){
            return db.replaceOrThrow(table, nullColumnHack, values);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        long result=db.replaceOrThrow(table, nullColumnHack, values);
        insertDBEvent(start,"replaceOrThrow");
        return result;
    }

    /**
     * The affected-row count is returned unchanged. A delete that matches zero rows still produces
     * an event.
     */
    public static int delete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
        if (!CWUtil.isCollect(11)){
            return db.delete(table, whereClause, whereArgs);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        int result=db.delete(table, whereClause, whereArgs);
        insertDBEvent(start,"delete");
        return result;
    }

    public static int update(SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (!CWUtil.isCollect(11)){
            return db.update(table, values, whereClause, whereArgs);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        int result=db.update(table, values, whereClause, whereArgs);
        insertDBEvent(start,"update");
        return result;
    }

    public static int updateWithOnConflict(SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) {
        if (!CWUtil.isCollect(11)){
            return db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        int result=db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        insertDBEvent(start,"updateWithOnConflict");
        return result;
    }

    /**
     * execSQL returns nothing, so the direct path must return explicitly after its call. Without
     * that return, the statement would run a second time in the timed path.
     */
    public static void execSQL(SQLiteDatabase db, String sql) throws SQLException {
        if (!CWUtil.isCollect(11)){
            db.execSQL(sql);
            return;
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        db.execSQL(sql);
        insertDBEvent(start,"execSQL");
    }

    /**
     * Both execSQL overloads report under the same name, "execSQL", so bound and unbound
     * statements cannot be told apart.
     */
    public static void execSQL(SQLiteDatabase db, String sql, Object[] bindArgs) throws SQLException {
        if (!CWUtil.isCollect(11)){
            db.execSQL(sql,bindArgs);
            return;
        }
        long start= IxnodorTimer.getIxnodorTimeMilli();
        db.execSQL(sql,bindArgs);
        insertDBEvent(start,"execSQL");
    }

    // Reports a database operation to the MobileDispatcher
    public static void insertDBEvent(long start, String name){
        // For example, start 1000 and end 1012 give a duration of 12, reported with the fixed
        // class name "android.database.sqlite.SQLiteDatabase", the operation name and event type
        // "db". An exception from the timer or dispatcher is printed and not rethrown, so the
        // wrapper still returns the database result.
        try{
            long end= IxnodorTimer.getIxnodorTimeMilli();
            MobileDispatcher.insertCommonEvent(start,end-start, "android.database.sqlite.SQLiteDatabase", name, "db");
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }
}
