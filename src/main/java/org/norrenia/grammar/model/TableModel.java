/*
 * Resolves the table names of a query into one table description, the base table name and the
 * lists of names to search. Each name is looked up through TableUtil, and an unknown name fails at
 * once. Names with an underscore count as partitions of the name before the last underscore. Other
 * names must share the first plain table's structure by MD5, and mixing the two kinds fails. A
 * table whose dbName equals its typeName and that has partitions may only be searched alone.
 */
package org.norrenia.grammar.model;

import java.util.ArrayList;
import java.util.List;

import org.norrenia.datasource.build.TableDimension;
import org.norrenia.common.util.MD5Util;
import org.norrenia.ddl.util.TableUtil;
import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaIllegalArgumentException;

public class TableModel {
	public enum TableType {

		ALL, PARTITION;

	}

	private TableModel() {
		
	}

	public TableModel(List<String> tableList) {

		String md5Str = null;
		int i = 0;

		boolean searchAllFlag = true;
		boolean searchPartition = false;
		boolean searchNoPartition = false;

		for (String tableName : tableList) {

			TableDimension tableInfo = TableUtil.getTable(tableName);
			
			if (tableInfo == null) {
				throw new NorreNiaException(
						NorreNiaErrorCode.TABLE_NOT_EXISTS.getMessage()
								+ " table name:" + tableName);
			}
			
			if (tableInfo.getDbName().equals(tableInfo.getTypeName()) 
					&& tableInfo.hasPartition()) {
				
				if (tableList.size() > 1) {
					throw new NorreNiaIllegalArgumentException(
							"cannot search partition table and nopartition table");
				}

				searchAllFlag = false;
			}

			// a name with an underscore refers to a partition of the table before the last underscore
			if (tableName.contains("_")) {

				// E.g. "sales_2" gives "sales"; each partition name replaces tableName and
				// tableInfo, so the last one wins and dbNameList may repeat the base name.
				String realTableName = tableName.substring(0,
						tableName.lastIndexOf("_"));

				this.tableName = realTableName;

				this.tableInfo = new TableDimension(tableInfo);
				this.tableInfo.setDbName(realTableName);

				dbNameList.add(realTableName);
				partitionList.add(tableName);

				searchPartition = true;

			} else {

				// i counts only plain names, so the first plain name sets the MD5 baseline and
				// tableName.
				if (i++ == 0) {

					md5Str = MD5Util.getMD5ByTableDimension(tableInfo);

					this.tableName = tableInfo.getDbName();
					this.tableInfo = new TableDimension(tableInfo);

					dbNameList.add(tableInfo.getDbName());
					partitionList.add(tableInfo.getDbName());

					searchNoPartition = true;

				} else {

					if (md5Str ==null || !md5Str.equals(MD5Util.getMD5ByTableDimension(tableInfo))) {

						throw new NorreNiaException(
								"table's structure is not same, the table is :"
										+ tableInfo.getDbName());
					}
					
					// Later plain tables replace tableInfo with their own copy but leave tableName
					// as the first one's.
					this.tableInfo = new TableDimension(tableInfo);
					
					dbNameList.add(tableInfo.getDbName());
					partitionList.add(tableInfo.getDbName());
				}
			}
		}

		if (searchNoPartition && searchPartition) {
			
			throw new NorreNiaIllegalArgumentException(
					"cannot search partition table and nopartition table");
		}

		// Both branches add to partitionList, so any non-empty list gives PARTITION unless a
		// partitioned table was searched alone; an empty list keeps ALL with tableInfo null.
		if (partitionList.size() > 0 && searchAllFlag) {
			tableType = TableType.PARTITION;
		}

	}

	private String tableName;

	private List<String> partitionList = new ArrayList<String>();

	private List<String> dbNameList = new ArrayList<String>();

	private TableType tableType = TableType.ALL;

	private TableDimension tableInfo = null;

	public List<String> getDbNameList() {
		return dbNameList;
	}

	public void setDbNameList(List<String> dbNameList) {
		this.dbNameList = dbNameList;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<String> getPartitionList() {
		return partitionList;
	}

	public void setPartitionList(List<String> partitionList) {
		this.partitionList = partitionList;
	}

	public TableType getTableType() {
		return tableType;
	}

	public void setTableType(TableType tableType) {
		this.tableType = tableType;
	}

	public TableDimension getTableInfo() {
		return tableInfo;
	}

	public void setTableInfo(TableDimension tableInfo) {
		this.tableInfo = tableInfo;
	}

}
