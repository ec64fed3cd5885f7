/*
 * Checks the product card's pager. The tabs depend on the item, a tab tap selects its page, swipes
 * wrap around, and list pages loaded late or after a failure still show their rows. Results are
 * read through `tabs`, where brackets mark the selected tab, and through `shownPage`, whose tag is
 * the `PageType`. Whether the shared buy footer is visible depends on the page shown.
 */
package com.calnelio.reference;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.calnelio.reference.ProductPages.ProductPagerAdapter.PageType;

import org.junit.Test;

import java.util.Arrays;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The pager's circular order of pages and which tabs show for an item. */
public class ProductPagerTest extends ProductTestBase {

    @Test
    public void tabsFollowTheItem() throws Exception {
        MainDashboardActivity activity = open("103", "арт. GA-B419SLGL");
        // Item 103 has no description or list pages, so only three tabs are offered.
        assertEquals(Arrays.asList("[ОБЗОР]", "ХАРАКТЕРИСТИКИ", "НАЛИЧИЕ"), tabs(activity));
        tap(activity.getWindow().getDecorView(), "НАЛИЧИЕ");
        assertEquals(PageType.SHOPS, shownPage(activity).getTag());
        assertEquals(Arrays.asList("ОБЗОР", "ХАРАКТЕРИСТИКИ", "[НАЛИЧИЕ]"), tabs(activity));

        activity.doOpenProduct("501");
        frames(activity.getWindow().getDecorView());
        waitShown(activity, "Установка и подключение техники");
        // The service item 501 has a description page instead of characteristics, so the tab set
        // changes when another product is opened.
        assertEquals(Arrays.asList("[ОБЗОР]", "ОПИСАНИЕ", "НАЛИЧИЕ"), tabs(activity));
        tap(activity.getWindow().getDecorView(), "ОПИСАНИЕ");
        assertEquals(PageType.DESCRIPTION, shownPage(activity).getTag());
        assertTrue(footerShown(activity));
    }

    /** Swiping past either end goes round: the last page sits left of the overview. */
    @Test
    public void swipesGoRound() throws Exception {
        MainDashboardActivity activity = open("103", "арт. GA-B419SLGL");
        ViewPager pager = activity.findViewById(R.id.multiPanel);
        // Dragging right from the overview moves back one page, which wraps to the last page.
        swipe(pager, 40, 280);
        assertEquals(PageType.SHOPS, shownPage(activity).getTag());
        assertEquals("[НАЛИЧИЕ]", tabs(activity).get(2));
        swipe(pager, 280, 40);
        swipe(pager, 280, 40);
        assertEquals(PageType.FEATURE, shownPage(activity).getTag());
        assertTrue(footerShown(activity));
        swipe(pager, 280, 40);
        swipe(pager, 280, 40);
        assertEquals(PageType.OVERVIEW, shownPage(activity).getTag());
        assertFalse(footerShown(activity));
        // One swipe back and four forward make a net move of three pages, one full circle of this
        // item's three pages. The overview is shown again with the adapter's position three
        // higher, so the pager counts positions forward instead of resetting them.
        assertEquals(5003, pager.getCurrentItem());
    }

    /**
     * The list pages, first reached by swipes while their items load, show the rows once loaded;
     * a page whose first load failed loads again when it is shown anew.
     */
    @Test
    public void swipedListPagesShowTheirRows() throws Exception {
        final MainDashboardActivity activity = open("101", "арт. ХМ-4024");
        // The card again, from the cache, with the server down: its list pages fail to load.
        activity.onBackPressed();
        settle();
        server.stop();
        activity.doOpenProduct("101");
        waitShown(activity, "арт. ХМ-4024");
        View pager = activity.findViewById(R.id.multiPanel);
        // The list page's progress view disappears once its failed load has finished.
        waitFor(() -> pager.findViewWithTag(PageType.OTHER_ITEMS).findViewById(R.id.other_progress).getVisibility() == View.GONE);
        restartServer();
        // After these swipes out and back, the card is on the overview again with the server up,
        // so the pages to its left are next shown by the swipes below.
        swipe(pager, 280, 40);
        swipe(pager, 280, 40);
        swipe(pager, 40, 280);
        swipe(pager, 40, 280);
        assertEquals(PageType.OVERVIEW, shownPage(activity).getTag());

        String[] shown = {"Холодильник LG GA-B419SLGL", "Установка и подключение техники", "ОТЛОЖИТЬ"};
        for (final String row : shown) {
            // Each swipe right moves one page back from the overview, reaching the two list pages
            // and then the availability page in turn. Each must show its expected row once loaded.
            swipe(pager, 40, 280);
            waitFor(() -> texts(shownPage(activity)).contains(row));
        }
        // All six tabs appear and the one selected is "НАЛИЧИЕ", three pages back from the
        // overview.
        assertEquals(Arrays.asList("ОБЗОР", "ХАРАКТЕРИСТИКИ", "ОПИСАНИЕ", "[НАЛИЧИЕ]", "АКСЕССУАРЫ", "ПОХОЖИЕ"), tabs(activity));
    }

    /**
     * Launches the app, opens the product by id and waits until the given text is shown, so
     * callers start on a fully loaded card.
     */
    private MainDashboardActivity open(String productId, String shown) throws Exception {
        MainDashboardActivity activity = launch();
        activity.doOpenProduct(productId);
        waitShown(activity, shown);
        return activity;
    }
}
