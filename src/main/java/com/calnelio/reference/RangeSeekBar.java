/*
 * Draws a track with two draggable thumbs and keeps the selection as two fractions of the range,
 * from 0 to 1, with min never above max. Values become fractions through the absolute bounds, and
 * fractions become x positions across the view width less half a thumb at each end; touches are
 * mapped back the other way. A drag starts only after the finger passes the touch slop, and the
 * listener hears the values once, on release.
 */
package com.calnelio.reference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Seek bar with two thumbs selecting a range within fixed bounds. The listener hears the values
 * when a thumb is released; the setters do not notify it.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private enum Thumb {MIN, MAX}

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable thumbImage;
    private final Drawable thumbPressedImage;
    private final int thumbWidth;
    private final int thumbHeight;
    private final float lineHeight;
    private final int touchSlop;
    /**
     * Bounds kept as doubles, so every Number type converts the same way.
     */
    private final double absoluteMinValuePrim;
    private final double absoluteMaxValuePrim;
    /**
     * normalizedMinValue never exceeds normalizedMaxValue and both stay within 0..1; the setters
     * and drags all keep this.
     */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    /**
     * Null while no thumb is held; it picks the pressed image and decides whether move and up
     * events do anything.
     */
    private Thumb pressedThumb = null;
    private float downX;
    private boolean dragging;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        absoluteMinValuePrim = absoluteMinValue.doubleValue();
        absoluteMaxValuePrim = absoluteMaxValue.doubleValue();
        thumbImage = getResources().getDrawable(R.drawable.seek_thumb_normal);
        thumbPressedImage = getResources().getDrawable(R.drawable.seek_thumb_pressed);
        thumbWidth = thumbImage.getIntrinsicWidth();
        thumbHeight = thumbImage.getIntrinsicHeight();
        // A 4 dp track thickness converted to pixels.
        lineHeight = 4 * getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private T getSelectedMinValue() {
        return fromDouble(normalizedToValue(normalizedMinValue));
    }

    private T getSelectedMaxValue() {
        return fromDouble(normalizedToValue(normalizedMaxValue));
    }

    public void setSelectedMinValue(T value) {
        // Clamped to the current max, so to move the range up set the max first: with 0.1..0.2,
        // setting the min to 0.5 first leaves it at 0.2.
        normalizedMinValue = Math.max(0d, Math.min(valueToNormalized(value.doubleValue()), normalizedMaxValue));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Clamped between the current min and 1.
        normalizedMaxValue = Math.min(1d, Math.max(valueToNormalized(value.doubleValue()), normalizedMinValue));
        invalidate();
    }

    // The app uses RangeSeekBar<Double> only.
    @SuppressWarnings("unchecked")
    private T fromDouble(double value) {
        // The boxed object is always a Double, whatever T is.
        return (T) Double.valueOf(value);
    }

    private double normalizedToValue(double normalized) {
        // With bounds 0 and 1000, normalized 0.25 gives 250.
        return absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim);
    }

    private double valueToNormalized(double value) {
        // Equal bounds would divide by zero, so every value maps to 0 instead.
        if (absoluteMaxValuePrim == absoluteMinValuePrim) {
            return 0d;
        }
        return (value - absoluteMinValuePrim) / (absoluteMaxValuePrim - absoluteMinValuePrim);
    }

    private float normalizedToScreen(double normalized) {
        float padding = thumbWidth / 2f;
        // Half a thumb is kept free at each end so a thumb at 0 or 1 is drawn whole: width 440 and
        // thumb 40 map 0.25 to 20 + 0.25 * 400 = 120.
        return (float) (padding + normalized * (getWidth() - 2 * padding));
    }

    private double screenToNormalized(float screenX) {
        float padding = thumbWidth / 2f;
        int width = getWidth();
        // The view is too narrow to hold the thumbs, so there is no track to map onto.
        if (width <= 2 * padding) {
            return 0d;
        }
        double result = (screenX - padding) / (width - 2 * padding);
        // Clamped so a finger past either end pins the thumb at 0 or 1; in the example above x 120
        // maps back to 0.25.
        return Math.min(1d, Math.max(0d, result));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fallback width when the parent sets no limit.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = thumbHeight + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // AT_MOST and EXACTLY both cap the height at the given size; it never grows beyond
            // thumb plus padding.
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float padding = thumbWidth / 2f;
        // Gray track first, then the coloured selection over it, then the thumbs last so they
        // cover both.
        RectF rect = new RectF(padding, centerY - lineHeight / 2, getWidth() - padding, centerY + lineHeight / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawRect(rect, paint);
        rect.left = normalizedToScreen(normalizedMinValue);
        rect.right = normalizedToScreen(normalizedMaxValue);
        paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        canvas.drawRect(rect, paint);
        drawThumb(canvas, normalizedToScreen(normalizedMinValue), pressedThumb == Thumb.MIN, centerY);
        drawThumb(canvas, normalizedToScreen(normalizedMaxValue), pressedThumb == Thumb.MAX, centerY);
    }

    private void drawThumb(Canvas canvas, float screenX, boolean pressed, float centerY) {
        Drawable image = pressed ? thumbPressedImage : thumbImage;
        // The thumb image is centred on its x and on the vertical middle of the view.
        int left = (int) (screenX - thumbWidth / 2f);
        int top = (int) (centerY - thumbHeight / 2f);
        image.setBounds(left, top, left + thumbWidth, top + thumbHeight);
        image.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false lets the whole gesture go elsewhere while disabled.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                pressedThumb = evalPressedThumb(downX);
                if (pressedThumb == null) {
                    // A touch away from the thumbs goes to ImageView's own handling; if that
                    // returns false, no later events of the gesture reach this view.
                    return super.onTouchEvent(event);
                }
                requestFocus();
                setPressed(true);
                dragging = false;
                invalidate();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture while a thumb is held.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    // The jitter of a tap does not move the thumb; tracking starts once the finger
                    // passes the touch slop.
                    if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                        dragging = true;
                    }
                    if (dragging) {
                        trackTouchEvent(event);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != null) {
                    // Tracks the up position even without a drag, so a tap on a thumb moves it to
                    // the finger: a thumb at x 120 tapped at 130 ends at 130.
                    trackTouchEvent(event);
                    setPressed(false);
                    pressedThumb = null;
                    dragging = false;
                    invalidate();
                    if (listener != null) {
                        // The only place the listener is told; the setters and a cancel never call
                        // it.
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel keeps any values already reached by dragging but does not notify.
                setPressed(false);
                pressedThumb = null;
                dragging = false;
                invalidate();
                break;
        }
        // Once the gesture gets this far every event is consumed.
        return true;
    }

    private void trackTouchEvent(MotionEvent event) {
        double normalized = screenToNormalized(event.getX());
        if (pressedThumb == Thumb.MIN) {
            // The min thumb stops at the max thumb instead of passing it, and the max stops at the
            // min likewise.
            normalizedMinValue = Math.min(normalized, normalizedMaxValue);
        } else {
            normalizedMaxValue = Math.max(normalized, normalizedMinValue);
        }
        invalidate();
    }

    /**
     * The thumb under x, or null. When both are under it, the one closer to x wins.
     */
    private Thumb evalPressedThumb(float x) {
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        // A hit is within half a thumb width of a thumb's centre.
        boolean minHit = Math.abs(x - minX) <= thumbWidth / 2f;
        boolean maxHit = Math.abs(x - maxX) <= thumbWidth / 2f;
        // With thumb width 40 and thumbs at 120 and 140, a touch at 130 hits both and picks MIN
        // since 130 < 140; a touch at 145 picks MAX unless the max is at 1.
        if (minHit && maxHit) {
            // Thumbs on top of each other at the right end: only the min thumb can move away.
            return (x < maxX || normalizedMaxValue == 1d) ? Thumb.MIN : Thumb.MAX;
        } else if (minHit) {
            return Thumb.MIN;
        } else if (maxHit) {
            return Thumb.MAX;
        }
        return null;
    }
}
