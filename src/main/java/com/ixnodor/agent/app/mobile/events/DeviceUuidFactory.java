/*
 * Resolves one device identifier per process and caches it, together with a label of its source,
 * in static fields. The constructor looks in SharedPreferences first, then in a text file on
 * external storage. Failing both, it derives an ID from the IMEI or the Android ID, and as a last
 * resort uses a random UUID. Whichever source wins, the pair is written back to both
 * SharedPreferences (as two keys) and the file (as one "uid&&val" string), so later runs find it
 * at an earlier step. getDeviceUuid and getDeviceValue only return the cached statics.
 */
package com.ixnodor.agent.app.mobile.events;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.UUID;

/**
 * 获取唯一ID：<br>
 * 首先读取SP，其次读取SD，最后通过系统级方式（IMEI或Android ID）生成，
 * 结果同时存入SP和SD。
 */
public class DeviceUuidFactory
{
    /**
     * Builds the system-derived ID. With READ_PHONE_STATE granted, it is a name-based UUID of the
     * IMEI; otherwise it is a name-based UUID of the Android ID plus the current millisecond and
     * nanosecond times. val becomes "imei" only in the first case and stays DEFAULT_VAL otherwise.
     */
    private UidInfo getUUID(Context context) {
    	// imei||null
    	String imei = null;
        TelephonyManager tm = null;
        try {
			boolean has_android_permission = PackageManager.PERMISSION_GRANTED == context
					.getPackageManager().checkPermission(
							Manifest.permission.READ_PHONE_STATE,
							context.getPackageName());
			if (has_android_permission) {
				tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				imei = tm.getDeviceId();
			}
		} catch (Exception e) {
			// Any failure here, such as a SecurityException, counts as having no IMEI, so the
			// Android ID path runs.
			imei = null;
		}

		String item = "imei";
		String val = DEFAULT_VAL;
		try {
			if (imei == null || imei.equals("")) {
				String androidId = Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				if (androidId == null) {
					androidId = "";
				} else {
					// Because the timestamps are part of the input, the UUID is not reproducible
					// from the Android ID alone. Only the saved SP and SD copies keep it stable
					// across runs.
					androidId = androidId + "_" + System.currentTimeMillis()+"_"+System.nanoTime();
				}
				imei = androidId;
				// Setting item to DEFAULT_VAL means val ends up "uuid" on both the Android ID path
				// and the random path.
				item = DEFAULT_VAL;
			}

			String uid;
			try {
				if (imei != null && !imei.equals("")) {
					uid = UUID.nameUUIDFromBytes(imei.getBytes("utf8")).toString();
					val = item;
				} else {
					// This branch is reached when the Android ID was null, which leaves imei
					// empty.
					uid = UUID.randomUUID().toString();
				}
			} catch (Exception e1) {
				uid = UUID.randomUUID().toString();
			}

			UidInfo uidInfo = new UidInfo();
			uidInfo.uid = uid;
			uidInfo.val = val;
			return uidInfo;
		} catch (Exception e) {
			return null;
		}
    }

     /**
     * 从SP中读取UID
     * @param context
     * @param prefs
     * @return SP中无则返回null
     */
    private UidInfo readUidFromSP(Context context, SharedPreferences prefs) {
    	// Both keys must be present. A single stored key counts as missing, so the constructor
    	// moves on to the SD file.
    	UidInfo uidInfo = new UidInfo();
    	try {
			String name = prefs.getString(PREFS_DEVICE_ID, null);
			String val = prefs.getString(PREFS_DEVICE_VALUE, null);
			if (name == null || val == null) {
				return null;
			}else{
				uidInfo.uid = name;
				uidInfo.val = val;
			}
            return uidInfo;
		} catch (Exception e) {
		}
		return null;
	}
    
