package com.ralnozo.mplus.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnozo.mplus.base.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Re-encodes the image as a JPEG in the cache folder, lowering the quality, then the size,
     * until it is at most maxBytes. A file that is not an image is returned unchanged.
     */
    public static File compressImage(File file, int maxBytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // Large photos are decoded at a fraction of their size to stay within memory.
        while (options.outWidth / options.inSampleSize > 2048 || options.outHeight / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return file;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() > maxBytes) {
            // Quality steps 100, 90, ... 10. Only once it reaches 10 does each further pass halve
            // the width and height.
            if (quality > 10) {
                quality -= 10;
            } else {
                // Math.max keeps each side at least 1 pixel.
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2),
                        Math.max(1, bitmap.getHeight() / 2), true);
            }
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        // The timestamped name gives each call a new file in the cache folder.
        File out = new File(BaseApplication.getInstance().getCacheDir(), "compress_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(out);
            baos.writeTo(fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }
}
