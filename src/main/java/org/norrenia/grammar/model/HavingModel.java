/*
 * Keeps a filter expression together with a map from column names to their values.
 */
package org.norrenia.grammar.model;

import java.util.HashMap;

/**
 * having筛选模型
 */
public class HavingModel {

    private HashMap<String, Object> columnList = new HashMap<String, Object>();
    //having筛选，where筛选的级别设置
    private String expression;

    public HashMap<String, Object> getColumnList() {
        return columnList;
    }

    public void setColumnList(HashMap<String, Object> columnList) {
        this.columnList = columnList;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Registers a column with an empty-string placeholder; an existing entry keeps its value.
     */
    public void addColumn(String column) {
        if (!this.columnList.containsKey(column)) {
            this.columnList.put(column, "");
        }
    }

    /**
     * 改变某个字段的值
     *
     * @param column
     * @param value
     */
    public void changeValue(String column, Object value) {
        // Overwrites the value, adding the column if it was never registered.
        this.columnList.put(column, value);
    }
}
