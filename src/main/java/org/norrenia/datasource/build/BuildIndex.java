/*
 * Turns SQL-style inserts, updates and child-row deletes into Elasticsearch index calls and
 * scripted-update calls through the transport Client. The insert paths (addOneDoc, bulkAddDoc,
 * bulkAddDocPartition) build one JSON source per row with XContentBuilder. They apply
 * TableDimension defaults under a shared blank-value rule, use the unique-key value as the
 * document id, and append a nested child_fields array built from the child column lists. The
 * update paths first edit the fetched child_fields lists in childMap in place, through
 * updateChildMap/compareValue or deleteChildMap/compareValueForDelete, and then send inline
 * scripts that assign or append those lists. The bulk paths flush each time bulkSize requests are
 * queued and stop at the first batch with failures, leaving the count of accepted items in
 * RetCount or in the returned int.
 */
package org.norrenia.datasource.build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.datasource.model.ParameterData;
import org.norrenia.datasource.model.RetCount;
import org.norrenia.datasource.util.Pair;
import org.norrenia.datasource.util.SQLParseUtil;
import org.norrenia.datasource.util.StringUtil;
import org.norrenia.ddl.model.ESConfigNames;
import org.norrenia.ddl.util.GrammarCheck;
import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.script.ScriptService;

/*
 * 创建索引主类
 */
public class BuildIndex {

	/**
	 * 添加一行索引(docType类型)
	 *
	 * @param client 客户端
	 * @param partitionDBName 数据库名
	 * @param tableName 表名
	 * @param tableDimension 表结构封装类
	 * @param document 具体的文档数据封装
	 * @param childList 子字段集合
	 * @param refresh 刷新标记
	 *
	 * @return Boolean  标记添加成功或者失败
	 */
	@SuppressWarnings("unchecked")
	public static boolean addOneDoc(Client client, String partitionDBName,
                                    String tableName, TableDimension tableDimension,
                                    ESDocument document, List<String> childList, boolean refresh) {

		//对入参检查
		if (client == null || partitionDBName == null || tableName == null
				|| document == null || tableDimension == null) {
			// childList is not checked here, because a null childList is treated as an empty list
			// below.
			throw new IllegalArgumentException("addOneDoc param is null!");
		}

		// Builds one JSON source from the document's fields and indexes it in a single call. The
		// id comes from the unique-key field when one is found; otherwise Elasticsearch generates
		// an id. Child columns named in childList are first pulled out of the document, so their
		// values end up inside each child_fields object rather than at the top level.
		XContentBuilder doc = null;
		String id = null;
		boolean hasPartition = tableDimension.hasPartition();
		boolean hasUniqueKey = tableDimension.hasUniqueKey();
		boolean bFindUniqueKeyField = false;
		Set<String> usedFieldSet = new HashSet<>();
		// uniqueKey may be null or blank; the id is taken from a field only when StringUtil.check
		// accepts uniqueKey.
		String uniqueKey = tableDimension.getUniqueKey();
		// 新增子字段信息
		List<String> childFields = tableDimension.getChildFieldList();
		ESField childEsField = null;

		if (childList == null) {
			childList = new ArrayList<>();
		}
		//存储在insert子语句中存在,但是值在update子句中存在的情况
		Map<String, Object> childParaMap = new HashMap<>();
		// This must run before the field loop. It deletes the listed child columns from the
		// document, so they are neither validated nor written as top-level fields, and
		// createChildDoc later copies their values into every child object.
		screenForOne(document, childParaMap, childList);

		try {
			doc = XContentFactory.jsonBuilder().startObject();
			for (ESField field : document.getFields()) {
				String name = field.getName();
				Object value = field.getValue();
				// The child_fields entry carries the raw child names and rows rather than a column
				// value, so it is set aside and expanded by createChildDoc after the plain fields.
				if (!name.equals("child_fields")) {				// 过滤掉子字段信息
					// The name is recorded before validation, so the default pass below skips
					// every column the caller supplied, including one that was null and therefore
					// skipped.
					usedFieldSet.add(name);
					if (tableDimension.checkFieldName(name)) {
						// This blank-value rule is shared with the bulk paths and setJdbcValue. A
						// null or whitespace-only value takes the column default if one exists;
						// otherwise a null is omitted, a blank numeric or boolean is omitted, and
						// a blank value of any other type is written unchanged. For example, an
						// integer column given "  " with no default is left out, while a string
						// column keeps "  ".
						if (value == null
								|| "".equals(String.valueOf(value).trim())) {
							if (tableDimension.hasDefaultValue(name)) {
								value = tableDimension.getDefaultValue(name);
								doc = doc.field(name, value);
							} else if (value == null) {
								continue;
							} else {
								// Reached only for a non-null blank value without a default; the
								// type is read from the column's field-map entry.
								String type = tableDimension
										.getFieldMap().get(name).get("type");
								if (type.equals("long") || type.equals("integer")
										|| type.equals("double")
										|| type.equals("float")
										|| type.equals("boolean")) {
									continue;
								} else {
									doc = doc.field(name, value);
								}
							}
						} else {
							doc = doc.field(name, value);
						}

						// When the key column's value was skipped above (null with no default, or
						// a blank numeric), this block is not reached, so bFindUniqueKeyField
						// stays false and the check after the loop throws.
						if (StringUtil.check(uniqueKey)) {
							if (uniqueKey.compareTo(name) == 0) {
								if (value == null) {
									throw new NorreNiaGrammarParseException("uniquekey cannot be null");
								}
								id = String.valueOf(value);
							}
						}

						if (hasUniqueKey) {
							if (tableDimension.getUniqueKey().compareTo(name) == 0) {
								bFindUniqueKeyField = true;
							}
						}
					} else {
						// Any top-level column unknown to the table definition aborts the insert
						// before anything is sent.
						throw new NorreNiaException("the column:" + name
								+ " is not available!");
					}
				} else {
					childEsField = field;
				}

			}
			// In this second pass, table columns the document did not mention get their default
			// value, and child columns are skipped. A column with no default is simply absent from
			// the source.
			for (String name : tableDimension.getFieldSet()) {
				if ((childFields != null && childFields.contains(name)) || usedFieldSet.contains(name)) {
					continue;
				}
				if (tableDimension.hasDefaultValue(name)) {
					String defaultValue = tableDimension.getDefaultValue(name);
					doc = doc.field(name, defaultValue);
				}
			}
			// The nested child_fields array is appended while the root object is still open, which
			// is why this call comes before endObject.
			createChildDoc(doc, childEsField, tableDimension, childParaMap);
			doc = doc.endObject();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("addOneDoc error.errorMsg:" + e.getMessage());
		}	

		if (hasUniqueKey && !bFindUniqueKeyField) {
			throw new RuntimeException("uniqueKey field not find! uniqueKey:" + tableDimension.getUniqueKey());
		}

		IndexResponse response = null;
		try {
			// With an id, indexing overwrites any existing document that has that id. Without one,
			// the server assigns a fresh id, so each call creates a new document.
			if (id != null && !id.isEmpty()) {
				response = client.prepareIndex(partitionDBName, tableName, id).setSource(doc).setRefresh(refresh).execute()
						.actionGet();
			} else {
				response = client.prepareIndex(partitionDBName, tableName).setSource(doc).setRefresh(refresh).execute()
						.actionGet();
			}
		} catch (NoNodeAvailableException e) {

			throw new RuntimeException("client 连接信息错误，请检查参数！");
		}

		// Returns true for a newly created document and also for an overwrite, because the version
		// rises above 1. For example, re-indexing an existing id gives isCreated false with
		// version 2, which still counts as success.
		return response.isCreated() || (response.getVersion() > 1);

	}

