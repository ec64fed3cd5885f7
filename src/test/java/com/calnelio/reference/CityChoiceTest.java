/*
 * Drives the dashboard's city picker: a first choice with an empty cart applies at once, while a
 * later change made with goods in the cart and favourites asks for confirmation, then clears both
 * and empties the category list so that the next catalog visit loads it again.
 */
package com.calnelio.reference;

import android.app.AlertDialog;

import com.calnelio.framework.shop.data.ShopItem;

import org.junit.Test;
import org.robolectric.Shadows;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The city dialog; a warning clears a filled cart and favourites; the catalog reloads. */
public class CityChoiceTest extends AppTestBase {

    @Test
    public void choosingACityWarnsClearsAndReloads() throws Exception {
        MainDashboardActivity activity = launch();
        ReferenceApplication app = activity.application;

        activity.findViewById(R.id.currentCityTitle).performClick();
        // Item 1 is the second city; choosing it with nothing saved applies without any warning.
        assertEquals("Воронеж", Shadows.shadowOf(dialog()).getItems()[1].toString());
        Shadows.shadowOf(dialog()).clickOnItem(1);
        assertEquals("Воронеж", text(activity, R.id.currentCityTitle));
        assertEquals("vor", app.getSelectedCity());

        tap(activity.findViewById(R.id.content), "Каталог");
        waitFor(() -> !app.getCategories().isEmpty());
        activity.onBackPressed();
        // The item is loaded by id straight from the executor and put into the cart and the
        // favourites, so the next change has something to clear.
        ShopItem item = app.getExecutor().loadItem("101");
        app.getCart().addItem(item);
        app.getProfileStorage().addFavourite(item);

        activity.findViewById(R.id.currentCityTitle).performClick();
        Shadows.shadowOf(dialog()).clickOnItem(2);
        AlertDialog warning = dialog();
        assertEquals("При смене города очистятся корзина и отложенные товары. Продолжить?", message(warning));
        press(warning, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Череповец", text(activity, R.id.currentCityTitle));
        assertEquals(0, app.getCartItemCount());
        assertEquals(0, app.getFavouritesCount());
        // With the categories emptied, the next catalog visit has to fetch them again for the new
        // city, which the final wait shows.
        assertTrue(app.getCategories().isEmpty());

        tap(activity.findViewById(R.id.content), "Каталог");
        waitFor(() -> !app.getCategories().isEmpty());
    }
}
