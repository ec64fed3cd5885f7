/*
 * Walks the related-items tabs of one product card in a fixed order. It first opens the services
 * tile so that category 3 is cached, then opens the fridge card and checks the accessories page:
 * groups with counts, items with prices, and a buy that raises the cart counter. Next it opens the
 * services group as a virtual category, which must not show the cached item. Last, it follows a
 * similar item to that product's own card.
 */
package com.calnelio.reference;

import com.calnelio.reference.fragments.ProductFragment;
import com.calnelio.reference.fragments.VirtualCatalogFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Related categories and other items on the product card. */
public class RelatedItemsTest extends ProductTestBase {

    @Test
    public void relatedAndOtherItems() throws Exception {
        MainDashboardActivity activity = launch();
        // The services tile caches the whole of category 3, which the related list must not show.
        activity.findViewById(R.id.mainServicesButton).performClick();
        waitShown(activity, "Подключение стиральной машины");
        // Back to the start screen, where openFromActions expects to begin.
        activity.onBackPressed();
        openFromActions(activity, "Холодильник Атлант ХМ-4024");
        tap(activity.getWindow().getDecorView(), "АКСЕССУАРЫ");
        waitShown(activity, "Установка и подключение техники");
        // Texts in page order: a group title, its count in brackets, then each item's name, its
        // brand when it has one, its price and its buy button.
        assertEquals(Arrays.asList("Услуги", "(1)", "Установка и подключение техники", "1 500 руб.", "В КОРЗИНУ",
                "Холодильники", "(1)", "Холодильник Bosch KGN39VW17R", "Bosch", "54 990 руб.", "В КОРЗИНУ"),
                texts(shownPage(activity)));
        tap(shownPage(activity), "В КОРЗИНУ");
        assertEquals("1", text(activity, R.id.cartCounter2));

        // The virtual category holds only this product's related items of that category.
        tap(shownPage(activity), "Услуги");
        // Both conditions are needed, because the fragment type becomes true before its list has
        // loaded.
        waitFor(() -> current(activity) instanceof VirtualCatalogFragment
                && find(activity.findViewById(R.id.catalogItems), "Установка и подключение техники") != null);
        List<String> list = texts(activity.findViewById(R.id.catalogItems));
        // list.toString() is the failure message, so a failing run prints the whole list.
        assertFalse(list.toString(), list.contains("Подключение стиральной машины"));

        // Back returns to the product card, whose tabs include ПОХОЖИЕ.
        activity.onBackPressed();
        waitShown(activity, "ПОХОЖИЕ");
        tap(activity.getWindow().getDecorView(), "ПОХОЖИЕ");
        waitShown(activity, "Холодильник LG GA-B419SLGL");
        assertTrue(texts(shownPage(activity)).containsAll(Arrays.asList("Холодильник Bosch KGN39VW17R", "Холодильник LG GA-B419SLGL")));
        tap(shownPage(activity), "Холодильник LG GA-B419SLGL");
        // The article line belongs to the LG card, so its appearance shows that the new product
        // has loaded in place of the first fridge.
        waitShown(activity, "арт. GA-B419SLGL");
        assertTrue(current(activity) instanceof ProductFragment);
        assertEquals("Холодильник LG GA-B419SLGL", title(activity));
    }
}
