/*
 * Image task keyed by a radius and a list of URLs. Its constructor registers one ImageDownloadTask
 * per URL as its required tasks, each with setPutInMemoryCache(false).
 */
package com.calnelio.framework.images.tasks;

import java.io.Serializable;

public class RoundedQuadImageTask extends ImageTask implements Serializable {
    private int radius = 6;
    private String[] urls;

    public RoundedQuadImageTask(String[] urls) {
        this.urls = urls;
        ImageTask[] requiredTasks = new ImageTask[urls.length];
        for (int i = 0; i < urls.length; i++) {
            requiredTasks[i] = new ImageDownloadTask(urls[i]);
            requiredTasks[i].setPutInMemoryCache(false);
        }
        setRequiredTasks(requiredTasks);
    }

    public String[] getUrls() {
        return this.urls;
    }

    @Override
    public String getKeyImpl() {
        StringBuilder sb = new StringBuilder();
        // The key includes the radius, so calling setRadius later changes it. Two URLs give
        // 'Quad(6): u1,u2,' with a trailing comma.
        sb.append("Quad(").append(this.radius).append("): ");
        for (String string : this.urls) {
            sb.append(string).append(",");
        }
        return sb.toString();
    }

    public int getRadius() {
        return this.radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
