package com.calnelio.reference;

import android.app.AlertDialog;
import android.view.View;

import com.calnelio.framework.executing.ExecutingAsyncTask;
import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.reference.fragments.DebugFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** BasicContentFragment.executeAsync, through the debug screen's button. */
public class ExecuteAsyncTest extends TapTestBase {

    @Test
    public void successRunsAfterExecuteAndAnErrorShowsTheDialogInstead() throws Exception {
        MainDashboardActivity activity = openDebug();
        View button = activity.findViewById(R.id.actionButton);
        button.performClick();
        waitForToast();

        server.stop();
        ShadowToast.reset();
        button.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contentView).getVisibility());
        AlertDialog error = waitForDialog();
        assertEquals(activity.getString(R.string.error_connection), message(error));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentView).getVisibility());
        restartServer();
        press(error, AlertDialog.BUTTON_POSITIVE);
        waitForToast();
    }

    @Test
    public void withoutRepeatOnlyCancelIsOfferedAndItRunsOnCancel() throws Exception {
        MainDashboardActivity activity = openDebug();
        List<String> calls = new ArrayList<String>();
        ((DebugFragment) current(activity)).executeAsync(new ExecutingAsyncTask() {
            @Override
            public void executeAsync() throws ExecutingException {
                throw new ExecutingException("Отказ");
            }

            @Override
            public boolean allowRepeat() {
                return false;
            }

            @Override
            public void onError(ExecutingException e) {
                calls.add("onError");
            }

            @Override
            public void afterExecute() {
                calls.add("afterExecute");
            }

            @Override
            public void onCancel() {
                calls.add("onCancel");
            }
        });
        AlertDialog error = waitForDialog();
        assertEquals("Отказ", message(error));
        assertEquals(View.GONE, error.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        press(error, AlertDialog.BUTTON_NEGATIVE);
        assertNull(dialog());
        assertEquals("[onError, onCancel]", calls.toString());
    }

    /** The menu's logo opens the debug screen. */
    private MainDashboardActivity openDebug() {
        MainDashboardActivity activity = launch();
        activity.getSlidingMenu().showMenu();
        activity.getSlidingMenu().getMenu().findViewById(R.id.imageView).performClick();
        idle();
        assertTrue(current(activity) instanceof DebugFragment);
        return activity;
    }

    private static void waitForToast() throws Exception {
        waitFor(() -> "Событие отправлено".equals(ShadowToast.getTextOfLatestToast()));
    }
}
