/*
 * Tests the push path end to end against the test server: registration on launch, showing and
 * acknowledging a notification, and what a tap on it opens. The first test checks that only the
 * first launch gets a new registration id and that a later launch keeps it and sends it to the
 * server again. The second test sends two pushes and checks that one notification replaces the
 * other. It then replays the tap's intent into a backgrounded activity and into a fresh launch,
 * expecting the same category both times.
 */
package com.calnelio.reference;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calnelio.reference.fragments.CatalogFragment;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Push messages and push registration, the GCM stand-in playing Google's part. */
public class PushTest extends AppTestBase {
    /**
     * Application context shared by the registrar calls and the notification-manager lookup.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void firstLaunchRegistersAndALaterLaunchReusesTheId() throws Exception {
        launch();
        // The first launch must leave a started service to run; the second launch asserts that
        // there is none.
        assertTrue(runStartedService());
        String id = GCMRegistrar.getRegistrationId(app);
        // The id is read only after the service has run, and the wait ends once the server lists
        // it among its tokens.
        waitFor(() -> server.getGcmTokens().contains(id));

        launch();
        assertFalse(runStartedService());
        assertEquals(id, GCMRegistrar.getRegistrationId(app));
        // The kept id is sent again, with no new registration.
        waitFor(() -> server.getGcmTokens().lastIndexOf(id) != server.getGcmTokens().indexOf(id));
    }

    @Test
    public void pushShowsANotificationAcknowledgesAndItsTapRunsTheAction() throws Exception {
        ActivityController<MainDashboardActivity> running = Robolectric.buildActivity(MainDashboardActivity.class).setup();
        // The activity idles and its started service runs before any push is sent.
        idle();
        runStartedService();
        ShadowNotificationManager notifications =
                Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        push("task-1", "Новинки", "openCategory", "1");
        push("task-2", "Скидки", "openCategory", "4");
        // Waiting for both receipts shows that each push was acknowledged to the server before the
        // notification count is checked.
        waitFor(() -> server.getPushReceipts().contains("task-1") && server.getPushReceipts().contains("task-2"));
        // A new push replaces the one shown before.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(0);
        // The one notification left is task-2's, whose title Скидки replaced Новинки.
        assertEquals("Скидки", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Только сегодня", shown.extras.getString(Notification.EXTRA_TEXT));

        // The app is in the background, as it is when a notification is tapped.
        running.pause().saveInstanceState(new Bundle()).stop();
        // Sending the PendingIntent only records an activity start in Robolectric, so the started
        // intent is read back from the application shadow and delivered by hand.
        shown.contentIntent.send();
        Intent tap = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // newIntent while stopped, then restart through resume, follows the path of returning to a
        // backgrounded app; category 4 is task-2's openCategory argument.
        running.newIntent(tap).restart().start().resume();
        idle();
        assertEquals("4", ((CatalogFragment) current(running.get())).getCategoryId());

        // With the app closed, the tap launches it with the same action.
        running.pause().stop().destroy();
        // The same tap intent becomes the launch intent of a new activity, so the action must also
        // work when the activity is created from it.
        MainDashboardActivity launched = Robolectric.buildActivity(MainDashboardActivity.class, tap).setup().get();
        idle();
        assertEquals("4", ((CatalogFragment) current(launched)).getCategoryId());
    }
}
