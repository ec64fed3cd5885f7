/*
 * A checked exception that carries a failure message, a cause, or both; the four constructors pass
 * them straight to Exception.
 */
package com.calnelio.framework.executing;

/**
 * Checked exception for a failed operation; the message is shown to the user. A wrapped network
 * failure is the cause.
 */
public class ExecutingException extends Exception {

    /**
     * The message becomes the cause's toString(), or null when the cause is null.
     */
    public ExecutingException(Throwable e) {
        super(e);
    }

    public ExecutingException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ExecutingException(String string) {
        super(string);
    }

    public ExecutingException() {
        super();
    }

}
