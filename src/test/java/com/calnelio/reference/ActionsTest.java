/*
 * Drives MainDashboardActivity through the actions it handles: banner taps that open a product, a
 * URL page and a fetched page, then direct doAction calls for an external URL, a search and an
 * unknown name, and last a push whose notification tap opens a news page. Each test launches a
 * fresh activity against the local shop server. It then checks the fragment now shown, the
 * WebView's last load or the intent that was started.
 */
package com.calnelio.reference;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.calnelio.framework.shop.data.Action;
import com.calnelio.reference.fragments.CatalogFragment;
import com.calnelio.reference.fragments.ProductFragment;
import com.calnelio.reference.fragments.SearchFragment;
import com.calnelio.reference.fragments.WebStaticFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The action names doAction knows, from banners and as pushes and buttons hand them over;
 * openCategory (banner 0) is run in StartScreenTest, doCall ("Контакты") in ContactsDeliveryTest.
 */
public class ActionsTest extends AppTestBase {

    @Test
    public void bannersOpenProductUrlAndPage() throws Exception {
        MainDashboardActivity activity = launch();

        // Banner 1 opens product 303; back pops it, so the start screen's banners are shown again
        // for the next tap.
        tapBanner(activity, 1);
        waitForTitle(activity, "Телевизор Sony KD-55XG8096");
        assertEquals("303", ((ProductFragment) current(activity)).getProductId());
        activity.onBackPressed();

        tapBanner(activity, 2);
        assertTrue(current(activity) instanceof WebStaticFragment);
        // The page for a URL is loaded in bind without a fetch, so the URL is already recorded
        // after the tap's idle.
        assertEquals("http://127.0.0.1:18765/pages/delivery", web(activity).getLastLoadedUrl());
        activity.onBackPressed();

        // openPage fetches the page with GetPage.
        tapBanner(activity, 3);
        assertTrue(waitForPage(activity).contains("<h1>О магазине</h1>"));
        // No title is set for this page, so the fragment's default title shows.
        assertEquals("Информация", title(activity));
    }

    @Test
    public void externalUrlSearchAndUnknownActions() throws Exception {
        MainDashboardActivity activity = launch();

        activity.doAction(new Action("openUrlExternal", "http://127.0.0.1:18765/pages/about"));
        // An external URL starts an ACTION_VIEW intent instead of a screen, and Robolectric
        // records it as the next started activity.
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:18765/pages/about", opened.getDataString());

        activity.doAction(new Action("openSearch", "Холодильник"));
        idle();
        assertTrue(current(activity) instanceof SearchFragment);
        waitFor(() -> texts(activity.findViewById(R.id.content)).contains("Холодильник Атлант ХМ-4024"));
        activity.onBackPressed();

        // An unknown action name must leave the app on a catalog screen for category 0.
        activity.doAction(new Action("showSomething", "x"));
        idle();
        assertEquals("0", ((CatalogFragment) current(activity)).getCategoryId());
    }

    @Test
    public void pushedNewsItemOpensItsPage() throws Exception {
        push("task-3", "Новости", "getNewsItem", "about");
        Application app = RuntimeEnvironment.getApplication();
        // Fires the first notification's content intent, and the activity is built from the intent
        // that this started, as if a user had tapped the notification.
        Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).contentIntent.send();
        Intent tap = Shadows.shadowOf(app).getNextStartedActivity();
        MainDashboardActivity activity = Robolectric.buildActivity(MainDashboardActivity.class, tap).setup().get();
        assertTrue(waitForPage(activity).contains("<h1>О магазине</h1>"));
        // The same fetched page shows here under the title the news item action gives it, not the
        // default.
        assertEquals("Статья", title(activity));
    }

    private void tapBanner(MainDashboardActivity activity, int i) throws Exception {
        // The banners arrive after a load, so the test waits for all four before clicking one by
        // its index.
        waitFor(() -> ((ViewGroup) shown(activity, R.id.bannersContainer)).getChildCount() == 4);
        ((ViewGroup) shown(activity, R.id.bannersContainer)).getChildAt(i).performClick();
        idle();
    }
}
