/*
 * Queries the device's external image store on each call and groups image file paths into buckets
 * keyed by bucket id. Buckets keep the order in which they are first seen. Rows arrive with the
 * most recently modified first, so the first bucket holds the newest image and each bucket's list
 * runs from newest to oldest. Rows without a path are skipped. The shared instance needs init with
 * a Context before the first query, because the resolver is only set there.
 */
package com.ralnozo.mplus.picker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取系统图库，按文件夹分组
 */
public class ImagePickerHelper {
    private static ImagePickerHelper helper;
    private ContentResolver contentResolver;

    public static ImagePickerHelper getHelper() {
        if (helper == null) {
            helper = new ImagePickerHelper();
        }
        return helper;
    }

    public void init(Context context) {
        contentResolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * 在子线程调用，最新的图片在前
     */
    public List<ImageBucket> getImagesBucketList() {
        // A LinkedHashMap keeps buckets in first-seen order, which a HashMap would scramble.
        Map<String, ImageBucket> buckets = new LinkedHashMap<>();
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null) continue;
                ImageBucket bucket = buckets.get(cursor.getString(1));
                if (bucket == null) {
                    bucket = new ImageBucket();
                    bucket.bucketName = cursor.getString(2);
                    buckets.put(cursor.getString(1), bucket);
                }
                bucket.bucketList.add(new ImageItem(path));
                bucket.count++;
            }
            cursor.close();
        }
        return new ArrayList<>(buckets.values());
    }
}
