/*
 * Names six value types: string, date and four numeric kinds.
 */
package org.norrenia.common.util;

public enum DimensionType {

    STRING,
    INTEGER,
    DATE,
    FLOAT,
    LONG,
    DOUBLE;
}
