/*
 * Drives the search bar, the search tile and the keyboard's search action, comparing results in
 * the compact form from results: categories as c:title, then item ids. Covers the search scope,
 * which is everything from the start screen and only the open category from inside one. Also
 * covers the hint, empty and error states as the server finds nothing or is stopped. The last test
 * abandons a search mid-request: a raw socket holds the request while the screen is left, and
 * every uncaught exception on any thread is collected.
 */
package com.calnelio.reference;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.calnelio.reference.fragments.ProductFragment;
import com.calnelio.reference.fragments.SearchFragment;
import com.calnelio.reference.fragments.StartFragment;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Search from the bar and the tile, in the open category or everywhere. */
public class SearchTest extends ShopTestBase {

    @Test
    public void searchBarShowsCategoriesThenItemsAndOpensAProduct() throws Exception {
        MainDashboardActivity activity = launch();
        View root = search(activity, "холодильник");
        assertTrue(current(activity) instanceof SearchFragment);
        assertEquals("Поиск", title(activity));
        // Matching categories come first, then items: c:Холодильники, followed by ids 101 to 103.
        assertEquals(Arrays.asList("c:Холодильники", "101", "102", "103"), results(root));
        settle();
        screenshot(activity, "search");

        ((ListView) root.findViewById(R.id.searchResults)).performItemClick(null, 2, 0);
        settle();
        assertTrue(current(activity) instanceof ProductFragment);
    }

    @Test
    public void searchCoversEverythingOrTheOpenCategory() throws Exception {
        MainDashboardActivity activity = launch();
        // From the start screen, LG matches in every category, including 302, which the search
        // inside a category below must drop.
        assertEquals(Arrays.asList("103", "202", "302"), results(search(activity, "LG")));

        activity.onBackPressed();
        tap(root(activity), "Каталог");
        ListView categories = (ListView) root(activity).findViewById(R.id.catalogItems);
        waitFor(() -> categories.getCount() > 1);
        // Opens the category at position 1; settle lets its screen come up before the search.
        categories.performItemClick(null, 1, 0);
        settle();
        // The keyboard's search key, within "Бытовая техника": no TV.
        EditText field = (EditText) activity.findViewById(R.id.searchField);
        field.setText("LG");
        // The keyboard action starts the same search as the button, limited to the open category.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("103", "202"), results(searched(activity)));
    }

    @Test
    public void searchTileShowsHintThenEmptyThenErrorStates() throws Exception {
        MainDashboardActivity activity = launch();
        tap(root(activity), "Поиск");
        View root = root(activity);
        assertTrue(current(activity) instanceof SearchFragment);
        // Before any query, only the hint is shown.
        assertTrue(visible(root, R.id.hintText));
        assertFalse(visible(root, R.id.emptyText) || visible(root, R.id.errorText));

        EditText field = (EditText) activity.findViewById(R.id.searchField);
        field.setText("пылесос");
        // IME_ACTION_DONE also starts a search, as the empty state asserted next shows.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        root = searched(activity);
        assertTrue(visible(root, R.id.emptyText));
        assertFalse(visible(root, R.id.searchResults) || visible(root, R.id.errorText));

        // With the server stopped, the request fails, and only errorText may show.
        server.stop();
        root = search(activity, "LG");
        assertTrue(visible(root, R.id.errorText));
        assertFalse(visible(root, R.id.searchResults) || visible(root, R.id.emptyText));
    }

    /** A search still running when the screen is left ends without touching the screen. */
    @Test
    public void searchLeftWhileRunningEndsQuietly() throws Exception {
        MainDashboardActivity activity = launch();
        // The regular server is stopped so that the holding socket can bind port 18765 on
        // 127.0.0.1.
        server.stop();
        // A server that holds the search request until the screen is gone, then drops it.
        ServerSocket holding = new ServerSocket(18765, 50, InetAddress.getByName("127.0.0.1"));
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        // The default handler is swapped so that an exception on a background thread is recorded
        // instead of ending the run; before is restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ((EditText) activity.findViewById(R.id.searchField)).setText("LG");
            activity.findViewById(R.id.searchButton).performClick();
            settle();
            Socket request = holding.accept();
            // Other requests the app makes are closed unanswered until one arrives whose first
            // line contains method=Search.
            while (!new BufferedReader(new InputStreamReader(request.getInputStream())).readLine().contains("method=Search")) {
                request.close();
                request = holding.accept();
            }
            activity.onBackPressed();
            settle();
            // Back must leave the search for the start screen while its request is still held.
            assertTrue(current(activity) instanceof StartFragment);
            holding.close();
            // Closing the held socket drops the request with no reply, so the search fails only
            // after its screen is gone.
            request.close();
            // Polls for up to 2000 ms and stops at the first crash, because a failure would
            // surface on another thread.
            long end = System.currentTimeMillis() + 2000;
            while (crashes.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            // Closing again here covers an assertion that failed before the earlier close; closing
            // a closed ServerSocket has no effect.
            holding.close();
        }
        // Comparing with an empty list puts any collected crash into the failure message.
        assertEquals(Collections.emptyList(), crashes);
    }
}
