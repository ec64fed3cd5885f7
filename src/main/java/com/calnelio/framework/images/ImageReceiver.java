/*
 * The pair of callbacks through which a loaded bitmap or a failure reaches its requester.
 */
package com.calnelio.framework.images;

import android.graphics.Bitmap;

/**
 * Gets the outcome of ImageController.loadImage on the UI thread, with the key it was asked for.
 */
public interface ImageReceiver {
    void onImageLoaded(String key, Bitmap bitmap);

    void onImageFailed(String key);
}
