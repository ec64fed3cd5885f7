/*
 * Opens the side menu through the first view of the top panel and taps the menu's logo to reach
 * the debug screen. Its text must list the version, installation id, shop id, selected city, push
 * registration id and a configured URL, one per line with the URL last. The screen's action button
 * sends a debug_ping event, which is looked for in the test server's event list once the success
 * toast shows.
 */
package com.calnelio.reference;

import android.view.ViewGroup;

import com.calnelio.reference.fragments.DebugFragment;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertTrue;

/** The debug screen from the side menu's logo. */
public class DebugTest extends AppTestBase {

    @Test
    public void debugScreenShowsTheIdentityAndSendsAnEvent() throws Exception {
        MainDashboardActivity activity = launch();
        // "Меню", the first view of the top panel.
        ((ViewGroup) activity.findViewById(R.id.top_panel)).getChildAt(0).performClick();
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        activity.getSlidingMenu().getMenu().findViewById(R.id.imageView).performClick();
        idle();
        assertTrue(current(activity) instanceof DebugFragment);
        ReferenceApplication app = activity.application;
        String info = text(activity, R.id.contentView);
        assertTrue(info.contains("Version: 1.0\n"));
        assertTrue(info.contains("Installation id: " + app.getInstallationId() + "\n"));
        assertTrue(info.contains("identity.shopId: 1\n"));
        assertTrue(info.contains("City: spb\n"));
        assertTrue(info.contains("GCM id: " + GCMRegistrar.getRegistrationId(app) + "\n"));
        // endsWith requires the URL to be the last line, with no newline after it as the other
        // lines have.
        assertTrue(info.endsWith("mobium.url: " + app.getParameter("mobium.url")));

        activity.findViewById(R.id.actionButton).performClick();
        // Waiting for the toast before reading the server's events gives the send time to finish.
        waitFor(() -> "Событие отправлено".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.getEvents().stream().anyMatch(e -> "debug_ping".equals(e.optString("name"))));
    }
}
