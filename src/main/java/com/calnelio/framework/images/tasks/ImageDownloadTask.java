/*
 * Image task whose key is exactly the URL it was constructed with.
 */
package com.calnelio.framework.images.tasks;

import java.io.Serializable;

public class ImageDownloadTask extends ImageTask implements Serializable {
    private String url;

    public ImageDownloadTask(String url) {
        this.url = url;
    }

    @Override
    public String getKeyImpl() {
        return this.url;
    }
}
