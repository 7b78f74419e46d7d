package com.ibm.mce.sdk.util.media;

import android.graphics.Bitmap;

import com.ibm.mce.sdk.util.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * Contains all cached images
 */
public class MediaCache {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Software\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Acme Software Inc. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Software Inc.\n\n";

    private static final String TAG = "MediaManager.MediaCache";

    private List<ImageCache> cacheLevels;

    public MediaCache() {
        cacheLevels = new LinkedList<ImageCache>();
    }


    public void addCacheLevel(ImageCache imageCache) {
        cacheLevels.add(imageCache);
    }

    /**
     * Returns true if an image exists in any of the cache levels.
     *
     * @param url The images url to check in cache
     * @return True if the image exists in any of the cache levels, false otherwise
     */
    public boolean hasImage(String url) {
        for (ImageCache imageCache : cacheLevels) {
            if (imageCache.hasImage(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the image with the provided url.
     *
     * @param url url The images url to check in cache
     * @return The image, or null if not found in cache
     */
    public Bitmap getImage(String url, boolean nonPersistentOnly) {
        Bitmap image = null;
        int cacheLevel = 0;
        for (ImageCache imageCache : cacheLevels) {
            if (!imageCache.isPersistent() || !nonPersistentOnly) {
                image = imageCache.getImage(url);
                if (image != null) {
                    break;
                }
            }
            if (nonPersistentOnly && !imageCache.isPersistent()) {
                break;
            }
            cacheLevel++;
        }
        if (image != null) {
            Logger.d(TAG, "Image "+(nonPersistentOnly ? "non-persistent " : "")+"cache hit (level " + cacheLevel + ") for " + url);
            // A hit at level n is copied into levels 0 to n-1, whether persistent or not. Example:
            // a hit at level 1 is stored into level 0.
            for (int i = 0; i < cacheLevel; i++) {
                cacheLevels.get(i).storeImage(url, image);
            }
            return image;
        }
        Logger.d(TAG, "Image "+(nonPersistentOnly ? "non-persistent " : "")+"cache miss for " + url);
        return null;
    }


    /**
     * Stores an image to the cache levels
     *
     * @param url   The images url
     * @param image The image to store
     * @return True if the the image has been cached in at least one of the cache levels, false otherwise
     */
    public boolean storeImage(String url, Bitmap image, boolean nonPersistentOnly) {
        boolean stored = false;
        for (ImageCache imageCache : cacheLevels) {
            if (!(imageCache.isPersistent() && nonPersistentOnly) && !imageCache.hasImage(url)) {
                boolean storedInCache = imageCache.storeImage(url, image);
                stored = stored || storedInCache;
            }
            if (nonPersistentOnly && !imageCache.isPersistent()) {
                break;
            }
        }
        return stored;
    }

}
