/*
 * Operation kinds a request can ask for; the thread pool switches on these.
 */
package org.norrenia.netty.message;

public enum CallImp {
    executeNonQuery,
    executeBatch,
    executeQuery,
    executeDDL,
    executeForChild,
    executeBatchForChild,
    executeQueryTableInfo
}