    /**
     * 保存UID至SP
     * @param prefs
     * @param name
     * @return boolean
     */
    private boolean saveUidToSP(SharedPreferences prefs, String name, String val){
    	boolean success = false;
    	try {
    		SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_DEVICE_ID, name);
            editor.putString(PREFS_DEVICE_VALUE, val);
            // success reflects only that no exception was thrown; commit's own return value is
            // ignored.
            editor.commit();
            success = true;
		} catch (Exception e) {
		}
        return success;
    }
    
    /**
     * 从SD中读取UID
     * @param Context
     * @return SD中无则返回null
     */
    private UidInfo readUidFromSD(Context context)
    {
    	// Each guard returns null, which makes the constructor fall back to getUUID. The file is
    	// named after the package and lives in the directory returned by getSDPath.
    	UidInfo uidInfo = null;
		try {
			// 检查写SD权限
			if (!isSDPermission(context)) {
				return uidInfo;
			}
			// 是否有SD可用
			if (!isSdCardExist()) {
				return uidInfo;
			}
			// 取sd根路径
			String rootSdPath = getSDPath();
			if (rootSdPath == null) {
				return uidInfo;
			}
			// 生成sd路径文件
			String filePkg = context.getPackageName();

			File file = new File(rootSdPath, filePkg + ".txt");
			if (!file.exists()) {
				return uidInfo;
			}
			BufferedReader reader = new BufferedReader(
					new FileReader(file));
			StringBuffer sb = new StringBuffer();
			String line = null;
			// Lines are joined without separators, so a single-line file written by saveUidToSD
			// comes back exactly as written.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			uidInfo = splitUid(sb.toString());
            return uidInfo;
		} catch (Exception e) {
		}
		return uidInfo;
    }
    
    /**
     * 保存UID至SD
     * @param Context
     * @param name
     * @return boolean
     */
    private boolean saveUidToSD(Context context, String name){
    	boolean success = false;
		try {
			// 检查写SD权限
			if (!isSDPermission(context)) {
				return false;
			}
			// 是否有SD可用
			if (!isSdCardExist()) {
				return false;
			}
			// 取sd根路径
			String rootSdPath = getSDPath();
			if (rootSdPath == null) {
				return false;
			}

			// 生成sd路径文件
			String filePkg = context.getPackageName();

			File file = new File(rootSdPath, filePkg + ".txt");
			if (!file.exists()) {
				file.createNewFile();
			}
			BufferedWriter bw = null;
			// FileWriter without append replaces the file's contents, so the file holds only the
			// latest pair.
			bw = new BufferedWriter(new FileWriter(file));
			bw.write(name);
			bw.close();
			success = true;
		} catch (Exception e) {
		}
    	return success;
    }
    /**
     * 取得Sdcard根路径
     * @return String
     */
    private String getSDPath(){
    	String sdPath = null;
		try {
			// The IXNODOR_SD_PATH directory is created under external storage when absent. The
			// mkdirs result is not checked, so callers rely on their own try blocks if the path is
			// unusable.
			String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File file = new File(rootPath, IXNODOR_SD_PATH);
			if (!file.exists()) {
				file.mkdirs();
			}
			sdPath = file.getAbsolutePath();
		} catch (Exception e) {
		}
    	return sdPath;
    }
    
    /**
     * 是否有Sdcard写的权限
     * @param Context
     * @return boolean
     */
    private boolean isSDPermission(Context context){
    	boolean success = false;
		try {
			// Only the write permission is checked, and readUidFromSD uses this same check before
			// reading.
			boolean has_android_permission = PackageManager.PERMISSION_GRANTED == context
					.getPackageManager().checkPermission(
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
							context.getPackageName());
			if (has_android_permission) {
				success = true;
			}
		} catch (Exception e) {
		}
    	return success;
    }
    
    /**
     * 是否有Sdcard存在
     * @return boolean
     */
    private boolean isSdCardExist(){
    	boolean success = false;
    	String state = Environment.getExternalStorageState();
    	// Only MEDIA_MOUNTED counts, so a read-only mount is treated as no card.
    	if (state.equals(Environment.MEDIA_MOUNTED)) {
    		success = true;
    	}
    	return success;
    }
    
	/**
	 * Turns "uid&&val" back into a pair. For example, "abc&&imei" gives uid "abc" and val "imei".
	 * "abc&&" splits into one element because trailing empty strings are dropped, so it returns
	 * null. Parts after the second are ignored.
	 */
	private UidInfo splitUid(String str) {
		UidInfo uidInfo = null;
		try {
			int index = str.indexOf(UID_SD_SPLIT);
			if (index != -1) {
				String[] arr = str.split(UID_SD_SPLIT);
				if (arr != null && arr.length >= 2) {
					UidInfo info = new UidInfo();
					info.uid = arr[0].toString();
					info.val = arr[1].toString();
					uidInfo = info;
				}
			}
		} catch (Exception e) {
		}
		return uidInfo;
	}
    
    /**
     * Pairs an identifier with the label of where it came from: a stored label, "imei" or "uuid".
     */
    class UidInfo{
    	public String uid;
    	public String val;
    }

    protected static final String PREFS_FILE = "device_id_1.4.7.xml";
    protected static final String PREFS_DEVICE_ID = "device_id_1.4.7";
    protected static final String PREFS_DEVICE_VALUE = "device_id_value_1.4.7";
    protected static final String IXNODOR_SD_PATH = "cloudwisesdk";
    protected static final String UID_SD_SPLIT = "&&";
    protected static final String DEFAULT_VAL = "uuid";
    /**
     * volatile lets the unsynchronized first check in the constructor see a value published by
     * another thread.
     */
    protected static volatile String uuid;
    protected static String dev_val = "";

    /**
     * 以getDeviceId()为基准，获取唯一ID的值.
     * @param context
     */
    public DeviceUuidFactory(Context context) 
    {
        // This is double-checked locking. The outer check skips all I/O once uuid is set. The
        // inner check, taken under the class lock, stops two threads that both passed the outer
        // check from resolving twice.
        if( uuid == null ) 
        {
            synchronized (DeviceUuidFactory.class) 
            {
                if ( uuid == null) 
                {
                	// prefs is reused at the end to save the result. Saving runs even when the
                	// pair was just read, which rewrites the same values and recreates a deleted
                	// SD file from SP, or SP from the file.
                	final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
                	
                    UidInfo uidSP = readUidFromSP(context, prefs);
                    UidInfo uidSD = null;
                    if(uidSP != null){
                    	uuid = uidSP.uid;
                    	dev_val = uidSP.val;
                    }else{
                    	uidSD = readUidFromSD(context);
                    	if(uidSD != null){
                    		uuid = uidSD.uid;
                    		dev_val = uidSD.val;
                    	}
                    }
                    
                    // This is reached only when neither store held a complete pair.
                    if(uidSP == null && uidSD == null){
                    	UidInfo uidSys = getUUID(context);
                    	if(uidSys != null){
                    		uuid = uidSys.uid;
                    		dev_val = uidSys.val;
                    	}else{//can not get imei or androidId(almost impossible)
                    		uuid = UUID.randomUUID().toString();
                    		dev_val = DEFAULT_VAL;
                    	}
                    }
                    
                    //存入SP
                    saveUidToSP(prefs, uuid, dev_val);
                    //存入SD
                    saveUidToSD(context, uuid + UID_SD_SPLIT + dev_val);
                }
            }
        }
    }

    /**
     * Returns a unique UUID for the current android device.
     *
     * @return a UUID that uniquely identifies the device.
     */
    public String getDeviceUuid() {
        return uuid;
    }
    
    /**
     * Returns a value for uuid after some fail-over processing.
     *
     * @return a value that shows uuid chooses from which request.
     */
    public String getDeviceValue() {
        return dev_val;
    }
}
