/*
 * String-keyed bitmap cache: store, take, remove one entry, clear, report size.
 */
package com.calnelio.framework.images.cache;

import android.graphics.Bitmap;

public interface BitmapCache {
    void cache(String key, Bitmap bitmap);

    void clear();

    int getCacheSize();

    void removeFromCache(String key);

    Bitmap take(String key);
}
