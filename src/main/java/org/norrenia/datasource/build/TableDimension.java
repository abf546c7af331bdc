/*
 * Describes how one table is laid out for indexing. It holds the database name, an optional
 * partition and unique key, a map of attributes for each field, the child field names, and the
 * shard, replica and refresh settings. Each inner map stores attributes under the constant keys
 * below, which convertToFields turns into ESField objects and which the field queries read. The
 * has* methods test their string with StringUtil.check. The copy constructor shares the field map
 * and the child collections with its source rather than copying them.
 */
package org.norrenia.datasource.build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norrenia.datasource.util.StringUtil;

public class TableDimension {
    private String dbName = null;
    private String partition=null;
    private String uniqueKey=null;
    private String typeName=null;
    /**
     * Keys are field names, and each value maps the attribute constants to their strings. This
     * stays null until a constructor or setFieldMap sets it, yet checkFieldName, convertToFields,
     * toString and the default-value methods all dereference it.
     */
    private Map<String, Map<String, String>> fieldMap=null;
    private List<String> childFieldList=new ArrayList<String>();
    private Set<String> childFieldSet=new HashSet<String>();
    /**
     * When never set, the defaults are 5 shards, 0 replicas and a refresh interval of 1.
     */
    private int shardNumber=5;
    private int replicationNumber=0;
    private int refresh_interval=1;
    private String childKey;
    public final static String NAME = "name";
    public final static String TYPE = "type";
    public final static String INDEX = "index";
    public final static String STORE = "store";
    public final static String ANALYZER = "analyzer";
    public final static String FORMAT = "format";
    public final static String DEFAULT = "default";
    public final static String NULL_VALUE = "null_value";

    public TableDimension() {
    }

    public TableDimension(TableDimension tableDimension) {
        this.dbName = tableDimension.getDbName();
        this.typeName = tableDimension.getTypeName();
        this.partition = tableDimension.getPartition();
        this.uniqueKey = tableDimension.getUniqueKey();
        this.refresh_interval=tableDimension.getRefresh_interval();
        this.replicationNumber = tableDimension.getReplicationNumber();
        this.shardNumber = tableDimension.getShardNumber();
        // From here on the two instances share the same map, list and set, so a change through one
        // shows in the other.
        this.fieldMap = tableDimension.getFieldMap();
        this.childFieldList = tableDimension.getChildFieldList();
        this.childFieldSet = tableDimension.getChildFieldSet();
        this.childKey = tableDimension.getChildKey();
    }

    /**
     * childFieldList and childFieldSet keep their empty starting collections, and the counts keep
     * their defaults.
     */
    public TableDimension(String dbName, String partition, Map<String, Map<String, String>> fieldMap) {
        this.dbName=dbName;
        this.partition = partition;
        this.fieldMap = fieldMap;
    }

    public String getChildKey() {
        return childKey;
    }

    public void setChildKey(String childKey) {
        this.childKey = childKey;
    }

    public int getShardNumber() {
        return shardNumber;
    }

    public void setShardNumber(int shardNumber) {
        this.shardNumber = shardNumber;
    }

    public int getRefresh_interval() {
        return refresh_interval;
    }

    public void setRefresh_interval(int refresh_interval) {
        this.refresh_interval = refresh_interval;
    }

    public int getReplicationNumber() {
        return replicationNumber;
    }

    public void setReplicationNumber(int replicationNumber) {
        this.replicationNumber = replicationNumber;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }


    public Map<String, Map<String, String>> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, Map<String, String>> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public Set<String> getChildFieldSet() {
        return childFieldSet;
    }

    public void setChildFieldSet(Set<String> childFieldSet) {
        this.childFieldSet = childFieldSet;
    }

    /**
     * 是否存在分区字段
     * @return
     */
    public  boolean hasPartition(){
        return StringUtil.check(partition);
    }

    /**
     * 是否存在唯一键
     * @return
     */
    public boolean hasUniqueKey(){
        return StringUtil.check(uniqueKey);
    }

