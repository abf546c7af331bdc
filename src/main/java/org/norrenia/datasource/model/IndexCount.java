/*
 * Holds a single mutable int count, starting at zero, that callers read and overwrite.
 */
package org.norrenia.datasource.model;

public class IndexCount {
    private int indexCount= 0;

    public IndexCount(){
        this.indexCount = 0;
    }

    public int getIndexCount() {
        return indexCount;
    }

    public void setIndexCount(int indexCount) {
        this.indexCount = indexCount;
    }
}
