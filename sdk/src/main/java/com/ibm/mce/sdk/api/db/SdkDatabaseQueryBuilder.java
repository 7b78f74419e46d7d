/*
 * Builds queries over the tables given to setTables, optionally distinct, and runs them on a given
 * SdkDatabase; the second query overload adds a limit string.
 */
package com.ibm.mce.sdk.api.db;

public interface SdkDatabaseQueryBuilder {
    void setDistinct(boolean distinct);

    String getTables();

    void setTables(String tables);

    SdkDatabaseCursor query(SdkDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                            String groupBy, String having, String sortOrder);

    SdkDatabaseCursor query(SdkDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                            String groupBy, String having, String sortOrder, String limit);
}
