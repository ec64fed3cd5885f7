/*
 * Keeps the key it currently wants and a four-value state. setUrl and setRoundedUrl turn a URL
 * into a task and call load. load skips a key that is already loading or loaded, shows the waiting
 * drawable and asks the controller. Callbacks apply only when their key matches currentKey, so a
 * result for an earlier URL is ignored once the view points elsewhere. setImageResource and an
 * empty URL cancel this view's references and reset the state.
 */
package com.calnelio.framework.images.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calnelio.framework.images.ImageController;
import com.calnelio.framework.images.ImageReceiver;
import com.calnelio.framework.images.ImageSupport;
import com.calnelio.framework.images.tasks.ImageDownloadTask;
import com.calnelio.framework.images.tasks.ImageTask;
import com.calnelio.framework.images.tasks.RoundedQuadImageTask;

/**
 * An ImageView that shows a remote image through the application's ImageController: the waiting
 * drawable while loading, the error drawable (or none) on failure or without a URL. Reads no XML
 * attributes of its own.
 */
public class WebImageView extends ImageView implements ImageReceiver {
    /**
     * Idle means a local resource or nothing is shown and currentKey is null.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_LOADED = 2;
    private static final int STATE_FAILED = 3;

    /**
     * Looked up lazily from the application context on the first load and then kept.
     */
    private ImageController controller;
    private String currentKey;
    private int state = STATE_IDLE;
    private Drawable waitingImage;
    private Drawable errorImage;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUrl(String url) {
        if (url == null || url.length() == 0) {
            setNoImage();
        } else {
            load(new ImageDownloadTask(url));
        }
    }

    public void setRoundedUrl(String url) {
        if (url == null || url.length() == 0) {
            setNoImage();
        } else {
            load(new RoundedQuadImageTask(new String[]{url}));
        }
    }

    public void setWaitingImage(Drawable drawable) {
        this.waitingImage = drawable;
        // Swaps the visible drawable only while a load is in progress; otherwise the drawable is
        // used on the next load.
        if (this.state == STATE_LOADING) {
            super.setImageDrawable(drawable);
        }
    }

    public void setErrorImage(Drawable drawable) {
        this.errorImage = drawable;
        if (this.state == STATE_FAILED) {
            super.setImageDrawable(drawable);
        }
    }

    /**
     * Shows a local placeholder and drops any pending request, so a late result cannot replace it.
     * Also called from the ImageView constructor, before the fields are set.
     */
    @Override
    public void setImageResource(int resId) {
        // During the constructor call controller is still null, so no cancel happens, and the
        // field initializer later sets state to STATE_IDLE again.
        reset(STATE_IDLE);
        super.setImageResource(resId);
    }

    private void load(ImageTask task) {
        String key = task.getKeyImpl();
        // A failed or idle view retries even for the same key; a view that is loading or loaded
        // does nothing.
        if (key.equals(this.currentKey) && (this.state == STATE_LOADING || this.state == STATE_LOADED)) {
            return;
        }
        this.currentKey = key;
        ImageController imageController = getController();
        // An application that does not implement ImageSupport yields no controller, so the error
        // drawable is shown at once.
        if (imageController == null) {
            this.state = STATE_FAILED;
            super.setImageDrawable(this.errorImage);
            return;
        }
        this.state = STATE_LOADING;
        super.setImageDrawable(this.waitingImage);
        // A memory hit calls onImageLoaded before this returns, which is why state and currentKey
        // are set first.
        imageController.loadImage(task, this);
    }

    private void setNoImage() {
        reset(STATE_FAILED);
        super.setImageDrawable(this.errorImage);
    }

    private void reset(int newState) {
        if (this.controller != null) {
            this.controller.cancel(this);
        }
        // With currentKey null, every later callback is ignored, since keys are compared against
        // it.
        this.currentKey = null;
        this.state = newState;
    }

    private ImageController getController() {
        if (this.controller == null) {
            Context app = getContext().getApplicationContext();
            if (app instanceof ImageSupport) {
                this.controller = ((ImageSupport) app).getImageController();
            }
        }
        return this.controller;
    }

    @Override
    public void onImageLoaded(String key, Bitmap bitmap) {
        if (key == null || !key.equals(this.currentKey)) {
            return;
        }
        this.state = STATE_LOADED;
        super.setImageBitmap(bitmap);
    }

    @Override
    public void onImageFailed(String key) {
        if (key == null || !key.equals(this.currentKey)) {
            return;
        }
        this.state = STATE_FAILED;
        super.setImageDrawable(this.errorImage);
    }
}
