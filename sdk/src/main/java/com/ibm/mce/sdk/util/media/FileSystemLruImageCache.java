/*
 * Keeps bitmaps as PNG files in an app cache folder and bounds their total byte size with
 * least-recently-used eviction. It uses the external cache directory when external storage is
 * mounted, and the internal one otherwise. If the folder or its order file cannot be set up,
 * cacheFolder stays null, and from then on every lookup misses and every store returns false.
 * FileBasedLruOrder owns the url-to-entry map and the recency list, and gives each new image an
 * increasing index that serves as its file name. It rewrites order.json after each change, while
 * the cache's updateCapacity keeps the shared size field and evicts through that order.
 */
package com.ibm.mce.sdk.util.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.ibm.mce.sdk.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileSystemLruImageCache implements ImageCache {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme Software\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Acme Software Inc. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Software Inc.\n\n";

    private static final String TAG = "MediaManager.ImageCacheFile";
    /**
     * Used only to turn byte counts into whole megabytes for log messages.
     */
    private static final long MB = 1024 * 1024;

    /**
     * Sum in bytes of the stored files counted through updateCapacity; capacity is the byte limit
     * it is kept at or below after each addition.
     */
    private long size;
    private long capacity;
    private FileBasedLruOrder lruOrder;

    private File baseCacheDir;
    private File cacheFolder;

    /**
     * Never throws: any Throwable during setup is logged and leaves the cache disabled through a
     * null cacheFolder, which each public method checks first.
     */
    public FileSystemLruImageCache(Context context, long capacity) {
        this.capacity = capacity;
        size = 0;
        try {
            if (isExternalCacheAvailable()) {
                baseCacheDir = context.getExternalCacheDir();
            } else {
                baseCacheDir = context.getCacheDir();
            }
            if (baseCacheDir != null && baseCacheDir.exists()) {
                // Image files and order.json live side by side in this folder.
                cacheFolder = new File(baseCacheDir, "/ibm-mce-android-sdk/cache/images");
                if (!cacheFolder.exists()) {
                    if (!cacheFolder.mkdirs()) {
                        Logger.w(TAG, "Failed to create file cache folder " + cacheFolder);
                        cacheFolder = null;
                    }
                }
                if (cacheFolder != null) {
                    Logger.d(TAG, "File cache initiated with folder " + cacheFolder);
                    try {
                        // Building the order reads any saved order.json, drops entries whose files
                        // are gone, adds up their sizes and may already evict, so size is correct
                        // once this returns.
                        lruOrder = new FileBasedLruOrder(this, new File(cacheFolder, "/order.json"));
                    } catch (Exception e) {
                        Logger.e(TAG, "Failed to initiate file cache", e);
                        // A failed order load disables the cache in the same way as a failed
                        // mkdirs.
                        cacheFolder = null;
                    }
                }
            }
        } catch (Throwable t) {
            Logger.e(TAG, "Failed to initiate LRU file cache", t);
            baseCacheDir = null;
            cacheFolder = null;
        }
    }

    private boolean isExternalCacheAvailable() {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            return true;
        }
        return false;
    }

    @Override
    public Bitmap getImage(String url) {
        if (cacheFolder == null || !cacheFolder.exists()) {
            Logger.w(TAG, "Can't get image " + url + " from file cache. cache folder does not exist");
            return null;
        }
        try {
            // A hit also moves the entry to most recently used and rewrites order.json, so every
            // read touches the disk.
            ImageFileEntry imageFileEntry = lruOrder.getEntry(url);
            if (imageFileEntry == null) {
                Logger.d(TAG, "Can't get image " + url + " from file cache. Not found in cache");
                return null;
            }
            File storageFile = getStoredImageFile(imageFileEntry.getFileIndex());
            if (!storageFile.exists()) {
                Logger.w(TAG, "Can't get image " + url + " from file cache. File is missing. Re-validating cache");
                // A missing file means the order is stale, so validateOrder recounts size from the
                // files that exist and drops entries without a file.
                lruOrder.validateOrder();
                return null;
            }
            try (InputStream in = new FileInputStream(storageFile)) {
                // BitmapFactory returns null for data it cannot decode; that null is returned as a
                // miss while the entry stays in the order.
                Bitmap image = BitmapFactory.decodeStream(in);
                Logger.d(TAG, "Gor image " + url + " from file cache file: " +
                        storageFile.getAbsolutePath() + " ["+storageFile.length()+"] using entry "+imageFileEntry+" from " + lruOrder);
                return image;
            } catch (IOException ioe) {
                Logger.e(TAG, "Failed to image file for " + url + " from " + storageFile);
                // An unreadable file is deleted and its entry dropped so a later store can write
                // the url again; the rethrow reaches the outer catch, which returns null.
                storageFile.delete();
                lruOrder.remove(imageFileEntry);
                throw ioe;
            }

        } catch (Exception e) {
            Logger.e(TAG, "Failed to load " + url + " image from file cache");
            return null;
        }
    }

    @Override
    public boolean storeImage(String url, Bitmap image) {
        if (cacheFolder == null || !cacheFolder.exists()) {
            Logger.w(TAG, "Can't store image " + url + " to file cache. Cache folder does not exist");
            return false;
        }
        if (image == null) {
            Logger.w(TAG, "Can't store image " + url + " to file cache. Image is null");
            return false;
        }
        Logger.d(TAG, "Trying to store image in file cache: " + url);
        // A url already present is refused, so false here does not always mean a failure.
        if (hasImage(url)) {
            Logger.d(TAG, "Not storing " + url + " image in file cache. Already stored");
            return false;
        }
        try {
            // The entry is registered and saved before the file exists; if writing fails, the
            // catch below removes it again, and its index is not reused because maxIndex has
            // already advanced.
            ImageFileEntry newEntry = lruOrder.createNewEntry(url);
            File storageFile = getStoredImageFile(newEntry.getFileIndex());
            try {
                try (FileOutputStream out = new FileOutputStream(storageFile)) {
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                // Must run after the file is closed, since it reads the file length. It may evict older
                // entries, and a file larger than capacity empties the whole order, including this
                // new entry.
                updateCapacity(true, newEntry);
                Logger.d(TAG, "Stored image from url content of " + url + " into file " + storageFile.getAbsolutePath() + " ["+storageFile.length()+"]. Used entry: "+newEntry+" from "+lruOrder);
            } catch (Exception e) {
                Logger.d(TAG, "Removing entry for exception " + newEntry, e);
                lruOrder.remove(newEntry);
                throw e;
            }
        } catch (Exception e) {
            Logger.e(TAG, "Failed to store " + url + " image on file cache", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean hasImage(String url) {
        if (cacheFolder == null || !cacheFolder.exists()) {
            Logger.w(TAG, "Can't find image " + url + " in file cache. Cache folder does not exist");
            return false;
        }
        return lruOrder.hasEntry(url);
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Validity is only the presence of the indexed file; its contents are not checked.
     */
    boolean isEntryValid(ImageFileEntry imageFileEntry) {
        File storedImageFile = getStoredImageFile(imageFileEntry.getFileIndex());
        return storedImageFile.exists();
    }

    /**
     * With add, counts the entry's file length and evicts until size is back within capacity;
     * without add, subtracts that length. Either way it does nothing if the file does not exist.
     */
    void updateCapacity(boolean add, ImageFileEntry imageFileEntry) throws IOException, JSONException {
        File storedFile = getStoredImageFile(imageFileEntry.getFileIndex());
        if (storedFile.exists()) {
            long newAllocationSize = storedFile.length();
            long newAllocationSizeInMB = newAllocationSize / MB;
            if (add) {
                Logger.d(TAG, "Allocating " + newAllocationSizeInMB + "MB. Status: " + getAllocationStatusString());
                size += newAllocationSize;
                // Example: capacity 10 MB, size 9 MB and a new 3 MB file give 12 MB; evicting a 2
                // MB least recent file gives 10 MB, which is not greater than capacity, so the
                // loop stops.
                while (size > capacity && !lruOrder.isEmpty()) {
                    ImageFileEntry entry = lruOrder.removeLeastRecentlyUsed();
                    File entryStoredFile = getStoredImageFile(entry.getFileIndex());
                    // An evicted entry whose file is already gone leaves size unchanged.
                    if (entryStoredFile.exists()) {
                        size -= entryStoredFile.length();
                        entryStoredFile.delete();
                    }
                }
            } else {
                Logger.d(TAG, "Deallocating " + newAllocationSizeInMB + "MB. Status: " + getAllocationStatusString());
                size -= newAllocationSize;
            }
            Logger.d(TAG, "Allocation status after: " + getAllocationStatusString());
        }
    }

    private String getAllocationStatusString() {
        // Integer division truncates, so 1572864 bytes shows as 1MB.
        long sizeInMb = size / MB;
        long capacityInMB = capacity / MB;
        return "[" + sizeInMb + "MB / " + capacityInMB + "MB]";
    }

    /**
     * Files are named by the bare index, for example index 7 maps to the file "7" in the cache
     * folder.
     */
    private File getStoredImageFile(long index) {
        return new File(cacheFolder, "/" + index);
    }

    /**
     * Ties a url to the numbered file that holds its image.
     */
    class ImageFileEntry {

        private String url;
        private long fileIndex;

        public ImageFileEntry(String url, long fileIndex) {
            this.url = url;
            this.fileIndex = fileIndex;

        }

        public String getUrl() {
            return url;
        }

        public long getFileIndex() {
            return fileIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ImageFileEntry that = (ImageFileEntry) o;

            // Equality and hash use only the url, so list removal and recency updates find an
            // entry by url whatever its file index.
            return url.equals(that.url);

        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }

        @Override
        public String toString() {
            return "ImageFileEntry{" +
                    "url='" + url + '\'' +
                    ", fileIndex=" + fileIndex +
                    '}';
        }
    }

    /**
     * Keeps the recency list and url map in memory and mirrors them to order.json, writing through
     * saveOrder after every change; public methods lock on this object.
     */
    class FileBasedLruOrder {

        private static final String ORDER_KEY = "order";
        private static final String URL_KEY = "url";
        private static final String FILE_INDEX_KEY = "fileIndex";

        private FileSystemLruImageCache parent;
        private File storageFile;
        private LruOrder<ImageFileEntry> lruOrder;

        /**
         * Holds exactly the entries in lruOrder, keyed by url; each mutating method updates both
         * before saving.
         */
        private Map<String, ImageFileEntry> urlToFileEntryMap;
        /**
         * Next file index to hand out; after a load it is one more than the largest kept index.
         */
        private long maxIndex = 0;

        public FileBasedLruOrder(FileSystemLruImageCache parent, File storageFile) throws IOException, JSONException {
            this.parent = parent;
            this.storageFile = storageFile;
            // Reading the order may already evict through the cache, which uses this order.
            parent.lruOrder = this;
            lruOrder = new LruOrder<ImageFileEntry>();
            urlToFileEntryMap = new HashMap<String, ImageFileEntry>();

            // If reading fails, the file is overwritten with whatever entries were read before the
            // failure, or an empty order.
            if (storageFile.exists()) {
                try {
                    readOrder();
                } catch (Exception e) {
                    saveOrder();
                }
            } else {
                saveOrder();
            }

        }

        public synchronized ImageFileEntry createNewEntry(String url) throws IOException, JSONException {
            // Example: if the kept indexes are 3 and 5, maxIndex is 6, so the new entry gets 6 and
            // maxIndex becomes 7.
            long fileIndex = maxIndex;
            maxIndex++;
            ImageFileEntry newEntry = new ImageFileEntry(url, fileIndex);
            lruOrder.add(newEntry);
            urlToFileEntryMap.put(url, newEntry);
            saveOrder();
            return newEntry;
        }

        public synchronized boolean hasEntry(String url) {
            return urlToFileEntryMap.containsKey(url);
        }

        public synchronized ImageFileEntry getEntry(String url) throws JSONException, IOException {
            if (hasEntry(url)) {
                ImageFileEntry entry = urlToFileEntryMap.get(url);
                lruOrder.used(entry);
                saveOrder();
                return entry;
            }
            return null;
        }

        public synchronized ImageFileEntry removeLeastRecentlyUsed() throws IOException, JSONException {
            // Callers must check isEmpty first, as updateCapacity does in its loop condition.
            ImageFileEntry entry = lruOrder.removeLeastRecentlyUsed();
            urlToFileEntryMap.remove(entry.getUrl());
            saveOrder();
            return entry;
        }

        public synchronized void remove(ImageFileEntry entry) throws IOException, JSONException {
            lruOrder.remove(entry);
            urlToFileEntryMap.remove(entry.getUrl());
            saveOrder();

        }

        public synchronized boolean isEmpty() {
            return lruOrder.isEmpty();
        }

        public synchronized void validateOrder() throws IOException, JSONException {
            // Size is rebuilt from zero by re-adding each existing file's length, which can also
            // evict.
            parent.size = 0;
            List<ImageFileEntry> imageFileEntries = lruOrder.getOrder();
            for (ImageFileEntry entry : imageFileEntries) {
                if (parent.isEntryValid(entry)) {
                    parent.updateCapacity(true, entry);
                } else {
                    urlToFileEntryMap.remove(entry.getUrl());
                    lruOrder.remove(entry);
                }
            }
            saveOrder();
        }

        /**
         * Entries are re-added in file order, which is the order saveOrder wrote. Only kept
         * entries raise maxIndex. What is kept is saved again, as evictions while reading save
         * only the entries read so far.
         */
        private void readOrder() throws IOException, JSONException {
            JSONObject orderFileJSON = readJSON(storageFile);
            JSONArray orderJSONArray = orderFileJSON.getJSONArray(ORDER_KEY);
            for (int i = 0; i < orderJSONArray.length(); i++) {
                JSONObject imageEntryJSON = orderJSONArray.getJSONObject(i);
                long fileIndex = imageEntryJSON.getLong(FILE_INDEX_KEY);
                String url = imageEntryJSON.getString(URL_KEY);
                ImageFileEntry entry = new ImageFileEntry(url, fileIndex);
                // Entries whose file is missing are skipped, so they neither count toward size nor
                // raise maxIndex.
                if (parent.isEntryValid(entry)) {
                    lruOrder.add(entry);
                    urlToFileEntryMap.put(url, entry);
                    maxIndex = Math.max(maxIndex, fileIndex + 1);
                    parent.updateCapacity(true, entry);
                }
            }
            saveOrder();
            Logger.d(TAG, "Lru order after read: " + lruOrder);
        }

        private JSONObject readJSON(File file) throws IOException, JSONException {
            InputStream is = new FileInputStream(file);
            if (is == null) {
                return null;
            }

            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder jsonStr = new StringBuilder();
            while (r.ready()) {
                String line = r.readLine();
                if (line == null) {
                    break;
                }
                jsonStr.append(line);
                jsonStr.append("\n");
            }
            r.close();
            // Lines are joined with newlines and the result is trimmed before parsing; malformed
            // content throws JSONException, which the constructor handles by saving again.
            return new JSONObject(jsonStr.toString().trim());
        }

        private void saveOrder() throws IOException, JSONException {
            JSONObject fileOrderJSON = new JSONObject();
            JSONArray orderJSONArray = new JSONArray();
            List<ImageFileEntry> order = lruOrder.getOrder();
            for (ImageFileEntry imageFileEntry : order) {
                JSONObject imageEntryJSON = new JSONObject();
                imageEntryJSON.put(URL_KEY, imageFileEntry.getUrl());
                imageEntryJSON.put(FILE_INDEX_KEY, imageFileEntry.getFileIndex());
                orderJSONArray.put(imageEntryJSON);
            }
            fileOrderJSON.put(ORDER_KEY, orderJSONArray);
            // PrintWriter truncates the file, so each save replaces the whole order with the
            // current list, least to most recent as getOrder returns it.
            PrintWriter w = new PrintWriter(storageFile);
            w.println(fileOrderJSON.toString());
            w.close();
            Logger.d(TAG, "Lru order after store: "+lruOrder);
        }

        @Override
        public String toString() {
            return "FileBasedLruOrder{" +
                    "parent=" + parent +
                    ", storageFile=" + storageFile +
                    ", lruOrder=" + lruOrder +
                    ", urlToFileEntryMap=" + urlToFileEntryMap +
                    ", maxIndex=" + maxIndex +
                    '}';
        }
    }

}
