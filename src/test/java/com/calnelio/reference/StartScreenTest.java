/*
 * Checks the start screen: four banners with dot indicators, the city title and tiles, swiping
 * between banners, a banner that opens its category, and the Популярное tile that opens a catalog
 * screen.
 */
package com.calnelio.reference;

import com.calnelio.reference.fragments.CatalogFragment;

import org.junit.Test;

import java.util.Arrays;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Banners with dots, the city title, the tiles and the configured buttons. */
public class StartScreenTest extends AppTestBase {

    @Test
    public void startScreenShowsBannersCityAndButtons() throws Exception {
        MainDashboardActivity activity = launch();
        HorizontalPager pager = (HorizontalPager) activity.findViewById(R.id.bannersContainer);
        // The pager must hold four banners, one per dot in the patterns below.
        waitFor(() -> pager.getChildCount() == 4);
        assertTrue(texts(activity.findViewById(R.id.content)).containsAll(Arrays.asList("Санкт-Петербург",
                "Каталог", "Новинки", "Магазины", "Доставка", "Контакты", "О магазине", "Популярное")));
        // "*ooo" marks the first of four dots as the active one.
        assertEquals("*ooo", dots(activity, R.drawable.item_banner_indicator_active));

        // Swiping from 80% to 20% of the width moves to the next banner; the reverse swipe further
        // down returns to banner 0.
        swipe(pager, pager.getWidth() * 0.8f, pager.getWidth() * 0.2f);
        assertEquals(1, pager.getCurrentScreen());
        assertEquals("o*oo", dots(activity, R.drawable.item_banner_indicator_active));

        swipe(pager, pager.getWidth() * 0.2f, pager.getWidth() * 0.8f);
        assertEquals(0, pager.getCurrentScreen());
        pager.getChildAt(0).performClick(); // the first banner opens category 4
        // The title Акции appears for category 4, which the next line checks by id.
        waitForTitle(activity, "Акции");
        assertEquals("4", ((CatalogFragment) current(activity)).getCategoryId());
        activity.onBackPressed();
        // Back on the start screen, the Популярное tile opens Бытовая техника.
        tap(activity.findViewById(R.id.content), "Популярное");
        waitForTitle(activity, "Бытовая техника");
    }
}
