package com.calnelio.reference;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import ru.fenvatra.android.R;
import shopserver.ShopServer;

/** Taps, swipes and waits for the tests of the start screen, menu, actions, back and the bases. */
abstract class TapTestBase extends AppTestBase {

    /** Tests stop the server to make work fail; the next test finds it running. */
    @After
    public void restartServer() throws Exception {
        server = ShopServer.start(18765);
    }

    /** Clicks the shown text, or the row that holds it, and runs what the click posts. */
    static void tap(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Runs the main looper past the menu's 200 ms delayed navigation. */
    static void settle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** A finger drag through the window, across the view's middle from x1 to x2 (its own x). */
    static void swipe(View view, float x1, float x2) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x1, y, 0));
        for (int i = 1; i <= 5; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, at[0] + x1 + (x2 - x1) * i / 5, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, at[0] + x2, y, 0));
        settle();
    }

    static String title(MainDashboardActivity activity) {
        return ((TextView) activity.findViewById(R.id.screenTitle)).getText().toString();
    }

    static void waitForTitle(MainDashboardActivity activity, String title) throws Exception {
        waitFor(() -> title.equals(title(activity)));
    }

    /** A view of the screen now shown (a replaced one lingers while its fade-out waits for frames). */
    static View shown(MainDashboardActivity activity, int id) {
        return current(activity).getView().findViewById(id);
    }

    static ShadowWebView web(MainDashboardActivity activity) {
        return Shadows.shadowOf((WebView) shown(activity, R.id.webView));
    }

    /** Waits until the shown page got its HTML and returns it. */
    static String waitForPage(MainDashboardActivity activity) throws Exception {
        waitFor(() -> web(activity).getLastLoadDataWithBaseURL() != null);
        return web(activity).getLastLoadDataWithBaseURL().data;
    }

    /** The shown alert dialog, waiting for one to appear. */
    static AlertDialog waitForDialog() throws Exception {
        waitFor(() -> dialog() != null);
        return dialog();
    }


    static String message(AlertDialog dialog) {
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }
}
