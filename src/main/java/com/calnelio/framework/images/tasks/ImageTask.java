/*
 * The abstract description of one image to produce. Subclasses supply the cache key, and the
 * fields carry caching options, dependencies and the outputs that workers fill in.
 */
package com.calnelio.framework.images.tasks;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One image to produce, keyed by getKeyImpl(). Required tasks are resolved first and their
 * results set on them.
 */
public abstract class ImageTask implements Serializable {
    /**
     * Defaults to true, so results are cached in memory unless a task opts out.
     */
    private boolean putInMemoryCache = true;
    /**
     * Resolved in array order before this task's worker runs; null means no dependencies.
     */
    private ImageTask[] requiredTasks;
    /**
     * Transient: the bitmap and bytes are outputs and are not serialized with the task.
     */
    private transient Bitmap result;
    private transient byte[] binaryResult;

    public abstract String getKeyImpl();

    public boolean isPutInMemoryCache() {
        return this.putInMemoryCache;
    }

    public void setPutInMemoryCache(boolean putInMemoryCache) {
        this.putInMemoryCache = putInMemoryCache;
    }

    /**
     * There is no disk cache; kept for UriImageTask.
     */
    public void setPutInDiskCache(boolean putInDiskCache) {
    }

    public ImageTask[] getRequiredTasks() {
        return this.requiredTasks;
    }

    public void setRequiredTasks(ImageTask[] requiredTasks) {
        this.requiredTasks = requiredTasks;
    }

    public Bitmap getResult() {
        return this.result;
    }

    public void setResult(Bitmap result) {
        this.result = result;
    }

    public byte[] getBinaryResult() {
        return this.binaryResult;
    }

    public void setBinaryResult(byte[] binaryResult) {
        this.binaryResult = binaryResult;
    }
}
