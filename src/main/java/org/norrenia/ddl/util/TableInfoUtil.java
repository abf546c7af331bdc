/*
 * Converts index metadata read through ESHelper.getESTableInfo into the DDL model: Table lists
 * wrapped in TableInfoResultSet, and TableDimension objects whose field maps hold only strings. An
 * index name of the form type_partition is treated as a partition of the part before the first
 * underscore. getResultSet(Client) adds one extra entry under that base name and gives each
 * partitioned table the names of its siblings. Both converters rewrite each mapping entry of the
 * ESTableInfo in place before reading it: store becomes yes/no and null_value is copied to
 * default. Failures are rethrown as NorreNiaException.
 */
package org.norrenia.ddl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.norrenia.common.ESHelper;
import org.norrenia.datasource.build.TableDimension;
import org.norrenia.datasource.util.StringUtil;
import org.norrenia.ddl.model.Column;
import org.norrenia.ddl.model.ESTableInfo;
import org.norrenia.ddl.model.Table;
import org.norrenia.ddl.model.TableInfoResultSet;
import org.norrenia.ddl.model.TableName;
import org.norrenia.exception.NorreNiaException;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;

public class TableInfoUtil {

  /**
   * 获取当前数据库程序中，所有表信息的集合
   *
   * @return ResultSet
   */
  public static TableInfoResultSet getResultSet(Client client) {
    TableInfoResultSet tableInfoResultSet = null;
    try {
      List<String> tableNames = new ArrayList<>();
      List<ESTableInfo> esTableInfoList = ESHelper.getESTableInfo(client);
      ArrayList<Table> tableList = new ArrayList<>();
      // 存储去掉分区前缀的表信息
      Map<String, Table> tableMap = new HashMap<>();
      // Each index gives one Table named by its dbName. For underscored names, a renamed copy
      // under the typeName is also added the first time that name is seen. For example, log_a then
      // log_b with typeName log give the list log_a, log, log_b.
      for (ESTableInfo esTableInfo : esTableInfoList) {
        Table table = new Table();
        esTableInfoToTable(table, esTableInfo);
        tableList.add(table);
        tableNames.add(table.getTable_name());
        // 加入非分区表
        if (containPartition(table.getTable_name()) && !tableNames.contains(esTableInfo.getTypeName())) {
          Table originalTable;
          // The copy is built from the first partition met for this type, so it starts with that
          // partition's settings and state; only its name is changed.
          originalTable = originalTable = new Table(table);
          originalTable.setTable_name(esTableInfo.getTypeName());
          tableList.add(originalTable);
          tableNames.add(esTableInfo.getTypeName());
          tableMap.put(esTableInfo.getTypeName(), originalTable);
        }
        // 任一分区处于OPEN状态时，对应的非分区表也设为OPEN
        if (containPartition(table.getTable_name()) && "OPEN".equals(table.getState())) {
          // Only copies made above are in tableMap. A base-name table that came from a real index
          // keeps its own state.
          Table originalTable = tableMap.get(esTableInfo.getTypeName());
          if (null != originalTable) {
            originalTable.setState("OPEN");
          }
        }
      }

      //设置每个表的分区信息
      Map<String, Table> typeNames = new HashMap<>();
      // In this second pass, a table whose partition setting passes StringUtil.check gets the
      // names of every entry with the same prefix before the first underscore, minus the bare type
      // name. For example, log_a, log, log_b gives the list log_a, log_b.
      for (Table table : tableList) {
        List<String> partitions = new ArrayList<>();
        if (StringUtil.check(table.getPartition())) {
          String typeName = getTypeName(table.getTable_name());
          if (! typeNames.keySet().contains(typeName)) {
            typeNames.put(typeName, table);
            for (Table table1 : tableList) {
              if (typeName.equals(getTypeName(table1.getTable_name()))) {
                partitions.add(table1.getTable_name());
              }
            }
            // remove drops only the first equal element, which is the bare base-name entry.
            partitions.remove(typeName);
            table.setPartitions(partitions);
          } else {
            // Later tables of the same type reuse the first table's List object, so a change to
            // one table's list is seen by all of them.
            table.setPartitions(typeNames.get(typeName).getPartitions());
          }
        }
      }
      tableInfoResultSet = new TableInfoResultSet(tableList, tableList.size());
    } catch (Exception e) {
      e.printStackTrace();
      throw new NorreNiaException(e.getMessage());
    }
    return tableInfoResultSet;
  }

