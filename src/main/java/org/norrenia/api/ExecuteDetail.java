/*
 * Runs parsed SQL statements against Elasticsearch: single and batch inserts, updates, deletes and
 * queries. Each overload without a Client opens one, from NorreNiaConfig.ipList or a given
 * address, delegates to the Client overload and closes the client in finally. The write paths
 * share one sequence: SQLParseUtil builds a ParseInfo, GrammarCheck.throwADUPartition screens the
 * table name, TableUtil supplies the TableDimension, partition indexes are named dbName + "_" +
 * lowercased partition value, and BuildIndex does the write. The request field is dereferenced on
 * the insert, batch insert, update and child-delete paths, so setRequest must come first.
 * executeQuery instead goes through SqlCache, GrammarContext and CalculateGrammarContext and
 * releases the context's client in finally.
 */
package org.norrenia.api;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jsqlparser.parser.TokenMgrError;
import net.sf.jsqlparser.statement.Statement;

import org.norrenia.calculate.set.CalculateGrammarContext;
import org.norrenia.calculate.set.ResultSet;
import org.norrenia.common.ESHelper;
import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.common.log.NorreNiaLogger;
import org.norrenia.common.pools.NorreNiaClientPool;
import org.norrenia.datasource.build.BuildIndex;
import org.norrenia.datasource.build.ESDocument;
import org.norrenia.datasource.build.TableDimension;
import org.norrenia.datasource.model.IndexCount;
import org.norrenia.datasource.model.ParameterData;
import org.norrenia.datasource.model.RetCount;
import org.norrenia.datasource.schema.ParseInfo;
import org.norrenia.datasource.schema.WhereBuilder;
import org.norrenia.datasource.util.Pair;
import org.norrenia.datasource.util.SQLParseUtil;
import org.norrenia.datasource.util.StringUtil;
import org.norrenia.ddl.model.ESConfigNames;
import org.norrenia.ddl.util.GrammarCheck;
import org.norrenia.ddl.util.TableUtil;
import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.norrenia.exception.NorreNiaNullPointerException;
import org.norrenia.grammar.GrammarContext;
import org.norrenia.grammar.cache.SqlCache;
import org.norrenia.grammar.model.Column;
import org.norrenia.grammar.model.SearchType;
import org.norrenia.grammar.sqlparse.SqlParse;
import org.norrenia.netty.client.UpdateTypeForChild;
import org.norrenia.netty.message.NorreNiaRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.deletebyquery.DeleteByQueryResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;

public class ExecuteDetail {

	/**
	 * Joins a hit id and its lowercased partition value into keys such as "42:eu" for BuildIndex
	 * on the update and child-delete paths.
	 */
	public static final String SEPARATOR = ":";
	/**
	 * Supplies the refresh flag passed to every BuildIndex write call; stays null until setRequest
	 * is called.
	 */
	private NorreNiaRequest request;

	/**
	 * Opens a client on NorreNiaConfig.ipList for this one call and closes it in finally, even
	 * when the insert throws. Any failure is rethrown as a RuntimeException carrying only the
	 * message.
	 */
	public int executeInsert(net.sf.jsqlparser.statement.Statement statement,
			Object[] parameters,
			List<Object[]> childParameterList, int type) {
		Client client = ESHelper.getClient(NorreNiaConfig.ipList);
		try {
			return this.executeInsert(statement, parameters, client,
					childParameterList, type);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			client.close();
		}
	}

	public int executeBatchInsert(
			net.sf.jsqlparser.statement.Statement statement,
			List<ParameterData> parameterList, int type) {
		// Same client lifecycle as the single-row wrapper: one client per call, closed in finally,
		// and any failure rethrown as RuntimeException with only its message.
		Client client = ESHelper.getClient(NorreNiaConfig.ipList);
		try {
			return this.executeBatchInsert(statement, parameterList, client,
					type);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			client.close();
		}
	}

