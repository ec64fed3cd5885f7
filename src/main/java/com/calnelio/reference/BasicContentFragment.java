/*
 * Base class for content screens inside MainDashboardActivity. On resume it passes the title,
 * search state and page name to the activity, and subclasses override the hook methods to supply
 * them. executeAsync runs an ExecutingAsyncTask off the UI thread through BackgroundTask and
 * startTask. Along the way it toggles the progress and content views and routes errors to
 * showError, whose dialog can restart the same task. setupUI wires keyboard hiding across a view
 * tree.
 */
package com.calnelio.reference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calnelio.framework.executing.ExecutingAsyncTask;
import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.networking.NetworkingException;

/**
 * Base of the content screens. Each resume sets the activity title and search bar and logs a page
 * view.
 */
public abstract class BasicContentFragment extends Fragment {
    private ReferenceApplication application;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept, so background work can still reach it after the fragment is detached.
        application = (ReferenceApplication) activity.getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
        // These three calls assume the fragment is attached to a MainDashboardActivity, because
        // getDashboardActivity casts without a check.
        getDashboardActivity().updateTitle(getTitle());
        getDashboardActivity().setSearch(isHasSearch());
        getDashboardActivity().onPageView(getPageName());
    }

    protected String getTitle() {
        return getString(R.string.app_name);
    }

    public boolean isHasSearch() {
        return true;
    }

    public boolean hasRightMenu() {
        return false;
    }

    /**
     * May be called before the fragment is attached.
     */
    public View getRightMenu(Context context) {
        return null;
    }

    /**
     * True when the press was consumed.
     */
    public boolean onBackPressed() {
        return false;
    }

    protected View getContentView() {
        return null;
    }

    protected View getProgressView() {
        return null;
    }

    /**
     * "CatalogFragment" gives "catalog".
     */
    protected String getPageName() {
        String name = getClass().getSimpleName();
        if (name.endsWith("Fragment")) {
            name = name.substring(0, name.length() - "Fragment".length());
        }
        // Names without the suffix are only lowercased, e.g. "Search" gives "search".
        return name.toLowerCase();
    }

    protected MainDashboardActivity getDashboardActivity() {
        return (MainDashboardActivity) getActivity();
    }

    protected ReferenceApplication getApplication() {
        return application;
    }

    /**
     * Touching anything but a text field hides the keyboard; the touch still goes on.
     */
    protected void setupUI(View root) {
        // Text fields are skipped, so tapping them does not close the keyboard they open.
        if (!(root instanceof EditText)) {
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    getDashboardActivity().hideSoftKeyboard();
                    return false;
                }
            });
        }
        // The walk covers only the children present now; views added later get no listener until
        // setupUI runs again.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupUI(group.getChildAt(i));
            }
        }
    }

    /**
     * Runs the task in the background with the progress view shown. On success afterExecute runs;
     * on an error onError runs and the error dialog offers a repeat (if allowed) or a cancel.
     */
    protected void executeAsync(final ExecutingAsyncTask task) {
        // beforeExecute runs on the calling thread before the background work starts, and it runs
        // again on every repeat.
        task.beforeExecute();
        setProgressShown(true);
        startTask(new BackgroundTask() {
            @Override
            void run() throws ExecutingException {
                // Only ExecutingException is passed back; BackgroundTask does not catch other
                // exceptions.
                task.executeAsync();
            }

            @Override
            protected void onPostExecute(ExecutingException e) {
                // The result is dropped once the fragment is detached, so no views or dialogs are
                // touched on a screen that is gone.
                if (!isAdded()) {
                    return;
                }
                setProgressShown(false);
                if (e == null) {
                    task.afterExecute();
                } else {
                    task.onError(e);
                    // Repeating calls executeAsync again with the same task object, so its hooks
                    // run just as on the first attempt.
                    showError(e, task.allowRepeat() ? new Runnable() {
                        @Override
                        public void run() {
                            executeAsync(task);
                        }
                    } : null, new Runnable() {
                        @Override
                        public void run() {
                            // Reached from the cancel button or from backing out of the dialog,
                            // since both cancel the dialog.
                            task.onCancel();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs run() in the background; onPostExecute gets its error, or null.
     */
    abstract static class BackgroundTask extends AsyncTask<Void, Void, ExecutingException> {
        /**
         * Runs on the background thread, so it must not touch views.
         */
        abstract void run() throws ExecutingException;

        @Override
        protected ExecutingException doInBackground(Void... params) {
            try {
                run();
                return null;
            } catch (ExecutingException e) {
                // The error is returned, not thrown, so onPostExecute on the UI thread receives
                // it.
                return e;
            }
        }
    }

    static void startTask(BackgroundTask task) {
        // The pool keeps it from queueing behind the product pages' serial tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Shown: progress visible and content gone; otherwise the reverse. Missing views are skipped.
     */
    void setProgressShown(boolean shown) {
        // Without a view, before onCreateView or after onDestroyView, nothing is toggled.
        if (getView() == null) {
            return;
        }
        View progress = getProgressView();
        View content = getContentView();
        if (progress != null) {
            progress.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        if (content != null) {
            content.setVisibility(shown ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A network cause gives the connection message. repeat may be null (no "Повторить" button);
     * cancel runs on "Отмена" and when the dialog is cancelled, and may be null.
     */
    void showError(ExecutingException e, final Runnable repeat, final Runnable cancel) {
        String message;
        // The cause is checked before the message, so a network failure always shows the
        // connection text even when a message exists. With neither, the internal server error text
        // is used.
        if (e.getCause() instanceof NetworkingException) {
            message = getString(R.string.error_connection);
        } else if (e.getMessage() != null) {
            message = e.getMessage();
        } else {
            message = getString(R.string.error_internal_server_error);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() is used rather than dismiss(), so the OnCancelListener runs and
                        // the cancel callback fires in the same way on both paths.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (cancel != null) {
                            cancel.run();
                        }
                    }
                });
        if (repeat != null) {
            builder.setPositiveButton("Повторить", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button dismisses the dialog without cancelling it, so the
                    // cancel callback does not run when repeating.
                    repeat.run();
                }
            });
        }
        // The dialog uses getActivity() as its context, so the fragment must be attached; both
        // callers check isAdded first.
        builder.show();
    }
}
