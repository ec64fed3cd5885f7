/*
 * Downloads the image named by a download task's key. It opens a URL connection, rejects non-2xx
 * HTTP replies and copies the whole body into memory. It stores the bytes on the task, then
 * decodes them and stores the bitmap. An I/O error or a body that does not decode gives
 * RESULT_FAILURE; RESULT_REPEAT is never returned, so ImageController calls this once per load.
 */
package com.calnelio.framework.images.workers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.calnelio.framework.images.tasks.ImageDownloadTask;
import com.calnelio.framework.images.tasks.ImageTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the task's URL (its key) and keeps both the raw bytes and the decoded bitmap. Only HTTP
 * connections are checked for a 2xx code, so file: URLs work as well.
 */
public class ImageDownloadWorker implements ImageWorker {
    private static final String TAG = "ImageDownloadWorker";

    @Override
    public boolean acceptTask(ImageTask task) {
        return task instanceof ImageDownloadTask;
    }

    @Override
    public int processTask(ImageTask task) {
        InputStream in = null;
        try {
            URLConnection connection = new URL(task.getKeyImpl()).openConnection();
            if (connection instanceof HttpURLConnection) {
                // getResponseCode sends the request; a 304 or a 404 both fail here before any body
                // is read.
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    Log.w(TAG, "HTTP " + code + " for " + task.getKeyImpl());
                    return ImageWorker.RESULT_FAILURE;
                }
            }
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until the end of the stream, so no content length is needed.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            byte[] bytes = out.toByteArray();
            // The bytes are set before decoding, so they stay on the task even when decoding
            // fails.
            task.setBinaryResult(bytes);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                return ImageWorker.RESULT_FAILURE;
            }
            task.setResult(bitmap);
            return ImageWorker.RESULT_OK;
        } catch (IOException e) {
            Log.w(TAG, e.getMessage(), e);
            return ImageWorker.RESULT_FAILURE;
        } finally {
            // The stream is closed on every path that opened it; a failed close is only logged and
            // does not change the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        }
    }
}
