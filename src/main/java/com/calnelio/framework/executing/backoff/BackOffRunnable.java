/*
 * Unit of work for BackOffExecuting; throwing BackOffException means retry.
 */
package com.calnelio.framework.executing.backoff;

public abstract class BackOffRunnable {
    public abstract void run() throws BackOffException;
}
