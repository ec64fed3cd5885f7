/*
 * Checked exception for networking failures, with constructors that forward a message, a cause,
 * both, or neither to Exception.
 */
package com.calnelio.framework.networking;

public class NetworkingException extends Exception {

    public NetworkingException(Throwable e) {
        super(e);
    }

    public NetworkingException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NetworkingException(String string) {
        super(string);
    }

    public NetworkingException() {
        super();
    }

}
