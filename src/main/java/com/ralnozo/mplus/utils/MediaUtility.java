package com.ralnozo.mplus.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MediaUtility {

    /**
     * A file Uri gives its path; a content Uri gives the media file's path, or, when the provider
     * has none, the path of a copy in the cache folder. Null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                // A path that MediaStore knows but that cannot be read falls through to copying
                // the stream.
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            // Query errors also fall back to the copy below.
            L.e(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The name has a timestamp and no extension, so each fallback makes a new cache file.
        File copy = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis());
        try {
            OutputStream out = new FileOutputStream(copy);
            FileUtils.copy(context.getContentResolver().openInputStream(uri), out);
            out.close();
            return copy.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