    /**
     * 是否是唯一键
     * @param fieldName
     * @return
     */
    public boolean isUniqueKey(String fieldName){
        if(StringUtil.check(fieldName)){
            // Assumes hasUniqueKey is true, because with uniqueKey null this compareTo throws
            // NullPointerException.
            return uniqueKey.compareTo(fieldName)==0;
        }else{
            return false;
        }
    }

    /**
     * 判断字段是否存在
     * @param fieldName
     * @return
     */
    public boolean checkFieldName(String fieldName){

        // This is an exact key match, so a name that differs only in case counts as absent.
        if (fieldMap.keySet().contains(fieldName)){
            return true;
        }
        else {
            return false;
        }

    }

    public List<String> getChildFieldList() {
        return childFieldList;
    }

    public void setChildFieldList(List<String> childFieldList) {
        this.childFieldList = childFieldList;
    }

    public boolean hasChildKey(){
        return StringUtil.check(childKey);
    }

    public boolean isChild(String fieldName){
        // A null child set is treated as having no children.
        if(childFieldSet!=null&&childFieldSet.contains(fieldName)){
            return true;
        }else {
            return false;
        }
    }

    public boolean hasChildFields() {
        if (childFieldList!=null&&childFieldList.size() > 0)
            return true;

        else
            return false;


    }

    /**
     * 转换为字段数据结构
     * @return
     */
    public List<ESField> convertToFields(){
        List<ESField> list=new ArrayList<ESField>();
        // Makes one ESField for each field map entry, in the map's iteration order. The value
        // stays null because only the mapping is built.
        for (Map<String, String> map:fieldMap.values()) {
            ESField field=new ESField(objectToString(map.get(NAME)),objectToString(map.get(TYPE)),objectToString(map.get(INDEX)),
                    objectToString(map.get(STORE)),objectToString(map.get(ANALYZER)),objectToString(map.get(FORMAT)),null,
                    objectToString(map.get(NULL_VALUE)));
            // Requires every field map to have a type entry, otherwise compareTo on null throws.
            if(map.get(TYPE).compareTo("date")==0){
                field.setFormat(map.get(FORMAT));
            }
            list.add(field);
        }
        return list;
    }
    public String toString(){
        StringBuilder sb=new StringBuilder();
        // The header lists the table settings, then one line follows for each field with its
        // attribute map.
        sb.append("\n表信息：\n" +
                "table:"+dbName+"\n" +
                "uniqueKey:"+uniqueKey+"\n" +
                "partition:"+partition+"\n"+
                "shard:"+shardNumber+"\n"+
                "replication:"+replicationNumber+"\n"
        );

        for (String field:fieldMap.keySet()) {
            sb.append("["+field+"]"+" : "+fieldMap.get(field));
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * 获取字段的数据类型
     * @param fieldName
     * @return
     */
    public String getFieldType(String fieldName){
        // An unknown field returns null, and so does a known field that has no type entry.
        Map<String,String> map=fieldMap.get(fieldName);
        if(map==null){
            return null;
        }
        return map.get(TYPE);
    }

    public Set<String> getFieldSet(){
        if(fieldMap!=null){
            // This is a live key view, so removing a name from it also removes that field from
            // fieldMap.
            return fieldMap.keySet();
        }else {
            return null;
        }
    }
    /**
     * Non-null values become their text, while null stays null instead of turning into the string
     * "null".
     */
    public String objectToString(Object obj){
        return obj==null?null:String.valueOf(obj);
    }

    /**
     * 是否带有默认值
     * @return
     */
    public boolean hasDefaultValue(String fieldName){
        if(StringUtil.check(fieldName)){
            // fieldName must be a key of fieldMap, or the inner get throws NullPointerException. A
            // default counts only if StringUtil.check accepts its string form.
            return StringUtil.check(fieldMap.get(fieldName).get(DEFAULT)==null?null:String.valueOf(fieldMap.get(fieldName).get(DEFAULT)));
        }else{
            return false;
        }

    }
    public String getDefaultValue(String fieldName){
        if(StringUtil.check(fieldName)){
            // Returns the stored default as text. It returns null when none is stored or when
            // fieldName fails StringUtil.check.
            return fieldMap.get(fieldName).get(DEFAULT)==null?null:String.valueOf(fieldMap.get(fieldName).get(DEFAULT));
        }else{
            return null;
        }

    }

}
