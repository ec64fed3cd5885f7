/*
 * Builds one rounded image from the bitmaps that ImageController has already set on a
 * RoundedQuadImageTask's required tasks. With one source it rounds that bitmap as it is. With two
 * to four sources it first packs centre-cropped squares into a 2x2 grid. It then paints the result
 * through a clamped BitmapShader into a round rectangle of the source's full size.
 */
package com.calnelio.framework.images.workers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.calnelio.framework.images.tasks.ImageTask;
import com.calnelio.framework.images.tasks.RoundedQuadImageTask;

/**
 * Rounds the corners (radius in px) of the one required image, or of a square 2x2 grid of the
 * first four, each centre-cropped.
 */
public class RoundedQuadWorker implements ImageWorker {

    @Override
    public boolean acceptTask(ImageTask task) {
        return task instanceof RoundedQuadImageTask;
    }

    @Override
    public int processTask(ImageTask task) {
        RoundedQuadImageTask quadTask = (RoundedQuadImageTask) task;
        ImageTask[] required = quadTask.getRequiredTasks();
        // Required tasks past the fourth are ignored.
        int count = Math.min(required.length, 4);
        if (count == 0) {
            return ImageWorker.RESULT_FAILURE;
        }
        Bitmap[] sources = new Bitmap[count];
        for (int i = 0; i < count; i++) {
            sources[i] = required[i].getResult();
            // ImageController sets results before calling processTask, so a null here means a
            // dependency produced nothing.
            if (sources[i] == null) {
                return ImageWorker.RESULT_FAILURE;
            }
        }
        Bitmap source = count == 1 ? sources[0] : makeGrid(sources);
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints source pixels only inside the rounded rectangle, so the corners of the
        // ARGB_8888 result stay transparent.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = quadTask.getRadius();
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        task.setResult(result);
        return ImageWorker.RESULT_OK;
    }

    /**
     * Cells are as wide as the smallest side among the sources; unused cells stay transparent.
     */
    private static Bitmap makeGrid(Bitmap[] sources) {
        int cell = Integer.MAX_VALUE;
        for (Bitmap b : sources) {
            // Example: sources of 300x200 and 150x400 give a cell of 150 and a 300x300 grid.
            cell = Math.min(cell, Math.min(b.getWidth(), b.getHeight()));
        }
        Bitmap grid = Bitmap.createBitmap(cell * 2, cell * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grid);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < sources.length; i++) {
            Bitmap b = sources[i];
            int side = Math.min(b.getWidth(), b.getHeight());
            // Centre crop: a 300x200 source uses side 200, left 50 and top 0, and is drawn scaled
            // into its cell.
            int left = (b.getWidth() - side) / 2;
            int top = (b.getHeight() - side) / 2;
            // Cells fill left to right, then top to bottom: index 0 is top-left, 1 top-right, 2
            // bottom-left and 3 bottom-right.
            int x = (i % 2) * cell;
            int y = (i / 2) * cell;
            canvas.drawBitmap(b, new Rect(left, top, left + side, top + side), new Rect(x, y, x + cell, y + cell), paint);
        }
        return grid;
    }
}