  /**
   * 根据用户选择的表获取表的字段信息
   *
   * @param tableNameList 选择的表名称集合
   * @return TableInfoResultSet
   */
  public static TableInfoResultSet getResultSet(Client client, List<TableName> tableNameList) {
    TableInfoResultSet tableInfoResultSet = null;
    // Every call reloads all indices from the cluster. The result follows the order of
    // tableNameList: each name takes the first table whose name matches, unmatched names are
    // skipped, and a name listed twice yields its table twice.
    TableInfoResultSet trs = TableInfoUtil.getResultSet(client);
    List<Table> tableList = trs.toList();
    if (trs == null) {
      return null;
    } else {
      ArrayList<Table> tableListTemp = new ArrayList<Table>();
      for (TableName tableName : tableNameList) {
        String table_name = tableName.getDbName();
        for (Table table : tableList) {
          if (table.getTable_name().equals(table_name)) {
            tableListTemp.add(table);
            break;
          }
        }
      }
      tableInfoResultSet = new TableInfoResultSet(tableListTemp, tableListTemp.size());
    }
    return tableInfoResultSet;
  }

  /**
   * 获取所有分区表
   */
  public static List<TableDimension> getAllPartition(Client client, String baseDbName) {
    List<TableDimension> tableDimensionList = new ArrayList<>();
    try {
      List<ESTableInfo> esTableInfoList = ESHelper.getESTableInfo(client);
      for (ESTableInfo esTableInfo : esTableInfoList) {
        TableDimension tableDimension = new TableDimension();
        // Both an exact match and baseDbName plus an underscore are accepted. For base log, the
        // names log and log_a match but logs does not.
        if (esTableInfo.getDbName().startsWith(baseDbName + "_") || esTableInfo.getDbName().equals(baseDbName)) {
          esTableInfoToTableDimension(tableDimension, esTableInfo);
          tableDimensionList.add(tableDimension);
        }
      }
    } catch (Exception e) {
      throw new NorreNiaException(e.getMessage());
    }
    return tableDimensionList;
  }

  /**
   * 获取分区表的表名列表，即表名 + _ + 分区名，包括表名本身
   */
  public static List<String> getAllPartitionNames(Client client, String baseDbName) {
    List<String> DBNameList = new ArrayList<>();
    try {
      List<ESTableInfo> esTableInfoList = ESHelper.getESTableInfo(client);
      // baseDbName is always listed first, even when no index has that exact name. The "_" prefix
      // test keeps the exact name from being listed twice.
      DBNameList.add(baseDbName);
      for (ESTableInfo esTableInfo : esTableInfoList) {
        // Only names with the underscore prefix are added, so an index named exactly baseDbName
        // does not appear a second time after the entry added above.
        if (esTableInfo.getDbName().startsWith(baseDbName + "_")) {
          DBNameList.add(esTableInfo.getDbName());
        }
      }
    } catch (Exception e) {
      throw new NorreNiaException(e.getMessage());
    }
    return DBNameList;
  }

  /**
   * 检查从ES获取的TableDimension，补全设置了analyzer的字段的index属性
   */
  public static void checkTableDimensionFromEs(TableDimension tableDimension) {
    if (tableDimension == null) {
      return;
    }
    // The field maps are changed in place. Any field with an analyzer gets index set to analyzed,
    // replacing whatever index value it had.
    Map<String, Map<String, String>> fieldMaps = tableDimension.getFieldMap();
    for (Map.Entry<String, Map<String, String>> entry : fieldMaps.entrySet()) {
      String name = entry.getKey();
      Map<String, String> fieldMap = entry.getValue();
      // 如果analyzer存在，则将index设为analyzed
      if (fieldMap.get("analyzer") != null) {
        fieldMap.put("index", "analyzed");
      }
      // Putting back an existing key only replaces its value, so this does not disturb the
      // iteration over the entry set.
      fieldMaps.put(name, fieldMap);
    }
  }

