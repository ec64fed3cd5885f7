/*
 * Registers a ReceiverControllerCallback with the implementor through registerRecieverView.
 */
package com.calnelio.framework.images;

public interface ReceiverController {
    void registerRecieverView(ReceiverControllerCallback receiverControllerCallback);
}
