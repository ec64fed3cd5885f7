/*
 * Base for the Robolectric app tests. It keeps one shop server on the port the app's URLs use and
 * launches MainDashboardActivity. Its helpers run the main looper, find and tap views by their
 * shown text, swipe, read titles, pages, dialogs and pager dots, save screenshots and deliver
 * pushes. Replies come back on the app's own threads and post to the main looper, so the waiting
 * helpers poll a condition between looper runs. Views are searched depth first and only through
 * visible branches.
 */
package com.calnelio.reference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.fenvatra.android.R;
import shopserver.ShopServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts the shop server stand-in and the app as the manifest joins them, waits for work that the
 * app does on its own threads, and taps, swipes and reads the screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * Static, so the class-level start and stop and every test share it; startServer reassigns it,
     * and stopServer stops the instance started last.
     */
    protected static ShopServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port must match the one in the configured server URL and in the URLs the tests use.
        server = ShopServer.start(18765);
    }

    /** Tests stop the server to make work fail; the next test finds it running. */
    @After
    public void restartServer() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    protected MainDashboardActivity launch() {
        MainDashboardActivity activity = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        // Runs whatever setup left queued on the main looper before the test looks at the screen.
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after thirty seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The thirty-second limit is wall time, because replies arrive on real threads; the 20 ms
        // sleep gives them time between looper runs.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            // The condition is checked after each idle, so one that already holds returns without
            // sleeping.
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper past posted navigation, the menu's delayed navigation and fades. */
    static void settle() {
        // Moves the looper clock on by 500 ms and runs the posts that fall due in that time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the clock on and draws the window, so delayed posts, pager scrolls and scrollers end. */
    static void frames(View anyView) {
        View root = anyView.getRootView();
        // The root must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Three rounds of half a second followed by a draw give animations started by one frame's
        // draw more time in the next.
        for (int i = 0; i < 3; i++) {
            settle();
            root.draw(new Canvas(bitmap));
        }
    }

    /** Clicks the shown text, or the clickable view or list row that holds it, then lets frames run. */
    static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("not shown: " + text);
        }
        // Climbs from the matched text view until it reaches a clickable view or a direct row of a
        // ListView whose rows aren't clickable themselves.
        while (!view.isClickable() && !(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        if (view.isClickable()) {
            view.performClick();
        } else {
            ListView list = (ListView) view.getParent();
            // A row is clicked through performItemClick with its position and id, so the list's
            // item click listener runs as it does for a real tap.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        frames(root);
    }

    /** A finger drag across the view from x1 to x2, halfway down. */
    static void swipe(View view, float x1, float x2) {
        // The vertical middle of the view, in the view's own coordinates.
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        // Five moves 10 ms apart each cover a fifth of the distance, and the up comes at 60 ms;
        // for example, from 600 to 100 the moves pass 500, 400, 300, 200 and 100.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y, 0));
        frames(view);
    }

    protected static Fragment current(MainDashboardActivity activity) {
        // The fragment in the content container is the screen on top.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** A view of the screen now shown (a replaced one lingers while its fade-out waits for frames). */
    static View shown(MainDashboardActivity activity, int id) {
        return current(activity).getView().findViewById(id);
    }

    static String title(MainDashboardActivity activity) {
        // Reads the title from the activity's own view, not from the fragment.
        return text(activity, R.id.screenTitle);
    }

    static void waitForTitle(MainDashboardActivity activity, String title) throws Exception {
        waitFor(() -> title.equals(title(activity)));
    }

    static ShadowWebView web(MainDashboardActivity activity) {
        return Shadows.shadowOf((WebView) shown(activity, R.id.webView));
    }

    /** Waits until the shown page got its HTML and returns it. */
    static String waitForPage(MainDashboardActivity activity) throws Exception {
        // Only content given as HTML counts, so a page opened by URL never ends this wait.
        waitFor(() -> web(activity).getLastLoadDataWithBaseURL() != null);
        return web(activity).getLastLoadDataWithBaseURL().data;
    }

    /** Draws the window into target/NAME.png. */
    protected static void screenshot(MainDashboardActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        clearDisappearing(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory has to exist already, or the stream cannot be opened.
        FileOutputStream out = new FileOutputStream("target/" + name + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Views removed with an animation stay drawn until it ends, and no frame here ends it. */
    private static void clearDisappearing(View view) {
        // Each group drops its fading children before the recursion reaches its own children, so
        // nested groups drop theirs too.
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearDisappearing(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The shown view with exactly this text, or null. */
    static View find(View root, String text) {
        // A view that is hidden or gone hides its whole subtree, so the search stops there.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the whole text exactly and case-sensitively, and the first match in depth-first
        // order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(MainDashboardActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown alert dialog, or null. */
    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog stays recorded after it is dismissed, so isShowing tells an open one
        // from a closed one.
        return dialog != null && dialog.isShowing() ? dialog : null;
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
        // Settling lets the dismissal and any delayed work it posted run.
        settle();
    }

    /** The pager's dots: the one drawn with the active resource as '*', the others as 'o'. */
    static String dots(MainDashboardActivity activity, int active) {
        ViewGroup bullets = (ViewGroup) activity.findViewById(R.id.bulletsContainer);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bullets.getChildCount(); i++) {
            // Compares the resource id each dot's drawable was made from with the active id; for
            // example, three dots with the middle one active read o*o.
            int res = Shadows.shadowOf(((ImageView) bullets.getChildAt(i)).getDrawable()).getCreatedFromResId();
            out.append(res == active ? '*' : 'o');
        }
        return out.toString();
    }

    /** The texts of the shown text views under the root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels don't take a position in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Sends a push as Google would, and runs the service it starts. */
    protected static void push(String taskId, String title, String actionId, String actionData) {
        Context app = RuntimeEnvironment.getApplication();
        // Addressed to this package with its name as the category; the extras carry the task id,
        // the action and its data, and the notification's title and text.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra("push_task_id", taskId).putExtra("actionId", actionId).putExtra("actionData", actionData)
                .putExtra("contentTitle", title).putExtra("contentText", "Только сегодня"));
        idle();
        // The receiver hands the push to a service, so the test fails unless a service was
        // started.
        assertTrue(runStartedService());
    }

    /** Plays the system's part: runs the service the receiver started, if it did. */
    protected static boolean runStartedService() {
        // Robolectric records started services without running them, so this method takes the
        // system's place.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        // Creates the intent service and handles the intent on the test thread.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        return true;
    }
}
