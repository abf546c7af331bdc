package org.norrenia.ddl.model;

/**
 * A table named in a TABLE_INFO select: the name as asked for, and its base table.
 */
public class TableName {
    private String dbName;
    private String typeName;

    public TableName(String dbName, String typeName) {
        this.dbName = dbName;
        this.typeName = typeName;
    }

    public String getDbName() {
        return dbName;
    }
}
