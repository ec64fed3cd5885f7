/*
 * Runs a CustomImageTask's own process() step and copies its binary and regular results onto the
 * task, reporting success or failure as an ImageWorker status code.
 */
package com.calnelio.framework.images.workers;

import com.calnelio.framework.images.tasks.CustomImageTask;
import com.calnelio.framework.images.tasks.ImageTask;

public class CustomWorker implements ImageWorker {

    @Override
    public boolean acceptTask(ImageTask task) {
        return task instanceof CustomImageTask;
    }

    @Override
    public int processTask(ImageTask task) {
        // The cast assumes acceptTask returned true; any other task type throws ClassCastException
        // here, outside the try.
        CustomImageTask customImageTask = (CustomImageTask) task;
        try {
            CustomImageTask.CustomImageTaskResult result = customImageTask
                    .process();
            task.setBinaryResult(result.getBinaryResult());
            task.setResult(result.getResult());
            return ImageWorker.RESULT_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return ImageWorker.RESULT_FAILURE;
        }
    }

}
