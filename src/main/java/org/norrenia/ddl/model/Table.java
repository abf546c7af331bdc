/*
 * Serializable description of a table: its name, state, unique key, partition key, shard and
 * replica counts, columns, partitions list and child field names. The copy constructor builds a
 * second instance whose column and child field lists are new lists. toString renders everything as
 * readable text.
 */
package org.norrenia.ddl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Table implements Serializable {
    private String table_name;
    private String state;
    private String uniqueKey;
    private String partition;

    private int shard;
    private int replication;

    private ArrayList<Column> columnList;
    private List<String> partitions;
    private List<String> childFieldList;

    public Table() {
    }

    /**
     * Copies the source field by field. columnList and childFieldList get new lists, so adding or
     * removing entries on the copy leaves the source unchanged. partitions keeps the same list
     * object, so both instances share it. The source's column list must be non-null, while a null
     * child field list becomes an empty one.
     */
    public Table(Table table) {
        this.table_name = table.getTable_name();
        this.uniqueKey = table.getUniqueKey();
        this.partition = table.getPartition();
        this.state = table.getState();

        this.shard = table.getShard();
        this.replication = table.getReplication();
        this.columnList = new ArrayList(table.getColumnList());
        this.partitions = table.getPartitions();
        this.childFieldList = table.getChildFieldList() == null ? new ArrayList<>() : new ArrayList<>(table.getChildFieldList());
    }

    public String getTable_name() {
        return table_name;
    }

    public void setTable_name(String table_name) {
        this.table_name = table_name;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

    public int getShard() {
        return shard;
    }

    public void setShard(int shard) {
        this.shard = shard;
    }

    public int getReplication() {
        return replication;
    }

    public void setReplication(int replication) {
        this.replication = replication;
    }

    public List<Column> getColumnList() {
        return columnList;
    }

    public List<String> getPartitions() {
        return partitions;
    }

    public void setPartitions(List<String> partitions) {
        this.partitions = partitions;
    }

    public void setColumnList(ArrayList<Column> columnList) {
        this.columnList = columnList;
    }

    public List<String> getChildFieldList() {
        return childFieldList;
    }

    public void setChildFieldList(List<String> childFieldList) {
        this.childFieldList = childFieldList;
    }

    @Override
    public String toString() {
        // The header lines come first, then one line per column from Column.toString. Because
        // state is lower-cased and columnList is looped over, both must be set before this is
        // called. A null name, key or list prints as the text null.
        StringBuffer stringBuffer = new StringBuffer("");
        stringBuffer.append("表结构:\n" + "table_name:" + table_name + "\n" + "stat:" + state.toLowerCase() + "\n" + "uniqueKye:" + uniqueKey + "\n" + "partition:" + partition + "\n" + "shard:" + shard + "\n" + "replication:" + replication + "\n" +"partitions="+partitions+"\n"+"child_fields="+childFieldList+"\n" );
        for (Column column : columnList) {
            stringBuffer.append(column.toString() + "\n");
        }
        return stringBuffer.toString();
    }


}
