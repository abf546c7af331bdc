/*
 * Holds one selected column of a grammar query: its kind, name, alias, sort direction and
 * visibility, with MEASURE columns marked as aliased from construction.
 */
package org.norrenia.grammar.model;

import java.io.Serializable;

public class Column implements Serializable {

    public static enum ColumnType {
        DIMENSION, MEASURE, RANGE
    }

    public static enum OrderType {
        ASC, DESC
    }

    private ColumnType columnType;
    private String name;
    /**
     * New columns sort ascending and are shown unless changed.
     */
    private OrderType orderType = OrderType.ASC;
    private String asName;
    private boolean isShow = true;
    private boolean isAliasName=false;

    /**
     * Leaves columnType unset.
     */
    @SuppressWarnings("unused")
    private Column() {
    }

    /**
     * Only MEASURE turns isAliasName on here; DIMENSION and RANGE start false, and a later
     * setColumnType does not change the flag.
     */
    public Column(ColumnType columnType) {
        this.columnType = columnType;
        if (columnType == ColumnType.MEASURE) {
            isAliasName = true;
        }
    }

    public ColumnType getColumnType() {
        return columnType;
    }

    public void setColumnType(ColumnType columnType) {
        this.columnType = columnType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public String getAsName() {
        return asName;
    }

    public void setAsName(String asName) {
        this.asName = asName;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean isShow) {
        this.isShow = isShow;
    }

    public boolean getIsAliasName() {
        return isAliasName;
    }

    public void setIsAliasName(boolean isAliasName) {
        this.isAliasName = isAliasName;
    }

}
