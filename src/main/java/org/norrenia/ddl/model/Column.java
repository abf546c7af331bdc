/*
 * A serializable bean holding one column's definition as plain strings: its name, its type, and
 * its index, analyzer, store, format and null_value attributes, with a getter and setter for each
 * and a one-line text form for logs.
 */
package org.norrenia.ddl.model;

import java.io.Serializable;

public class Column implements Serializable {
    private String name;
    private String type;
    private String index;
    private String analyzer;
    private String store;
    private String format;
    /**
     * Printed under the label "default:" by toString; every other field is printed under its own
     * name.
     */
    private String null_value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getAnalyzer() {
        return analyzer;
    }

    public void setAnalyzer(String analyzer) {
        this.analyzer = analyzer;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getNull_value() {
        return null_value;
    }

    public void setNull_value(String null_value) {
        this.null_value = null_value;
    }

    @Override
    public String toString() {
        // Unset fields print as null, so a column with only name id and type long gives "name:id
        // type:long index:null store:null analyzer:null format:null default:null".
        return "name:" + name + " type:" + type + " index:" + index + " store:" + store + " analyzer:" + analyzer + " format:" + format + " default:" + null_value;
    }
}
