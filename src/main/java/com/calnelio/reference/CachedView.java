/*
 * A frame layout that can draw its children once into a cache and replay that cache on later draws
 * instead of redrawing them. The cache is a bitmap, or a recorded Picture when bitmaps are off.
 * enableCache and disableCache call the ImageView that init adds, so init must come first.
 * enableCache marks the cache for a rebuild, so the next draw captures the children as they look
 * then.
 */
package com.calnelio.reference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CachedView extends FrameLayout {
    /**
     * Cleared after each capture, so children that change afterwards stay stale on screen until
     * enableCache is called again.
     */
    private boolean rebuildCache = true;
    private Bitmap bitmapCache;
    private Picture pictureCache;
    private ImageView cacheView;
    /**
     * Starts true, so the first draw already goes through the cache without an enableCache call.
     */
    private boolean cacheEnabled = true;
    /**
     * Nothing in this class changes it, so the bitmap path is the one taken here.
     */
    private boolean bitmapEnabled = true;

    public CachedView(Context context) {
        super(context);
    }

    public CachedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CachedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init() {
        cacheView = new ImageView(getContext());
        cacheView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        cacheView.setVisibility(GONE);
        addView(cacheView);
    }

    public void enableCache() {
        cacheEnabled = true;
        rebuildCache = true;
        cacheView.setVisibility(VISIBLE);
    }

    public void disableCache() {
        cacheEnabled = false;
        cacheView.setVisibility(GONE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (cacheEnabled) {
            if (this.rebuildCache) {
                if (bitmapEnabled) {
                    // Created again whenever the view's size changed. RGB_565 has no alpha, so it is
                    // filled with black first.
                    if (bitmapCache == null || bitmapCache.getWidth() != getWidth() || bitmapCache.getHeight() != getHeight()) bitmapCache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
                    Canvas c = new Canvas(bitmapCache);
                    c.drawColor(Color.BLACK);
                    // Children are drawn into the bitmap's canvas instead of onto the screen.
                    super.dispatchDraw(c);
                } else {
                    // A new Picture is recorded on each rebuild; it replays drawing commands
                    // rather than stored pixels.
                    pictureCache = new Picture();
                    Canvas c = pictureCache.beginRecording(getWidth(), getHeight());
                    super.dispatchDraw(c);
                    pictureCache.endRecording();
                }
                rebuildCache = false;
            }
            // rendering cache
            if (bitmapEnabled) {
                // Only the cached image reaches the screen canvas here; the children themselves
                // are not redrawn until the cache is disabled or rebuilt.
                canvas.drawBitmap(bitmapCache, 0, 0, new Paint());
                // The same bitmap is also shown by the child ImageView, so it stays visible as a
                // child view.
                cacheView.setImageBitmap(bitmapCache);
                cacheView.setVisibility(VISIBLE);
            } else {
                pictureCache.draw(canvas);
            }
        } else {
            // With the cache off, children draw normally on every pass.
            super.dispatchDraw(canvas);
        }
    }
}