	// 过滤插入中的子字段
	public static void screenForOne(ESDocument document, Map<String, Object> childSqlParaMap, List<String> childList) {
		// Each listed child column is moved out of the document into childSqlParaMap, keyed by
		// column name, and names the document lacks are ignored. The document is changed in place,
		// which addOneDoc relies on before it walks the fields.
		for (String columnName : childList) {
			if (document.contain(columnName)) {
				childSqlParaMap.put(columnName, document.get(columnName).getValue());
				document.del(columnName);
			}
		}
	}

	// 子字段建索
	public static void createChildDoc(XContentBuilder xContentBuilder, ESField esField, TableDimension tableDimension, Map<String, Object> childParaMap) {

		// Nothing is written when there is no child_fields entry or its value is null, so the
		// source then has no child_fields array.
		if (esField == null) {
			return;
		}
		Map<String, Object> dataMap = null;
		if (esField.getValue() != null) {
			// The value is expected to be a Map holding child_name, a List of column names, and
			// child_value, a List of Object[] rows in the same column order.
			dataMap = (Map<String, Object>) esField.getValue();
		}
		if (dataMap == null) {
			return;
		}
		List<String> childColumns = null;
		List<Object[]> childParameter = null;
		if (dataMap.get("child_name") != null) {
			childColumns = (List<String>) dataMap.get("child_name");
		}
		if (dataMap.get("child_value") != null) {
			childParameter = (List<Object[]>) dataMap.get("child_value");
		}
		// Nothing is written when the names or the rows are missing, or when the name list is
		// empty.
		if (childColumns == null || childColumns.size() == 0 || childParameter == null || childColumns.size() == 0) {
			return;
		}

		try {
			// Builder methods return the same builder, so the objects opened on childDocs are
			// written into the root document being built.
			XContentBuilder childDocs = xContentBuilder.startArray("child_fields");
			for (Object[] objects : childParameter) {
				if (objects == null) {
					continue;
				}
				XContentBuilder childDoc = childDocs.startObject();
				// Each non-null row must hold exactly one value per child column, and values pair
				// with names by position. For example, names [a, b] with a three-value row throw,
				// and row[0] is written under a.
				if (objects.length != childColumns.size()) {
					throw new NorreNiaGrammarParseException(
							NorreNiaErrorCode.CHILD_COLUMN_NUMBER_NOT_EQUAL_CHILD_PARAMETER.getMessage());
				}
				int i = 0;
				for (Object value : objects) {
					String name = childColumns.get(i++);
					setJdbcValue(name, value, tableDimension, childDoc);
				}
				// Values pulled from the insert's top-level child columns are added to every child
				// object after the row's own values, so each child carries them.
				for (Map.Entry<String, Object> entry : childParaMap.entrySet()) {
					setJdbcValue(entry.getKey(), entry.getValue(), tableDimension, childDoc);
				}
				childDoc.endObject();
			}

			childDocs.endArray();

		} catch (IOException e) {
			e.printStackTrace();
			throw new NorreNiaException(e.getMessage());
		}
	}

