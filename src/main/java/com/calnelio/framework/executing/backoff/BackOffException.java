/*
 * Thrown from BackOffRunnable.run to mark a failed attempt for BackOffExecuting.
 */
package com.calnelio.framework.executing.backoff;

public class BackOffException extends Exception {
}
