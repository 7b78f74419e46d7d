/*
 * Checks Logger's level filtering through Robolectric's ShadowLog and its file persistence in the
 * folder SdkPreferences names. The private static flag logInitiated is reset by reflection before
 * each test and before each startLogging call. That way every initLogPersistence runs as a first
 * start and reads its configuration anew. File output appears with a delay, so file checks poll
 * with waitForText.
 */
package com.ibm.mce.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.api.MceSdkConfiguration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Without this reset, a start after the first would still see the flag left set by an
        // earlier start.
        Field initiated = Logger.class.getDeclaredField("logInitiated");
        initiated.setAccessible(true);
        initiated.set(null, false);
    }

    private List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void levelsFilterWhatReachesLog() {
        // The index is the count of messages expected. At 2 (warn) only e and w reach the log, at
        // 3 (info) e, w and i do, and debug at 4 lets all five through, so v shows only at debug.
        String[] levels = {"none", "error", "warn", "info", "debug"};
        for (int level = 0; level < levels.length; level++) {
            ShadowLog.clear();
            Logger.setLogLevel(Logger.LogLevel.toLogLevel(levels[level]));
            Logger.e("T", "e");
            Logger.w("T", "w");
            Logger.i("T", "i");
            Logger.v("T", "v");
            Logger.d("T", "d");
            assertEquals(List.of("e", "w", "i", "v", "d").subList(0, level == 4 ? 5 : level), logged());
        }
    }

    private static String read(File file) throws Exception {
        // A file not yet created reads as empty, so polling can begin before the logger makes it.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    private File startLogging(int iterations) throws Exception {
        setUp();
        // Each start asks for a new iteration every 2 hours across the given number of files, with
        // a buffer size of 1.
        MceSdkConfiguration configuration = new MceSdkConfiguration(new JSONObject()
                .put("loglevel", "verbose").put("logfile", true).put("logIterations", iterations)
                .put("logIterationDurationInHours", 2).put("logBufferSize", 1));
        Logger.initLogPersistence(context, configuration);
        return new File(SdkPreferences.getCurrentLogFolder(context));
    }

    private static void waitForText(File file, String text) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds. On failure the assertion message is
        // the file's content.
        for (int i = 0; i < 500 && !read(file).contains(text); i++) {
            Thread.sleep(10);
        }
        assertTrue(read(file), read(file).contains(text));
    }

    @Test
    public void fileLoggingWritesIterationsThatRotateAndKeepsTheProfile() throws Exception {
        File folder = startLogging(2);
        long now = System.currentTimeMillis();
        // The next rotation deadline should be about two hours from now, matching
        // logIterationDurationInHours, give or take a minute.
        assertTrue(Math.abs(SdkPreferences.getNextLogIterationTime(context) - now - 2 * 3600000L) < 60000);
        Logger.d("T", "first line");
        Logger.writeToProfile("key", "first");
        waitForText(new File(folder, "1.log"), "first line");
        waitForText(new File(folder, "profile.log"), "key : first");

        // A start within the iteration appends to its file.
        startLogging(2);
        Logger.d("T", "second line");
        waitForText(new File(folder, "1.log"), "second line");
        assertTrue(read(new File(folder, "1.log")).contains("first line"));

        // Past the deadline the next start moves to the next file, and after the last back to the first.
        SdkPreferences.setNextLogIterationTime(context, now - 1);
        startLogging(2);
        Logger.d("T", "third line");
        waitForText(new File(folder, "2.log"), "third line");
        SdkPreferences.setNextLogIterationTime(context, now - 1);
        startLogging(2);
        Logger.writeToProfile("key", "fourth");
        Logger.d("T", "fourth line");
        waitForText(new File(folder, "1.log"), "fourth line");
        assertTrue(!read(new File(folder, "1.log")).contains("first line"));
        waitForText(new File(folder, "profile.log"), "key : fourth");
        assertTrue(read(new File(folder, "profile.log")).contains("key : first"));

        // No iterations configured still means one file.
        SdkPreferences.setNextLogIterationTime(context, now - 1);
        startLogging(0);
        Logger.d("T", "fifth line");
        waitForText(new File(folder, "1.log"), "fifth line");
    }
}
