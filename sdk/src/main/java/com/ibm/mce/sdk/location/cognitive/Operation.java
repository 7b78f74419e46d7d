/*
 * Operations are keyed by name, the name a CustomRule refers to, and their SQL is stored only as
 * text.
 */
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.util.db.Database;

/**
 * A visit analysis: SQL that gives a value per place, and SQL for the value to divide it by (none: 1).
 */
@Database.Table(name = "operation")
public class Operation {
    @Database.Column(name = "name", primaryKey = true, id = true)
    private String name;
    /**
     * Its result columns map to OperationResult by the names place_id and value.
     */
    @Database.Column(name = "map_reduce_sql")
    private String mapReduceSql;
    @Database.Column(name = "divisor_sql")
    private String divisorSql;

    Operation() {
    }

    public Operation(String name, String mapReduceSql, String divisorSql) {
        this.name = name;
        this.mapReduceSql = mapReduceSql;
        this.divisorSql = divisorSql;
    }

    public String getName() {
        return name;
    }

    public String getMapReduceSql() {
        return mapReduceSql;
    }

    public String getDivisorSql() {
        return divisorSql;
    }
}