	/**
	 * Parses one row, picks the target index and writes one document. It returns 1 on success and
	 * throws on every failure path.
	 */
	public int executeInsert(net.sf.jsqlparser.statement.Statement statement,
			Object[] parameters, Client client, List<Object[]> childParameterList, int type) {
		ParseInfo parseInfo = null;
		try {
			// The type is passed through unchanged; executeInsertForChild supplies CHILD_OPERATION
			// here.
			parseInfo = SQLParseUtil.parseInsert(statement, parameters, childParameterList, type);
		} catch (Exception e) {
			throw new NorreNiaException("parse Insert error. errorMsg:"
					+ e.getMessage());
		} catch (TokenMgrError e) {
			throw new NorreNiaException("parse Insert error. errorMsg:"
					+ e.getMessage());
		}

		String partitionDBName = null;
		String dbName = parseInfo.getDbName();
		
        // Runs before the table lookup and uses the message for adding partition data directly.
        GrammarCheck.throwADUPartition(dbName, 
                NorreNiaErrorCode.CANNOT_ADD_PARTITION_DATA_DIRECTLY.getMessage());
		
		TableDimension tableDimension = TableUtil.getTable(dbName);
		if (tableDimension == null) {
			System.out.println("库：" + dbName + "配置信息不存在！");
			throw new NorreNiaException("库：" + dbName + "配置信息不存在！");
		}

		// For a partitioned table the row's value of the partition field selects the index. For
		// example, table "orders" partitioned on "region" with value "EU" writes to "orders_eu".
		if (tableDimension.hasPartition()) {
			String partition = tableDimension.getPartition();
			Object partitionFieldValue = parseInfo.getFieldValue(partition);
			// Null, or text that is empty after trim such as "  ", counts as missing, so the
			// default value is used or the insert fails.
			if (StringUtil.isNull(partitionFieldValue)
					|| "".equals(String.valueOf(partitionFieldValue).trim())) {
				if (tableDimension.hasDefaultValue(partition)) {
					// The default is lowercased the same way, so a default of "CN" gives
					// "orders_cn".
					partitionDBName = tableDimension.getDbName()
							+ "_"
							+ tableDimension.getDefaultValue(partition)
									.toLowerCase();
					GrammarCheck.checkDBIsExist(partitionDBName,
							tableDimension.getDbName());
				} else {
					System.out.println("分区域"
							+ tableDimension.getPartition() + "数据不存在！");
					throw new NorreNiaException("分区域"
							+ tableDimension.getPartition() + "数据不存在！");
				}
			} else {
				partitionDBName = tableDimension.getDbName()
						+ "_"
						+ String.valueOf(partitionFieldValue).toLowerCase();

				// The partition index must exist, as for the default value above.
				GrammarCheck.checkDBIsExist(partitionDBName,
						tableDimension.getDbName());
			}
		} else {
			// A table without partitions writes to the index that carries the table's own name.
			partitionDBName = tableDimension.getDbName();
		}

		boolean ret = false;
		ESDocument doc = parseInfo.generateDoc();
		try {
			// addOneDoc gets both the resolved index name and the base table name, along with the
			// child columns kept apart from the document.
			ret = BuildIndex.addOneDoc(client, partitionDBName, dbName,
					tableDimension, doc, parseInfo.getChildColumns(), request.getRefresh());
		} catch (Exception e) {
			e.printStackTrace();
			throw new NorreNiaException(e.getMessage());
		}

		// A false result is turned into an exception, which is why the method can return a fixed
		// 1.
		if (!ret) {
			System.out.println("addOneDoc 失败！");
			throw new NorreNiaException("addOneDoc 失败！");
		}

		return 1;
	}