	/**
	 * 添加多行索引(docType类型并且支持分区操作)
	 *
	 * @param client 客户端
	 * @param tableDimension 表结构封装类
	 * @param parameterMap 非子句参数Map
	 * @param parameterList 参数链表
	 * @param bulkSize bulkSize大小
	 * @param retCount 成功行数
	 * @param childList 子字段集合
	 * @param refresh 判断查询完数据是否需要刷新
	 *
	 * @return Boolean  标记添加成功或者失败
	 */
	@SuppressWarnings("unchecked")
	public static boolean bulkAddDocPartition(Client client,
                                              TableDimension tableDimension,
                                              Map<String, Pair<Integer, Object>> parameterMap,
                                              List<ParameterData> parameterList, int bulkSize, RetCount retCount,
                                              List<String> childList, boolean refresh) {

		// Indexes many rows, each into the index named from the table plus that row's partition
		// value, through bulk requests flushed each time bulkSize rows are queued. Returns false
		// as soon as a batch reports failures; batches sent earlier are already applied, and
		// retCount holds every item accepted so far.
		if (client == null || tableDimension == null
				|| parameterMap == null || parameterList == null) {
			throw new IllegalArgumentException("bulkAddDoc param is null!");
		}

		int indexCount = 0;
		String id = null;
		String dbName = null;

		// The unique-key column supplies each document's id, and the partition column selects the
		// target index.
		String uniqueKey = tableDimension.getUniqueKey();
		String partition = tableDimension.getPartition();
		BulkRequestBuilder bulkRequest = client.prepareBulk();

		// Child columns are excluded when working out which columns still need defaults.
		Set<String> childSet = tableDimension.getChildFieldSet();
		if (childSet == null) {
			childSet = new HashSet<>();
		}
		// Decided from the first row alone: when it has no child parameters, no row gets a
		// child_fields array.
		boolean childBulk = needChildBulk(parameterList);
		if (childList == null) {
			childList = new ArrayList<>();
		}
		//存储在insert子语句中存在,但是值在update子句中存在的情况
		Map<String, Object> childSqlParaMap = new HashMap<>();
		// Order matters here. This call removes child columns from parameterMap, so the row loop
		// never treats them as top-level fields. It also moves literal child values into
		// childSqlParaMap and trims childList to the remaining child columns. It runs before
		// getNotInParametersList, which then excludes child columns only through childSet.
		manageChildDoc(childList, parameterMap, childSqlParaMap);
		// Computed once for all rows: the table columns that are neither supplied nor child
		// columns, which each row fills with their defaults.
		Set<String> notInParametersSet = getNotInParametersList(tableDimension, parameterMap, childSet);
		XContentBuilder doc;
		for (ParameterData parameterData : parameterList) {
			doc = null;
			id = null;
			try {
				doc = XContentFactory.jsonBuilder().startObject();
				boolean bFindPartitionField = false;
				boolean bFindUniqueKeyField = false;
				for (Map.Entry<String, Pair<Integer, Object>> entry : parameterMap
						.entrySet()) {
					String name = entry.getKey();
					Object value = null;
					Pair<Integer, Object> pair = entry.getValue();
					// A non-negative first is an index into the row's parameter array; otherwise
					// second is a literal shared by every row. For example, (2, null) reads
					// parameters[2], while (-1, 5) yields 5 for each row.
					if (pair.first >= 0) {
						value = parameterData.getParameters()[pair.first];
					} else {
						value = pair.second;
					}

					if (tableDimension.checkFieldName(name)) {
						// The same blank-value rule as addOneDoc applies: the default comes first,
						// then a null or a blank numeric or boolean is omitted, and other blanks
						// are kept.
						if (value == null
								|| "".equals(String.valueOf(value).trim())) {
							if (tableDimension.hasDefaultValue(name)) {
								value = tableDimension.getDefaultValue(name);
								doc = doc.field(name, value);
							} else if (value == null) {
								continue;
							} else {

								String type = tableDimension
										.getFieldMap().get(name).get("type");
								if (type.equals("long") || type.equals("integer")
										|| type.equals("double")
										|| type.equals("float")
										|| type.equals("boolean")) {
									continue;
								} else {
									doc = doc.field(name, value);
								}
							}
						} else {
							doc = doc.field(name, value);
						}

						// The key's string form becomes the document id. A key column skipped by
						// the blank rule never sets bFindUniqueKeyField, so the row fails after
						// the loop.
						if (tableDimension.hasUniqueKey()
								&& uniqueKey.compareTo(name) == 0) {
							if (value == null) {
								throw new NorreNiaGrammarParseException("uniquekey cannot be null");
							}
							id = String.valueOf(value);
							bFindUniqueKeyField = true;
						}

						// The target index is getDbName(), an underscore and the partition value
						// in lower case. For example, getDbName() sales with partition value CN
						// gives index sales_cn, while the type stays sales.
						if (StringUtil.check(partition)) {
							if (partition.compareTo(name) == 0) {
								if (value == null
										|| "".equals(String.valueOf(value).trim())) {
									if (tableDimension.hasDefaultValue(partition)) {
										dbName = tableDimension.getDbName()
												+ "_"
												+ String.valueOf(
														tableDimension
																.getDefaultValue(partition))
														.toLowerCase();
										doc = doc.field(partition, tableDimension.getDefaultValue(partition));
										bFindPartitionField = true;
									} else {
										throw new RuntimeException("partition:"
												+ partition + "has no value!");
									}
								} else {
									dbName = tableDimension.getDbName()
											+ "_"
											+ String.valueOf(value)
													.toLowerCase();
									bFindPartitionField = true;
								}
							}

						}
					} else {
						throw new NorreNiaException("the column:" + name
								+ " is not available!");
					}
				}
				// A partition column given without a value and without a default has no index.
				if (!bFindPartitionField && parameterMap.keySet().contains(partition)) {
					throw new RuntimeException("partition:" + partition + "has no value!");
				}
				// When the partition column is not in the statement at all, its default picks the
				// index, and GrammarCheck.checkDBIsExist is consulted for that derived name.
				if (!bFindPartitionField && !parameterMap.keySet().contains(partition)) {
					if (tableDimension.hasDefaultValue(partition)) {
						String defaultValue = tableDimension.getDefaultValue(partition);
						dbName = tableDimension.getDbName()
								+ "_"
								+ defaultValue.toLowerCase();
						GrammarCheck.checkDBIsExist(dbName, tableDimension.getDbName());
					}
				}

				// This is checked per row, so one row lacking the key aborts the whole call, while
				// batches already flushed stay applied.
				if (tableDimension.hasUniqueKey() && !bFindUniqueKeyField) {
					throw new RuntimeException("uniqueKey:" + uniqueKey + "has no value!");
				}

				// Defaults are written for the columns the statement did not name; a column
				// without a default stays absent.
				if (notInParametersSet != null) {
					for (String notInParameters : notInParametersSet) {
						if (tableDimension.hasDefaultValue(notInParameters)) {
							doc = doc.field(notInParameters,
									tableDimension.getDefaultValue(notInParameters));
						}
					}
				}
				// This must run before endObject so that the array is nested inside this row's
				// root object.
				if (childBulk) {
					createChildDocForBatch(childList, doc, parameterData, tableDimension, childSqlParaMap);
				}
				doc = doc.endObject();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}

			try {
				// Requests are only queued here; nothing is sent until the batch is flushed.
				if (id != null && !id.isEmpty()) {
					bulkRequest.add(client.prepareIndex(dbName,
							tableDimension.getDbName(), id).setSource(doc));
				} else {
					bulkRequest.add(client.prepareIndex(dbName,
							tableDimension.getDbName()).setSource(doc));
				}
			} catch (NoNodeAvailableException e) {

				throw new RuntimeException("client 连接信息错误，请检查参数！");
			}

			indexCount++;

			// A true result from executePartitionBulk means the batch had failures, so the
			// remaining rows are never sent. For example, with bulkSize 100 and 250 rows, batches
			// of 100, 100 and 50 go out, and a failure in the second batch stops the third.
			if (indexCount == bulkSize) {
				if (executePartitionBulk(retCount, indexCount, bulkRequest, refresh)) {
					return false;
				}
				indexCount = 0;
				bulkRequest = client.prepareBulk();
			}
		}

		// Sends the final partial batch; this is skipped when the row count is an exact multiple
		// of bulkSize. With bulkSize 0 or less, the count never matches, so every row goes out in
		// this single request.
		if (indexCount > 0) {
			if (executePartitionBulk(retCount, indexCount, bulkRequest, refresh)) {
				return false;
			}
		}

		System.out.println("bulkAddDoc succ!");
		return true;
	}

