/*
 * Wraps a list of tables together with a total count, and lets callers walk the list once through
 * hasNext and next.
 */
package org.norrenia.ddl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class TableInfoResultSet implements Serializable {
    private ArrayList<Table> tableList;
    /**
     * Transient and created lazily by hasNext, so after deserialization iteration starts again
     * from the first table.
     */
    private transient Iterator<Table> tableInfoIterator;
    private int tolCount;

    public TableInfoResultSet(ArrayList<Table> tableList, int tolCount) {
        this.tableList = tableList;
        this.tolCount = tolCount;
    }


    public boolean hasNext() {
        if (tableInfoIterator == null) {
            tableInfoIterator = tableList.iterator();
        }
        return tableInfoIterator.hasNext();
    }

    /**
     * hasNext must be called first, because that is where the iterator used here is created.
     */
    public Table next() {
        return tableInfoIterator.next();
    }

    public ArrayList<Table> toList() {
        return tableList;
    }

    public int getTolCount() {
        return tolCount;
    }
}
