/*
 * Holds bitmaps in a HashMap keyed by url and tracks their recency in an LruOrder, keeping their
 * summed byte size within a byte capacity. storeImage refuses any image larger than the whole
 * capacity, then adds it and evicts least recently used urls until size fits. getImage marks the
 * url as used even on a miss, and nothing survives the process, as isPersistent reports.
 */
package com.ibm.mce.sdk.util.media;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import com.ibm.mce.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class InMemoryLruImageCache implements ImageCache {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Software\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Acme Software Inc. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Software Inc.\n\n";

    private static final String TAG = "MediaManager.ImageCacheInMemory";
    private static final int MB = 1024 * 1024;

    private Map<String, Bitmap> cache;
    private LruOrder<String> lruOrder;
    /**
     * Sum in bytes of the bitmaps counted through updateCapacity; capacity is the byte limit.
     */
    private int size = 0;
    private int capacity;

    public InMemoryLruImageCache(int capacity) {
        cache = new HashMap<String, Bitmap>();
        lruOrder = new LruOrder<String>();
        this.capacity = capacity;
    }

    @Override
    public boolean storeImage(String url, Bitmap image) {

        final int imageAllocationSize = getImageAllocationSize(image);
        // Rejecting an image larger than capacity guarantees that it alone can fit, so the
        // eviction loop below always ends.
        if (imageAllocationSize > capacity) {
            Logger.d(TAG, "Image too big: " + url + " (" + (imageAllocationSize / MB) + " / " + (capacity / MB) + ")");
            return false;
        }
        cache.put(url, image);
        lruOrder.add(url);
        Logger.d(TAG, "Image stored in cache: " + url + " (" + lruOrder + ")");
        updateCapacity(imageAllocationSize);
        // Example: capacity 10 MB, size 8 MB and a 4 MB image give 12 MB; evicting a 3 MB least
        // recent image gives 9 MB and the loop stops.
        while (size > capacity) {
            String imageUrl = lruOrder.removeLeastRecentlyUsed();
            Bitmap storedImage = cache.remove(imageUrl);
            // A url stored with a null bitmap counts as zero bytes, so removing it leaves size
            // unchanged.
            if (storedImage != null) {
                final int allocationSize = getImageAllocationSize(storedImage);
                Logger.d(TAG, "Removing cache image: " + imageUrl);
                updateCapacity(-1 * allocationSize);
            }
        }
        return true;

    }

    @Override
    public Bitmap getImage(String url) {
        lruOrder.used(url);
        return cache.get(url);
    }

    @Override
    public boolean hasImage(String url) {
        return cache.containsKey(url);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * Byte size of the bitmap: getAllocationByteCount from API 19 (KitKat) on, otherwise
     * getByteCount; null counts as 0.
     */
    private int getImageAllocationSize(Bitmap image) {
        if (image == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getNewBitmapAllocationSize(image);
        } else {
            return getOldBitmapAllocationSize(image);
        }
    }

    /**
     * Signed change in bytes: positive values allocate and zero or negative values deallocate.
     */
    private void updateCapacity(int newAllocationSize) {
        int newAllocationSizeInMB = newAllocationSize / MB;
        if (newAllocationSize > 0) {
            Logger.d(TAG, "Allocating " + newAllocationSizeInMB + "MB. Status: " + getAllocationStatusString());
        } else {
            Logger.d(TAG, "Deallocating " + newAllocationSizeInMB + "MB. Status: " + getAllocationStatusString());
        }
        size += newAllocationSize;
        Logger.d(TAG, "Allocation status after: " + getAllocationStatusString());
    }

    private String getAllocationStatusString() {
        int sizeInMb = size / MB;
        int capacityInMB = capacity / MB;
        return "[" + sizeInMb + "MB / " + capacityInMB + "MB]";
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private int getNewBitmapAllocationSize(Bitmap image) {
        return image.getAllocationByteCount();
    }

    private int getOldBitmapAllocationSize(Bitmap image) {
        return image.getByteCount();
    }

}
