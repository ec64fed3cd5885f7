/*
 * Wraps an LruCache whose budget is counted in bytes of bitmap pixel data; every operation ignores
 * null keys and bitmaps.
 */
package com.calnelio.framework.images.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache bounded by bitmap bytes; least recently used entries go first. LruCache
 * synchronizes itself, so the UI and worker threads may share it. Evicted bitmaps are not
 * recycled.
 */
public class LruBitmapCache implements BitmapCache {
    private LruCache<String, Bitmap> cache;

    public LruBitmapCache(int maxSize) {
        this.cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Size in bytes: a 100x50 ARGB_8888 bitmap has 400 row bytes, so it counts 400 *
                // 50 = 20000 against maxSize.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    @Override
    public void cache(String key, Bitmap bitmap) {
        // LruCache rejects null keys and values, so nulls are dropped here instead of throwing.
        if (key != null && bitmap != null) {
            this.cache.put(key, bitmap);
        }
    }

    @Override
    public void clear() {
        this.cache.evictAll();
    }

    @Override
    public int getCacheSize() {
        // Returns the current total in bytes, as summed by sizeOf, not the number of entries.
        return this.cache.size();
    }

    @Override
    public void removeFromCache(String key) {
        if (key != null) {
            this.cache.remove(key);
        }
    }

    @Override
    public Bitmap take(String key) {
        return key == null ? null : this.cache.get(key);
    }
}
