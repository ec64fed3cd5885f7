/*
 * Stops the test server and presses the debug screen's send button so that the asynchronous task
 * fails. While the task runs, the progress view shows and the content hides. The failure then
 * brings up the connection-error dialog instead of the success toast, and the content shows again.
 * Once the server is restarted, the dialog's positive button runs the same task again, and this
 * time it reaches the toast.
 */
package com.calnelio.reference;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** BasicContentFragment.executeAsync, through the debug screen's button. */
public class ExecuteAsyncTest extends AppTestBase {

    @Test
    public void anErrorShowsTheDialogInsteadOfAfterExecuteAndRetryRunsItAgain() throws Exception {
        MainDashboardActivity activity = launch();
        // The debug screen, from the menu's logo.
        activity.getSlidingMenu().showMenu();
        activity.getSlidingMenu().getMenu().findViewById(R.id.imageView).performClick();
        idle();
        // The server is stopped only after the screen has opened, so only the send itself meets
        // the dead connection.
        server.stop();
        activity.findViewById(R.id.actionButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contentView).getVisibility());
        AlertDialog error = waitForDialog();
        assertEquals(activity.getString(R.string.error_connection), message(error));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentView).getVisibility());
        // The server is restarted before the retry is pressed, or the second run would fail too.
        restartServer();
        press(error, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Событие отправлено".equals(ShadowToast.getTextOfLatestToast()));
    }
}
