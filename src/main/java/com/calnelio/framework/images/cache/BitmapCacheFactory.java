/*
 * Builds an LruBitmapCache sized from the device's memory class, falling back to 1048576 before
 * HONEYCOMB or when the reflective call fails.
 */
package com.calnelio.framework.images.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class BitmapCacheFactory {
    public static final BitmapCache createMemoryCache(Context context) {
        int maxCacheSize;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            maxCacheSize = 1048576;
        } else {
            try {
                Method methodGetMax = ActivityManager.class.getMethod("getMemoryClass", new Class[0]);
                int availableMb = ((Integer) methodGetMax.invoke(context.getSystemService(Context.ACTIVITY_SERVICE), new Object[0])).intValue();
                // The memory class is in megabytes, so this is a quarter of it in bytes, capped at
                // 8388608: 16 MB gives 4194304, while 64 MB would give 16777216 and is capped.
                maxCacheSize = Math.min(8388608, 1048576 * availableMb / 4);
            } catch (Exception e) {
                maxCacheSize = 1048576;
                Log.e("BitmapCacheFactory", e.getMessage(), e);
            }
        }
        return new LruBitmapCache(maxCacheSize);
    }
}
