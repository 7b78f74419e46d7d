/*
 * Stores and looks up bitmaps by URL; storeImage reports with its boolean result whether the image
 * was kept.
 */
package com.ibm.mce.sdk.util.media;

import android.graphics.Bitmap;

/**
 * One level of a {@link MediaCache}.
 */
public interface ImageCache {
    boolean storeImage(String url, Bitmap image);

    Bitmap getImage(String url);

    boolean hasImage(String url);

    /**
     * True when the images outlive the process.
     */
    boolean isPersistent();
}
