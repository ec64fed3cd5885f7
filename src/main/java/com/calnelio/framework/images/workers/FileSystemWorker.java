/*
 * Decodes bitmaps for two task kinds: FileSystemImageTask, read from a file path through
 * ImageUtils and optionally bounded by a maximum width and height, and UriImageTask, read through
 * the Context's content resolver. processTask picks the branch by task type and stores the decoded
 * bitmap with setResult. Every path that yields no bitmap ends at the shared RESULT_FAILURE
 * return.
 */
package com.calnelio.framework.images.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.calnelio.framework.images.tasks.FileSystemImageTask;
import com.calnelio.framework.images.tasks.ImageTask;
import com.calnelio.framework.images.tasks.UriImageTask;
import com.calnelio.framework.images.utils.ImageUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileSystemWorker implements ImageWorker {

    /**
     * Needed only by the URI branch, to reach the content resolver.
     */
    private Context context;

    public FileSystemWorker(Context context) {
        this.context = context;
    }

    @Override
    public boolean acceptTask(ImageTask task) {
        return task instanceof FileSystemImageTask
                || task instanceof UriImageTask;
    }

    /**
     * RESULT_OK is returned only after a result is set on the task; a null bitmap, from the file
     * path or from data that does not decode, gives RESULT_FAILURE.
     */
    @Override
    public int processTask(ImageTask task) {
        if (task instanceof FileSystemImageTask) {
            FileSystemImageTask fileTask = (FileSystemImageTask) task;
            if (fileTask.hasSizeLimitation()) {
                Bitmap image = null;
                // With a size limit, isFillRect selects getOptimalBitmapFill and otherwise
                // getOptimalBitmap; both take the same file name and maximum dimensions.
                if (fileTask.isFillRect())
                    image = ImageUtils.getOptimalBitmapFill(
                            fileTask.getFileName(), fileTask.getMaxWidth(),
                            fileTask.getMaxHeight());
                else
                    image = ImageUtils.getOptimalBitmap(
                            fileTask.getFileName(), fileTask.getMaxWidth(),
                            fileTask.getMaxHeight());
                if (image != null) {
                    task.setResult(image);
                    return ImageWorker.RESULT_OK;
                }
            } else {
                Bitmap image = ImageUtils
                        .getOptimalBitmap(fileTask.getFileName());
                if (image != null) {
                    task.setResult(image);
                    return ImageWorker.RESULT_OK;
                }
            }
        } else {
            // Declared outside the try so the finally block can close the stream once it is
            // opened, whether decoding succeeds or not.
            InputStream in = null;
            // Any task that is not a FileSystemImageTask is cast here, so callers must pass only
            // tasks that acceptTask admitted.
            UriImageTask uriTask = (UriImageTask) task;
            try {
                in = context.getContentResolver().openInputStream(Uri.parse(uriTask.getUri()));
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    task.setResult(bitmap);
                    return ImageWorker.RESULT_OK;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ImageWorker.RESULT_FAILURE;
    }

}
