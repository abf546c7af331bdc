/*
 * Keeps a static cache of TableDimension objects keyed by index name, built from every index the
 * cluster reports. Each build opens a client from NorreNiaConfig.ipList, converts the indices with
 * TableInfoUtil.esTableInfoToTableDimension, adds an entry for each type name not yet present, and
 * closes the client. The cache is built on first use, on reload, and again whenever getTable
 * misses a name.
 */
package org.norrenia.ddl.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norrenia.common.ESHelper;
import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.datasource.build.TableDimension;
import org.norrenia.ddl.model.ESTableInfo;
import org.norrenia.exception.NorreNiaExceptionsHelper;
import org.elasticsearch.client.Client;

public class TableUtil {
  /**
   * Volatile, so a map replaced by one thread is seen by others; null means not loaded yet.
   */
  private static volatile Map<String, TableDimension> tableDimensionMap = null;

  /**
   * Only this method is synchronized. The getters below read and replace the map without locking;
   * the map is replaced whole and never set back to null.
   */
  public static synchronized void reload() {
    tableDimensionMap = getTableDimensionMaps();
  }

  /**
   * @return the tableDimensionMap
   */
  public static Map<String, TableDimension> getTableDimensionMap() {
    if (tableDimensionMap == null) {
      tableDimensionMap = getTableDimensionMaps();
    }
    return tableDimensionMap;
  }

  /**
   * 获取某张表
   */
  public static TableDimension getTable(String tableName) {
    TableDimension tableDimension;
    // A miss causes a full rebuild from the cluster, so each lookup of a name that does not exist
    // rebuilds the map and then returns null.
    if (tableDimensionMap == null) {
      tableDimensionMap = getTableDimensionMaps();
      tableDimension = tableDimensionMap.get(tableName);
    } else {
      tableDimension = tableDimensionMap.get(tableName);
      if (tableDimension == null) {
        tableDimensionMap = getTableDimensionMaps();
        tableDimension = tableDimensionMap.get(tableName);
      }
    }
    return tableDimension;
  }

  /**
   * 获取所有表
   */
  private static Map<String, TableDimension> getTableDimensionMaps() {
    // LinkedHashMap keeps the cluster's index order.
    Map<String, TableDimension> tableDimensionMapTemp = new LinkedHashMap<String, TableDimension>();
    List<ESTableInfo> esConfigList = null;
    Client client = ESHelper.getClient(NorreNiaConfig.ipList);
    try {
      esConfigList = ESHelper.getESTableInfo(client);
      for (ESTableInfo esTableInfo : esConfigList) {
        TableDimension tableDimension = new TableDimension();
        TableInfoUtil.esTableInfoToTableDimension(tableDimension, esTableInfo);
        tableDimensionMapTemp.put(tableDimension.getDbName(), tableDimension);
        //添加typeName的信息
        if (! tableDimensionMapTemp.containsKey(tableDimension.getTypeName())) {
          TableDimension originalTableDimension = new TableDimension(tableDimension);
          originalTableDimension.setDbName(originalTableDimension.getTypeName());
          tableDimensionMapTemp.put(tableDimension.getTypeName(), originalTableDimension);
        }
      }
    } catch (Exception e) {
      // The finally block closes the client whether the build succeeds or the converted exception
      // is thrown.
      throw NorreNiaExceptionsHelper.convertToNorreNia(e);
    } finally {
      client.close();
    }
    return tableDimensionMapTemp;
  }
}
