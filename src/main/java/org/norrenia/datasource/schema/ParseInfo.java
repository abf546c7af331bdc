/*
 * Carries the parsed pieces of one DML statement and turns them into output: an ESDocument, a flat
 * map, or a single field value. The statement is given to the constructor; type, columns, values,
 * SQL parameter names and child lists are set afterwards and must be in place before any output
 * method runs. Each output method branches on type. NORMAL_OPERATION pairs columns with values by
 * index. Other types pair sqlParaList with values and build child entries from childParameters,
 * keeping child columns already bound as SQL parameters out of the per-row names.
 */
package org.norrenia.datasource.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.Statement;

import org.norrenia.datasource.build.ESDocument;
import org.norrenia.datasource.build.ESField;
import org.norrenia.datasource.build.TableDimension;
import org.norrenia.datasource.util.Pair;
import org.norrenia.ddl.model.ESConfigNames;

public class ParseInfo {
  public String getDbName() {
    return dbName;
  }

  public void setDbName(String dbName) {
    this.dbName = dbName;
  }

  public List<String> getColumns() {
    return columns;
  }
  public void setColumns(List<String> columns) {
    this.columns = columns;
  }
  public List<Object> getValues() {
    return values;
  }
  public void setValues(List<Object> values) {
    this.values = values;
  }

  /**
   * NORMAL_OPERATION needs columns and values both non-empty and of equal size, or null is
   * returned. Null lists throw here rather than return null.
   */
  public ESDocument generateDoc(){
      ESDocument esDocument = new ESDocument();
      // type is an int constant compared by value; any type other than NORMAL_OPERATION falls
      // through to the parameter and child path below.
      if(type == ESConfigNames.NORMAL_OPERATION) {
          if (columns.size() <= 0 || values.size() <= 0 || columns.size() != values.size())
              return null;
          ESField esField = null;
          for (int i = 0; i < columns.size(); i++) {
              esField = new ESField(columns.get(i), null, null, null, null, null, values.get(i), null);
              esDocument.add(esField);
          }
          return esDocument;
      }
      // Parameters are paired with values by index, so values must hold at least as many entries
      // as sqlParaList; a null or empty list on either side skips the parameter fields.
      if(sqlParaList != null && sqlParaList.size() >0 && values != null && values.size() >0 ) {
          ESField esField = null;
          for (int i = 0; i < sqlParaList.size(); i++) {
              esField = new ESField(sqlParaList.get(i), null, null, null, null, null, values.get(i), null);
              esDocument.add(esField);
          }
      }
      // Child names already bound as SQL parameters are left out, so child_name lists only the
      // columns filled from childParameters; e.g. childColumns [sub, qty] with sqlParaList [id,
      // sub] gives [qty].
      List<String> childValueColumns = new ArrayList<>();
      if(childColumns !=null && sqlParaList != null) {
          for (String child : childColumns) {
              if (!sqlParaList.contains(child)) {
                  childValueColumns.add(child);
              }
          }
      }
      Map<String, Object> dataMap = new HashMap<>();
      dataMap.put("child_name", childValueColumns);
      dataMap.put("child_value", childParameters);

      // Every document of another type gets child_fields, even when both lists are empty and
      // child_value is null.
      ESField esField = new ESField("child_fields", null, null, null, null, null, dataMap, null);
      esDocument.add(esField);
      return esDocument;

  }

  /**
   * NORMAL_OPERATION yields a flat column map, or null when columns and values don't line up.
   * CHILD_OPERATION adds a child_fields list. Any other type yields an empty map.
   */
  public Map<String,Object> getColumnValue(){
      Map<String,Object> map = new HashMap<>();

      if(type == ESConfigNames.NORMAL_OPERATION) {
          if (columns.size() <= 0 || values.size() <= 0 || columns.size() != values.size())
              return null;
          for (int i = 0; i < columns.size(); i++) {
              map.put(columns.get(i), values.get(i));
          }
      }

      // Parameters that name child columns collect here and are copied into every child row below.
      Map<String,Object> childSqlParaMap = new HashMap<>();
      if(type == ESConfigNames.CHILD_OPERATION) {
          if (sqlParaList != null && sqlParaList.size() > 0 && values != null && values.size() > 0) {
              for (int i = 0; i < sqlParaList.size(); i++) {
                  // With childColumnSet null every parameter goes to the child map; with the
                  // default empty set every parameter goes to the top level. Example: sqlParaList
                  // [id, sub], values [1, a], childColumnSet {sub} puts id=1 at the top and sub=a
                  // in the child map.
                  if(childColumnSet!=null && !childColumnSet.contains(sqlParaList.get(i)))
                      map.put(sqlParaList.get(i), values.get(i));
                  else
                      childSqlParaMap.put(sqlParaList.get(i),values.get(i));
              }
          }

          List<Map<String, Object>> childMapList= new ArrayList<>();
          List<String> childList = new ArrayList<>();
          // childList drops parameter-bound names so row positions line up with the remaining
          // child columns only.
          if(sqlParaList !=null && childColumns !=null) {
              for (String child : childColumns) {
                  if (!sqlParaList.contains(child)) {
                      childList.add(child);
                  }
              }
          }

          if(childParameters != null && childColumns != null){
              // Each non-null row maps its i-th value to the i-th name in childList, so a row
              // longer than childList throws IndexOutOfBoundsException; null rows are skipped.
              // Continuing the example with childColumns [sub, qty] and rows [5] and [7],
              // child_fields becomes [{qty=5, sub=a}, {qty=7, sub=a}].
              for(Object[] objects :childParameters){
                  if(objects == null )
                      continue;
                  Map<String, Object> childMap = new HashMap<>();
                  int i = 0;
                  for (Object object :objects) {
                      childMap.put(childList.get(i++),object);
                  }
                  // These keys never overwrite row values, since childList excludes every name in
                  // sqlParaList.
                  for (Map.Entry<String, Object> entry : childSqlParaMap.entrySet()) {
                      childMap.put(entry.getKey(), entry.getValue());
                  }
                  childMapList.add(childMap);
              }
          }
          // child_fields is set even when no rows were built, for example when childParameters or
          // childColumns is null.
          map.put("child_fields",childMapList);
      }
      return map;
  }

