/*
 * Builds and reaches a SQLite database from annotated classes. The constructor reads a
 * Database.DatabaseTemplate from the database class and opens the database with this helper as its
 * lifecycle listener, so onCreate and onUpgrade build the tables from the table templates.
 * Subclasses hand out access objects, created once per class and cached, through getClassAccess.
 * ResultAccess maps any query's rows onto fields by column name, and ClassAccess adds inserts,
 * updates, deletes and id lookups on one table, with values moved between fields and columns by
 * reflection.
 */
package com.ibm.mce.sdk.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseCursor;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.db.DbAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A database described by a {@link Database}-annotated class: its tables are created from the
 * {@link Database.Table} classes, and their rows read and written by reflection through the access
 * classes it hands out.
 */
public abstract class DatabaseHelper implements SdkDatabaseOpenHelper.LifeCycleListener {
    /**
     * Derives a column's type for a field, instead of the field type's default.
     */
    public interface TypeTemplate {
        String getColumnType();

        /**
         * The marker for a column with no type template.
         */
        class EmptyTypeTemplate implements TypeTemplate {
            @Override
            public String getColumnType() {
                return null;
            }
        }
    }

    /**
     * Holds one shared instance per template class for all helpers; getTypeTemplate is
     * synchronized on the class, which guards it.
     */
    private static final Map<Class, TypeTemplate> TYPE_TEMPLATES = new HashMap<Class, TypeTemplate>();

    public static synchronized TypeTemplate getTypeTemplate(Class templateClass) {
        TypeTemplate template = TYPE_TEMPLATES.get(templateClass);
        if (template == null) {
            try {
                // A template class needs a no-argument constructor that newInstance can reach. Any
                // failure becomes an IllegalArgumentException naming the class, and nothing is
                // cached, so the next call tries again.
                template = (TypeTemplate) templateClass.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("Bad type template " + templateClass, e);
            }
            TYPE_TEMPLATES.put(templateClass, template);
        }
        return template;
    }

    /**
     * Parsed once from the database class; it gives the name, the version and the table templates
     * that the rest of this class reads.
     */
    private final Database.DatabaseTemplate template;
    private final SdkDatabaseOpenHelper openHelper;
    /**
     * One access object per class for this helper; it is read and filled only inside the
     * synchronized getClassAccess.
     */
    private final Map<Class, Object> accesses = new HashMap<Class, Object>();

    protected DatabaseHelper(Context context, Class databaseClass) {
        template = new Database.DatabaseTemplate(databaseClass);
        // Passing this as the listener is what makes the database call back onCreate and onUpgrade
        // here.
        openHelper = DbAdapter.getDatabaseImpl(context).createOpenHelper(context, template.getName(),
                template.getVersion(), this);
    }

    SdkDatabase getDatabase() {
        // Every query, write and transaction in this file reaches the database through this call.
        return openHelper.getWritableDatabase();
    }

    @Override
    public void onCreate(SdkDatabase database) {
        for (Database.TableTemplate table : template.getTables()) {
            // Builds one statement per table. For example, table T with columns id INTEGER as
            // primary key and name TEXT not null gives CREATE TABLE IF NOT EXISTS T (id INTEGER
            // PRIMARY KEY, name TEXT NOT NULL); IF NOT EXISTS keeps a rerun from failing on a
            // table that is already there.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table.getName() + " (");
            String separator = "";
            for (Database.ColumnTemplate column : table.getColumns()) {
                sql.append(separator).append(column.getName()).append(' ').append(column.getType());
                if (column.isPrimaryKey()) {
                    sql.append(" PRIMARY KEY");
                }
                if (column.isNotNull()) {
                    sql.append(" NOT NULL");
                }
                // The separator is empty only before the first column, so no leading comma is
                // written.
                separator = ", ";
            }
            database.execSQL(sql.append(')').toString());
            // Indexes come after the table statement because they need the table. Each is named
            // table_column_index, and the column's index value follows the column name inside it.
            for (Database.ColumnTemplate column : table.getColumns()) {
                if (!Database.Column.NO_INDEX.equals(column.getIndex())) {
                    database.execSQL("CREATE INDEX IF NOT EXISTS " + table.getName() + "_" + column.getName() + "_index ON "
                            + table.getName() + " (" + column.getName() + " " + column.getIndex() + ")");
                }
            }
        }
    }

    /**
     * A new version starts from empty tables.
     */
    @Override
    public void onUpgrade(SdkDatabase database, int oldVersion, int newVersion) {
        for (Database.TableTemplate table : template.getTables()) {
            // Tables are dropped before onCreate runs, because its IF NOT EXISTS would otherwise
            // keep each old table with its old columns.
            database.execSQL("DROP TABLE IF EXISTS " + table.getName());
        }
        onCreate(database);
    }

