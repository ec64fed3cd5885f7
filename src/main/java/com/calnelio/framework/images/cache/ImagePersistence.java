/*
 * Abstract string-keyed bitmap store that saves from a Bitmap or raw bytes, loads, removes,
 * clears, and reports each entry's creation date.
 */
package com.calnelio.framework.images.cache;

import android.graphics.Bitmap;

import java.util.Date;

public abstract class ImagePersistence {
    public abstract void clearPersistence();

    public abstract Date creationDate(String key);

    public abstract Bitmap loadImage(String key);

    public abstract void remove(String key);

    public abstract void saveImage(Bitmap bitmap, String key);

    public abstract void saveImage(byte[] bytes, String key);
}