  /**
   * Returns the value of the first matching name, or null when the name is absent, when the
   * normal-type lists don't line up, or when the stored value is null; fieldName must be non-null
   * because String.compareTo throws on null.
   */
  public Object getFieldValue(String fieldName){
      if(type == ESConfigNames.NORMAL_OPERATION) {
          if (columns.size() <= 0 || values.size() <= 0 || columns.size() != values.size())
              return null;
          for (int i = 0; i < columns.size(); i++) {
              if(columns.get(i).compareTo(fieldName) != 0)
                  continue;
              return values.get(i);
          }
      } else {
          if (sqlParaList != null && sqlParaList.size() > 0 && values != null && values.size() > 0) {
              for (int i = 0; i < sqlParaList.size(); i++) {
                  if(sqlParaList.get(i).compareTo(fieldName) != 0 )
                      continue;
                  return values.get(i);
              }
          }
      }
      return null;
  }

  public Map<String, Pair<Integer, Object>> getParameterMap() {
    return parameterMap;
  }

  public void setParameterMap(Map<String, Pair<Integer, Object>> parameterMap) {
    this.parameterMap = parameterMap;
  }
  public Statement getStatement() {
    return statement;
  }
  public void setStatement(Statement statement) {
    this.statement = statement;
  }
  /**
   * The only constructor; type, the column and value lists and the child data are filled in
   * through setters afterwards.
   */
  public ParseInfo(Statement st) {
    this.statement = st;
  }
  public Expression getWhereExp() {
    return whereExp;
  }
  public void setWhereExp(Expression whereExp) {
    this.whereExp = whereExp;
  }

  public Map<String, String> getWhereMap() {
    return whereMap;
  }
  public void setWhereMap(Map<String, String> whereMap) {
    this.whereMap = whereMap;
  }
  public TableDimension getTableDimension() {
    return tableDimension;
  }

  public void setTableDimension(TableDimension tableDimension) {
    this.tableDimension = tableDimension;
  }

  public List<String> getChildColumns() {
    return childColumns;
  }

  public void setChildColumns(List<String> childColumns) {
    this.childColumns = childColumns;
  }

  public List<String> getSupColumns() {
    return supColumns;
  }

  public void setSupColumns(List<String> supColumns) {
    this.supColumns = supColumns;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public List<Object[]> getChildParameters() {
    return childParameters;
  }

  public void setChildParameters(List<Object[]> childParameters) {
    this.childParameters = childParameters;
  }

  public Set<String> getChildColumnSet() {
    return childColumnSet;
  }

  public void setChildColumnSet(Set<String> childColumnSet) {
    this.childColumnSet = childColumnSet;
  }

  public List<String> getSqlParaList() {
    return sqlParaList;
  }

  public void setSqlParaList(List<String> sqlParaList) {
    this.sqlParaList = sqlParaList;
  }

  private Statement statement = null;
  private String dbName = null;
  /**
   * Null until set; under the default NORMAL_OPERATION type the output methods call size() on
   * columns and values, so both must be set first.
   */
  private List<String> columns = null;
  private List<Object> values = null;
  private Map<String, String> whereMap = null;
  private Expression whereExp = null;
  public TableDimension tableDimension = null;
  private Map<String, Pair<Integer, Object>> parameterMap = null;
  private List<String> childColumns;
  private List<String> supColumns;
  /**
   * Starts as an empty list, so the non-normal paths find no parameters until it is replaced or
   * filled.
   */
  List<String> sqlParaList = new ArrayList<>();
  /**
   * Starts empty rather than null, which sends every parameter to the top-level map in
   * getColumnValue.
   */
  private Set<String> childColumnSet = new HashSet<>();
  private int type = ESConfigNames.NORMAL_OPERATION;
  /**
   * One Object[] per child row, its values ordered like the child columns not bound as SQL
   * parameters.
   */
  private List<Object[]> childParameters;
}
