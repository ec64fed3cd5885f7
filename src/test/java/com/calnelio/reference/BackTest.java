/*
 * Walks one back-key sequence on MainDashboardActivity. The app goes from the start screen to the
 * catalog and then to a URL page whose WebView history holds two entries. Each press is then
 * checked against one layer of back handling. The evidence is the WebView's goBack count, the
 * fragment shown, the search bar, the filter menu and isFinishing.
 */
package com.calnelio.reference;

import android.view.View;
import android.webkit.WebView;

import com.calnelio.framework.shop.data.Action;
import com.calnelio.reference.fragments.CatalogFragment;
import com.calnelio.reference.fragments.StartFragment;
import com.calnelio.reference.fragments.WebStaticFragment;

import org.junit.Test;
import org.robolectric.Shadows;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The back key, in its order: an open menu closes, the screen consumes, a pop, and the start screen ends the app. */
public class BackTest extends AppTestBase {

    @Test
    public void backClosesTheMenuLetsTheScreenConsumePopsAndEndsOnStart() throws Exception {
        MainDashboardActivity activity = launch();
        tap(activity.findViewById(R.id.content), "Каталог");
        waitForTitle(activity, "Каталог");
        activity.doAction(new Action("openUrl", "http://127.0.0.1:18765/pages/about"));
        idle();
        WebView page = (WebView) activity.findViewById(R.id.webView);
        // The page, then a link followed inside it.
        Shadows.shadowOf(page).pushEntryToHistory("http://127.0.0.1:18765/pages/about");
        Shadows.shadowOf(page).pushEntryToHistory("http://127.0.0.1:18765/pages/delivery");
        // WebStaticFragment reports no search, so the search bar is gone while the page shows.
        assertEquals(View.GONE, activity.findViewById(R.id.search).getVisibility());
        // Kept so the menu after the pop can be compared with it.
        View filters = activity.getSlidingMenu().getSecondaryMenu();

        activity.getSlidingMenu().showMenu();
        activity.onBackPressed();
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        // The first press only closed the menu; the page's history wasn't touched.
        assertEquals(0, Shadows.shadowOf(page).getGoBackInvocations());

        activity.onBackPressed();
        // The second press is spent on the page's history, and the page fragment stays.
        assertEquals(1, Shadows.shadowOf(page).getGoBackInvocations());
        assertTrue(current(activity) instanceof WebStaticFragment);

        // The pop gives the catalog back its search bar and a fresh filter menu.
        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof CatalogFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search).getVisibility());
        assertNotSame(filters, activity.getSlidingMenu().getSecondaryMenu());
        assertNotNull(activity.getSlidingMenu().getSecondaryMenu());

        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof StartFragment);
        // Back from a deeper screen pops it; only on the start screen does the next press finish
        // the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
