/*
 * Initializes the shared Universal Image Loader with its default configuration if nothing has
 * initialized it yet, and builds one set of display options that is reused for every image. The
 * options cache images in memory, follow EXIF rotation, scale to the exact target size and decode
 * as RGB_565. RGB_565 uses two bytes per pixel instead of four.
 */
package com.ralnozo.mplus.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Display options for local images shown in the picker.
 */
public class ImageLoaderHelper {

    private static ImageLoaderHelper instance;

    private DisplayImageOptions displayOptions;

    private ImageLoaderHelper(Context context) {
        // Initialization is skipped when the loader is already set up elsewhere, so an existing
        // configuration is kept.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public static ImageLoaderHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoaderHelper(context);
        }
        return instance;
    }

    public DisplayImageOptions getDisplayOptions() {
        return displayOptions;
    }
}
