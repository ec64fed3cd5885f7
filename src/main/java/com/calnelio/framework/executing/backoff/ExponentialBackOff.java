/*
 * Computes retry delays that double with each attempt and returns -1 once the attempt limit is
 * passed.
 */
package com.calnelio.framework.executing.backoff;

/**
 * Doubles the delay after each failed attempt, starting at initialDelay, and stops after
 * maxAttempts. Stateless, so one instance can serve several threads.
 */
public class ExponentialBackOff extends BackOffStrategy {
    private final long initialDelay;
    private final int maxAttempts;

    public ExponentialBackOff() {
        this(1000, 10);
    }

    public ExponentialBackOff(long initialDelay, int maxAttempts) {
        this.initialDelay = initialDelay;
        this.maxAttempts = maxAttempts;
    }

    @Override
    public long getNextAttemptDelay(int attempt) {
        if (attempt > maxAttempts)
            return -1;
        // Attempts count from 1. With the defaults, attempt 1 waits 1000 ms, attempt 3 waits 4000
        // ms, attempt 10 waits 512000 ms and attempt 11 gets -1.
        return initialDelay << (attempt - 1);
    }
}
