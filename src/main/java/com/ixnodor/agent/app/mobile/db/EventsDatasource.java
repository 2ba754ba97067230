/*
 * Keeps events that wait to be sent in two SQLite tables, events and clickevents, which
 * MySQLiteHelper creates. Crash and ANR events (type thread_breakdowns or nest_anr) are not
 * written to the database straight away. They are saved in IxnodorSharedPreferences under a
 * generated key, and that key is appended to a "||"-joined index. The next regular insert flushes
 * every indexed entry into the events table, and each row that goes in removes its key from the
 * index. Regular events are written by a shared three-thread pool. open() must run first: if it
 * fails, database stays null, deletes return -1 and reads return empty results.
 */
package com.ixnodor.agent.app.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.EventsHolder;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 待发送事件存储类
 * */
public class EventsDatasource {
	public static final String TAG = "EventsDatasource";
	//线程池，用于将事件插入DB
	private static ExecutorService es = Executors.newFixedThreadPool(3);

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The order _id, event, type, timestamp is what cursorToEvent reads by index 0 to 3.
	 */
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID,
			MySQLiteHelper.COLUMN_event, MySQLiteHelper.COLUMN_type,MySQLiteHelper.COLUMN_timestamp };
	/**
	 * The value looks like "||keyA||keyB": each key is preceded by "||", so splitting gives an
	 * empty first element.
	 */
	private static final String CRASH_ANR_KEY = "Ixnodor_Crash_ANR_Key_Array";//存放文件中记录所有崩溃/anr事件key的key
	/**
	 * Fetched lazily in insert; insert_ and insertCrash_ANR use it and are only reached after
	 * insert has set it.
	 */
	private IxnodorSharedPreferences mCrash_ANRShared = null;

	/**
	 * 初始化 DB
	 * @param context 上下文信息
	 * */
	public EventsDatasource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * 打开数据库
	 * */
	public void open() {
		try {
			// May create or upgrade the schema through MySQLiteHelper.onCreate or onUpgrade.
			database = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			// A null database makes insert_ return null and every delete method return -1.
			database = null;
		}

	}

	/**
	 *关闭数据库
	 * */
	public void close() {
		// The database field is not cleared, so open() must be called again before further use.
		dbHelper.close();
	}

	/**
	 *向DB插入新事件
	 * @param event 事件
	 * @param type 事件类型
	 * @param timestamp 时间戳
	 * */
	public synchronized void insert(final String event, final String type, final long timestamp) {
		try {
			if (mCrash_ANRShared == null) {
				mCrash_ANRShared = IxnodorSharedPreferences.getInstance();
			}
			// Exact match only; a null type throws and is caught below.
			if (type.equals("thread_breakdowns") || type.equals("nest_anr")) {//发生崩溃或anr
				//以type加时间作为key值来写文件
				String keyS = type + "_" + (System.currentTimeMillis() + System.nanoTime());
				// The key joins the index only when the event itself was committed, so the index
				// never names an entry that failed to save.
				if (keyS != null && !keyS.equals("") && mCrash_ANRShared.putString(keyS, event)) {
					String crash_anr_keys = mCrash_ANRShared.getString(CRASH_ANR_KEY);
					StringBuffer sbff = new StringBuffer();
					if (crash_anr_keys == null || crash_anr_keys.equals("")) {
						// First key: the index becomes "||nest_anr_X"; a second call turns it into
						// "||nest_anr_X||thread_breakdowns_Y".
						sbff.append("||" + keyS);//每一个key值在记录中的分割符是||
					} else {
						sbff.append(crash_anr_keys + "||");//使用||对key值进行拼接，多个key值之间使用||分割
						sbff.append(keyS);
					}
					mCrash_ANRShared.putString(CRASH_ANR_KEY, sbff.toString());//将最新的key值拼接记录保存到文件
				}
			} else {//其余类型事件，记录到db
				// Runs on the caller's thread before the new event is queued, so flushed crash and
				// ANR rows get smaller _id values than this event.
				insertCrash_ANR();//先将文件中暂存的崩溃/anr事件写入DB(写入成功后，对应的key值将从文件删除)
				// The write is asynchronous: insert returns before the row exists, and a null
				// database drops the event silently.
				es.execute(new Runnable() {
					@Override
					public void run() {
						insert_(event, type, timestamp);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			// Errors are caught as well, so recording an event never throws to the caller.
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one row, reads it back by its new id and returns it, or returns null on failure.
	 * When type is a stored crash or ANR key, the key is reduced to its bare type for the row.
	 * Once the row is in, the preferences entry is deleted and the index is rebuilt without it.
	 */
	private MEvent insert_(String event, String type,long timestamp) {
		try {
			if (null == database) {
				return null;
			}
			boolean flag = false;
			String key = null;
			// nest_anr is tested first, so a key containing both names is stored as nest_anr.
			if (type.contains("nest_anr")) {
				flag = true;
				key = type;
				type = "nest_anr";
			} else if (type.contains("thread_breakdowns")) {
				flag = true;
				key = type;
				type = "thread_breakdowns";
			}

			ContentValues values = new ContentValues();
			values.put(MySQLiteHelper.COLUMN_event, event);
			values.put(MySQLiteHelper.COLUMN_type, type);
			values.put(MySQLiteHelper.COLUMN_timestamp, timestamp);

			// A failed insert returns -1. The query then finds no row, reading the empty cursor
			// throws, and the catch returns null, so the preferences entry stays for the next
			// flush.
			long insertId = database.insert(MySQLiteHelper.TABLE_events, null,
					values);
			Cursor cursor = database.query(MySQLiteHelper.TABLE_events,
					allColumns, MySQLiteHelper.COLUMN_ID + " = " + insertId,
					null, null, null, null);

			MEvent newEvent;
			try {
				cursor.moveToFirst();
				newEvent = cursorToEvent(cursor);
			} finally {
				cursor.close();
			}
			if (flag && newEvent != null) {
				// Confirms that the stored row carries the normalised type before the cached copy
				// is discarded.
				if (newEvent.getType().equals(type)) {
					//当前事件类型为anr或崩溃事件，已经成功插入数据库
					if (mCrash_ANRShared.removeKey(key)) {//删除文件中当前key对应的事件
						CLog.d(TAG, "~~insert_ remove crash_anr = " + key);
						String src_anr_keys = mCrash_ANRShared.getString(CRASH_ANR_KEY);
						String[] keys = src_anr_keys.split("\\|\\|");//对所有的key值进行分割
						StringBuffer sbff = new StringBuffer();
						for (int i = 0; i < keys.length; i++) {
							// Skips the empty leading element and the flushed key. Every kept key
							// is re-prefixed with "||", so the format is unchanged. Removing the
							// last key leaves "", which insertCrash_ANR then skips.
							if (keys[i] != null && !keys[i].equals("") && !key.equals(keys[i])) {
								sbff.append("||" + keys[i]);//使用||对保存剩余的key重新进行拼接
							}
						}
						mCrash_ANRShared.putString(CRASH_ANR_KEY, sbff.toString());//将拼接好的key重新写入到文件
					}
				}
			}
			return newEvent;
		} catch(Exception e ) {
			e.printStackTrace();
		}
		return  null;
	}

	/**
	 * 点击事件入库
	 * @param event 要添加的click事件类型
	 * @param type 事件类型
	 * @param timestamp 时间戳
	 */
	public void clickInsert(String event,String type,long timestamp) {
		try {
			ContentValues values = new ContentValues();
			values.put(MySQLiteHelper.COLUMN_event, event);
			values.put(MySQLiteHelper.COLUMN_type, type);
			values.put(MySQLiteHelper.COLUMN_timestamp, timestamp);
			database.insert(MySQLiteHelper.TABLE_ClickEvents, null,values);
		} catch (Exception e){
			e.printStackTrace();
			CLog.i("[IXNODOR]", "clickInsert exception : "+e.toString());
		}

	}

	/**
	 * 从文件中取出key对应的事件保存在DB
	 */
	private void insertCrash_ANR() {
		String src_anr_keys = mCrash_ANRShared.getString(CRASH_ANR_KEY);
		if (src_anr_keys != null && !src_anr_keys.equals("")) {
			String event = null;
			String[] keys = src_anr_keys.split("\\|\\|");//对所有的key值进行分割
			for (int i = 0; i < keys.length; i++) {
				event = mCrash_ANRShared.getString(keys[i]);//根据key值从文件中获取对应的事件
				if (event != null) {
					// Passes the whole key as the type so insert_ can remove the matching
					// preferences entry.
					insert_(event, keys[i], getTime(keys[i],event));
				}
			}
		}
	}

	/**
	 * nest_anr events take their time from the JSON field "st" and thread_breakdowns events from
	 * "timestamp". Any other key, a missing field or unparsable JSON falls back to the current
	 * Ixnodor time.
	 */
	private long getTime(String key,String event) {

		try {
			// key 由事件类型加 "_" 与时间拼接而成
			if (key.startsWith("nest_anr")) {
				JSONObject jsonObject = new JSONObject(event);
				return jsonObject.optLong("st", IxnodorTimer.getIxnodorTimeMilli());
			} else if (key.startsWith("thread_breakdowns")) {
				JSONObject jsonObject = new JSONObject(event);
				return jsonObject.optLong("timestamp", IxnodorTimer.getIxnodorTimeMilli());
			}
		} catch (Exception e) {

		}

		return IxnodorTimer.getIxnodorTimeMilli();
	}

	/**根据事件ID删除数据,小于等于事件ID都会被删除
	 * @param type 事件类型
	 * @param id 事件ID
	 * @return
	 * 1 取得受影响的数据X的大小，X取值可能是 0,1, …，如果X是0，证明没有删除实际的数据意味着你的delete方法的参数whereClause条件有问题。
	 */
	public int deleteCommentsById(String type, long id) {
		// Deletes rows of one type with _id at most id. For example, type "x" and id 10 remove the
		// x rows with ids 1 to 10. The type is a bound argument and id is concatenated. Returns
		// the row count, or -1 with no database or on error.
		if (null == database) {
			return -1;
		}
		try {
			return database.delete(MySQLiteHelper.TABLE_events,
					MySQLiteHelper.COLUMN_type + "=? and "
							+ MySQLiteHelper.COLUMN_ID + "<=  " + id, new String[]{ String.valueOf(type) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**根据事件ID删除数据,小于等于事件ID都会被删除
	 * @param id 取得受影响的数据X的大小，X取值可能是 0,1, …，如果X是0，证明没有删除实际的数据意味着你的delete方法的参数whereClause条件有问题。
	 */
	public int deleteCommentsById(long id) {
		// Same ceiling on _id, but across all types.
		if (null == database) {
			return -1;
		}
		try {
			return database.delete(MySQLiteHelper.TABLE_events,
					MySQLiteHelper.COLUMN_ID + "<=  " + id, new String[]{});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**根据时间戳删除事件
	 * @param time 时间戳
	 * @return
	 * 1 取得受影响的数据X的大小，X取值可能是 0,1, …，如果X是0，证明没有删除实际的数据意味着你的delete方法的参数whereClause条件有问题。
	 */
	public int deleteCommentsByTime(long time) {
		// Strictly older: a row whose timestamp equals time is kept.
		if (null == database) {
			return -1;
		}
		try {
			return database.delete(MySQLiteHelper.TABLE_events,
					MySQLiteHelper.COLUMN_timestamp + " < " + time, new String[]{});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**根据时间戳删除事件
	 * @param time 时间戳
	 * @return
	 * 1 取得受影响的数据X的大小，X取值可能是 0,1, …，如果X是0，证明没有删除实际的数据意味着你的delete方法的参数whereClause条件有问题。
	 */
	public int deleteCommentsByTime(long time,String type) {
		// Removes old rows of every type except the one given, so that type is kept whatever its
		// age.
		if (null == database) {
			return -1;
		}
		try {
			return database.delete(MySQLiteHelper.TABLE_events,
					MySQLiteHelper.COLUMN_timestamp + " < " + time+" and "+MySQLiteHelper.COLUMN_type+" != ?", new String[]{ String.valueOf(type) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**根据事件类型删除事件
	 * @param type 事件类型
	 * @return
	 * 1 取得受影响的数据X的大小，X取值可能是 0,1, …，如果X是0，证明没有删除实际的数据意味着你的delete方法的参数whereClause条件有问题。
	 */
	public int deleteCommentsByType(String type) {
		// Removes every row of the type, whatever its id or age.
		if (null == database) {
			return -1;
		}
		try {
			return database.delete(MySQLiteHelper.TABLE_events,
					MySQLiteHelper.COLUMN_type + " = ?", new String[]{ String.valueOf(type) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**删除clickEvents的事件
	 * @param id 事件ID
	 * @return
	 * 1 取得受影响的数据X的大小，X取值可能是 0,1, …，如果X是0，证明没有删除实际的数据意味着你的delete方法的参数whereClause条件有问题。
	 */
	public int deleteClickCommentsById(long id) {
		// Same _id ceiling as deleteCommentsById, but on clickevents.
		if (null == database) {
			return -1;
		}
		try {
			return database.delete(MySQLiteHelper.TABLE_ClickEvents,
					MySQLiteHelper.COLUMN_ID + "<=  " + id, new String[]{});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**删除所有clickEvents事件
	 * @return
	 * 1 取得受影响的数据X的大小，X取值可能是 0,1, …，如果X是0，证明没有删除实际的数据意味着你的delete方法的参数whereClause条件有问题。
	 */
	public int deleteClickComments() {
		if (null == database) {
			return -1;
		}
		try {
			// A null where clause deletes every row in clickevents.
			return database.delete(MySQLiteHelper.TABLE_ClickEvents,null,new String[]{});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**根据获取事件的时间戳删除所有clickEvents事件
	 * @param time 时间戳
	 * @return
	 * 1 取得受影响的数据X的大小，X取值可能是 0,1, …，如果X是0，证明没有删除实际的数据意味着你的delete方法的参数whereClause条件有问题。
	 */
	public int deleteClickCommentsByTime(long time) {
		if (null == database) {
			return -1;
		}
		try {
			// Strictly older than time; equal timestamps stay.
			return database.delete(MySQLiteHelper.TABLE_ClickEvents,
					MySQLiteHelper.COLUMN_timestamp + " < " + time, new String[]{});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 根据事件类型获取与此类型相同的所有事件列表
	 * @param type 事件类型
	 * @return 事件列表
	 * */
	public List<MEvent> getEventsByType(String type) {
		// No ORDER BY, so the row order is left to SQLite. On any error, including a null
		// database, the rows collected so far are returned, which may be none.
		List<MEvent> list = new ArrayList<MEvent>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"select * from events where type=? ",
					new String[] { type });
			// Called after each successful query, before any row is read.
			EventsHolder.dropData();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				MEvent event = cursorToEvent(cursor);
				list.add(event);
				cursor.moveToNext();
			}
		} catch (Exception e) {
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 *按照取出数量取出事件
	 * @param mode 取出数量
	 * @return 事件列表
	 * */
	public List<MEvent> getEvents(int mode) {
		List<MEvent> list = new ArrayList<MEvent>();
		Cursor cursor = null;
		try {
			String sql;
			// mode becomes the LIMIT, and rows come oldest _id first. For example, mode 50 returns
			// ids in ascending order up to 50 rows. A negative LIMIT means no limit in SQLite.
			sql = "select * from events order by _id ASC limit " + mode;
			cursor = database.rawQuery(sql, null);
			EventsHolder.dropData();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				MEvent event = cursorToEvent(cursor);
				list.add(event);
				cursor.moveToNext();
			}
		} catch (Exception e) {

		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 *按照取出数量取出click事件
	 * @param mode 取出数量
	 * @return 事件列表
	 * */
	public List<MEvent> getClickEvents(int mode) {
		List<MEvent> list = new ArrayList<MEvent>();
		Cursor cursor = null;
		try {
			String sql;
			// Same batching as getEvents, on clickevents.
			sql = "select * from clickevents order by _id ASC limit " + mode;
			cursor = database.rawQuery(sql, null);
			EventsHolder.dropData();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				MEvent event = cursorToEvent(cursor);
				list.add(event);
				cursor.moveToNext();
			}
		} catch (Exception e) {

		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return list;
	}

	/**判断Events库中是否存在指定type的事件
	 * @param type 事件类型
	 * @return 状态
	 */
	public boolean hasCurrTypeEvent(String type) {
		Cursor cursor = null;
		int count = 0;
		try {
			String sql;
			sql = "select COUNT(_id) FROM events where type=? ";
			cursor = database.rawQuery(sql, new String[] { type });
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		// Returns false when the query fails as well as when no such rows exist.
		return count != 0;
	}
	/**
	 *统计Events的所有事件数量
	 * @return 事件数量
	 * */
	public int getEventsCount(){
		Cursor cursor = null;
		int count = 0;
		try {
			String sql;
			sql = "select COUNT(_id) FROM events";
			cursor = database.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				//统计事件条数
				count = cursor.getInt(0);
			}
		} catch (Exception e) {

		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		// 0 also covers a failed query or a null database.
		return count;
	}

	/**
	 *统计ClickEvents的所有事件数量
	 * @return 事件数量
	 * */
	public int getClickEventsCount(){
		Cursor cursor = null;
		int count = 0;
		try {
			String sql;
			sql = "select COUNT(_id) FROM clickevents";
			cursor = database.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {

		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		CLog.i("[IXNODOR]","getClickEventsCount : "+count);
		// 0 also covers a failed query or a null database.
		return count;
	}

	/**
	 * Reads by position, so it relies on the column order that allColumns and the table's select *
	 * both produce.
	 */
	private MEvent cursorToEvent(Cursor cursor) {
		MEvent event = new MEvent();
		event.set_id(cursor.getLong(0));
		event.setEvent(cursor.getString(1));
		event.setType(cursor.getString(2));
		event.setTimestamp(cursor.getLong(3));
		return event;
	}
}
