/*
 * The base for tasks that compute their own bitmap or bytes in process() and hand both back
 * together in a CustomImageTaskResult.
 */
package com.calnelio.framework.images.tasks;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A task that makes its own image in process(); any exception counts as a failure.
 */
public abstract class CustomImageTask extends ImageTask implements Serializable {

    /**
     * Subclasses must also supply getKeyImpl, which names the cache entry for what this method
     * produces.
     */
    public abstract CustomImageTaskResult process() throws Exception;

    /**
     * Either part may be null; a null bitmap is decoded from the bytes.
     */
    public static class CustomImageTaskResult {
        private Bitmap result;
        private byte[] binaryResult;

        public CustomImageTaskResult(Bitmap result, byte[] binaryResult) {
            this.result = result;
            this.binaryResult = binaryResult;
        }

        public Bitmap getResult() {
            return this.result;
        }

        public byte[] getBinaryResult() {
            return this.binaryResult;
        }
    }
}
