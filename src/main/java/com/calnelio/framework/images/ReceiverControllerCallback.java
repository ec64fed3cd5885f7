/*
 * Two notifications, onAddedToParent and onRemovedFromParent, sent to a registered callback.
 */
package com.calnelio.framework.images;

public interface ReceiverControllerCallback {
    void onAddedToParent();

    void onRemovedFromParent();
}
