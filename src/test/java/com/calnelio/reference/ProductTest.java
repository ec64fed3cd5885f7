/*
 * Checks the product card's contents and buttons, and that the card survives being rebuilt from
 * saved state. The overview's buy and favourite buttons share state with the menu counters and the
 * footer that shows on the other pages. The test toggles them through taps on visible text and
 * reads the results back through view ids. The second test opens the card through a controller so
 * that `recreate()` can rebuild the activity, then checks the restored fragment.
 */
package com.calnelio.reference;

import android.view.View;

import com.calnelio.reference.fragments.ProductFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The product card. */
public class ProductTest extends ProductTestBase {

    @Test
    public void productCard() throws Exception {
        MainDashboardActivity activity = openFromActions(launch(), "Холодильник Атлант ХМ-4024");
        View root = activity.getWindow().getDecorView();
        assertEquals("Холодильник Атлант ХМ-4024", title(activity));
        // Item 101 has every kind of page, so all six tabs are offered, with the overview selected
        // first.
        assertEquals(Arrays.asList("[ОБЗОР]", "ХАРАКТЕРИСТИКИ", "ОПИСАНИЕ", "НАЛИЧИЕ", "АКСЕССУАРЫ", "ПОХОЖИЕ"), tabs(activity));
        assertTrue(texts(shownPage(activity)).containsAll(Arrays.asList("арт. ХМ-4024", "32 990 руб.",
                "Этот товар в наличии в 1 магазине", "ДОБАВИТЬ В КОРЗИНУ", "ЗАПОМНИТЬ")));
        // The footer stays hidden on the overview, which has its own buy and favourite buttons.
        assertFalse(footerShown(activity));

        tap(root, "ДОБАВИТЬ В КОРЗИНУ");
        assertEquals("1", text(activity, R.id.cartCounter2));
        // The overview button label shows how many of this item are in the cart.
        assertEquals("ДОБАВИТЬ В КОРЗИНУ (1)", text(activity, R.id.overview_buy_btn));
        tap(root, "ЗАПОМНИТЬ");
        assertEquals("ЗАБЫТЬ", text(activity, R.id.overview_favourite_btn));
        assertEquals("1", text(activity, R.id.favouritesCounter));
        // The footer's favourite button follows the same state while hidden, so it is already
        // selected when another page shows it.
        assertTrue(activity.findViewById(R.id.product_common_favourite_btn).isSelected());
        tap(root, "ЗАБЫТЬ");
        assertEquals("ЗАПОМНИТЬ", text(activity, R.id.overview_favourite_btn));
        assertEquals("0", text(activity, R.id.favouritesCounter));

        tap(root, "ХАРАКТЕРИСТИКИ");
        assertTrue(texts(shownPage(activity)).containsAll(Arrays.asList("Высота", "195 см", "Класс энергопотребления", "A+")));
        assertTrue(footerShown(activity));
        assertEquals("32 990 руб.", text(activity, R.id.product_common_cost));
        activity.findViewById(R.id.product_common_buy_btn).performClick();
        // Buying from the footer adds to the same cart, taking the count from 1 to 2.
        assertEquals("2", text(activity, R.id.cartCounter2));
        tap(root, "ОПИСАНИЕ");
        assertTrue(texts(shownPage(activity)).toString().contains("Надёжный двухкамерный холодильник"));
        assertTrue(footerShown(activity));
        screenshot(activity, "product-description");
        tap(root, "ОБЗОР");
        assertFalse(footerShown(activity));
        // Back on the overview, the label reflects the footer's purchase too.
        assertEquals("ДОБАВИТЬ В КОРЗИНУ (2)", text(activity, R.id.overview_buy_btn));
    }

    /** The fragment is rebuilt from its saved state, as after a rotation. */
    @Test
    public void cardSurvivesRecreation() throws Exception {
        ActivityController<MainDashboardActivity> controller = Robolectric.buildActivity(MainDashboardActivity.class).setup();
        idle();
        MainDashboardActivity activity = openFromActions(controller.get(), "Холодильник Атлант ХМ-4024");
        tap(activity.getWindow().getDecorView(), "ОПИСАНИЕ");
        // `recreate()` destroys the activity and builds a new one from the saved state, so the
        // reference must be taken again from the controller.
        controller.recreate();
        activity = controller.get();
        waitShown(activity, "арт. ХМ-4024");
        assertTrue(current(activity) instanceof ProductFragment);
        // No dialog appears, so restoring the card raised no load error.
        assertNull(dialog());
        assertEquals("Холодильник Атлант ХМ-4024", title(activity));
        assertEquals(6, tabs(activity).size());
    }
}
