/*
 * Checks the photo viewer opened from a product card: it shows the images, the indicator follows
 * swipes, and a tap returns to the card. `frames` runs enough layout for the viewer's pages to
 * exist before they are counted.
 */
package com.calnelio.reference;

import android.view.ViewGroup;

import com.calnelio.reference.fragments.ProductFragment;
import com.calnelio.reference.fragments.ViewPhotoFragment;

import org.junit.Test;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The photo viewer. */
public class PhotoViewerTest extends ProductTestBase {

    @Test
    public void viewerShowsImagesAndTapCloses() throws Exception {
        MainDashboardActivity activity = openFromActions(launch(), "Холодильник Атлант ХМ-4024");
        activity.findViewById(R.id.image).performClick();
        frames(activity.getWindow().getDecorView());
        assertTrue(current(activity) instanceof ViewPhotoFragment);
        assertEquals("Просмотр", title(activity));
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.images)).getChildCount());
        // `dots` renders the indicator row as one character per dot, "*" for the active drawable.
        // "*o" means the first of the two images is shown.
        assertEquals("*o", dots(activity, R.drawable.product_photo_indicator_active));

        // Dragging from x 280 to 40 moves one page forward, to the second image.
        swipe(activity.findViewById(R.id.paging_horizontal_scroll_view), 280, 40);
        assertEquals("o*", dots(activity, R.drawable.product_photo_indicator_active));
        screenshot(activity, "photo-viewer");

        // Touching the viewer's content closes it and returns to the same product card.
        touch(((ViewGroup) current(activity).getView()).getChildAt(0));
        assertTrue(current(activity) instanceof ProductFragment);
        assertEquals("Холодильник Атлант ХМ-4024", title(activity));
    }
}
