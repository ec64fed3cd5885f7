/*
 * Tests how a loadable fragment behaves across its life. It checks the progress and content views
 * during the first load, and that going back does not reload. It checks the error dialog, its
 * retry and cancel, and the next resume loading again. On the start screen a failing banner load
 * must retry only on a timed back-off with no dialog. The tests change the network by stopping and
 * restarting the test server, or by putting their own socket on its port. They move time forward
 * with Robolectric's system clock and by idling the main looper for set durations.
 */
package com.calnelio.reference;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calnelio.framework.persistence.cache.TimedCache;
import com.calnelio.framework.shop.data.Action;
import com.calnelio.reference.fragments.StartFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** BasicLoadableFragment: first load, return without reload, the error dialog and its retry, silent retry. */
public class LoadingLifecycleTest extends AppTestBase {

    @Test
    public void loadsOnceAndShowsAgainAfterBackWithoutReloading() throws Exception {
        MainDashboardActivity activity = launch();
        activity.findViewById(R.id.mainDeliveryButton).performClick();
        // Running the pending transaction puts the fragment's views in place while the load is
        // still going, so the progress view can be checked before `waitForPage`.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.VISIBLE, shown(activity, R.id.progress).getVisibility());
        assertEquals(View.GONE, shown(activity, R.id.webView).getVisibility());
        waitForPage(activity);
        assertEquals(View.GONE, shown(activity, R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, shown(activity, R.id.webView).getVisibility());

        // Back after the banner cache expired: the start screen keeps its banners, no load starts.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        // With the server down, any reload would fail, so the later assertions would notice one
        // being started.
        server.stop();
        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof StartFragment);
        assertEquals(View.GONE, shown(activity, R.id.progress).getVisibility());
        // Four banners are still attached to the container, so the views built by the first load
        // were kept.
        assertEquals(4, ((ViewGroup) shown(activity, R.id.bannersContainer)).getChildCount());
    }

    @Test
    public void aFailedLoadShowsTheErrorDialogAndRetryReloads() throws Exception {
        MainDashboardActivity activity = launch();
        // The server is stopped before the click, so the very first load fails and brings up the
        // dialog.
        server.stop();
        activity.findViewById(R.id.mainDeliveryButton).performClick();
        AlertDialog error = waitForDialog();
        assertEquals(activity.getString(R.string.error_connection), message(error));
        assertEquals("Повторить", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The progress view is hidden while the error dialog is up.
        assertEquals(View.GONE, shown(activity, R.id.progress).getVisibility());
        // The server must be up before "Повторить" is pressed, or the retry would fail again.
        restartServer();
        press(error, AlertDialog.BUTTON_POSITIVE);
        waitForPage(activity);

        // A server error shows its message; after Отмена the next resume tries again.
        activity.doAction(new Action("openPage", "missing"));
        error = waitForDialog();
        assertEquals("Страница не найдена", message(error));
        press(error, AlertDialog.BUTTON_NEGATIVE);
        assertNull(dialog());
        // Leaving for the cart and coming back resumes the page fragment. The check below expects
        // that resume to load again and show the same server message.
        tap(activity.findViewById(R.id.top_panel), "Корзина");
        activity.onBackPressed();
        assertEquals("Страница не найдена", message(waitForDialog()));
    }

    @Test
    public void theStartScreenRetriesSilently() throws Exception {
        // The real server is stopped to free its port for the socket opened below.
        server.stop();
        // A server that drops every request, counting the banner requests.
        ServerSocket broken = new ServerSocket(18765, 50, InetAddress.getByName("127.0.0.1"));
        AtomicInteger bannerRequests = new AtomicInteger();
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket s = broken.accept();
                    // Only the request line is read, which is enough to tell banner requests
                    // apart. The socket is then closed with no reply, so every request fails.
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    if (line != null && line.contains("GetBanners")) {
                        bannerRequests.incrementAndGet();
                    }
                    s.close();
                }
            } catch (IOException closed) {
            }
        });
        acceptor.start();
        MainDashboardActivity activity;
        try {
            // `get(null)` reads a static field, so the cache is shared by every test in the
            // process. Overwriting its "banners" entry keeps the launch from being served banners
            // left by an earlier test.
            Field cache = StartFragment.class.getDeclaredField("bannersCache");
            cache.setAccessible(true);
            ((TimedCache<?>) cache.get(null)).putToCache("banners", null);
            activity = launch();
            // One load makes at most four tries (the HTTP client retries three times); the next
            // load waits for the back-off's first delay, a second.
            MainDashboardActivity launched = activity;
            waitFor(() -> bannerRequests.get() > 0 && shown(launched, R.id.progress).getVisibility() == View.GONE);
            // The count after the first load may include the HTTP client's own retries, so later
            // checks compare against it rather than against 1.
            int firstLoad = bannerRequests.get();
            Thread.sleep(300);
            idle();
            // Real time passes and the looper idles, but its clock does not move, so no back-off
            // retry is due and the count must not grow.
            assertEquals(firstLoad, bannerRequests.get());
            assertNull(dialog());
            // Moving the main looper's clock on by one second lets the back-off's first delay
            // expire, which starts the next load.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitFor(() -> bannerRequests.get() > firstLoad);
        } finally {
            broken.close();
            acceptor.join(); // the port is free once accept has returned
        }
        // The real server is started again on the freed port, so the next back-off retry can
        // succeed.
        restartServer();
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.bannersContainer);
        waitFor(() -> {
            // Each poll advances the looper by two seconds, enough for further back-off retries to
            // come due until the banners arrive.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return pager.getChildCount() == 4;
        });
    }
}
