/*
 * Request codes for taking a photo, taking a video and selecting a photo, each exposed as its int
 * value through getValue.
 */
package com.valnera.gxp.mobile.reporting.model.media;

public enum MediaTypes {
    TAKE_PHOTO_REQUEST(11111),
    TAKE_VIDEO_REQUEST(33333),
    SELECT_PHOTO_REQUEST(22222);
    private final int value;

    MediaTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