	/**
	 * Executes one batch and updates retCount: on full success it adds all indexCount items,
	 * otherwise it adds one per item that did not fail. It returns true on failure, which callers
	 * treat as a stop signal. For example, a batch of 5 with 2 failed items adds 3 and returns
	 * true.
	 */
	private static boolean executePartitionBulk(RetCount retCount, int indexCount, BulkRequestBuilder bulkRequest, boolean refresh) {
		BulkResponse bulkResponse;
		bulkResponse = bulkRequest.setRefresh(refresh).execute()
                .actionGet();
		if (bulkResponse.hasFailures()) {
			Iterator<BulkItemResponse> iterator = bulkResponse.iterator();
			while (iterator.hasNext()) {
				BulkItemResponse bulkItemResponse = iterator.next();
				if (!bulkItemResponse.isFailed()) {
					retCount.setRetCount(retCount.getRetCount() + 1);
				}
			}
			System.out.println("bulkAddDocPartition has error!"
					+ bulkResponse.buildFailureMessage());
			return true;
		} else {
			retCount.setRetCount(retCount.getRetCount() + indexCount);
		}
		return false;
	}

	/**
	 * 添加多行索引(docType类型)
	 *
	 * @param client 客户端
	 * @param database 数据库名
	 * @param tableDimension 表结构封装类
	 * @param parameterMap 非子句参数Map
	 * @param parameterList 参数链表
	 * @param bulkSize bulkSize大小
	 * @param retCount 成功行数
	 * @param childList 子字段集合
	 * @param refresh 判断查询完数据是否需要刷新
	 *
	 * @return Boolean  标记添加成功或者失败
	 */

	public static boolean bulkAddDoc(Client client, String database,
                                     TableDimension tableDimension,
                                     Map<String, Pair<Integer, Object>> parameterMap,
                                     List<ParameterData> parameterList, int bulkSize, RetCount retCount,
                                     List<String> childList, boolean refresh)
			throws Exception {

		// Follows the same flow as bulkAddDocPartition, but every row goes to the single index
		// named by database, with getDbName() as the type and no partition handling. A null
		// argument raises a checked Exception rather than IllegalArgumentException.
		if (client == null || database == null || tableDimension == null
				|| parameterMap == null || parameterList == null) {
			throw new Exception("bulkAddDoc param is null!");
		}

		int indexCount = 0;
		String id = null;
		String uniqueKey = tableDimension.getUniqueKey();
		boolean bFindUniqueKeyField = false;
		BulkRequestBuilder bulkRequest = client.prepareBulk();

		Set<String> childSet = tableDimension.getChildFieldSet();
		if (childSet == null) {
			childSet = new HashSet<>();
		}
		boolean childBulk = needChildBulk(parameterList);
		if (childList == null) {
			childList = new ArrayList<>();
		}
		//存储在insert子语句中存在,但是值在update子句中存在的情况
		Map<String, Object> childSqlParaMap = new HashMap<>();
		// As in the partition path, child columns leave parameterMap and literal child values move
		// to childSqlParaMap before the set of columns needing defaults is computed.
		manageChildDoc(childList, parameterMap, childSqlParaMap);

		XContentBuilder doc;
		Set<String> notInParametersSet = getNotInParametersList(tableDimension, parameterMap, childSet);
		for (ParameterData parameterData : parameterList) {
			doc = null;
			id = null;
			// Reset per row so that one row's key cannot satisfy the next row's check.
			bFindUniqueKeyField = false;
			try {
				doc = XContentFactory.jsonBuilder().startObject();
				for (Map.Entry<String, Pair<Integer, Object>> entry : parameterMap
						.entrySet()) {
					String name = entry.getKey();
					Object value = null;
					Pair<Integer, Object> pair = entry.getValue();
					// Pairs resolve as in the partition path: a non-negative index reads the row,
					// and anything else uses the literal.
					if (pair.first >= 0) {
						value = parameterData.getParameters()[pair.first];
					} else {
						value = pair.second;
					}
					if (tableDimension.checkFieldName(name)) {
						if (value == null
								|| "".equals(String.valueOf(value).trim())) {
							if (tableDimension.hasDefaultValue(name)) {
								value = tableDimension.getDefaultValue(name);
								doc = doc.field(name, value);
							} else if (value == null) {
								continue;
							} else {

								String type = tableDimension
										.getFieldMap().get(name).get("type");
								if (type.equals("long") || type.equals("integer")
										|| type.equals("double")
										|| type.equals("float")
										|| type.equals("boolean")) {
									continue;
								} else {
									doc = doc.field(name, value);
								}
							}
						} else {
							doc = doc.field(name, value);
						}

						if (tableDimension.hasUniqueKey()
								&& uniqueKey.compareTo(name) == 0) {
							if (value != null) {
								id = String.valueOf(value);
								bFindUniqueKeyField = true;
							} else {
								throw new NorreNiaGrammarParseException("uniquekey cannot be null");
							}
						}

					} else {
						throw new NorreNiaException("the column:" + name
								+ " is not available!");
					}
				}

				if (notInParametersSet != null) {
					for (String notInParameters : notInParametersSet) {
						if (tableDimension.hasDefaultValue(notInParameters)) {
							doc = doc.field(notInParameters,
									tableDimension.getDefaultValue(notInParameters));
						}
					}
				}
				if (childBulk) {
					createChildDocForBatch(childList, doc, parameterData, tableDimension, childSqlParaMap);
				}
				doc = doc.endObject();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}

			// Checked once the source is finished. A key column omitted by the blank-value rule
			// leaves bFindUniqueKeyField false and aborts the call at this row.
			if (tableDimension.hasUniqueKey() && !bFindUniqueKeyField) {
				throw new RuntimeException("uniqueKey:" + uniqueKey + "has no value!");
			}

			try {
				if (id != null && !id.isEmpty()) {
					bulkRequest.add(client.prepareIndex(database,
							tableDimension.getDbName(), id).setSource(doc));
				} else {
					bulkRequest.add(client.prepareIndex(database,
							tableDimension.getDbName()).setSource(doc));
				}
			} catch (NoNodeAvailableException e) {

				throw new RuntimeException("client 连接信息错误，请检查参数！");
			}

			indexCount++;

			if (indexCount == bulkSize) {
				// indexCount equals bulkSize at this point, so bulkSize is the count credited on
				// success.
				if (executeBulk(retCount, bulkSize, bulkRequest, refresh)) {
					return false;
				}
				indexCount = 0;
				bulkRequest = client.prepareBulk();
			}
		}

		// Sends the remaining rows, and credits only their count when they succeed.
		if (indexCount > 0) {
			if (executeBulk(retCount, indexCount, bulkRequest, refresh)) {
				return false;
			}
		}

		System.out.println("bulkAddDoc succ!");
		return true;
	}

