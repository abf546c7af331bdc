/*
 * Plain holder that pairs a table's Elasticsearch index settings and field mappings with its state
 * text, database and type names, and child field names. Every field starts as null and is set only
 * through the setters. Getters return the stored objects themselves, so changing a returned list
 * or map also changes this object.
 */
package org.norrenia.ddl.model;

import java.util.LinkedHashMap;
import java.util.List;

import org.elasticsearch.common.settings.Settings;

public class ESTableInfo {
    private String stat;
    private Settings settings;
    /**
     * Both the outer and inner maps keep insertion order, so iteration gives fields in the order
     * they were put in.
     */
    private LinkedHashMap<String, LinkedHashMap<String, Object>> mappingMap;
    private String dbName;
    private String typeName;
    private List<String> childList;

    public List<String> getChildList() {
        return childList;
    }

    public void setChildList(List<String> childList) {
        this.childList = childList;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public LinkedHashMap<String, LinkedHashMap<String, Object>> getMappingMap() {
        return mappingMap;
    }

    public void setMappingMap(LinkedHashMap<String, LinkedHashMap<String, Object>> mappingMap) {
        this.mappingMap = mappingMap;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
