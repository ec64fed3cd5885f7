package com.calnelio.reference;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnelio.reference.fragments.ProductFragment;
import com.calnelio.reference.fragments.ViewPhotoFragment;

import org.junit.Test;
import org.robolectric.Shadows;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 8: the photo viewer. */
public class PhotoViewerTest extends ProductTestBase {

    @Test
    public void viewerShowsImagesAndTapCloses() throws Exception {
        MainDashboardActivity activity = openFromActions(launch(), "Холодильник Атлант ХМ-4024");
        activity.findViewById(R.id.image).performClick();
        frames(activity.getWindow().getDecorView());
        assertTrue(current(activity) instanceof ViewPhotoFragment);
        assertEquals("Просмотр", text(activity, R.id.screenTitle));
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.images)).getChildCount());
        assertEquals("*o", dots(activity));

        swipe(activity.findViewById(R.id.paging_horizontal_scroll_view), 280, 40);
        assertEquals("o*", dots(activity));
        screenshot(activity, "photo-viewer");

        touch(((ViewGroup) current(activity).getView()).getChildAt(0));
        assertTrue(current(activity) instanceof ProductFragment);
        assertEquals("Холодильник Атлант ХМ-4024", text(activity, R.id.screenTitle));
    }

    /** Active dots as '*', the others as 'o'. */
    private static String dots(MainDashboardActivity activity) {
        ViewGroup bullets = (ViewGroup) activity.findViewById(R.id.bulletsContainer);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bullets.getChildCount(); i++) {
            int res = Shadows.shadowOf(((ImageView) bullets.getChildAt(i)).getDrawable()).getCreatedFromResId();
            out.append(res == R.drawable.product_photo_indicator_active ? '*' : 'o');
        }
        return out.toString();
    }
}
