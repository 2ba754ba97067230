/*
 * Defines events.db with two tables, events and clickevents, which have the same four columns.
 * SQLiteOpenHelper calls onCreate when the file is first created and onUpgrade when the stored
 * version is lower than DATABASE_VERSION. The upgrade drops both tables and recreates them,
 * discarding every pending event. EventsDatasource reads columns by position, so the column order
 * here must stay _id, event, type, timestamp.
 */
package com.ixnodor.agent.app.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixnodor.agent.app.log.CLog;

/**
 * 数据库事件存储类
 * */
public class MySQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_events = "events";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_event = "event";
	public static final String COLUMN_type = "type";
	public static final String COLUMN_timestamp = "timestamp";

	private static final String DATABASE_NAME = "events.db";
	/**
	 * Raising this number makes existing installs run onUpgrade and lose all stored rows.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation sql statement
	public static final String DATABASE_CREATE = "create table "
			+ TABLE_events
			+ "("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_event
			+ " text not null,"
			+ COLUMN_type
			+ " text not null,"
			+ COLUMN_timestamp
			+ " long not null);";

	/**
	 * Uses the same column layout as events, so one cursorToEvent reads both tables.
	 */
	public static final String TABLE_ClickEvents = "clickevents";
	public static final String DATABASE_CLICKEVENT_CREATE = "create table "
			+ TABLE_ClickEvents
			+ "("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_event
			+ " text not null,"
			+ COLUMN_type
			+ " text not null,"
			+ COLUMN_timestamp
			+ " long not null);";
	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Both tables are created together; onUpgrade also recreates them here.
		database.execSQL(DATABASE_CREATE);
		database.execSQL(DATABASE_CLICKEVENT_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		CLog.w("[IXNODOR]",
				"[IXNODOR]"+" "
						+ MySQLiteHelper.class.getName()
						+ ": Upgrading database from version " + oldVersion
						+ " to " + newVersion
						+ ", which will destroy all old data");
		// IF EXISTS lets the drop succeed even when a table was never created.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_events);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ClickEvents);
		onCreate(db);
	}

}