	public int executeBatchInsert(
			net.sf.jsqlparser.statement.Statement statement,
			List<ParameterData> parameterList, Client client, int type) {
		// Parses every row at once, collects each distinct partition index the rows target, checks
		// each one once, then hands all rows to BuildIndex in one bulk call. The result is the
		// count BuildIndex leaves in retCount.
		boolean ret = true;
		RetCount retCount = new RetCount();
		ParseInfo parseInfo = null;
		try {
			parseInfo = SQLParseUtil.parseBatchInsert(statement, parameterList, type);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("parse batch insert error! errorMsg:"
					+ e.getMessage());
			throw new NorreNiaException("parse batch insert error! errorMsg:"
					+ e.getMessage());
		} catch (TokenMgrError e) {
			e.printStackTrace();
			System.out.println("parse batch insert error! errorMsg:"
					+ e.getMessage());
			throw new NorreNiaException("parse batch insert error! errorMsg:"
					+ e.getMessage());
		}

		// The t1 to t5 timestamps only feed the timing lines printed to stdout.
		long t1 = System.currentTimeMillis();
		String dbName = parseInfo.getDbName();
		String partitionDbName = parseInfo.getDbName();
		if (dbName == null) {
			System.out.println("error dbName is null!");
			throw new NorreNiaException("error dbName is null!");
		}
		
        GrammarCheck.throwADUPartition(dbName, 
                NorreNiaErrorCode.CANNOT_ADD_PARTITION_DATA_DIRECTLY.getMessage());
        
		TableDimension tableDimension = TableUtil.getTable(dbName);
		if (tableDimension == null) {
			System.out.println("库：" + dbName + "配置信息不存在！");
			throw new NorreNiaException("库：" + dbName + "配置信息不存在！");
		}
		
		// Maps each inserted column to a Pair: first is the position of its '?' in each row's
		// parameters when it is zero or more, otherwise the column holds a literal whose value is
		// in second.
		Map<String, Pair<Integer, Object>> parameterMap = parseInfo
				.getParameterMap();
		
		if (tableDimension.hasPartition()) {
			Set<String> partitionDbNameSet = new HashSet<String>();
			String partitionName = tableDimension.getPartition();
			// Checked once, because every row shares the statement's column list.
			boolean containPartition = parameterMap.keySet().contains(
					partitionName);
			Object partitionPostFix = null;
			// Resolves the partition suffix for each row. With pair.first = 2 and a row {1, "a",
			// "EU"} the suffix is "EU"; a row with "" and default "CN" gets "CN", so the set holds
			// "orders_eu" and "orders_cn".
			for (ParameterData parameterData : parameterList) {
				if (containPartition) {
					Pair<Integer, Object> pair = parameterMap.get(partitionName);
					
					//partition值为?
					if (pair.first >= 0){
						Object obj = parameterData.getParameters()[pair.first];
						
						if (obj == null || "".equals(String.valueOf(obj).trim())) {//为空
							if (tableDimension.hasDefaultValue(partitionName)) {//存在默认值
								partitionPostFix = tableDimension
										.getDefaultValue(partitionName);
							} else {//无默认值
								throw new RuntimeException("分区域信息错误，参数列表"
										+ "patition:" + partitionName
										+ "值为空，且没有默认值！");
							}
						} else {
							partitionPostFix = obj;
						}
					}
					//partition为常量
					else{
						// A literal null partition value falls back to the default, in the same
						// way as a blank parameter.
						if (pair.second == null){//常量值为null
							if (tableDimension.hasDefaultValue(partitionName)) {//存在默认值
								partitionPostFix = tableDimension
										.getDefaultValue(partitionName);
							}else{//无默认值
								throw new RuntimeException("分区域信息错误，参数"
										+ "patition:" + partitionName
										+ "值为空，且没有默认值！");
							}
						}else{//常量值不为null
							partitionPostFix = pair.second;
						}
					}
				} else {
					if (tableDimension.hasDefaultValue(partitionName)) {
						partitionPostFix = tableDimension
								.getDefaultValue(partitionName);
					} else {
						throw new RuntimeException("分区域信息错误."
								+ "patition:" + partitionName
								+ "值为空，且没有默认值！");
					}
				}

				// A resolved suffix may still be blank if the default value itself is blank; that
				// is rejected here before any index name is built.
				if (StringUtil.isNotNull(partitionPostFix)
						&& !"".equals(String.valueOf(partitionPostFix).trim())) {
					partitionDbName = dbName
							+ "_"
							+ String.valueOf(partitionPostFix).toLowerCase();
					partitionDbNameSet.add(partitionDbName);
				} else {
					System.out.println("分区域信息错误，" + partitionName + ":"
							+ partitionPostFix);
					throw new NorreNiaException("分区域信息错误，" + partitionName
							+ ":" + partitionPostFix);
				}
			}

			long t2 = System.currentTimeMillis();
			System.out.println("扫描分区的时间：" + (t2 - t1));

			// The set removes duplicates, so each partition index is checked once however many
			// rows target it.
			for (String partition : partitionDbNameSet) {
				GrammarCheck.checkDBIsExist(partition, dbName);
			}

			long t3 = System.currentTimeMillis();
			System.out.println("创建数据库时间的时间：" + (t3 - t2));
		}

		// A configured bulkSize of 0 falls back to the size of parameterMap, which is the number
		// of inserted columns, not rows; five columns give 5.
		int bulkSize = 0;
		if(NorreNiaConfig.bulkSize == 0)
			bulkSize = parseInfo.getParameterMap().size();
		else
			bulkSize = NorreNiaConfig.bulkSize;
		
		try {
			// The partitioned call gets no index name, only the table dimension, the column map
			// and all rows.
			if (tableDimension.hasPartition()) {
				long t4 = System.currentTimeMillis();
				ret = BuildIndex.bulkAddDocPartition(client, tableDimension,
						parameterMap, parameterList, bulkSize, retCount,
						parseInfo.getChildColumns(), request.getRefresh());
				
				long t5 = System.currentTimeMillis();
				System.out.println("插入的时间：" + (t5 - t4));
			} else {
				ret = BuildIndex.bulkAddDoc(client, dbName, tableDimension,
						parameterMap, parameterList, bulkSize, retCount,
						parseInfo.getChildColumns(), request.getRefresh());
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("bulkAddDoc fail. errorMsg:" + e.getMessage());
			throw new NorreNiaException("bulkAddDoc fail. errorMsg:"
					+ e.getMessage());
		}

		if (!ret) {
			System.out.println("executeBatchInsert error!");
			throw new NorreNiaException("executeBatchInsert error!");
		}
		// retCount is filled by BuildIndex during the bulk call above.
		return retCount.getRetCount();
	}

	public int executeUpdate(net.sf.jsqlparser.statement.Statement statement,
			Object[] parameters, List<Object[]> dataList, int type, ESConfigNames.UpdateType updateType) {
		Client client = ESHelper.getClient(NorreNiaConfig.ipList);
		try {
			return this.executeUpdate(statement, parameters, client, dataList, type, updateType);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			client.close();
		}
	}

	public int executeUpdate(net.sf.jsqlparser.statement.Statement statement,
			Object[] parameters, String ipAddress, List<Object[]> dataList, int type, ESConfigNames.UpdateType updateType) {
		// Builds a client for the one given address instead of the configured list and closes it
		// after the call.
		Client client = ESHelper.getClient(new String[] { ipAddress });
		try {
			return this.executeUpdate(statement, parameters, client, dataList, type, updateType);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			client.close();
		}
	}

	/**
	 * Parses according to updateType. UpdateChild always passes NORMAL_OPERATION as the parse
	 * type, whatever type the caller gave. Returns the count from BuildIndex.updateDoc.
	 */
	@SuppressWarnings("unchecked")
	public int executeUpdate(net.sf.jsqlparser.statement.Statement statement,
			Object[] parameters, Client client, List<Object[]> dataList, int type, ESConfigNames.UpdateType updateType) {
		// Parses the statement, turns its WHERE into a query, searches for every matching
		// document, then passes their ids and the new column values to BuildIndex.updateDoc.
		ParseInfo parseInfo = null;
		// The parser fills indexCount and WhereBuilder takes it as its starting count; the delete
		// path starts WhereBuilder at 0 instead.
		IndexCount indexCount = new IndexCount();
		try {
			if (updateType == ESConfigNames.UpdateType.NoChildUpdate || updateType == ESConfigNames.UpdateType.Append) {
				parseInfo = SQLParseUtil.parseUpdate(statement, parameters,
						indexCount, dataList, type);
			} else if (updateType == ESConfigNames.UpdateType.UpdateChild) {
				parseInfo = SQLParseUtil.parseUpdateChild(statement,
						parameters, indexCount, dataList, ESConfigNames.NORMAL_OPERATION);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("parse update error! errorMsg:" + e.getMessage());
			throw new NorreNiaException("parse update error! errorMsg:"
					+ e.getMessage());
		} catch (TokenMgrError e) {
			e.printStackTrace();
			System.out.println("parse update error! errorMsg:" + e.getMessage());
			throw new NorreNiaException("parse update error! errorMsg:"
					+ e.getMessage());
		}

		String dbName = parseInfo.getDbName();

        GrammarCheck.throwADUPartition(dbName, 
                NorreNiaErrorCode.CANNOT_UPDATE_PARTITION_DATA_DIRECTLY.getMessage());
        
		String partitionDbName = parseInfo.getDbName();
		if (dbName == null) {
			System.out.println("error dbName is null!");
			throw new NorreNiaException("error dbName is null!");
		}

		TableDimension tableDimension = TableUtil.getTable(dbName);
		if (tableDimension == null) {
			System.out.println("库：" + dbName + "配置信息不存在！");
			throw new NorreNiaException("库：" + dbName + "配置信息不存在！");
		}

		// A partitioned table names no single index, so the search below passes null indexes and
		// the table name in the next slot, the name that prepareDelete also uses as the type.
		if (tableDimension.hasPartition()) {
			partitionDbName = null;
		}
		List<String> ids = new ArrayList<String>();// 需要更新的id的列表
		QueryBuilder queryBuilder = null;
		Map<String, Map<String, Object>> childMap = new HashMap<String, Map<String, Object>>();
		Map<String, Object> childKeyMap = null;
		try {
			WhereBuilder whereBuilder = new WhereBuilder(parameters,
					tableDimension, indexCount.getIndexCount());
			whereBuilder.setUpdateType(updateType);
			// The WHERE is validated before it is converted; UpdateChild adds a further check once
			// the query exists.
			whereBuilder.checkAndExpression(parseInfo.getWhereExp());
			queryBuilder = whereBuilder.parseExp(parseInfo.getWhereExp());
			if (updateType == ESConfigNames.UpdateType.UpdateChild)
				whereBuilder.checkTimesForUpdateChild();
			childKeyMap = whereBuilder.getChildKeyMap();
		} catch (NorreNiaGrammarParseException e) {
			e.printStackTrace();
			throw new NorreNiaException("WhereToESQuery parseExp():"
					+ e.getMessage());
		}

		try {
			String[] includeFields = null;
			// UpdateChild needs only child_fields and either the partition field, which is used to
			// build the id:partition key, or _id. Other types leave the source list null, and
			// Append relies on the full source below.
			if (updateType == ESConfigNames.UpdateType.UpdateChild) {
				if (tableDimension.hasPartition())
					includeFields = new String[] {
							"child_fields",
							tableDimension.getPartition() };
				else
					includeFields = new String[] {
							"child_fields", "_id" };
			}

			// Fetches from offset 0 up to Integer.MAX_VALUE hits, so all matches arrive in one
			// response.
			SearchResponse searchResponse = ESHelper
					.search(client,
							queryBuilder,
							null,
							StringUtil.check(partitionDbName) ? new String[] { partitionDbName }
									: null, new String[] { dbName },
							includeFields, 0, Integer.MAX_VALUE, null, null);
			SearchHit[] searchHits = searchResponse.getHits().getHits();
			// On this branch every hit becomes an id key, such as "42:eu" for id 42 with region
			// "EU", and its source is kept under that key in childMap.
			if (updateType != ESConfigNames.UpdateType.NoChildUpdate
					&& updateType != ESConfigNames.UpdateType.Append) {
				for (SearchHit searchHit : searchHits) {
					String idTemp = null;
					if (tableDimension.hasPartition()) {
						idTemp = searchHit.getId()
								+ SEPARATOR
								+ String.valueOf(
										searchHit.getSource().get(
												tableDimension.getPartition()))
										.toLowerCase();
						ids.add(idTemp);
					} else {
						idTemp = searchHit.getId();
						ids.add(idTemp);
					}

					// A hit without a source map still keeps its id but gets no childMap entry.
					Map<String, Object> map = searchHit.sourceAsMap();
					if (map != null)
						childMap.put(idTemp, map);
				}
			} else {
				// NoChildUpdate collects ids only; Append also keeps each hit's source, as the
				// child paths need it.
				for (SearchHit searchHit : searchHits) {
					String idTemp = null;
					if (tableDimension.hasPartition()) {
						idTemp = searchHit.getId()
								+ SEPARATOR
								+ String.valueOf(
										searchHit.getSource().get(
												tableDimension.getPartition()))
										.toLowerCase();
						ids.add(idTemp);
					} else {
						idTemp = searchHit.getId();
						ids.add(idTemp);
					}

					if (updateType == ESConfigNames.UpdateType.Append) {
						Map<String, Object> map = searchHit.sourceAsMap();
						if (map != null)
							childMap.put(idTemp, map);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("ESHelper.search error! errorMsg:"
					+ e.getMessage());
			throw new RuntimeException("ESHelper.search error! errorMsg:"
					+ e.getMessage());
		}

		try {
			// The count returned is whatever updateDoc reports, not the number of hits.
			return BuildIndex.updateDoc(client, tableDimension, ids,
					parseInfo.getColumnValue(), childMap, updateType,
					childKeyMap, request.getRefresh());
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("BuildIndex.updateDoc error! errorMsg:"
					+ e.getMessage());
			throw new RuntimeException("BuildIndex.updateDoc error! errorMsg:"
					+ e.getMessage());
		}

	}

	/**
	 * Shares one client across all rows and sums the per-row counts. A null list is rejected, and
	 * null rows are skipped. Errors as well as exceptions are rethrown as NorreNiaException.
	 */
	public int executeBatchUpdate(
			net.sf.jsqlparser.statement.Statement statement,
			List<ParameterData> parameterDataList,
			int type, ESConfigNames.UpdateType updateType) {
		// The first failing row ends the loop, and the partial sum is lost along with the
		// exception.
		int count = 0;
		Client client = ESHelper.getClient(NorreNiaConfig.ipList);
		try {
			if (parameterDataList == null) {
				throw new NorreNiaGrammarParseException(
						"batch operation must have parameters!");
			}
			for (ParameterData parameterData : parameterDataList) {
				if (parameterData != null) {
					count += this.executeUpdate(statement,
						parameterData.getParameters(), client,
						parameterData.getChildParameterList(), type, updateType);
				}
			}
		} catch (Exception e) {
			throw new NorreNiaException(e.getMessage());
		} catch (Error error){
			throw new NorreNiaException(error.getMessage());
		}finally {
			client.close();
		}

		return count;
	}

	/**
	 * Shares one client across all rows and returns the summed delete counts. Errors are rewrapped
	 * as NorreNiaException as well.
	 */
	public int executeBatchDelete(
			net.sf.jsqlparser.statement.Statement statement,
			List<Object[]> parameterList, ESConfigNames.UpdateType updateType) {
		// A null list fails inside the try and is rewrapped like any other error. Unlike the batch
		// update, rows are passed on without a null check.
		int count = 0;
		Client client = ESHelper.getClient(NorreNiaConfig.ipList);
		try{
			for (Object[] objArray : parameterList) {
				count += this.executeDelete(statement,
						objArray, client, updateType);
			}
		} catch (Exception e) {
			throw new NorreNiaException(e.getMessage());
		} catch (Error error){
			throw new NorreNiaException(error.getMessage());
		} finally {
			client.close();
		}
		return count;
	}

	public int executeDelete(net.sf.jsqlparser.statement.Statement statement,
			Object[] parameters, ESConfigNames.UpdateType updateType) {
		Client client = ESHelper.getClient(NorreNiaConfig.ipList);
		try {
			return this.executeDelete(statement, parameters, client, updateType);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			client.close();
		}
	}

	public int executeDelete(net.sf.jsqlparser.statement.Statement statement,
			Object[] parameters, String ipAddress) {
		// Deletes through this address always use DeleteNormal.
		Client client = ESHelper.getClient(new String[] { ipAddress });
		try {
			return this.executeDelete(statement, parameters, client, ESConfigNames.UpdateType.DeleteNormal);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			client.close();
		}
	}

	public int executeDelete(net.sf.jsqlparser.statement.Statement statement,
			Object[] parameters, Client client, ESConfigNames.UpdateType updateType) {
		// Parses the statement, converts the WHERE with placeholders counted from 0, and searches
		// for the matches. DeleteChild rewrites the matched documents through BuildIndex; other
		// types delete by query, or by id in bulk when no query was built.
		int count = 0;
		ParseInfo parseInfo = null;
		try {
			parseInfo = SQLParseUtil.parseDelete(statement, parameters);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("parse delete error! errorMsg:" + e.getMessage());
			throw new NorreNiaException("parse delete error! errorMsg:"
					+ e.getMessage());
		} catch (TokenMgrError e) {
			e.printStackTrace();
			System.out.println("parse delete error! errorMsg:" + e.getMessage());
			throw new NorreNiaException("parse delete error! errorMsg:"
					+ e.getMessage());
		}

		String dbName = parseInfo.getDbName();

		String partitionDbName = parseInfo.getDbName();
		if (dbName == null) {
			System.out.println("error dbName is null!");
			throw new RuntimeException("error dbName is null!");
		}

        GrammarCheck.throwADUPartition(dbName, 
                NorreNiaErrorCode.CANNOT_DELETE_PARTITION_DATA_DIRECTLY.getMessage());
        
		TableDimension tableDimension = TableUtil.getTable(dbName);
		if (tableDimension == null) {
			System.out.println("库：" + dbName + "配置信息不存在！");
			throw new RuntimeException("库：" + dbName + "配置信息不存在！");
		}

		// As in update, a partitioned table is searched across indexes rather than under one name.
		if (tableDimension.hasPartition())
			partitionDbName = null;

		QueryBuilder queryBuilder = null;
		Map<String, Object> childKeyMap = null;
		if (parseInfo != null) {
			try {
				WhereBuilder whereBuilder = new WhereBuilder(parameters,
						tableDimension, 0);
				whereBuilder.setUpdateType(updateType);
				queryBuilder = whereBuilder.parseExp(parseInfo.getWhereExp());
				// Only child deletes validate the WHERE, and they do so after it has been
				// converted.
				if (updateType == ESConfigNames.UpdateType.DeleteChild)
					whereBuilder.checkAndExpression(parseInfo.getWhereExp());
				childKeyMap = whereBuilder.getChildKeyMap();
			} catch (NorreNiaGrammarParseException e) {
				e.printStackTrace();
				throw new RuntimeException("WhereToESQuery parseExp()"
						+ e.getMessage());
			}

			Set<String> partitionList = new HashSet<String>();
			List<String> ids = new ArrayList<String>();// 需要处理的id的列表
			try {
				String[] includeFields = null;
				if (updateType == ESConfigNames.UpdateType.DeleteChild) {
					if (tableDimension.hasPartition())
						includeFields = new String[] {
								"child_fields",
								tableDimension.getPartition() };
					else
						includeFields = new String[] {
								"child_fields", "_id" };
				}

				SearchResponse searchResponse = ESHelper.search(client,
						queryBuilder, null,
						StringUtil.check(partitionDbName) ? new String[] { partitionDbName }
								: null, new String[] { dbName }, includeFields,
						0, Integer.MAX_VALUE, null, null);
				// The hit count becomes the reported number of deleted documents unless failures
				// reduce it below.
				count = searchResponse.getHits().getHits().length;
				SearchHit[] searchHits = searchResponse.getHits().getHits();
				if (updateType == ESConfigNames.UpdateType.DeleteChild) {
					Map<String, Map<String, Object>> childMap = new HashMap<String, Map<String, Object>>();
					if (searchHits.length > 0) {
						for (SearchHit searchHit : searchHits) {
							String idTemp = null;
							if (tableDimension.hasPartition()) {
								idTemp = searchHit.getId()
										+ SEPARATOR
										+ String.valueOf(
												searchHit.getSource()
														.get(tableDimension
																.getPartition()))
												.toLowerCase();
								ids.add(idTemp);
							} else {
								idTemp = searchHit.getId();
								ids.add(idTemp);
							}

							Map<String, Object> map = searchHit.sourceAsMap();
							if (map != null)
								childMap.put(idTemp, map);
						}

						// A child delete reports updateDocForDelete's count rather than the hit
						// count.
						return BuildIndex.updateDocForDelete(client,
								tableDimension, ids, childMap, childKeyMap, request.getRefresh());

					} else {
						return 0;
					}
				} else {
					// Non-child deletes collect ids and the raw partition values; values are
					// lowercased only when the index name is built.
					if (searchHits.length > 0) {
						String partition = tableDimension.getPartition();
						for (SearchHit searchHit : searchHits) {
							ids.add(searchHit.getId());
							if (tableDimension.hasPartition())
								partitionList.add(String.valueOf(searchHit
										.getSource().get(partition)));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("查询数据出错 error:" + e.getMessage());
				throw new RuntimeException("查询数据出错 error:" + e.getMessage());
			}

			// When nothing matched, 0 is returned before any delete request is sent.
			if (count == 0)
				return count;

			DeleteByQueryResponse response = null;
			// One bulk builder serves the whole call, across every partition loop pass.
			BulkRequestBuilder bulkRequest = client.prepareBulk();
			int failCount = 0;
			// Each distinct partition value gets a delete-by-query on its own index followed by a
			// flush; flush failures are only printed and do not change the result.
			if (tableDimension.hasPartition()) {
				for (String part : partitionList) {
					if (queryBuilder != null) {
						response = client
								.prepareDeleteByQuery(
										new String[] { tableDimension
												.getDbName()
												+ "_"
												+ part.toLowerCase() })
								.setQuery(queryBuilder).execute().actionGet();
						try {
							client.admin()
									.indices()
									.prepareFlush(
											new String[] { tableDimension
													.getDbName()
													+ "_"
													+ part.toLowerCase() })
									.execute().actionGet();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Without a query, every collected id is queued for deletion from the
						// current partition index.
						for (String id : ids) {
							bulkRequest.add(client.prepareDelete(tableDimension
									.getDbName()
									+ "_"
									+ part.toLowerCase(), tableDimension
									.getDbName(), id));
						}
						// A null bulk response aborts the call; otherwise each failed item lowers
						// the result by one.
						BulkResponse br = bulkRequest.execute().actionGet();
						if (br == null){
							throw new RuntimeException("execute delete error");
						}
						if (br.hasFailures()) {
							for (Iterator<BulkItemResponse> iterator = br
									.iterator(); iterator.hasNext();) {
								BulkItemResponse bulkItemResponse = iterator
										.next();
								if (bulkItemResponse.isFailed()) {
									failCount++;
								}
							}
						}
					}
				}
			} else {
				// Without a query, ids are deleted in bulk and the result is hits minus failed
				// items, so 10 hits with 2 failures return 8.
				if (queryBuilder == null) {
					for (String id : ids) {
						bulkRequest.add(client.prepareDelete(partitionDbName,
								tableDimension.getDbName(), id));
					}
					BulkResponse br = bulkRequest.execute().actionGet();
					if (br == null){
						throw new RuntimeException("execute delete error");
					}
					if (br.hasFailures()) {
						for (Iterator<BulkItemResponse> iterator = br
								.iterator(); iterator.hasNext();) {
							BulkItemResponse bulkItemResponse = iterator.next();
							if (bulkItemResponse.isFailed()) {
								failCount++;
							}
						}
					}
					return count - failCount;
				}
				// The path with a query runs delete-by-query on the table's index and then flushes
				// it.
				response = client
						.prepareDeleteByQuery(new String[] { partitionDbName })
						.setQuery(queryBuilder).execute().actionGet();
				try {
					client.admin()
							.indices()
							.prepareFlush(new String[] { partitionDbName })
							.execute().actionGet();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Partitioned deletes report hits minus bulk failures, and failCount stays 0 on the
			// delete-by-query path. Non-partitioned deletes report the hit count only on an OK
			// status, otherwise 0.
			if (tableDimension.hasPartition()) {
				return count - failCount;
			} else {
				if (response != null && response.status() == RestStatus.OK) {
					return count;
				} else {
					return 0;
				}
			}
		} else {
			System.out.println("parse [" + statement.toString() + "] error");
			throw new RuntimeException("parse [" + statement.toString()
					+ "] error");
		}
	}

	public ResultSet executeQuery(String sql) {
		GrammarContext context = null;
		try {
			Date curDate = new Date();
			NorreNiaLogger.debug("parse sql :" + sql);
			// 如果sql为空，抛出空的原因
			if (Strings.isNullOrEmpty(sql)) {
				throw new NorreNiaNullPointerException(
						NorreNiaErrorCode.SQL_NULL_OR_EMPTY.getMessage());
			}
			// A cached context is reused without running SqlParse again; only a cache miss builds
			// and parses a new one.
			GrammarContext cacheContext = SqlCache.getGrammarContext(sql);
			if (cacheContext != null) {
				NorreNiaLogger.debug("get sql from cache.");
				context = cacheContext;
			} else {
				context = new GrammarContext(sql);
				new SqlParse().parse(context);
			}

			Date nowDate = new Date();
			long timeSpan = nowDate.getTime() - curDate.getTime();
			NorreNiaLogger.debug("sql parse cost total time : " + timeSpan);

			// ES 执行
			curDate = new Date();
			context.executeSql();
			nowDate = new Date();
			timeSpan = nowDate.getTime() - curDate.getTime();
			NorreNiaLogger.debug("es execute cost time: " + timeSpan);

			curDate = new Date();

			// calculate writes the total hit count here as text, and Long.parseLong throws
			// NumberFormatException if the text is not a decimal number.
			StringBuffer totalCount = new StringBuffer();
			// 结果计算
			TreeSet<Map<String, Object>> result = new CalculateGrammarContext()
					.calculate(context, totalCount);
			long totalHits = Long.parseLong(totalCount.toString());

			ArrayList<Column> selList = new ArrayList<Column>();
			ArrayList<Column> childFieldList = new ArrayList<Column>();
			// Hidden columns are dropped. For AGG searches every shown column is a plain column;
			// otherwise the columns that checkChildField reports go to childFieldList.
			for (String str : context.getColumnMap().keySet()) {
				Column current = context.getColumnMap().get(str);
				if (current.isShow()) {
					if(context.getSearchType() == SearchType.AGG){
						selList.add(current);
						continue;
					}
					
					if (!context.getSqlExamine().checkChildField(
							current.getName())) {
						selList.add(current);
					} else {
						childFieldList.add(current);
					}
				}
			}
			ResultSet rs = new ResultSet(selList, childFieldList, result,
					totalHits);

			nowDate = new Date();
			timeSpan = nowDate.getTime() - curDate.getTime();
			NorreNiaLogger.debug("calculate cost time: " + timeSpan);
			return rs;
		} catch (NorreNiaException ex) {
			throw ex;
		} finally {
			// The search response is dropped, and the client goes back to the pool when the
			// context has no explicit addresses; otherwise it is closed.
			if (context != null) {
				// 清除所有的中间结果
				context.setSearchResponse(null);
				if (context.getClient() != null) {
					if (context.getIpAddrs() == null) {
						NorreNiaClientPool.getInstance().returnClient(
								context.getClient());
					} else {
						context.getClient().close();
					}
				}
			}
		}
	}

	/**
	 * Forwards to the wrapper insert with CHILD_OPERATION and the child parameter rows.
	 */
	public int executeInsertForChild(Statement statement,
			Object[] parameterList, List<Object[]> childParameterList) {
		return executeInsert(statement, parameterList, childParameterList, ESConfigNames.CHILD_OPERATION);
	}

	/**
	 * Only Append and UpdateChild are accepted, and both use CHILD_OPERATION. Any other value throws.
	 */
	public int executeUpdateForChild(Statement statement,
			Object[] parameterList, List<Object[]> childParameterList,
			UpdateTypeForChild updateType) {
		switch (updateType) {
		case Append:
			return executeUpdate(statement, parameterList, childParameterList,
					ESConfigNames.CHILD_OPERATION, ESConfigNames.UpdateType.Append);
		case UpdateChild:
			return executeUpdate(statement, parameterList, childParameterList,
					ESConfigNames.CHILD_OPERATION, ESConfigNames.UpdateType.UpdateChild);
		default:
			throw new NorreNiaException(
					"cannot call this method where out of UpdateTypeForChild!");
		}
	}

	/**
	 * Replaces the request used by every later call on this instance.
	 */
	public void setRequest(NorreNiaRequest request) {
		this.request = request;
	}

}