	//创建child_fields子文档,适用于bulk批量添加
	public static void createChildDocForBatch(List<String> childList, XContentBuilder doc, ParameterData parameterData, TableDimension tableDimension, Map<String, Object> childSqlParaMap) {
		// Writes one child_fields array into the open row object, with one child object per
		// non-null entry of the row's child parameter list. Values pair with childList by
		// position, and literal child values from childSqlParaMap are then added to every child
		// object. A row whose length differs from childList throws.
		try {
			XContentBuilder childArray = doc.startArray("child_fields");
			XContentBuilder childDoc ;
			for (Object[] childObjects : parameterData.getChildParameterList()) {
				if (childObjects == null) {
					continue;
				}
				childDoc = childArray.startObject();
				if (childObjects.length != childList.size()) {
					throw new NorreNiaGrammarParseException(
							NorreNiaErrorCode.CHILD_COLUMN_NUMBER_NOT_EQUAL_CHILD_PARAMETER.getMessage());
				}
				int i = 0;
				for (Object value : childObjects) {
					String name = childList.get(i++);
					setJdbcValue(name, value, tableDimension, childDoc);
				}
				for (Map.Entry<String, Object> entry : childSqlParaMap.entrySet()) {
					String columnName = entry.getKey();
					setJdbcValue(columnName, entry.getValue(), tableDimension, childDoc);
				}
				childDoc.endObject();
			}
			childArray.endArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NorreNiaException(e.getMessage());
		}
	}

	/**
	 * Writes one name/value pair into the builder under the shared blank-value rule. A null or
	 * blank value takes the column default if there is one. Otherwise a null is skipped, a blank
	 * long, integer, double, float or boolean is skipped, and other blanks are written as they
	 * are. Callers pass the open child object, which receives the field.
	 */
	public static void setJdbcValue(String name, Object value, TableDimension tableDimension, XContentBuilder xContentBuilder) throws IOException {

		if (value == null || "".equals(String.valueOf(value).trim())) {
			if (tableDimension.hasDefaultValue(name)) {
				value = tableDimension.getDefaultValue(name);
				xContentBuilder = xContentBuilder.field(name, value);
			} else if (value == null) {
				return;
			} else {

				String type = tableDimension
						.getFieldMap().get(name).get("type");
				if (type.equals("long") || type.equals("integer")
						|| type.equals("double")
						|| type.equals("float")
						|| type.equals("boolean")) {
					return;

				} else {
					xContentBuilder = xContentBuilder.field(name, value);
				}
			}
		} else {
			xContentBuilder = xContentBuilder.field(name, value);
		}
	}

