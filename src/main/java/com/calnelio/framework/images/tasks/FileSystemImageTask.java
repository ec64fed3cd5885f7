/*
 * Describes a local file to load by name, optionally bounded to a maximum width and height, with
 * fillRect choosing between fill and fit. The key keeps differently bounded requests for one file
 * apart in the cache.
 */
package com.calnelio.framework.images.tasks;

import java.io.Serializable;

public class FileSystemImageTask extends ImageTask implements Serializable {
    private String fileName;
    private int maxWidth;
    private int maxHeight;
    private boolean fillRect;

    public FileSystemImageTask(String fileName) {
        // Zero bounds mean no size limit, so the key is the bare file name.
        this(fileName, 0, 0, false);
    }

    public FileSystemImageTask(String fileName, int maxWidth, int maxHeight, boolean fillRect) {
        this.fileName = fileName;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.fillRect = fillRect;
    }

    public String getFileName() {
        return this.fileName;
    }

    public int getMaxWidth() {
        return this.maxWidth;
    }

    public int getMaxHeight() {
        return this.maxHeight;
    }

    public boolean isFillRect() {
        return this.fillRect;
    }

    public boolean hasSizeLimitation() {
        // Both bounds must be positive: 200x0 counts as unlimited and is keyed by the file name
        // alone.
        return this.maxWidth > 0 && this.maxHeight > 0;
    }

    /**
     * The file name, plus the size and mode when limited, so variants of one file differ.
     */
    @Override
    public String getKeyImpl() {
        if (!hasSizeLimitation()) {
            return this.fileName;
        }
        // Example: photo.jpg limited to 200x100 with fillRect gives photo.jpg|200x100|fill.
        return this.fileName + "|" + this.maxWidth + "x" + this.maxHeight + (this.fillRect ? "|fill" : "|fit");
    }
}
