/*
 * A mutable holder of three independent values, an image path, a video path and an image Uri, each
 * read and written through its own getter and setter with no checks or links between them.
 */
package com.valnera.gxp.mobile.reporting.model.media;

import android.net.Uri;

/**
 * Holds the location of media (images and videos) stored on a device
 */
public class MediaLocation {

    /**
     * Each field starts null, so its getter returns null until the matching setter runs, and
     * setters store any value given, null included.
     */
    private String mImagePath = null;
    private String mVideoPath = null;
    private Uri mImageURI = null;

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String mImagePath) {
        this.mImagePath = mImagePath;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public void setVideoPath(String mVideoPath) {
        this.mVideoPath = mVideoPath;
    }

    public Uri getImageURI() {
        return mImageURI;
    }

    public void setImageURI(Uri mImageURI) {
        this.mImageURI = mImageURI;
    }

}
