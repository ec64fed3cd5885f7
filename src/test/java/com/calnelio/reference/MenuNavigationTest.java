/*
 * Tests the side menu. It opens and closes by tap and swipe, and its counters reflect the cart,
 * the favourites and the history. Each row leads to its screen or dialog. Configured action titles
 * decide where actions appear, and a row picked just before the activity stops still takes effect
 * on return. Counters are checked right after the shared application state changes. Rows are
 * tapped by their visible text, and the resulting fragment and title are checked after each tap.
 * One test edits the application's configuration properties by reflection before launch. Another
 * drives the activity's lifecycle with an `ActivityController`.
 */
package com.calnelio.reference;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.calnelio.framework.BaseApplication;
import com.calnelio.framework.configuration.Configuration;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.reference.fragments.CartFragment;
import com.calnelio.reference.fragments.CatalogFragment;
import com.calnelio.reference.fragments.FavouritesFragment;
import com.calnelio.reference.fragments.HistoryFragment;
import com.calnelio.reference.fragments.SearchFragment;
import com.calnelio.reference.fragments.StartFragment;
import com.calnelio.reference.fragments.WebStaticFragment;
import com.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Properties;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The side menu opens and closes, shows the counters, and every row navigates. */
public class MenuNavigationTest extends AppTestBase {

    @Test
    public void menuOpensClosesCountsAndNavigates() throws Exception {
        MainDashboardActivity activity = launch();
        SlidingMenu menu = activity.getSlidingMenu();
        View menuView = menu.getMenu();

        tap(activity.findViewById(R.id.top_panel), "Меню");
        assertTrue(menu.isMenuShowing());
        // A move of only 10 pixels near the right edge counts as a tap on the uncovered content,
        // and it closes the menu.
        swipe(menu, menu.getWidth() - 10, menu.getWidth() - 20); // a tap on the content strip
        assertFalse(menu.isMenuShowing());
        swipe(menu, 5, menu.getWidth() / 2);                     // a swipe from the left edge
        assertTrue(menu.isMenuShowing());
        swipe(menu, menu.getWidth() - 10, 10);                   // a swipe back across the content strip
        assertFalse(menu.isMenuShowing());

        ShopItem item = activity.application.getExecutor().loadItem("101");
        activity.application.getCart().addItem(item, 2);
        activity.application.getProfileStorage().addFavourite(item);
        // The cart counter shows the total quantity, 2, not the number of distinct items.
        assertEquals("2", text(menuView, R.id.cartCounter));
        assertEquals("2", text(activity.findViewById(R.id.top_panel), R.id.cartCounter2));
        assertEquals("1", text(menuView, R.id.favouritesCounter));
        assertEquals("0", text(menuView, R.id.historyCounter));

        // Each row holds the menu label, the fragment it should open, and the title to wait for,
        // or null where the title is not checked. Both static pages use `WebStaticFragment` and
        // are told apart only by their titles.
        Object[][] rows = {
                {"Каталог", CatalogFragment.class, "Каталог"},
                {"Поиск", SearchFragment.class, null},
                {"Корзина", CartFragment.class, null},
                {"Мои заказы", HistoryFragment.class, null},
                {"Избранное", FavouritesFragment.class, null},
                {"Главная", StartFragment.class, null},
                {"Доставка", WebStaticFragment.class, "Доставка"},
                {"О магазине", WebStaticFragment.class, "О магазине"},
                {"Популярное", CatalogFragment.class, "Бытовая техника"},
        };
        for (Object[] row : rows) {
            // The menu is opened again every time, because each row tap closes it, as the next
            // assertion requires.
            menu.showMenu();
            tap(menuView, (String) row[0]);
            assertFalse(menu.isMenuShowing());
            // The row label is the assertion message, so a failure names the row that went wrong.
            assertEquals((String) row[0], row[1], current(activity).getClass());
            if (row[2] != null) {
                waitForTitle(activity, (String) row[2]);
            }
        }

        menu.showMenu();
        tap(menuView, "Контакты");
        assertEquals("Позвонить в магазин?", message(waitForDialog()));
        // The negative button is pressed, so the test dismisses the prompt and places no call.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    }

    /** An action shows on the start screen by its start title and in the menu by its menu title. */
    @Test
    public void actionsShowWhereTheirTitlesAreConfigured() throws Exception {
        Field configuration = BaseApplication.class.getDeclaredField("configuration");
        configuration.setAccessible(true);
        Field props = Configuration.class.getDeclaredField("props");
        props.setAccessible(true);
        // The properties are read from the live configuration object, so removing keys changes
        // what the screens built afterwards will see.
        Properties parameters = (Properties) props.get(configuration.get(RuntimeEnvironment.getApplication()));
        // The keys are removed before `launch`, so the start screen and the menu are built from
        // the edited properties.
        parameters.remove("mobium.actions.1.menuTitle");
        parameters.remove("mobium.actions.2.mainTitle");
        MainDashboardActivity activity = launch();
        activity.getSlidingMenu().showMenu();
        settle();

        // Each place must list exactly one title, so an action shown in the wrong place, or shown
        // in both, fails the comparison.
        assertEquals(Arrays.asList("О магазине"), texts(current(activity).getView().findViewById(R.id.actionButtons)));
        assertEquals(Arrays.asList("Популярное"), texts(activity.getSlidingMenu().getMenu().findViewById(R.id.actionButtons)));
    }

    /** A menu row picked just before the app is left opens its screen when the app comes back. */
    @Test
    public void menuNavigationWaitsWhenTheAppIsLeft() throws Exception {
        ActivityController<MainDashboardActivity> controller = Robolectric.buildActivity(MainDashboardActivity.class).setup();
        idle();
        MainDashboardActivity activity = controller.get();
        activity.getSlidingMenu().showMenu();
        View row = find(activity.getSlidingMenu().getMenu(), "Каталог");
        // The label text is not clickable itself, so the search climbs to the nearest clickable
        // ancestor, the whole row.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The activity is paused, saved and stopped straight after the click, before `settle` runs
        // the navigation. The screen change therefore falls due while state is saved and must wait
        // until the activity resumes.
        controller.pause().saveInstanceState(new Bundle()).stop();
        settle();
        controller.restart().resume();
        settle();
        assertTrue(current(activity) instanceof CatalogFragment);
    }
}
