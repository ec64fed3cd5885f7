/*
 * Maps a 1-based failure count to a sleep in milliseconds; negative stops.
 */
package com.calnelio.framework.executing.backoff;

public abstract class BackOffStrategy {
    public abstract long getNextAttemptDelay(int attempt);
}
