/*
 * Holds a single mutable int result count, starting at zero.
 */
package org.norrenia.datasource.model;

public class RetCount {
    private int retCount =0;

    public int getRetCount() {
        return retCount;
    }

    public void setRetCount(int retCount) {
        this.retCount = retCount;
    }
}
