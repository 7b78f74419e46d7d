/*
 * Exercises several small utilities independently. It covers annotation-driven JSON writing and
 * the typed codecs of JsonCodec, SQL text built by TableSelectionBuilder, and reading
 * MceProperties and legacy Xtify2xPreferences. It also checks Iso8601 round trips from several
 * threads and HttpHelper's handling of an error status with no body. Each test builds its own
 * inputs; only the Robolectric application context is shared.
 */
package com.ibm.mce.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ibm.mce.sdk.Xtify2xPreferences;
import com.ibm.mce.sdk.util.db.TableSelectionBuilder;
import com.ibm.mce.sdk.util.json.JsonCodec;
import com.ibm.mce.sdk.util.json.Jsonable;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only fields carrying JsonAttribute are written, under the attribute name rather than the
     * field name, so skipped never appears.
     */
    @Jsonable
    static class Sample {
        @Jsonable.JsonAttribute(name = "title")
        private String name = "box";
        /**
         * The null count takes defaultValue "7", parsed as an Integer because of type.
         */
        @Jsonable.JsonAttribute(name = "count", type = Integer.class, defaultValue = "7")
        private Integer count;
        @Jsonable.JsonAttribute(name = "flag")
        private Boolean flag;
        /**
         * The NULL constant as default makes the null note come out as JSON null rather than left
         * out, which is why there are 4 keys.
         */
        @Jsonable.JsonAttribute(name = "note", defaultValue = JsonCodec.StringJsonAttributeTypeCodec.NULL)
        private String note;
        private String skipped = "not an attribute";
    }

    @Test
    public void jsonCodecWritesAttributesWithTheirNamesAndDefaults() throws Exception {
        JSONObject json = new JsonCodec<Sample>().toJSON(new Sample());
        assertEquals("box", json.get("title"));
        assertEquals(7, json.get("count"));
        // flag has no defaultValue yet is expected as false, so a null Boolean is written as
        // false.
        assertEquals(false, json.get("flag"));
        assertTrue(json.isNull("note"));
        assertEquals(4, json.length());

        JsonCodec.DateJsonAttributeTypeCodec dates = new JsonCodec.DateJsonAttributeTypeCodec();
        // Date defaults: empty gives epoch 0 and a plain number is absolute milliseconds. A
        // leading + is relative to now, so "+60000" lands a minute ahead, within a second.
        assertEquals(0L, dates.getDefaultValue("").getTime());
        assertEquals(5000L, dates.getDefaultValue("5000").getTime());
        assertTrue(Math.abs(dates.getDefaultValue("+60000").getTime() - System.currentTimeMillis() - 60000) < 1000);
        assertEquals(1.5f, new JsonCodec.FloatJsonAttributeTypeCodec().getValue("1.5"), 0);
        assertEquals(0.0, new JsonCodec.DoubleJsonAttributeTypeCodec().getDefaultValue(""), 0);
    }

    @Test
    public void tableSelectionBuilderInlinesNumbersAndBindsTheRest() {
        TableSelectionBuilder builder = new TableSelectionBuilder();
        // Before any clause the args are null, not an empty array.
        assertNull(builder.getSelectionArgs());
        builder.and("age", ">", 21);
        builder.and("active", "=", true);
        builder.or("name", "LIKE", "Al%");
        builder.and("deleted", "=", null);
        builder.and("email", "<>", null);
        // Numbers and booleans are inlined, with true as 1, and the string is bound as ? with its
        // value in the args. = null becomes is null and <> null becomes is not null. Clauses join
        // in call order with no parentheses, the first without a connector.
        assertEquals("age > 21 AND active = 1 OR name LIKE ? AND deleted is null AND email is not null", builder.getSelection());
        assertArrayEquals(new String[]{"Al%"}, builder.getSelectionArgs());
    }

    @Test
    public void mcePropertiesAndLegacyPreferencesAreRead() {
        MceProperties properties = MceProperties.load(context);
        assertFalse(properties.isEnableSessionTracking());
        assertEquals(30, properties.getSessionDurationInMinutes());
        assertEquals("gcmKey", properties.getGcmAppKey());
        assertEquals("1234", properties.getGcmProjectNum());
        assertTrue(properties.isEnableAdm());
        assertEquals("admKey", properties.getAdmAppKey());
        assertTrue(properties.isLogToFile());
        assertEquals(Logger.LogLevel.warn, properties.getLogLevel());
        assertTrue(properties.isGroupByAttribution());

        assertNull(Xtify2xPreferences.getXid(context));
        // commit writes synchronously, so the reads right after it see the legacy xid and app key.
        context.getSharedPreferences("XTIFY_SDK_DATA", Context.MODE_PRIVATE).edit()
                .putString("xid", "x-1").putString("APP_KEY", "legacyKey").commit();
        assertEquals("x-1", Xtify2xPreferences.getXid(context));
        assertEquals("legacyKey", Xtify2xPreferences.getAppKey(context));
    }

    @Test
    public void iso8601DatesSurviveConcurrentUse() throws Exception {
        // Four threads add failures, so the list is synchronized, and each loop stops early once
        // any failure is recorded.
        List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // Thread t starts t times 400 days in, and each step adds 3,601,001 ms, an hour and
            // 1001 ms, so seconds and milliseconds vary. 2000 steps cover about 83 days, so the
            // threads' ranges never overlap.
            final long base = t * 86400000L * 400;
            threads.add(new Thread(() -> {
                for (int i = 0; i < 2000 && wrong.isEmpty(); i++) {
                    Date date = new Date(base + i * 3601001L);
                    try {
                        // The round trip must return the exact millisecond, so lost precision or
                        // interference between threads shows up as a mismatch or an exception.
                        Date back = Iso8601.toDate(Iso8601.toString(date));
                        if (back.getTime() != date.getTime()) {
                            wrong.add(date.getTime() + " came back as " + back.getTime());
                        }
                    } catch (Exception e) {
                        wrong.add(e.toString());
                    }
                }
            }));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Comparing with an empty list prints the recorded failures when it fails.
        assertEquals(List.of(), wrong);
    }

    @Test
    public void httpErrorWithoutABodyKeepsItsStatus() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 503 with no body at all.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        try {
            HttpHelper.Response response = HttpHelper.postJson("http://localhost:" + server.getAddress().getPort() + "/x", "{}");
            assertEquals(503, response.getHttpResponseCode());
            // With no body the message is expected as an empty string, not null.
            assertEquals("", response.getResponseMessage());
        } finally {
            server.stop(0);
        }
    }
}
