/*
 * Adapts Android's LruCache to Volley's ImageLoader cache, keyed by the string Volley passes in.
 */
package com.ralnozo.mplus.api;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for Volley's ImageLoader, sized in bytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache(int maxSize) {
        // maxSize is in bytes because sizeOf counts each bitmap's byte count; e.g. 4 * 1024 * 1024
        // holds four bitmaps of 1024 * 1024 bytes before the least recently used is evicted.
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
