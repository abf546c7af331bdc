/*
 * A column that defaults to the DIMENSION type and can carry the name of a related range field.
 */
package org.norrenia.grammar.model;

public class Dimension extends Column {




    public Dimension() {
        super(ColumnType.DIMENSION);
    }

    public Dimension(ColumnType columnType) {
        super(columnType);
    }

    private String rangeField;

    public String getRangeField() {
        return rangeField;
    }

    public void setRangeField(String rangeField) {
        this.rangeField = rangeField;
    }




}
