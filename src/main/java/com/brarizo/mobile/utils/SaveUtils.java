/*
 * Stores the SDK's small persistent state: strings and longs in the private SharedPreferences file
 * "bfd", message arrays in an app-private file named tag plus package name, and a device id string
 * in a file on external storage. File contents are passed through EncUtils.desEncCrypto with
 * deskey and then Base64 without line wrapping on write, and the reverse on read. This pairs
 * saveMessages with loadMessages and saveGidToSD with readSDFile. Errors are swallowed: writers
 * return false, loadMessages falls back to an empty array and readSDFile returns null.
 */
package com.brarizo.mobile.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;

import com.ixnodor.agent.app.mobile.g2.JSONArrayInjector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;

@SuppressLint("NewApi")
public class SaveUtils {

	/**
	 * One key is shared by every encrypting and decrypting call here, so files written under one
	 * value will not decode after it changes.
	 */
	public static String deskey = "";

	/**
	 * 根据name获取SP中的数据
	 */
	public static String getSPString(Context ctx, String name) {
		SharedPreferences sp = ctx.getSharedPreferences("bfd", Context.MODE_PRIVATE);
		// A name that was never stored returns null.
		return sp.getString(name, null);
	}

	public static boolean saveString2Sp(Context ctx, String name,
			String value) {
		// A null value is not written and returns false, leaving any earlier value in place.
		if (value != null) {
			SharedPreferences sp = ctx.getSharedPreferences("bfd", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(name, value);
			// commit writes synchronously and reports whether the write succeeded.
			return editor.commit();
		}
		return false;
	}

	/**
	 * sp LONG 数据
	 */
	public static long getSPLong(Context ctx, String name) {
		SharedPreferences sp = ctx.getSharedPreferences("bfd", Context.MODE_PRIVATE);
		// A missing name returns 0, so a stored zero cannot be told apart from no value.
		return sp.getLong(name, 0);
	}

	public static boolean saveLong2Sp(Context ctx, String name, long value) {
		SharedPreferences sp = ctx.getSharedPreferences("bfd", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(name, value);
		return editor.commit();
	}

	public static boolean saveMessages(Context ctx, JSONArray messages,
			String tag) {
		boolean result = false;
		if (ctx == null)
			return result;

		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE truncates the file, so a null or empty array leaves an empty file and
			// still returns true; loadMessages then gives an empty array.
			fos = ctx.openFileOutput(tag + ctx.getPackageName(),
					Context.MODE_PRIVATE);
			if (messages != null && messages.length() > 0) {
				byte[] input = messages.toString().getBytes();// 需要加密的明文

				// The JSON text is encrypted first and then Base64-encoded, the reverse of the
				// order loadMessages undoes it in.
				input = EncUtils.desEncCrypto(input, deskey);

				String encoded = Base64.encodeToString(input, Base64.NO_WRAP);

				fos.write(encoded.getBytes("UTF-8"));
			}
			fos.close();
			result = true;
		} catch (FileNotFoundException e) {
			result = false;
		} catch (Exception e) {
			result = false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	@SuppressLint("InlinedApi")
	public static JSONArray loadMessages(Context ctx, String tag) {
		// Every failure path ends in an empty array: null ctx, missing file, empty file, or text
		// that fails to decrypt or parse.
		JSONArray result = null;
		if (ctx == null) {
			return JSONArrayInjector
					.JSONArrayInjector("com/brarizo/mobile/utils/SaveUtils", "loadMessages");
		}
		FileInputStream fis = null;
		try {
			fis = ctx.openFileInput(tag + ctx.getPackageName());
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				// readLine drops line breaks, which is harmless because NO_WRAP output contains
				// none.
				sb.append(line);
			}
			fis.close();
			try {
				if (sb.length() > 0) {
					byte[] resultByte = Base64.decode(sb.toString(),
							Base64.NO_WRAP);
					byte[] desdecode = EncUtils.desDecCrypto(resultByte, deskey);
					result = JSONArrayInjector
							.JSONArrayInjector(new String(desdecode), "com/brarizo/mobile/utils/SaveUtils", "loadMessages");
				}
			} catch (Exception e) {// 解密或解析失败时返回空数组
				result = JSONArrayInjector
						.JSONArrayInjector("com/brarizo/mobile/utils/SaveUtils", "loadMessages");
			}

		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		// A missing file leaves result null, so a fresh empty array is returned instead.
		if (result == null) {
			return JSONArrayInjector
					.JSONArrayInjector("com/brarizo/mobile/utils/SaveUtils", "loadMessages");
		} else {
			return result;
		}

	}

	public static boolean deleteCacheFile(Context ctx, String tag) {
		boolean result = false;
		if (ctx == null)
			return result;
		try {
			// deleteFile returns false when no file with this name exists.
			result = ctx.deleteFile(tag + ctx.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		
		return result;
	}

	/**
	 * 保存mdevid 到sd卡上
	 */
	public static boolean saveGidToSD(Context ctx, String mdevid, String path) {

		// Empty mdevid or path returns false before the permission check.
		if (ctx == null || BFDUtils.isEmpty(mdevid)
				|| BFDUtils.isEmpty(path))
			return false;

		boolean result = false;
		FileOutputStream fout = null;
		try {
			int permission = ctx.getPackageManager().checkPermission(
					"android.permission.WRITE_EXTERNAL_STORAGE", ctx.getPackageName());
			if (permission != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				// path is appended directly to the storage root, so it should begin with a
				// separator: "/x.dat" becomes the root path followed by "/x.dat".
				File file = new File(Environment.getExternalStorageDirectory().toString()
						+ path);
				fout = new FileOutputStream(file);

				byte[] input = EncUtils.desEncCrypto(mdevid.getBytes(),
						deskey);
				String encoded = Base64.encodeToString(input, Base64.NO_WRAP);
				if (encoded != null) {
					fout.write(encoded.getBytes());
				}
			}
			// True only when storage was mounted and nothing above threw; unmounted storage
			// returns false without writing.
			result = status.equals(Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			result = false;
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}

	/**
	 * 读取sd卡
	 */
	public static String readSDFile(Context ctx, String path) {
		if (ctx == null || BFDUtils.isEmpty(path))
			return null;

		String result = null;
		FileInputStream fin = null;
		String status = null;
		try {
			int permission = ctx.getPackageManager().checkPermission(
					"android.permission.READ_EXTERNAL_STORAGE", ctx.getPackageName());
			// Without read permission, null is returned before storage is touched.
			if (permission != PackageManager.PERMISSION_GRANTED) {
				return null;
			}
			status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				File file = new File(Environment.getExternalStorageDirectory().toString()
						+ path);
				if (file.exists()) {
					fin = new FileInputStream(file);
					// The whole file is read in one call into a buffer sized by available(), then
					// Base64-decoded and decrypted with the same key used by saveGidToSD.
					int length = fin.available();
					byte[] buffer = new byte[length];
					fin.read(buffer);
					String decodeMsg = new String(buffer, "UTF-8");

					byte[] resultByte = Base64.decode(decodeMsg,
							Base64.NO_WRAP);
					byte[] desdecode = EncUtils.desDecCrypto(resultByte, deskey);
					result = new String(desdecode, "UTF-8");

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// null when the file is absent, storage is unmounted, or any step throws.
		return result;
	}
}
