/*
 * Adds a three-flag state machine to BasicContentFragment. loading is set while a background load
 * runs, loaded once a load has succeeded, and prepared while the current view has been bound.
 * onResume picks a path from these flags, performLoading starts the task through startTask, and
 * onLoadFinished settles the flags on the UI thread.
 */
package com.calnelio.reference;

import android.view.View;

import com.calnelio.framework.executing.ExecutingException;

/**
 * Screen whose data is loaded in the background. On every resume the view is bound through one
 * of three paths: alreadyLoaded (data held), doesntNeedLoading (needLoading false) or afterLoaded
 * (once loadInBackground has finished); afterPrepared follows each of them.
 */
public abstract class BasicLoadableFragment extends BasicContentFragment {
    private boolean loaded = false;
    private boolean loading = false;
    private boolean prepared = false;

    protected boolean needLoading() {
        return true;
    }

    /**
     * Runs on a background thread.
     */
    protected abstract void loadInBackground() throws ExecutingException;

    protected void afterLoaded() {
    }

    protected void alreadyLoaded() {
    }

    protected void doesntNeedLoading() {
    }

    protected void afterPrepared() {
    }

    protected boolean isSilentLoading() {
        return false;
    }

    protected void onSilentError(ExecutingException e) {
    }

    protected boolean isPrepared() {
        return prepared;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loading) {
            // A load started earlier is still running; its result arrives through onLoadFinished.
            setProgressShown(true);
        } else if (loaded) {
            setProgressShown(false);
            alreadyLoaded();
            prepared = true;
            afterPrepared();
        } else if (needLoading()) {
            performLoading();
        } else {
            // Marked as loaded so that later resumes take the alreadyLoaded path instead of asking
            // needLoading again.
            loaded = true;
            setProgressShown(false);
            doesntNeedLoading();
            prepared = true;
            afterPrepared();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bound views are gone, so the next resume must bind again before prepared becomes
        // true.
        prepared = false;
    }

    /**
     * Does nothing while a load is running. The result arrives later on the UI thread.
     */
    protected void performLoading() {
        if (loading) {
            return;
        }
        loading = true;
        // prepared drops at once, because the view will be rebound after this load.
        prepared = false;
        setProgressShown(true);
        startTask(new BackgroundTask() {
            @Override
            void run() throws ExecutingException {
                loadInBackground();
            }

            @Override
            protected void onPostExecute(ExecutingException e) {
                // onPostExecute runs on the UI thread, so the flag updates in onLoadFinished need
                // no locking.
                onLoadFinished(e);
            }
        });
    }

    /**
     * Without a view (the user went elsewhere) nothing is bound; alreadyLoaded binds on return.
     * After a failure loaded stays false, so the next resume asks needLoading again.
     */
    private void onLoadFinished(ExecutingException e) {
        loading = false;
        if (e == null) {
            loaded = true;
            if (isAdded() && getView() != null) {
                setProgressShown(false);
                afterLoaded();
                prepared = true;
                afterPrepared();
            }
            return;
        }
        // Only the progress view is hidden here; the content view keeps its visibility.
        if (getView() != null && getProgressView() != null) {
            getProgressView().setVisibility(View.GONE);
        }
        // When detached, neither a dialog nor the silent callback is raised.
        if (!isAdded()) {
            return;
        }
        if (isSilentLoading()) {
            onSilentError(e);
        } else {
            // Retry restarts the load through performLoading. Cancel is null, so dismissing the
            // dialog leaves the screen unloaded until the next resume.
            showError(e, new Runnable() {
                @Override
                public void run() {
                    performLoading();
                }
            }, null);
        }
    }
}
