/*
 * Tests a two-level MediaCache, an in-memory LRU over a file-system LRU, and then each level's
 * eviction on its own. image is 10 by 10 ARGB_8888, which is 400 bytes, and the memory limits are
 * sized against that. imageFile gives the path where the tests expect the n-th stored image file:
 * under the external cache when storage is mounted, otherwise the internal one. The last test
 * checks, through Linux's /proc, that no descriptor stays open on a stored image.
 */
package com.ibm.mce.sdk.util.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

    private File imageFile(long index) {
        File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(base, "ibm-mce-android-sdk/cache/images/" + index);
    }

    @Test
    public void imagesAreFoundPromotedAndKeptOnFile() {
        MediaCache cache = new MediaCache();
        InMemoryLruImageCache memory = new InMemoryLruImageCache(1000);
        cache.addCacheLevel(memory);
        cache.addCacheLevel(new FileSystemLruImageCache(context, 1000000));
        // With false the image goes to both levels. With true it is not kept on file, as the
        // restart shows for b.
        assertTrue(cache.storeImage("http://localhost/a.png", image, false));
        assertTrue(memory.hasImage("http://localhost/a.png"));
        assertTrue(cache.storeImage("http://localhost/b.png", image, true));
        assertNotNull(cache.getImage("http://localhost/a.png", true));

        // A fresh cache over the same folder acts as a restart: only what reached disk survives.
        MediaCache restarted = new MediaCache();
        InMemoryLruImageCache newMemory = new InMemoryLruImageCache(1000);
        restarted.addCacheLevel(newMemory);
        restarted.addCacheLevel(new FileSystemLruImageCache(context, 1000000));
        assertTrue(restarted.hasImage("http://localhost/a.png"));
        assertFalse(restarted.hasImage("http://localhost/b.png"));
        // a is on file but not in the new memory level, so a memory-only get returns null. The
        // full get loads it from file and copies it into memory.
        assertNull(restarted.getImage("http://localhost/a.png", true));
        Bitmap found = restarted.getImage("http://localhost/a.png", false);
        assertEquals(10, found.getWidth());
        assertTrue(newMemory.hasImage("http://localhost/a.png"));
    }

    @Test
    public void leastRecentlyUsedGoFirstWhenALevelIsFull() {
        // 800 bytes hold two 400-byte images. Reading a makes b least recent, so storing c evicts
        // b.
        InMemoryLruImageCache memory = new InMemoryLruImageCache(2 * 400);
        memory.storeImage("a", image);
        memory.storeImage("b", image);
        memory.getImage("a");
        memory.storeImage("c", image);
        assertTrue(memory.hasImage("a") && memory.hasImage("c"));
        assertFalse(memory.hasImage("b"));
        // A limit of 399 is below one image, so the store is refused.
        assertFalse(new InMemoryLruImageCache(399).storeImage("big", image));

        // The probe's file, expected at index 0, gives one image's size on disk, so a limit of 2.5
        // times that fits two files.
        FileSystemLruImageCache probe = new FileSystemLruImageCache(context, 1000000);
        probe.storeImage("size", image);
        long size = imageFile(0).length();
        assertTrue(size > 0);
        FileSystemLruImageCache files = new FileSystemLruImageCache(context, size * 5 / 2);
        files.storeImage("a", image);
        files.storeImage("b", image);
        // This instance sees the probe's file in the same folder. Adding a and b exceeds 2.5
        // sizes, so size, the oldest, is evicted.
        assertFalse(files.hasImage("size"));
        files.getImage("a");
        files.storeImage("c", image);
        assertTrue(files.hasImage("a") && files.hasImage("c"));
        assertFalse(files.hasImage("b"));
        // Evicting b also deletes its file; b was stored third, after size and a, hence index 2.
        assertFalse(imageFile(2).exists());
    }

    /**
     * Counts this process's descriptors whose /proc/self/fd link points at the file's real path.
     * It works only on Linux and only for a file that exists, and a link that cannot be read
     * counts as not matching.
     */
    private static long openDescriptors(File file) throws IOException {
        Path path = file.toPath().toRealPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void imageFilesAreClosedAfterStoreAndLoad() throws Exception {
        FileSystemLruImageCache files = new FileSystemLruImageCache(context, 1000000);
        assertTrue(files.storeImage("a", image));
        // Zero after both store and load means the cache closed its streams.
        assertEquals(0, openDescriptors(imageFile(0)));
        assertNotNull(files.getImage("a"));
        assertEquals(0, openDescriptors(imageFile(0)));
    }
}