  /**
   * 将TableDimension集合转换为TableInfoResultSet
   */
  public static TableInfoResultSet getResultSet(List<TableDimension> tableDimensionList) {
    // Unlike esTableInfoToTable, this sets no state and no child field list on the Table.
    ArrayList<Table> tableList = new ArrayList<Table>();
    for (TableDimension tableDimension : tableDimensionList) {
      Table table = new Table();

      table.setTable_name(tableDimension.getDbName());
      table.setPartition(tableDimension.getPartition());
      table.setUniqueKey(tableDimension.getUniqueKey());

      table.setShard(tableDimension.getShardNumber());
      table.setReplication(tableDimension.getReplicationNumber());

      ArrayList<Column> columnList = new ArrayList<Column>();
      for (Entry<String, Map<String, String>> entry : tableDimension.getFieldMap().entrySet()) {
        Column column = new Column();
        String columnName = entry.getKey();
        Map<String, String> columnMap = entry.getValue();

        column.setName(columnName);
        // Values are read straight from the string map, so a key that is absent leaves that Column
        // property null.
        column.setType(columnMap.get("type"));
        column.setIndex(columnMap.get("index"));
        column.setAnalyzer(columnMap.get("analyzer"));
        column.setStore(columnMap.get("store"));

        column.setFormat(columnMap.get("format"));
        column.setNull_value(columnMap.get("null_value"));

        columnList.add(column);
      }
      table.setColumnList(columnList);
      tableList.add(table);
    }
    return new TableInfoResultSet(tableList, tableList.size());
  }

  /**
   * 判断表名中是否含有分区信息
   */
  public static boolean containPartition(String tableName) {
    // An underscore anywhere in the name counts. For example, a_b gives true and ab gives false. A
    // null name throws NullPointerException.
    if (tableName.contains("_")) {
      return true;
    }
    return false;
  }

  /**
   * 按下划线拆分表名（表名_分区名）
   */
  public static String[] parserSelTableName(String tableName) {
    // String.split drops trailing empty strings: log_a_b gives log, a, b, and log_ gives just log.
    return tableName.split("_");
  }



  /**
   * 将ESTableInfo转换为Table
   */
  public static void esTableInfoToTable(Table table, ESTableInfo esTableInfo) {
    Settings settings = esTableInfo.getSettings();
    table.setTable_name(esTableInfo.getDbName());
    table.setUniqueKey(settings.get("index.uniqueKey"));
    table.setPartition(settings.get("index.partition"));
    // Settings.get returns null for a missing key, and Integer.parseInt then throws
    // NumberFormatException, which callers wrap in NorreNiaException.
    table.setShard(Integer.parseInt(settings.get("index.number_of_shards")));
    table.setReplication(Integer.parseInt(settings.get("index.number_of_replicas")));
    table.setState(esTableInfo.getStat());

    ArrayList<Column> columnList = new ArrayList<Column>();
    LinkedHashMap<String, LinkedHashMap<String, Object>> mappingMap = esTableInfo.getMappingMap();
    for (Entry<String, LinkedHashMap<String, Object>> entry : mappingMap.entrySet()) {
      Column column = new Column();
      String name = entry.getKey();
      LinkedHashMap<String, Object> columnMap = entry.getValue();
      column.setName(name);
      // 把null_value转化为default值
      if (columnMap.get("null_value") != null) {
        columnMap.put("default", columnMap.get("null_value"));
      }
      // boolean类型转化为yes,no
      if (columnMap.get("store") != null && String.valueOf(columnMap.get("store")).equals("true")) {
        columnMap.put("store", "yes");
      } else {
        columnMap.put("store", "no");
      }
      column.setType(columnMap.get("type") == null ? null : String.valueOf(columnMap.get("type")));

      column.setIndex(columnMap.get("index") == null ? null : String.valueOf(columnMap.get("index")));
      column.setAnalyzer(columnMap.get("analyzer") == null ? null : String.valueOf(columnMap.get("analyzer")));
      column.setStore(columnMap.get("store") == null ? null : String.valueOf(columnMap.get("store")));
      column.setFormat(columnMap.get("format") == null ? null : String.valueOf(columnMap.get("format")));
      column.setNull_value(columnMap.get("null_value") == null ? null : String.valueOf(columnMap.get("null_value")));

      columnMap.put("name", name);
      columnList.add(column);
    }

    // The child list is passed on unchanged and may be null.
    table.setChildFieldList(esTableInfo.getChildList());

    table.setColumnList(columnList);
  }

