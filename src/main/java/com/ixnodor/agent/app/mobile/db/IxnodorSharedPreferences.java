/*
 * Lazily created singleton over a private SharedPreferences file, which EventsDatasource uses to
 * hold crash and ANR events and their key index until they reach the database. The file is opened
 * from MobileDispatcher.mAPPContext on the first getInstance call, so that context must be set by
 * then. Writes use commit, which saves synchronously and returns whether it succeeded. If the file
 * is missing, reads return null and writes return false.
 */
package com.ixnodor.agent.app.mobile.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

/**
 * 
 * 本地存储 <br/>
 */
public class IxnodorSharedPreferences {

	private static final String TAG = "IxnodorSharedPreferences";
	private static final String CRASH_ANR_SHARED = "Ixnodor_Crash_ANR";
	/**
	 * Static, so every caller shares the same file handle.
	 */
	private static SharedPreferences mSharedPreferences;
	private static IxnodorSharedPreferences mCWSharedPreferences;

	private IxnodorSharedPreferences() {
		if (null == mSharedPreferences) {
			mSharedPreferences = MobileDispatcher.mAPPContext
					.getSharedPreferences(CRASH_ANR_SHARED, Context.MODE_PRIVATE);
		}
	}

	/**
	 * The first call builds the instance; later calls return the same object.
	 */
	public static IxnodorSharedPreferences getInstance() {
		if (null == mCWSharedPreferences) {
			mCWSharedPreferences = new IxnodorSharedPreferences();
		}
		return mCWSharedPreferences;
	}

	/**
	 * 获取 SharedPreferences
	 * @return SharedPreferences
	 */
	public SharedPreferences getSharedPreferences() {
		return mSharedPreferences;
	}

	/**
	 *获取key 键所对应的数据
	 * @param key
	 * @return
	 */
	public String getString(String key) {
		String value = null;
		if (null != mSharedPreferences) {
			value = mSharedPreferences.getString(key, null);
		} else {
			CLog.d("[IXNODOR]", "mSharedPreferences is null.");
		}
		return value;
	}

	/**
	 * 存放离线缓存数据
	 * @param key
	 * @param value
	 * @return 是否保存成功
	 */
	public boolean putString(String key, String value) {
		if (null != mSharedPreferences) {
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putString(key, value);
			// Blocks until the write is saved; EventsDatasource adds a key to its index only when
			// this returns true.
			return mEditor.commit();
		} else {
			CLog.d("[IXNODOR]", "mSharedPreferences is null.");
			return false;
		}
	}

	/**
	 * 删除保存的key值对应的数据
	 * @param key
	 * @return 是否删除成功
	 */
	public boolean removeKey(String key) {
		if (null != mSharedPreferences) {
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.remove(key);
			// Returns true only when the removal was committed; insert_ rewrites the index only in
			// that case.
			return mEditor.commit();
		} else {
			CLog.d("[IXNODOR]", "mSharedPreferences is null.");
			return false;
		}
	}
}
