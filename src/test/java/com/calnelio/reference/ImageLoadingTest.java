/*
 * Tests how `WebImageView` rows in the catalog and the shop list load images from the test server.
 * Each check compares a decoded pixel against the same file read from disk. `served` counts the
 * requests the server logged, which shows whether an image came from the network or from memory.
 * Tests drive the views with `setUrl` or `setRoundedUrl` and poll with `waitFor` until the
 * drawable changes. They cover the memory cache on reopen, the waiting and error images, and a
 * late result arriving for a URL the row has since left.
 */
package com.calnelio.reference;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.calnelio.framework.images.ui.WebImageView;

import org.junit.Test;

import java.util.Collections;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Image loading: WebImageView rows of the catalog and the shops, against the shop server stand-in. */
public class ImageLoadingTest extends AppTestBase {
    /**
     * Images under this base are logged by the test server, so `served` can count each path
     * fetched from it.
     */
    private static final String IMAGES = "http://127.0.0.1:18765/images/";

    /** The centre pixel of the view's bitmap, or 0 when it shows none. */
    private static int shown(ImageView view) {
        Drawable d = view.getDrawable();
        // Any drawable that is not a bitmap also gives 0, so "no image" and a placeholder of
        // another drawable type look the same here.
        return d instanceof BitmapDrawable ? centre(((BitmapDrawable) d).getBitmap()) : 0;
    }

    private static int centre(Bitmap b) {
        // The centre is sampled because rounding clears the corners, while the middle keeps the
        // source colour.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static int colour(String name) {
        // The expected colour is decoded from the same file the server sends, so it matches
        // whatever that file holds.
        return centre(BitmapFactory.decodeFile("stubs/shopserver/images/" + name));
    }

    /** How often the stand-in served this path (and query). */
    private static int served(String uri) {
        // Entries are matched whole, query included, so "green.png?late" and "green.png" are
        // counted apart.
        return Collections.frequency(server.getImageRequests(), uri);
    }

    private static WebImageView firstCategoryIcon(MainDashboardActivity activity) throws Exception {
        activity.findViewById(R.id.catalog_button).performClick();
        // Both the catalog list and an image inside it must exist, because the list fills in after
        // its data loads.
        waitFor(() -> activity.findViewById(R.id.catalogItems) != null
                && activity.findViewById(R.id.catalogItems).findViewById(R.id.image) != null);
        // `findViewById` returns the first match in the list, that is, the icon of the first
        // category row.
        return (WebImageView) activity.findViewById(R.id.catalogItems).findViewById(R.id.image);
    }

    @Test
    public void catalogRowShowsRoundedIconFromMemoryOnReopenAndNothingOnError() throws Exception {
        MainDashboardActivity activity = launch();
        WebImageView icon = firstCategoryIcon(activity);
        waitFor(() -> shown(icon) == colour("orange.png"));
        Bitmap rounded = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // `>>> 24` takes the alpha byte unsigned. An alpha of 0 at the corner shows that the
        // rounded variant was drawn.
        assertEquals(0, rounded.getPixel(0, 0) >>> 24);
        assertEquals(1, served("/images/orange.png"));

        activity.onBackPressed();
        idle();
        WebImageView again = firstCategoryIcon(activity);
        waitFor(() -> shown(again) == colour("orange.png"));
        // The count stays at 1 after reopening, so the second row got the bitmap without a new
        // request.
        assertEquals(1, served("/images/orange.png"));

        // The app sets no error image on catalog rows: a 404 leaves the clock for no image.
        again.setRoundedUrl(IMAGES + "missing.png");
        // The previous image stays in place while the failing URL is being fetched. It is cleared
        // only when the 404 arrives.
        assertNotNull(again.getDrawable());
        waitFor(() -> again.getDrawable() == null);
        assertEquals(1, served("/images/missing.png"));
    }

    @Test
    public void shopRowShowsErrorImageWithoutUrlAndOn404() throws Exception {
        MainDashboardActivity activity = launch();
        activity.findViewById(R.id.shops_button).performClick();
        waitFor(() -> activity.findViewById(R.id.shopImage) != null);
        WebImageView image = (WebImageView) activity.findViewById(R.id.shopImage);
        waitFor(() -> shown(image) == colour("red.png"));
        int error = centre(BitmapFactory.decodeResource(activity.getResources(), R.drawable.error_image));
        int waiting = centre(BitmapFactory.decodeResource(activity.getResources(), R.drawable.waiting_image));

        image.setUrl(null);
        // With a null URL the error image shows at once, without a request.
        assertEquals(error, shown(image));
        image.setUrl(IMAGES + "missing.png?shop");
        // A new URL shows the waiting image at once. The error image replaces it only after the
        // 404.
        assertEquals(waiting, shown(image));
        waitFor(() -> shown(image) == error);
    }

    @Test
    public void reboundRowNeverShowsTheOldUrlsLateImage() throws Exception {
        MainDashboardActivity activity = launch();
        activity.findViewById(R.id.shops_button).performClick();
        waitFor(() -> activity.findViewById(R.id.shopImage) != null);
        WebImageView image = (WebImageView) activity.findViewById(R.id.shopImage);
        waitFor(() -> shown(image) == colour("red.png"));

        // The old URL's download is under way (the main looper is not run) when the row is rebound.
        image.setUrl(IMAGES + "green.png?late");
        long end = System.currentTimeMillis() + 30000;
        // `Thread.sleep` is used here, not `idle`, so the download runs on its worker while its
        // result cannot reach the view. The loop gives up after 30 seconds.
        while (served("/images/green.png?late") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1, served("/images/green.png?late"));
        image.setUrl(IMAGES + "red.png");
        // Rebinding to an image already loaded shows it at once from memory, with no wait.
        assertEquals(colour("red.png"), shown(image));

        // The single worker delivers in order, so once a later image arrives the old one was offered.
        WebImageView later = new WebImageView(activity);
        later.setUrl(IMAGES + "blue.png?after");
        waitFor(() -> shown(later) == colour("blue.png"));
        // The row still shows red after blue appears elsewhere, so the green result that came back
        // for the old URL was ignored.
        assertEquals(colour("red.png"), shown(image));
    }
}
