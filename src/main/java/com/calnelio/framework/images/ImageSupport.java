/*
 * Implemented by types that hand out an ImageController through getImageController.
 */
package com.calnelio.framework.images;

public interface ImageSupport {
    ImageController getImageController();
}
