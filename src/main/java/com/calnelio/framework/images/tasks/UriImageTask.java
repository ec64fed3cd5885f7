/*
 * Image task keyed by the raw URI string; the constructor calls setPutInDiskCache(false) on every
 * instance.
 */
package com.calnelio.framework.images.tasks;

import java.io.Serializable;

public class UriImageTask extends ImageTask implements Serializable {
    private String uri;

    public UriImageTask(String uri) {
        this.uri = uri;
        setPutInDiskCache(false);
    }

    public String getUri() {
        return this.uri;
    }

    @Override
    public String getKeyImpl() {
        return this.uri;
    }
}
