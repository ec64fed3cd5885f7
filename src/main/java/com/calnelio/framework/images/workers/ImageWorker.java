/*
 * Workers claim image tasks through acceptTask and report processTask outcomes as these integer
 * codes.
 */
package com.calnelio.framework.images.workers;

import com.calnelio.framework.images.tasks.ImageTask;

public interface ImageWorker {
    int RESULT_OK = 1;
    int RESULT_FAILURE = 0;
    int RESULT_REPEAT = 2;

    boolean acceptTask(ImageTask task);

    int processTask(ImageTask task);
}
