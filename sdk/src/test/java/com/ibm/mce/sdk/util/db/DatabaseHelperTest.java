/*
 * Round-trips one row of every supported field type through a DatabaseHelper configured only by
 * annotations. SampleDatabase names the file and lists the Sample table and the Total result row,
 * and the access class for each is fetched from the helper by its own class. The test writes,
 * reads, updates and filters a row. It then runs raw queries through the result row and
 * getNumericResult.
 */
package com.ibm.mce.sdk.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    @Database.Table(name = "sample")
    static class Sample {
        /**
         * The only named column. The others take their field names, which is how the raw SQL below
         * can refer to count, big and amount.
         */
        @Database.Column(name = "_id", primaryKey = true, id = true)
        String id;
        @Database.Column boolean flag;
        @Database.Column byte small;
        @Database.Column short medium;
        @Database.Column int count;
        @Database.Column long big;
        @Database.Column float ratio;
        @Database.Column double precise;
        /**
         * Boxed, so an unset value reads back as null instead of 0.
         */
        @Database.Column Long optional;
        /**
         * For a Number field the SQL type is given explicitly.
         */
        @Database.Column(type = "REAL") Number amount;
    }

    /**
     * Not a table: it maps the total alias in a raw query's result.
     */
    static class Total {
        @Database.Column(name = "total")
        Number total;
    }

    @Database(name = "sample.sqlite", tables = {Sample.class}, resultRows = {Total.class})
    static class SampleDatabase extends DatabaseHelper {
        SampleDatabase(Context context) {
            super(context, SampleDatabase.class);
        }
    }

    static class SampleAccess extends DatabaseHelper.ClassAccess<Sample> {
        SampleAccess(DatabaseHelper helper) {
            super(helper, Sample.class);
        }
    }

    static class TotalAccess extends DatabaseHelper.ResultAccess<Total> {
        TotalAccess(DatabaseHelper helper) {
            super(helper, Total.class);
        }
    }

    @Test
    public void everyFieldTypeIsWrittenReadAndUpdated() {
        SampleDatabase db = new SampleDatabase(RuntimeEnvironment.getApplication());
        SampleAccess access = (SampleAccess) db.getClassAccess(SampleAccess.class);
        Sample sample = new Sample();
        sample.id = "s1";
        sample.flag = true;
        sample.small = 7;
        sample.medium = 300;
        sample.count = 70000;
        // Above the int range, so reading it back proves the full long is kept.
        sample.big = 5000000000L;
        sample.ratio = 0.25f;
        // 0.1 compared with delta 0 shows the double is not narrowed to float along the way.
        sample.precise = 0.1;
        sample.amount = 2.5;
        access.add(sample);

        Sample read = access.getInstance("s1");
        assertEquals(true, read.flag);
        assertEquals(7, read.small);
        assertEquals(300, read.medium);
        assertEquals(70000, read.count);
        assertEquals(5000000000L, read.big);
        assertEquals(0.25f, read.ratio, 0);
        assertEquals(0.1, read.precise, 0);
        assertNull(read.optional);
        assertEquals(2.5, read.amount.doubleValue(), 0);

        read.optional = 9L;
        read.count = 1;
        // update matches by id, so getAll still returns one row, now with optional 9 and count 1.
        access.update(read);
        List<Sample> all = access.getAll(null);
        assertEquals(1, all.size());
        assertEquals(Long.valueOf(9), all.get(0).optional);
        assertEquals(1, all.get(0).count);
        TableSelectionBuilder selection = new TableSelectionBuilder();
        selection.and("count", ">", 1);
        // count is now 1, so count > 1 matches nothing.
        assertEquals(0, access.getAll(selection).size());

        TotalAccess totals = (TotalAccess) db.getResultAccess(TotalAccess.class);
        // 5000000000 + 1 = 5000000001. assertEquals boxes the expected value to Long, so total
        // must come back as a Long.
        assertEquals(5000000001L, totals.getResults("SELECT big + count AS total FROM sample", null).get(0).total);
        // In the same way, the sum must come back as the Double 2.5.
        assertEquals(2.5, db.getNumericResult("SELECT SUM(amount) FROM sample", null));
        // No row has count > 5, and MAX over no rows is SQL NULL, which comes back as null. The ?
        // is bound to "5".
        assertNull(db.getNumericResult("SELECT MAX(count) FROM sample WHERE count > ?", new String[]{"5"}));
    }
}
