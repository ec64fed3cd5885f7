/*
 * Base for a task whose executeAsync may throw ExecutingException; hooks default to no-ops,
 * allowRepeat to true.
 */
package com.calnelio.framework.executing;

public abstract class ExecutingAsyncTask {
    public abstract void executeAsync() throws ExecutingException;

    public boolean allowRepeat() {
        return true;
    }

    public void beforeExecute() {
    }

    public void onError(ExecutingException e) {
    }

    public void afterExecute() {
    }

    public void onCancel() {
    }
}
