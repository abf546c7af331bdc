/*
 * Key strings for table properties. All except COLUMNS_INFO match the spelling of a field in
 * Table.
 */
package org.norrenia.ddl.model;

public class TableInfo {
    public static final String TABLE_NAME = "table_name";
    public static final String UNIQUE_KEY = "uniqueKey";
    public static final String PARTITION = "partition";
    public static final String SHARD = "shard";
    public static final String REPLICATION = "replication";
    public static final String COLUMNS_INFO = "columns_info";
}