	/**
	 * 判断是否需要批量添加，获取子句批量添加标记
	 * @param parameterList 参数链表
	 */
	public static boolean needChildBulk(List<ParameterData> parameterList) {
		// judge if need bulk of child_fields
		if (parameterList == null || parameterList.size() == 0) {
			return false;
		}

		// Only the first row is inspected, and callers apply the result to all rows of the batch.
		if (parameterList.get(0).getChildParameterList() == null
				|| parameterList.get(0).getChildParameterList()
				.size() == 0) {
			return false;
		}
		// A list that exists but for which SQLParseUtil reports zero length also turns off the
		// child arrays.
		if (SQLParseUtil
				.getChildParameterLength(parameterList.get(0).getChildParameterList()) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 批量添加之前子字段参数处理：从parameterMap中移除子字段，
	 * 常量值放入childSqlParaMap并从childList中移除
	 * @param childList 子字段集合
	 * @param parameterMap 非子句参数Map
	 * @param childSqlParaMap 子字段常量值Map
	 */
	public static void manageChildDoc(List<String> childList, Map<String, Pair<Integer, Object>> parameterMap, Map<String, Object> childSqlParaMap) {
		// For example, childList [c1, c2] with parameterMap entries c1 → (0, null) and c2 → (-1,
		// "x") leaves childSqlParaMap {c2: "x"}, removes both names from parameterMap, and trims
		// childList to [c1]. Names absent from parameterMap stay in childList.
		for (String childName : childList) {
			Pair<Integer, Object> parameter = parameterMap.get(childName);
			if (parameter != null) {
				if (parameter.first == -1) {
					childSqlParaMap.put(childName, parameter.second);
				}
				parameterMap.remove(childName);
			}
		}
		// Removal happens in a second loop because childList cannot be changed while the first
		// loop iterates over it.
		for (String childName : childSqlParaMap.keySet()) {
			childList.remove(childName);
		}
	}

	/**
	 * Uses the same accounting as executePartitionBulk: full success adds indexCount, while a
	 * partial failure adds only the items that did not fail and returns true so that the caller
	 * stops.
	 */
	private static boolean executeBulk(RetCount retCount, int indexCount, BulkRequestBuilder bulkRequest, boolean refresh) {
		BulkResponse bulkResponse;
		bulkResponse = bulkRequest.setRefresh(refresh).execute()
                .actionGet();
		if (bulkResponse.hasFailures()) {
			Iterator<BulkItemResponse> iterator = bulkResponse.iterator();
			while (iterator.hasNext()) {
				BulkItemResponse bulkItemResponse = iterator.next();
				if (!bulkItemResponse.isFailed()) {
					retCount.setRetCount(retCount.getRetCount() + 1);
				}
			}
			System.out.println("bulkAddDoc has error!"
					+ bulkResponse.buildFailureMessage());
			return true;
		} else {
			retCount.setRetCount(retCount.getRetCount() + indexCount);
		}
		return false;
	}

	/**
	 * 删除子字段记录(docType类型)
	 *@param client 客户端
	 * @param tableDimension 表结构封装类
	 * @param ids doc的id链表
	 * @param childMap 子字段map
	 * @param childKeyMap 子字段中的column和value
	 * @param refresh 判断查询完数据是否需要刷新
	 * @return 成功行数
	 */
	public static int updateDocForDelete(Client client, TableDimension tableDimension,
                                         List<String> ids, Map<String, Map<String, Object>> childMap,
                                         Map<String, Object> childKeyMap, boolean refresh) {

		// Removes matching child rows from each listed document. deleteChildMap first filters the
		// cached child_fields lists in childMap, then every id gets a scripted update that assigns
		// its filtered list. Returns how many updates the cluster accepted, stopping after the
		// first batch with failures.
		int retCount = 0;
		int indexCount = 0;

		if (client == null || ids == null) {
			throw new NorreNiaException("error:deleteDoc param is null!");
		}

		// This must come before the loop, which reads the already-filtered lists.
		deleteChildMap(childMap, tableDimension, childKeyMap);

		BulkRequestBuilder bulkRequest = client.prepareBulk();
		StringBuffer script = null;
		String tableName = tableDimension.getDbName();
		int bulkSize = 0;
		// A configured bulk size of 0 means all ids go in one batch.
		if (NorreNiaConfig.bulkSize == 0) {
			bulkSize = ids.size();
		} else {
			bulkSize = NorreNiaConfig.bulkSize;
		}
		List<Map<String, Object>> childMapList = null;

		for (String id : ids) {
			try {
				script = new StringBuffer();
				Map<String, Object> valueMap = new HashMap<>();

				boolean needUpdate = true;
				script.append("ctx._source.child_fields");
				script.append("=child_fields;");
				// The whole child_fields array is replaced by the list already filtered in
				// deleteChildMap, and a missing list becomes an empty array. Every id must have an
				// entry in childMap, otherwise the NullPointerException surfaces as
				// NorreNiaException.
				valueMap.put("child_fields",
						childMap.get(id).get("child_fields") == null ? new ArrayList<Map<String, Object>>() : childMap.get(id).get("child_fields"));

				if (!needUpdate) {
					System.out.println("存在主键域：" + tableDimension.getUniqueKey() + "，记录不能更新！");
					throw new RuntimeException("存在主键域：" + tableDimension.getUniqueKey() + "，记录不能更新！");
				}

				// For partitioned tables each id has the form docId:partitionValue, and the update
				// targets index tableName_partitionValue. For example, id a1:east with table
				// orders updates document a1 in orders_east.
				if (tableDimension.hasPartition()) {
					String[] items = id.split(":");
					bulkRequest.add(client.prepareUpdate(tableName + "_"
									+ items[1], tableName, items[0])
							.setScript(script.toString(),  ScriptService.ScriptType.INLINE).setScriptParams(valueMap));
					indexCount++;
				} else {
					bulkRequest
							.add(client
									.prepareUpdate(tableName, tableName, id)
									.setScript(script.toString(), ScriptService.ScriptType.INLINE).setScriptParams(valueMap));
					indexCount++;
				}
				// A clean batch is credited in full and a new builder is started. On any failure,
				// only the successful items are counted and the method returns, so later ids are
				// never updated.
				if (indexCount == bulkSize) {
					BulkResponse bulkResponse = bulkRequest.setRefresh(refresh).execute()
							.actionGet();

					if (!bulkResponse.hasFailures()) {
						retCount += indexCount;
						indexCount = 0;
						bulkRequest = client.prepareBulk();
						continue;
					} else {
						Iterator<BulkItemResponse> iterator = bulkResponse
								.iterator();
						while (iterator.hasNext()) {
							BulkItemResponse bulkItemResponse = iterator.next();

							if (!bulkItemResponse.isFailed()) {
								retCount++;
							}
						}
					}
					return retCount;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new NorreNiaException(e.getMessage());
			}

		}

		// Sends the last partial batch with the same accounting.
		if (indexCount > 0) {
			BulkResponse bulkResponse = bulkRequest.setRefresh(refresh).execute().actionGet();
			if (bulkResponse.hasFailures()) {
				Iterator<BulkItemResponse> iterator = bulkResponse.iterator();
				while (iterator.hasNext()) {
					BulkItemResponse bulkItemResponse = iterator.next();
					if (!bulkItemResponse.isFailed()) {
						retCount++;
					}
				}
				return retCount;
			} else {
				retCount += indexCount;
			}
		}
		return retCount;
	}

	/**
	 * Replaces each document's child_fields list in childMap with the entries that survive the
	 * filter; documents with no map or no child_fields are left alone. A null or empty childKeyMap
	 * means every child row is removed.
	 */
	public static void deleteChildMap(Map<String, Map<String, Object>> childMap, TableDimension tableDimension, Map<String, Object> childKeyMap) {
		if (childMap == null || childMap.size() == 0) {
			return;
		}
		boolean allMark = false;
		if (childKeyMap == null || childKeyMap.size() == 0) {
			allMark = true;
		}
		String key = null;
		Object value = null;
		// The filter uses a single key and value, taken from the entry the loop reaches last; for
		// a single-entry map, that is its only entry.
		if (!allMark) {
			for (Map.Entry<String, Object> entry : childKeyMap.entrySet()) {
				key = entry.getKey();
				value = entry.getValue();
			}
		}
		for (Map.Entry<String, Map<String, Object>> entry : childMap.entrySet()) {
			String id = entry.getKey();
			Object object = entry.getValue();
			if (object == null) {
				continue;
			}
			Map<String, Object> oneChildMap = (Map<String, Object>) object;
			Object childObject = oneChildMap.get("child_fields");
			if (childObject == null) {
				continue;
			}
			List<Map<String, Object>> childValueList = (List<Map<String, Object>>) childObject;
			// The replacement list is stored back into the same inner map, which
			// updateDocForDelete later reads per id.
			oneChildMap.put("child_fields", compareValueForDelete(key, value, childValueList, tableDimension, allMark));
		}
	}

	/**
	 * Returns a new list holding the child rows that do not match key = value, which are the rows
	 * to keep. With allMark, the input list is also cleared in place and an empty list is
	 * returned.
	 */
	public static List<Map<String, Object>> compareValueForDelete(String key, Object value, List<Map<String, Object>> childValueList, TableDimension tableDimension, boolean allMark) {
		List<Map<String, Object>> childValueListTemp = new ArrayList<>();
		if (childValueList == null) {
			return childValueListTemp;
		} else if (allMark) {
			childValueList.clear();
			return childValueListTemp;
		}
		for (Map<String, Object> childMap : childValueList) {
			if (childMap == null) {
				continue;
			}
			Object childValue = childMap.get(key);
			// The type decides how values are compared; it is looked up for each row before the
			// null checks.
			String type = tableDimension.getFieldType(key).trim().toUpperCase();
			// A null value removes rows whose key is present with a null value; rows that lack the
			// key or hold a non-null value are kept. With a non-null value, rows whose own value
			// is null are kept.
			if (value == null) {
				if (childValue != null || !childMap.keySet().contains(key)) {
					childValueListTemp.add(childMap);
				}
			} else if (childValue == null) {
				childValueListTemp.add(childMap);
			} else {
				String childValueStr = String.valueOf(childValue).trim();
				String valueStr = String.valueOf(value).trim();
				// STRING columns compare as trimmed strings, and numeric columns compare as parsed
				// numbers. So for an INTEGER column, 5 and " 05 " match and that row is dropped. A
				// non-numeric string in a numeric column throws NumberFormatException, and any
				// other type throws.
				if (type.equals("STRING")) {
					if (!valueStr.equals(childValueStr)) {
						childValueListTemp.add(childMap);
					}
				} else if (type.equals("INTEGER")) {
					if (Integer.parseInt(valueStr) != Integer.parseInt(childValueStr)) {
						childValueListTemp.add(childMap);
					}
				} else if (type.equals("LONG")) {

					if (Long.parseLong(valueStr) != Long.parseLong(childValueStr)) {
						childValueListTemp.add(childMap);
					}
				} else if (type.equals("DOUBLE")) {
					if (Double.parseDouble(valueStr) != Double.parseDouble(childValueStr)) {
						childValueListTemp.add(childMap);
					}
				} else if (type.equals("FLOAT")) {
					if (Float.parseFloat(valueStr) != Float.parseFloat(childValueStr)) {
						childValueListTemp.add(childMap);
					}
				} else {
					throw new NorreNiaGrammarParseException("not support this type of data!");
				}
			}

		}
		return childValueListTemp;
	}

	/**
	 * 更新索引(docType类型)
	 *@param client 客户端
	 * @param tableDimension 表结构封装类
	 * @param ids doc的id链表
	 * @param map 待更新的字段map
	 * @param childMap 各doc的子字段map
	 * @param updateType 更新类型
	 * @param childKeyMap 子字段键值对列表
	 * @param refresh 判断查询完数据是否需要刷新
	 * @return 成功行数
	 */
	public static int updateDoc(Client client, TableDimension tableDimension,
                                List<String> ids, Map<String, Object> map, Map<String, Map<String, Object>> childMap,
                                ESConfigNames.UpdateType updateType, Map<String, Object> childKeyMap, boolean refresh) throws Exception {

		// Updates every listed document with one inline script built from map. Non-child columns
		// are assigned one by one. child_fields is either replaced with the edited cached list
		// (UpdateChild) or assigned or appended from map's own child_fields. Returns the accepted
		// count, stopping after the first batch with failures.
		int retCount = 0;
		int indexCount = 0;

		if (client == null || ids == null || map == null) {
			throw new Exception("error:updateDoc param is null!");
		}

		// For child updates, the child columns are moved out of map first and then merged into the
		// cached child rows that match childKeyMap, so the script later assigns the edited list.
		if (updateType == ESConfigNames.UpdateType.UpdateChild) {
			Map<String, Object> childParaMap = new HashMap<>();
			screenForUpdateChild(tableDimension, map, childParaMap);

			updateChildMap(childParaMap, childMap, updateType, childKeyMap, tableDimension);
		}
		BulkRequestBuilder bulkRequest = client.prepareBulk();
		StringBuffer script = null;
		String tableName = tableDimension.getDbName();
		int bulkSize = 0;
		if (NorreNiaConfig.bulkSize == 0) {
			bulkSize = ids.size();
		} else {
			bulkSize = NorreNiaConfig.bulkSize;
		}
		List<Map<String, Object>> childMapList = null;
		// map's own child_fields list is taken out here so that the column loop below does not
		// treat it as a column.
		if (map.get("child_fields") != null) {
			childMapList = (List<Map<String, Object>>) map.get("child_fields");
		}
		map.remove("child_fields");
		for (String id : ids) {
			try {
				script = new StringBuffer();
				Map<String, Object> valueMap = new HashMap<>();

				boolean needUpdate = true;
				// These checks sit inside the loop but depend only on map, so they throw at the
				// first id, before any request is queued.
				if (tableDimension.hasUniqueKey()) {
					if (map.keySet().contains(tableDimension.getUniqueKey())) {
						throw new RuntimeException("cannot update uniqueKey");
					}
				}
				if (tableDimension.hasPartition()) {
					if (map.keySet().contains(tableDimension.getPartition())) {
						throw new RuntimeException("cannot update partition");
					}
				}
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					String column = entry.getKey();
					Object value = entry.getValue();
					if (tableDimension.checkFieldName(column)) {
						// Each column becomes an assignment from a script parameter of the same
						// name. For example, map {price: 10} yields ctx._source.price=price; with
						// params {price: 10}, so the values travel as parameters, not as script
						// text.
						script.append("ctx._source." + column + "=" + column
								+ ";");
						valueMap.put(column, value);

					} else {
						throw new NorreNiaException("the column:" + column
								+ " is not available!");
					}
				}

				if (updateType == ESConfigNames.UpdateType.UpdateChild) {
					// Only documents whose cached child list exists get the assignment; the others
					// keep their current child_fields.
					if (childMap != null && childMap.get(id) != null
							&& childMap.get(id).get("child_fields") != null) {
						script.append("ctx._source.child_fields");
						script.append("=child_fields;");
						valueMap.put("child_fields",
								childMap.get(id).get("child_fields"));
					}
				} else {
					// For other update types, a child_fields list from map is appended when the
					// cached document already has a child_fields key, as reported by
					// hasChildValue, and assigned otherwise.
					if (childMapList != null && childMapList.size() > 0) {
						if (hasChildValue(childMap.get(id))) {
							script.append("ctx._source.child_fields");
							script.append("+=child_fields;");
							valueMap.put("child_fields", childMapList);
						} else {
							script.append("ctx._source.child_fields");
							script.append("=child_fields;");
							valueMap.put("child_fields", childMapList);
						}
					}

				}

				if (!needUpdate) {
					System.out.println("存在主键域：" + tableDimension.getUniqueKey() + "，记录不能更新！");
					throw new RuntimeException("存在主键域：" + tableDimension.getUniqueKey() + "，记录不能更新！");
				}

				// Partition ids use the docId:partitionValue form, exactly as in
				// updateDocForDelete.
				if (tableDimension.hasPartition()) {
					String[] items = id.split(":");
					bulkRequest.add(client.prepareUpdate(tableName + "_"
									+ items[1], tableName, items[0])
									.setScript(script.toString(), ScriptService.ScriptType.INLINE).setScriptParams(valueMap));
					indexCount++;
				} else {
					bulkRequest
							.add(client
									.prepareUpdate(tableName, tableName, id)
									.setScript(script.toString(), ScriptService.ScriptType.INLINE).setScriptParams(valueMap));
					indexCount++;
				}
				// Same batching as updateDocForDelete: a failed batch ends the call, and later ids
				// are not updated.
				if (indexCount == bulkSize) {
					BulkResponse bulkResponse = bulkRequest.setRefresh(refresh).execute()
							.actionGet();

					if (!bulkResponse.hasFailures()) {
						retCount += indexCount;
						indexCount = 0;
						bulkRequest = client.prepareBulk();
						continue;
					} else {
						Iterator<BulkItemResponse> iterator = bulkResponse
								.iterator();
						while (iterator.hasNext()) {
							BulkItemResponse bulkItemResponse = iterator.next();

							if (!bulkItemResponse.isFailed()) {
								retCount++;
							}
						}
					}
					return retCount;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Exceptions are rethrown unchanged here, whereas updateDocForDelete wraps them in
				// NorreNiaException.
				throw e;
			}

		}

		// Sends the remaining updates and counts the accepted ones.
		if (indexCount > 0) {
			BulkResponse bulkResponse = bulkRequest.setRefresh(refresh).execute().actionGet();
			if (bulkResponse.hasFailures()) {
				Iterator<BulkItemResponse> iterator = bulkResponse.iterator();
				while (iterator.hasNext()) {
					BulkItemResponse bulkItemResponse = iterator.next();
					if (!bulkItemResponse.isFailed()) {
						retCount++;
					}
				}
				return retCount;
			} else {
				retCount += indexCount;
			}
		}
		return retCount;
	}

	/**
	 * Returns true only when the map contains the child_fields key, even if that key's value is
	 * null.
	 */
	public static boolean hasChildValue(Map<String, Object> childMap) {
		if (childMap == null || childMap.size() == 0) {
			return false;
		} else if (childMap.keySet().contains("child_fields")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves every column of map that tableDimension marks as a child column into childParaMap,
	 * then removes those columns from map, so the caller's column loop sees only top-level fields.
	 * The removal happens after the scan because map cannot be changed while it is being iterated.
	 * The caller passes a non-null childParaMap in order to receive the values.
	 */
	public static void screenForUpdateChild(TableDimension tableDimension, Map<String, Object> map, Map<String, Object> childParaMap) {
		if (map == null) {
			return;
		}
		if (childParaMap == null) {
			childParaMap = new HashMap<>();
		}
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String column = entry.getKey();
			if (tableDimension.isChild(column)) {
				childParaMap.put(column, entry.getValue());
			}
		}
		for (String child : childParaMap.keySet()) {
			map.remove(child);
		}
	}

	/**
	 * For UpdateChild only, merges the new child values into every cached child row, across all
	 * documents in childMap, whose key column matches the single entry of childKeyMap. Nothing
	 * changes when childMap or childKeyMap is empty, and more than one key entry throws. The rows
	 * are edited in place, so updateDoc's later read of childMap sees the result.
	 */
	public static void updateChildMap(Map<String, Object> childParaMap, Map<String, Map<String, Object>> childMap, ESConfigNames.UpdateType updateType, Map<String, Object> childKeyMap, TableDimension tableDimension) {
		if (updateType == ESConfigNames.UpdateType.UpdateChild) {
			if (childMap == null || childMap.size() == 0) {
				return;
			}
			if (childKeyMap == null || childKeyMap.size() == 0) {
				return;
			}
			if (childKeyMap.size() != 1) {
				throw new NorreNiaGrammarParseException(NorreNiaErrorCode.MUST_BE_ONE_CHILD.getMessage());
			}
			String key = null;
			Object value = null;
			for (Map.Entry<String, Object> entry : childKeyMap.entrySet()) {
				key = entry.getKey();
				value = entry.getValue();
			}
			for (Map.Entry<String, Map<String, Object>> entry : childMap.entrySet()) {
				String id = entry.getKey();
				Object object = entry.getValue();
				if (object == null) {
					continue;
				}
				Map<String, Object> oneChildMap = (Map<String, Object>) object;
				Object childObject = oneChildMap.get("child_fields");
				if (childObject == null) {
					continue;
				}
				List<Map<String, Object>> childValueList = (List<Map<String, Object>>) childObject;
				for (Map<String, Object> oneChildValue : childValueList) {
					if (oneChildValue == null) {
						continue;
					}
					compareValue(key, value, oneChildValue, childParaMap, tableDimension);
				}
			}

		}
	}

	/**
	 * Merges childParaMap into one child row when the row's key column matches value, overwriting
	 * the row's entries of the same names. A null value matches a row whose key is present with
	 * null. A non-null value matches by trimmed string for STRING, or by parsed number for
	 * INTEGER, LONG, DOUBLE and FLOAT; any other type throws. For example, key qty with value 3
	 * matches a row holding "3" in an INTEGER column.
	 */
	public static void compareValue(String key, Object value, Map<String, Object> childMap, Map<String, Object> childParaMap, TableDimension tableDimension) {
		if (childMap == null) {
			return;
		}
		if (key == null || key.trim().equals("")) {
			return;
		}
		Object childValue = childMap.get(key);
		String type = tableDimension.getFieldType(key).trim().toUpperCase();
		if (value == null) {
			if (childValue == null && childMap.keySet().contains(key)) {
				childMap.putAll(childParaMap);
			}
		} else if (childValue != null) {
			String childValueStr = String.valueOf(childValue).trim();
			String valueStr = String.valueOf(value).trim();
			if (type.equals("STRING")) {
				if (valueStr.equals(childValueStr)) {
					childMap.putAll(childParaMap);
				}
			} else if (type.equals("INTEGER")) {
				if (Integer.parseInt(valueStr) == Integer.parseInt(childValueStr)) {
					childMap.putAll(childParaMap);
				}
			} else if (type.equals("LONG")) {

				if (Long.parseLong(valueStr) == Long.parseLong(childValueStr)) {
					childMap.putAll(childParaMap);
				}
			} else if (type.equals("DOUBLE")) {
				if (Double.parseDouble(valueStr) == Double.parseDouble(childValueStr)) {
					childMap.putAll(childParaMap);
				}
			} else if (type.equals("FLOAT")) {
				if (Float.parseFloat(valueStr) == Float.parseFloat(childValueStr)) {
					childMap.putAll(childParaMap);
				}
			} else {
				throw new NorreNiaGrammarParseException("not support this type of data!");
			}
		}
	}

	/**
	 * Returns the table columns that are neither in parameterMap nor child columns, for the
	 * callers to fill with defaults. It returns null when tableDimension or its field set is null,
	 * and the field set itself when parameterMap has no key set. For example, fields {a, b, c, d}
	 * with parameters {a} and child columns {d} give {b, c}.
	 */
	public static Set<String> getNotInParametersList(TableDimension tableDimension, Map<String, Pair<Integer, Object>> parameterMap, Set<String> childColumnSet) {
		if (tableDimension == null) {
			return null;
		}
		Set<String> parameterNameSet = parameterMap.keySet();

		Set<String> tableDimensionParameterSet = tableDimension.getFieldSet();
		Set<String> notInParameters = new HashSet<>();
		if (tableDimensionParameterSet == null) {
			return null;
		} else if (parameterNameSet == null) {
			return tableDimensionParameterSet;
		}
		for (String tableDimensionParameter : tableDimensionParameterSet) {
			if (!parameterNameSet.contains(tableDimensionParameter)
					&& !childColumnSet.contains(tableDimensionParameter)) {
				notInParameters.add(tableDimensionParameter);
			}
		}
		return notInParameters;
	}

}
