/*
 * loadImage registers the receiver for the task's key and answers a memory-cache hit at once;
 * otherwise it queues a job on one background thread. The job rechecks the cache, skips the work
 * when the key has no references left, and calls resolve. resolve first resolves the required
 * tasks recursively, then uses the first worker that accepts the task, repeating while it answers
 * RESULT_REPEAT. The bitmap, or null, goes back through deliver, which holds the receiver only
 * weakly.
 */
package com.calnelio.framework.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calnelio.framework.images.cache.BitmapCache;
import com.calnelio.framework.images.cache.BitmapCacheFactory;
import com.calnelio.framework.images.cache.ReferenceCounter;
import com.calnelio.framework.images.tasks.ImageTask;
import com.calnelio.framework.images.workers.CustomWorker;
import com.calnelio.framework.images.workers.FileSystemWorker;
import com.calnelio.framework.images.workers.ImageDownloadWorker;
import com.calnelio.framework.images.workers.ImageWorker;
import com.calnelio.framework.images.workers.RoundedQuadWorker;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images for receivers: memory cache on the calling (UI) thread, then required tasks
 * and workers on one background thread, with the outcome posted to the main looper.
 */
public class ImageController {
    private static final String TAG = "ImageController";
    /**
     * Upper bound on processTask calls per task while the worker keeps answering RESULT_REPEAT.
     */
    private static final int MAX_ATTEMPTS = 3;

    private BitmapCache memoryCache;
    private ReferenceCounter referenceCounter = new ReferenceCounter();
    private ImageWorker[] workers;
    private ThreadPoolExecutor executor;
    /**
     * Bound to the main looper, so deliver runs receiver callbacks on the UI thread whichever
     * thread posts.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    public ImageController(Context context) {
        this.memoryCache = BitmapCacheFactory.createMemoryCache(context);
        // Order matters: resolve uses the first worker whose acceptTask returns true.
        this.workers = new ImageWorker[]{new ImageDownloadWorker(), new RoundedQuadWorker(),
                new FileSystemWorker(context), new CustomWorker()};
        // At most one thread, which ends when idle; a daemon, so it never holds the process.
        this.executor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ImageController");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Called on the UI thread. A memory hit is delivered before this returns.
     */
    public void loadImage(final ImageTask task, ImageReceiver receiver) {
        final String key = task.getKeyImpl();
        if (key == null) {
            receiver.onImageFailed(null);
            return;
        }
        // Added before any work is queued, so the background job's count check sees this receiver.
        this.referenceCounter.addReference(key, receiver);
        Bitmap bitmap = this.memoryCache.take(key);
        if (bitmap != null) {
            receiver.onImageLoaded(key, bitmap);
            return;
        }
        // Only a weak reference reaches the job, so a queued load does not keep a discarded
        // receiver alive.
        final WeakReference<ImageReceiver> receiverRef = new WeakReference<ImageReceiver>(receiver);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker thread, because an earlier queued job for the same
                // key may have filled the cache meanwhile.
                Bitmap result = memoryCache.take(key);
                if (result == null) {
                    // Nobody shows this key any more.
                    if (referenceCounter.getReferenceCount(key) == 0) {
                        return;
                    }
                    result = resolve(task);
                }
                // A null result from resolve reaches the receiver as onImageFailed.
                deliver(key, result, receiverRef);
            }
        });
    }

    public void cancel(ImageReceiver receiver) {
        // Leaves queued jobs in place; a job stops early only when the key's count has dropped to
        // zero.
        this.referenceCounter.removeReference(receiver);
    }

    private void deliver(final String key, final Bitmap bitmap, final WeakReference<ImageReceiver> receiverRef) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The receiver may have been collected between posting and running; the result is
                // then dropped.
                ImageReceiver receiver = receiverRef.get();
                if (receiver == null) {
                    return;
                }
                if (bitmap != null) {
                    receiver.onImageLoaded(key, bitmap);
                } else {
                    receiver.onImageFailed(key);
                }
            }
        });
    }

    /**
     * Worker thread only. Returns the task's bitmap from memory or its worker, or null on failure.
     */
    private Bitmap resolve(ImageTask task) {
        String key = task.getKeyImpl();
        // Also serves required tasks, so a dependency already in memory is not produced again.
        Bitmap bitmap = this.memoryCache.take(key);
        if (bitmap != null) {
            return bitmap;
        }
        ImageTask[] requiredTasks = task.getRequiredTasks();
        if (requiredTasks != null) {
            for (ImageTask required : requiredTasks) {
                // Recursive: one failed dependency fails the whole task before its own worker
                // runs.
                Bitmap requiredBitmap = resolve(required);
                if (requiredBitmap == null) {
                    return null;
                }
                // Workers read dependency bitmaps through getResult on the required tasks, so they
                // are stored there.
                required.setResult(requiredBitmap);
            }
        }
        ImageWorker worker = null;
        for (ImageWorker w : this.workers) {
            if (w.acceptTask(task)) {
                worker = w;
                break;
            }
        }
        if (worker == null) {
            Log.w(TAG, "No worker for " + key);
            return null;
        }
        int code = ImageWorker.RESULT_REPEAT;
        // Example: answers RESULT_REPEAT, RESULT_REPEAT, RESULT_OK succeed on the third call;
        // three RESULT_REPEAT answers end the loop and give null. There is no delay between
        // attempts.
        for (int attempt = 0; attempt < MAX_ATTEMPTS && code == ImageWorker.RESULT_REPEAT; attempt++) {
            try {
                code = worker.processTask(task);
            } catch (Throwable e) {
                Log.e(TAG, "Failed on " + key, e);
                code = ImageWorker.RESULT_FAILURE;
            }
        }
        if (code != ImageWorker.RESULT_OK) {
            return null;
        }
        bitmap = task.getResult();
        byte[] binary = task.getBinaryResult();
        // A worker may leave only bytes; they are decoded here, and bytes that do not decode give
        // null.
        if (bitmap == null && binary != null) {
            bitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length);
        }
        if (bitmap == null) {
            return null;
        }
        // A task that opts out is still delivered, but the next load of its key runs the worker
        // again.
        if (task.isPutInMemoryCache()) {
            this.memoryCache.cache(key, bitmap);
        }
        return bitmap;
    }
}