  /**
   * 将ESTableInfo转换为TableDimension
   */
  public static void esTableInfoToTableDimension(TableDimension tableDimension, ESTableInfo esTableInfo) {
    Settings settings = esTableInfo.getSettings();
    LinkedHashMap<String, LinkedHashMap<String, Object>> mappingMap = esTableInfo.getMappingMap();
    tableDimension.setDbName(esTableInfo.getDbName());
    tableDimension.setPartition(settings.get("index.partition"));
    tableDimension.setUniqueKey(settings.get("index.uniqueKey"));
    tableDimension.setShardNumber(Integer.parseInt(settings.get("index.number_of_shards")));
    tableDimension.setReplicationNumber(Integer.parseInt(settings.get("index.number_of_replicas")));
    // MappingUtil writes the interval as "5s", or -1 when refresh is off.
    String refreshInterval = settings.get("index.refresh_interval", "1s");
    tableDimension.setRefresh_interval(refreshInterval.startsWith("-") ? -1 : Integer.parseInt(refreshInterval.replace("s", "")));
    tableDimension.setChildKey(settings.get("index.childKey"));
    tableDimension.setTypeName(esTableInfo.getTypeName());

    // fieldMaps is a HashMap, so field order is not kept. Inside each field, the new LinkedHashMap
    // keeps the mapping's key order.
    Map<String, Map<String, String>> fieldMaps = new HashMap<String, Map<String, String>>();
    for (Entry<String, LinkedHashMap<String, Object>> entry : mappingMap.entrySet()) {
      String name = entry.getKey();
      LinkedHashMap<String, Object> fieldMap = entry.getValue();
      fieldMap.put("name", name);
      if (fieldMap.get("null_value") != null) {
        fieldMap.put("default", fieldMap.get("null_value"));
      }

      if (fieldMap.get("store") != null && String.valueOf(fieldMap.get("store")).equals("true")) {
        fieldMap.put("store", "yes");
      } else {
        fieldMap.put("store", "no");
      }
      LinkedHashMap<String, String> fieldMapTemp = new LinkedHashMap<String, String>();
      for (Entry<String, Object> entryTemp : fieldMap.entrySet()) {
        String nameTemp = entryTemp.getKey();
        // Values become strings through String.valueOf, nulls stay null, and the added name,
        // default and normalized store keys are carried along.
        fieldMapTemp.put(nameTemp, entryTemp.getValue() == null ? null : String.valueOf(entryTemp.getValue()));
      }
      fieldMaps.put(name, fieldMapTemp);
    }

    if (esTableInfo.getChildList() != null) {
      tableDimension.setChildFieldList(esTableInfo.getChildList());
    }
    // childFieldSet is always set, and is empty when there is no child list, so membership can be
    // tested without a null check.
    Set<String> childFieldSet = new HashSet<String>();
    if (esTableInfo.getChildList() != null) {
      for (String childName : esTableInfo.getChildList()) {
        childFieldSet.add(childName);
      }
    }

    tableDimension.setChildFieldSet(childFieldSet);

    tableDimension.setFieldMap(fieldMaps);
  }

  /**
   * Returns the part before the first underscore, so log_a_b gives log. A name without an
   * underscore is returned unchanged, and null gives null.
   */
  public static String getTypeName(String dbName) {
    if (dbName == null) {
      return null;
    }
    if (containPartition(dbName)) {
      String[] details = dbName.split("_");
      return details[0];
    }
    return dbName;
  }

  /**
   * Returns everything after the first underscore, so log_a_b gives a_b. A name without an
   * underscore is returned whole.
   */
  public static String getPartitionName(String dbName) {
    if (containPartition(dbName)) {
      int split = dbName.indexOf("_");
      return dbName.substring(split + 1);
    }
    return dbName;
  }

  /**
   * Lifts the properties of a child_fields entry to the top level of sourceAsMap, changing it in
   * place, and returns the lifted names. For example, id plus child_fields holding properties c1
   * and c2 becomes id, c1, c2 and returns c1, c2. A child_fields entry without properties is left
   * in the map and the returned list is empty.
   */
  public static List<String> getChildFields(LinkedHashMap<String, LinkedHashMap<String, Object>> sourceAsMap) {
    List<String> childList = new ArrayList<>();
    if (sourceAsMap == null) {
      return childList;
    }
    LinkedHashMap<String, Object> childMap = sourceAsMap.get("child_fields");
    if (childMap == null || childMap.keySet().size() == 0) {
      return childList;
    }
    if (childMap != null && childMap.get("properties") != null) {
      sourceAsMap.remove("child_fields");
      LinkedHashMap<String, LinkedHashMap<String, Object>> nestedMap = (LinkedHashMap<String, LinkedHashMap<String, Object>>) childMap.get("properties");
      // A nested name that matches an existing top-level field replaces that field's map.
      sourceAsMap.putAll(nestedMap);
      for (String key : nestedMap.keySet()) {
        childList.add(key);
      }
    }
    return childList;
  }
}
