package com.calnelio.reference;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.calnelio.framework.images.ImageController;
import com.calnelio.framework.images.ImageReceiver;
import com.calnelio.framework.images.ImageSupport;
import com.calnelio.framework.images.cache.LruBitmapCache;
import com.calnelio.framework.images.tasks.ImageTask;
import com.calnelio.framework.images.tasks.RoundedQuadImageTask;
import com.calnelio.framework.images.ui.WebImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Image loading (issue 7): WebImageView rows and the ImageController, against the shop server stand-in. */
public class ImageLoadingTest extends AppTestBase {
    private static final String IMAGES = "http://127.0.0.1:18765/images/";

    /** The centre pixel of the view's bitmap, or 0 when it shows none. */
    private static int shown(ImageView view) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable ? centre(((BitmapDrawable) d).getBitmap()) : 0;
    }

    private static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static int colour(String name) {
        return centre(BitmapFactory.decodeFile("stubs/shopserver/images/" + name));
    }

    /** How often the stand-in served this path (and query). */
    private static int served(String uri) {
        return Collections.frequency(server.getImageRequests(), uri);
    }

    private static WebImageView firstCategoryIcon(MainDashboardActivity activity) throws Exception {
        activity.findViewById(R.id.catalog_button).performClick();
        waitFor(() -> activity.findViewById(R.id.catalogItems) != null
                && activity.findViewById(R.id.catalogItems).findViewById(R.id.image) != null);
        return (WebImageView) activity.findViewById(R.id.catalogItems).findViewById(R.id.image);
    }

    @Test
    public void catalogRowShowsRoundedIconFromMemoryOnReopenAndNothingOnError() throws Exception {
        MainDashboardActivity activity = launch();
        WebImageView icon = firstCategoryIcon(activity);
        waitFor(() -> shown(icon) == colour("orange.png"));
        Bitmap rounded = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        assertEquals(0, rounded.getPixel(0, 0) >>> 24);
        assertEquals(1, served("/images/orange.png"));

        activity.onBackPressed();
        idle();
        WebImageView again = firstCategoryIcon(activity);
        waitFor(() -> shown(again) == colour("orange.png"));
        assertEquals(1, served("/images/orange.png"));

        // The app sets no error image on catalog rows: a 404 leaves the clock for no image.
        again.setRoundedUrl(IMAGES + "missing.png");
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
        assertEquals(error, shown(image));
        image.setUrl(IMAGES + "missing.png?shop");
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
        while (served("/images/green.png?late") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1, served("/images/green.png?late"));
        image.setUrl(IMAGES + "red.png");
        assertEquals(colour("red.png"), shown(image));

        // The single worker delivers in order, so once a later image arrives the old one was offered.
        WebImageView later = new WebImageView(activity);
        later.setUrl(IMAGES + "blue.png?after");
        waitFor(() -> shown(later) == colour("blue.png"));
        assertEquals(colour("red.png"), shown(image));
    }

    private static class Receiver implements ImageReceiver {
        final List<String> loaded = new ArrayList<String>();
        Bitmap bitmap;

        @Override
        public void onImageLoaded(String key, Bitmap bitmap) {
            loaded.add(key);
            this.bitmap = bitmap;
        }

        @Override
        public void onImageFailed(String key) {
            loaded.add("failed " + key);
        }
    }

    private static void load(ImageController controller, ImageTask task, Receiver receiver) throws Exception {
        int before = receiver.loaded.size();
        controller.loadImage(task, receiver);
        waitFor(() -> receiver.loaded.size() > before);
    }

    @Test
    public void memoryHitsNeedNoDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImageController controller = ((ImageSupport) app).getImageController();
        String url = IMAGES + "purple.png?cache";
        String quad = "Quad(6): " + url + ",";
        Receiver receiver = new Receiver();
        load(controller, new RoundedQuadImageTask(new String[]{url}), receiver);
        assertEquals(Collections.singletonList(quad), receiver.loaded);
        assertEquals(1, served("/images/purple.png?cache"));

        // Memory: delivered before loadImage returns.
        Bitmap first = receiver.bitmap;
        controller.loadImage(new RoundedQuadImageTask(new String[]{url}), receiver);
        assertEquals(2, receiver.loaded.size());
        assertSame(first, receiver.bitmap);
    }

    @Test
    public void memoryCacheEvictsLeastRecentlyUsedBytes() {
        Bitmap a = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        Bitmap c = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        LruBitmapCache cache = new LruBitmapCache(2 * 16 * 16 * 4);
        cache.cache("a", a);
        cache.cache("b", b);
        assertSame(a, cache.take("a"));
        cache.cache("c", c);
        assertSame(a, cache.take("a"));
        assertNull(cache.take("b"));
        assertSame(c, cache.take("c"));
        assertEquals(2 * 16 * 16 * 4, cache.getCacheSize());
    }
}