    @Override
    public void onDowngrade(SdkDatabase database, int oldVersion, int newVersion) {
    }

    @Override
    public void onConfigure(SdkDatabase database) {
    }

    /**
     * The transaction calls go straight to the writable database and are meant to be used in the
     * order begin, setTransactionSuccessful, end.
     */
    public void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDatabase().endTransaction();
    }

    /**
     * The first column of the query's first row; null when there is none or it is NULL.
     */
    public Number getNumericResult(String sql, String[] args) {
        SdkDatabaseCursor cursor = getDatabase().rawQuery(sql, args);
        try {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            // Integer storage gives a Long and anything else gives a Double; for example, COUNT(*)
            // over three rows gives 3L, while AVG gives a Double.
            return cursor.getType(0) == Cursor.FIELD_TYPE_INTEGER ? (Number) cursor.getLong(0) : cursor.getDouble(0);
        } finally {
            // The cursor is closed on every path, including the two null returns.
            cursor.close();
        }
    }

    /**
     * The access object of the given class, created once with this helper.
     */
    protected synchronized Object getClassAccess(Class accessClass) {
        Object access = accesses.get(accessClass);
        if (access == null) {
            try {
                // An access class must declare a constructor that takes exactly DatabaseHelper. It
                // may be private, since it is made accessible, but a constructor typed with a
                // subclass of DatabaseHelper is not found.
                Constructor constructor = accessClass.getDeclaredConstructor(DatabaseHelper.class);
                constructor.setAccessible(true);
                access = constructor.newInstance(this);
            } catch (Exception e) {
                throw new IllegalArgumentException("Bad access class " + accessClass, e);
            }
            // Cached only after construction succeeds, so a class that failed throws again on the
            // next call.
            accesses.put(accessClass, access);
        }
        return access;
    }

    /**
     * Result accesses come from the same per-class cache as table accesses.
     */
    protected Object getResultAccess(Class accessClass) {
        return getClassAccess(accessClass);
    }

    /**
     * Reads result rows of a {@link Database#resultRows()} class from any query; columns are matched by name.
     */
    public static class ResultAccess<T> {
        protected final DatabaseHelper helper;
        protected final Database.RowTemplate row;

        protected ResultAccess(DatabaseHelper helper, Class<T> rowClass) {
            this.helper = helper;
            // A table class is read with its own table template, so its rows can also be read from
            // arbitrary queries; any other class must be a result-row class.
            Database.RowTemplate tableRow = helper.template.getTableTemplate(rowClass);
            this.row = tableRow != null ? tableRow : helper.template.getResultRowTemplate(rowClass);
        }

        public List<T> getResults(String sql, String[] args) {
            // The cursor from the raw query is closed by read once all rows have been taken.
            return read(helper.getDatabase().rawQuery(sql, args));
        }

        protected List<T> read(Cursor cursor) {
            List<T> results = new ArrayList<T>();
            try {
                // Each row becomes a new object passed through loaded, so a subclass's loaded sees
                // every item, in row order.
                while (cursor.moveToNext()) {
                    results.add(loaded(fromCursor(cursor)));
                }
            } finally {
                cursor.close();
            }
            return results;
        }

        /**
         * Completes an object read from its row; the default leaves it as it is.
         */
        protected T loaded(T item) {
            return item;
        }

        @SuppressWarnings("unchecked")
        private T fromCursor(Cursor cursor) {
            try {
                // Row classes need a no-argument constructor, which may be private.
                Constructor constructor = row.getClazz().getDeclaredConstructor();
                constructor.setAccessible(true);
                T item = (T) constructor.newInstance();
                for (Database.ColumnTemplate column : row.getColumns()) {
                    int index = cursor.getColumnIndex(column.getName());
                    // Columns absent from the query leave the field as the constructor set it, so
                    // a query may select only some columns.
                    if (index >= 0) {
                        column.getField().set(item, value(cursor, index, column));
                    }
                }
                return item;
            } catch (Exception e) {
                // Any reflection or cursor failure is rethrown as an IllegalStateException naming
                // the row class.
                throw new IllegalStateException("Failed to read " + row.getClazz(), e);
            }
        }

        private static Object value(Cursor cursor, int index, Database.ColumnTemplate column) {
            Class type = column.getField().getType();
            if (cursor.isNull(index)) {
                // A primitive field cannot take null, so SQL NULL becomes its zero value instead;
                // an object field gets null.
                return type.isPrimitive() ? value0(type) : null;
            }
            // The case follows the field type recorded for the column, not the stored type; only
            // NUMBER looks at what is stored.
            switch (column.getFieldType()) {
                case BOOLEAN:
                    return cursor.getInt(index) != 0;
                case BYTE:
                    // The int is narrowed, so a stored 300 becomes 44, because the byte keeps only
                    // the low eight bits.
                    return (byte) cursor.getInt(index);
                case SHORT:
                    return cursor.getShort(index);
                case INTEGER:
                    return cursor.getInt(index);
                case LONG:
                    return cursor.getLong(index);
                case FLOAT:
                    return cursor.getFloat(index);
                case DOUBLE:
                    return cursor.getDouble(index);
                case NUMBER:
                    // NUMBER keeps what is stored, so 7 reads as Long 7 and 7.5 reads as Double
                    // 7.5.
                    return cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER ? (Number) cursor.getLong(index) : cursor.getDouble(index);
                default:
                    // Every other field type is read as a String.
                    return cursor.getString(index);
            }
        }

        private static Object value0(Class type) {
            if (type == boolean.class) {
                return false;
            }
            if (type == byte.class) {
                return (byte) 0;
            }
            if (type == short.class) {
                return (short) 0;
            }
            if (type == int.class) {
                return 0;
            }
            if (type == long.class) {
                return 0L;
            }
            // After the integer types, float gets 0f and any type left gets 0d.
            return type == float.class ? (Object) 0f : (Object) 0d;
        }
    }

    /**
     * Reads and writes the rows of one {@link Database.Table} class; updates find a row by its id columns.
     */
    public static class ClassAccess<T> extends ResultAccess<T> {
        protected final Database.TableTemplate table;

        protected ClassAccess(DatabaseHelper helper, Class<T> tableClass) {
            super(helper, tableClass);
            // The table template must exist for this class; the superclass has already picked the
            // row template used for reading.
            this.table = helper.template.getTableTemplate(tableClass);
        }

        /**
         * All rows, or those the selection picks.
         */
        public List<T> getAll(TableSelectionBuilder selection) {
            // A null selection reads every row of the table, with no ordering.
            return selection == null ? query(null, null, null, null)
                    : query(selection.getSelection(), selection.getSelectionArgs(), null, null);
        }

        public long add(T item) {
            // Writes every column the table template lists, id columns included, from the item's
            // fields.
            return helper.getDatabase().insert(table.getName(), null, values(item));
        }

        public int update(T item) {
            StringBuilder where = new StringBuilder();
            // The WHERE clause has one placeholder per id column. For example, id columns a and b
            // give a = ? AND b = ?, with the item's two field values as text in args.
            String[] args = new String[table.getIdColumns().length];
            for (int i = 0; i < args.length; i++) {
                String column = table.getIdColumns()[i];
                where.append(i > 0 ? " AND " : "").append(column).append(" = ?");
                args[i] = String.valueOf(fieldValue(table.getColumnTemplate(column), item));
            }
            // Every column, ids included, is rewritten from the item.
            return helper.getDatabase().update(table.getName(), values(item), where.toString(), args);
        }

        /**
         * The row whose single id column holds the given id, or null.
         */
        public T getInstance(String id) {
            // Reads through query, so the found row also passes through loaded.
            List<T> found = query(table.getIdColumns()[0] + " = ?", new String[]{id}, null, null);
            return found.isEmpty() ? null : found.get(0);
        }

        public List<T> getInstances(Iterable<?> ids) {
            List<T> found = new ArrayList<T>();
            for (Object id : ids) {
                // Runs one query per id. Ids with no row are left out, and the result keeps the
                // order of ids.
                T item = getInstance(String.valueOf(id));
                if (item != null) {
                    found.add(item);
                }
            }
            return found;
        }

        protected List<T> query(String selection, String[] args, String orderBy, String limit) {
            return read(helper.getDatabase().query(table.getName(), table.getColumnNames(), selection, args, null, null,
                    limit == null ? orderBy : orderBy + " LIMIT " + limit));
        }

        protected int delete(String selection, String[] args) {
            return helper.getDatabase().delete(table.getName(), selection, args);
        }

        private static Object fieldValue(Database.ColumnTemplate column, Object item) {
            try {
                // An IllegalAccessException is rethrown unchecked so that callers need not declare
                // it.
                return column.getField().get(item);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private ContentValues values(T item) {
            ContentValues values = new ContentValues();
            for (Database.ColumnTemplate column : table.getColumns()) {
                Object value = fieldValue(column, item);
                String name = column.getName();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    // Booleans are stored as 1 and 0, which the BOOLEAN read turns back by testing
                    // for nonzero.
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Float || value instanceof Double) {
                    // Float and Double go in as double, and every other Number goes in as long, so
                    // a Float of 2.5 stays 2.5 but a fractional value of any other Number type
                    // loses its fraction.
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    // Anything else, String included, is stored as its toString text.
                    values.put(name, value.toString());
                }
            }
            return values;
        }
    }
}
