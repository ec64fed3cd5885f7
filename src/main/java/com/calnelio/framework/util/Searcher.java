/*
 * Runs performSearch on one low-priority background thread and coalesces queries: while a search
 * runs, doSearch only records the newest query. After each search the worker checks, under the
 * lock, whether the query changed meanwhile. If it did, it searches again; if not, it clears the
 * thread and delivers the result for the latest query.
 */
package com.calnelio.framework.util;

import android.os.Process;

public abstract class Searcher<T> {
    private Object locker = new Object();
    private String lastQuery;
    private Thread workThread;

    public void doSearch(String query) {
        synchronized (locker) {
            lastQuery = query;
            if (workThread==null) {
                workThread = new Thread(){
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                        onSearchStart();
                        while ( true ) {
                            // This snapshot is compared after the search, so a query that arrives
                            // during a search forces another pass instead of a stale result.
                            String currentQuery = lastQuery;
                            T result = performSearch(lastQuery);
                            synchronized (locker) {
                                if (!currentQuery.equals(lastQuery)) continue;
                                // Cleared while still holding the lock, so a doSearch that follows
                                // starts a fresh thread rather than relying on this one.
                                workThread = null;
                                // Runs on the worker thread while the lock is held, so a
                                // concurrent doSearch waits until it returns.
                                onSearchFinished(result, lastQuery);
                            }
                            onSearchStop();
                            break;
                        }
                    }
                };
                workThread.start();
            }
        }
    }
    protected void onSearchStart() {};
    protected void onSearchStop() {};
    protected abstract void onSearchFinished(T result, String searchString);
    protected abstract T performSearch(String searchString);
}
