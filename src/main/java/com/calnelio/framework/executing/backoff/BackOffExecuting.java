/*
 * Runs a BackOffRunnable until run returns normally, sleeping between failed attempts for the
 * delay its strategy gives. It returns true on success, and false once the strategy returns a
 * negative delay or the sleep is interrupted.
 */
package com.calnelio.framework.executing.backoff;

public class BackOffExecuting {
    private BackOffStrategy strategy;

    public BackOffExecuting(BackOffStrategy strategy) {
        this.strategy = strategy;
    }

    public boolean execute(BackOffRunnable runnable) {
        int attempt = 0;
        boolean succeeded = false;
        do {
            try {
                runnable.run();
                succeeded = true;
                continue;
            } catch (BackOffException e) {
                e.printStackTrace();
                attempt++;
                // Attempts are counted from 1, and a strategy that never returns a negative delay
                // retries forever.
                long delay = this.strategy.getNextAttemptDelay(attempt);
                if (delay < 0) {
                    break;
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                    break;
                }
                continue;
            }
        } while (!succeeded);
        return succeeded;
    }
}
