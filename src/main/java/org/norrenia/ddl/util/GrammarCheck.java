/*
 * Static validation helpers for parsing DDL statements and queries against the table-info pseudo
 * table. Each check either returns normally or throws a project exception, mostly
 * NorreNiaGrammarParseException for syntax and format faults and NorreNiaIllegalArgumentException
 * for rules about table content. The rules themselves mostly live in FieldMapUtil, ColumnType,
 * TableConfig, AlterKeyWord and StringUtil. The existence checks open an Elasticsearch client from
 * NorreNiaConfig.ipList on each call and close it before returning. The class holds no state, so
 * calls may come in any order.
 */
package org.norrenia.ddl.util;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.statement.select.PlainSelect;

import org.norrenia.common.ESHelper;
import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.datasource.build.TableDimension;
import org.norrenia.datasource.util.MappingUtil;
import org.norrenia.datasource.util.StringUtil;
import org.norrenia.ddl.model.AlterKeyWord;
import org.norrenia.ddl.model.ColumnType;
import org.norrenia.ddl.model.TableConfig;
import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.norrenia.exception.NorreNiaIllegalArgumentException;
import org.elasticsearch.client.Client;

/**
 * Holds no fields; every member is a static method that validates one statement fragment or one
 * table description.
 */
public class GrammarCheck {

	/**
	 * 
	 * @param columnName
	 *            column名称
	 * @param fieldName
	 *            field名称
	 * @param fieldValue
	 *            field值
	 */
	public static void checkFieldValue(String columnName, String fieldName,
			String fieldValue) {
		// The allowed values come from FieldMapUtil's map keyed by attribute name. A null
		// fieldValue is rejected before containValue is reached, and the message names the
		// attribute, the value and the column.
		String[] values = FieldMapUtil.getFieldMap().get(fieldName);
		if (fieldValue == null
				|| !FieldMapUtil.containValue(values, fieldValue)) {

			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.ATTRIBUTE_VALUE_INVALID.getMessage()
							+ fieldName + ",the value is:" + fieldValue
							+ ",the column is :" + columnName);
		}
	}

	public static void checkIndexAndAnalyzer(String columnName,
			Map<String, String> map) {
		// FieldMapUtil.judgeAnalyzer decides whether the column's attribute map combines index and
		// analyzer settings validly; only the column name goes into the error.
		if (!FieldMapUtil.judgeAnalyzer(map)) {
			throw new NorreNiaIllegalArgumentException(
					NorreNiaErrorCode.ANALYZER_AND_INDEX.getMessage()
							+ columnName);
		}
	}

	public static void checkDefaultType(String columnName, String type,
			String defaultValue) {
		// Only the five type names long, integer, double, float and boolean are checked, and
		// matching is case-sensitive. Any other type, such as "string" or "Long", passes with no
		// default-value check.
		if ("long".equals(type)) {
			if (!ColumnType.isLong(defaultValue))
				throw new NorreNiaGrammarParseException(
						NorreNiaErrorCode.COLUMN_TYPE_FORMAT_ERROR.getMessage()
								+ columnName);
		} else if ("integer".equals(type)) {
			if (!ColumnType.isInteger(defaultValue))
				throw new NorreNiaGrammarParseException(
						NorreNiaErrorCode.COLUMN_TYPE_FORMAT_ERROR.getMessage()
								+ columnName);
		} else if ("double".equals(type)) {
			if (!ColumnType.isDouble(defaultValue))
				throw new NorreNiaGrammarParseException(
						NorreNiaErrorCode.COLUMN_TYPE_FORMAT_ERROR.getMessage()
								+ columnName);
		} else if ("float".equals(type)) {
			if (!ColumnType.isFloat(defaultValue))
				throw new NorreNiaGrammarParseException(
						NorreNiaErrorCode.COLUMN_TYPE_FORMAT_ERROR.getMessage()
								+ columnName);
		} else if ("boolean".equals(type)) {
			if (!ColumnType.isBoolean(defaultValue))
				throw new NorreNiaGrammarParseException(
						NorreNiaErrorCode.COLUMN_TYPE_FORMAT_ERROR.getMessage()
								+ columnName);
		}
	}

	public static void checkInteger(String name, String value) {
		if (!ColumnType.isInteger(value)) {
			throw new NorreNiaGrammarParseException(
					name+"'s value must be int");
		}
	}

	public static void checkFieldName(String columnName, String fieldName) {
		// "type" is refused here even when FieldMapUtil knows it, so it cannot be set as an
		// ordinary attribute; its value is checked by checkTypeValue instead.
		if (!FieldMapUtil.isField(fieldName) || "type".equals(fieldName)) {
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.ATTRIBUTE_IS_INVALID.getMessage()
							+ fieldName + ",the column is:" + columnName);
		}
	}

	public static void checkSize(List list, int minSize, int maxSize,
			String errMsg) {
		// Both bounds are inclusive. For example, minSize 1 and maxSize 3 accept sizes 1 to 3 and
		// reject 0 or 4.
		if (list.size() < minSize || list.size() > maxSize) {
			throw new NorreNiaGrammarParseException(errMsg);
		}
	}

	/**
	 * Unlike checkSize, this takes maxSize before minSize, so callers must pass the bounds in that
	 * order.
	 */
	public static void checkDetailSize(String[] details, int maxSize, int minSize,
			String errMsg) {
		if (details.length > maxSize || details.length < minSize) {
			throw new NorreNiaGrammarParseException(errMsg);
		}
	}

	public static void checkFieldNameTime(String fieldName, String text) {

		// Counts occurrences of "fieldName=" in the text, so "index=a index=b" counts 2 for index.
		// A longer name ending in fieldName, such as search_index=, is not counted. Zero or one
		// occurrence passes.
		String reg = "(\\b" + fieldName + "=)";
		Pattern p = Pattern.compile(reg);
		Matcher m = null;
		m = p.matcher(text);
		int count = 0;
		while (m.find()) {
			count++;
		}
		// The check is a strict greater-than, so exactly one occurrence passes and two or more
		// throw.
		if (count > 1) {
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.ATTRIBUTE_TIMES_ERROR.getMessage() + fieldName);
		}
	}

	public static void checkTableConfig(String tableConfig) {
		// The null test comes first, so TableConfig.isTableConfig is never called with null.
		if (tableConfig == null || !TableConfig.isTableConfig(tableConfig))
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.TABLE_CONFIG_INVALID.getMessage()
							+ tableConfig);
	}

	/**
	 * 检查table属性的值，每个属性允许的值不同
	 * 
	 * @param tableConfig
	 *            表配置属性
	 * @param tableConfigValue
	 *            配置值
	 * @param tableDimension
	 *            表元素
	 */
	public static void checkTableConfigValue(String tableConfig,
			String tableConfigValue, TableDimension tableDimension) {
		// replication and shard use FieldMapUtil.checkIntegerType, while refresh_interval uses
		// ColumnType.isInteger. uniqueKey and partition must name a column of tableDimension, and
		// any other config reaches the empty default and passes unchecked.
		switch (TableConfig.getTableConfig(tableConfig)) {
		case replication:
			if (!FieldMapUtil.checkIntegerType(tableConfigValue))
				throw new NorreNiaIllegalArgumentException("the replication's"
						+ NorreNiaErrorCode.TYPE_ERROR.getMessage()
						+ tableConfigValue);
			break;
		case shard:
			if (!FieldMapUtil.checkIntegerType(tableConfigValue))
				throw new NorreNiaIllegalArgumentException("the shard's"
						+ NorreNiaErrorCode.TYPE_ERROR.getMessage()
						+ tableConfigValue);
			break;
		case uniqueKey:
			if (!FieldMapUtil.isInFields(tableDimension, tableConfigValue))
				throw new NorreNiaIllegalArgumentException(
						"uniqueKey's"
								+ NorreNiaErrorCode.NOT_IN_COLUMN.getMessage()
								+ tableConfigValue);
			break;
		case partition:

			if (!FieldMapUtil.isInFields(tableDimension, tableConfigValue))
				throw new NorreNiaIllegalArgumentException(
						"partition's"
								+ NorreNiaErrorCode.NOT_IN_COLUMN.getMessage()
								+ tableConfigValue);
			break;
		case refresh_interval:
			if (!ColumnType.isInteger(tableConfigValue))
				throw new NorreNiaIllegalArgumentException("the refresh_interval's"
						+ NorreNiaErrorCode.TYPE_ERROR.getMessage()
						+ tableConfigValue);
			break;
		default:

		}
	}

	public static void checkIsInColumn(String tableConfig,
			String tableConfigValue, TableDimension tableDimension) {
		// A generic form of the column test used for uniqueKey and partition; the config name
		// becomes the prefix of the message.
		if (!FieldMapUtil.isInFields(tableDimension, tableConfigValue))
			throw new NorreNiaIllegalArgumentException(tableConfig + "'s"
					+ NorreNiaErrorCode.NOT_IN_COLUMN.getMessage()
					+ tableConfigValue);
	}

	/**
	 * 检查childFields不能和partition与uniqueKey相同
	 * 
	 * @param tableDimension
	 *            表对象
	 */
	public static void checkChildAndPartitionOrUniqueKey(
			TableDimension tableDimension) {
		// With no child-field list, nothing is checked. The partition is tested before the
		// uniqueKey, so when both collide with child fields, the partition error is the one
		// reported.
		if (tableDimension.getChildFieldList() != null) {
			if (tableDimension.hasPartition()
					&& tableDimension.getChildFieldList().contains(
							tableDimension.getPartition()))
				throw new NorreNiaIllegalArgumentException(
						"partition's "
								+ NorreNiaErrorCode.VALUE_CANNOT_IN_CHILD_FIELDS
										.getMessage()
								+ tableDimension.getPartition());

			if (tableDimension.hasUniqueKey()
					&& tableDimension.getChildFieldList().contains(
							tableDimension.getUniqueKey())) {
				throw new NorreNiaIllegalArgumentException(
						"uniqueKey's "
								+ NorreNiaErrorCode.VALUE_CANNOT_IN_CHILD_FIELDS
										.getMessage()
								+ tableDimension.getUniqueKey());
			}
		}
	}

	public static void checkTableConfigTimes(List<String> configs,
			String tableConfig) {
		for (String config : configs) {
			// This throws once tableConfig is already in the list, so it must run before the
			// config is added. Null entries are skipped.
			if (config != null && config.equals(tableConfig))
				throw new NorreNiaGrammarParseException(tableConfig
						+ NorreNiaErrorCode.ALREADY_EXIST.getMessage());
		}
	}

	public static void checkColumnName(Map<String, Map<String, String>> fieldMaps,
			String columnName) {
		// The duplicate test is an exact, case-sensitive match against the column names already
		// collected.
		if (fieldMaps.keySet().contains(columnName)) {
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.COLUMN_ALREADY_EXIST.getMessage()
							+ columnName);
		}
	}

	public static void checkTypeValue(String columnName, String type) {
		if (!FieldMapUtil.isTypeValue(type)) {
			throw new NorreNiaGrammarParseException("column:" + columnName
					+ NorreNiaErrorCode.TYPE_INVALID.getMessage() + type);
		}
	}

	public static void checkSelTableName(String tableName) {
		// Names such as "_abc" or "abc_" are rejected, while "a_b" passes.
		if (tableName.startsWith("_") || tableName.endsWith("_"))
			throw new NorreNiaIllegalArgumentException(
					NorreNiaErrorCode.TABLE_NAME_INVALID.getMessage()
							+ tableName);
	}

	public static void checkAlterTableName(String tableName) {
		// Any name for which TableInfoUtil.containPartition is true is refused as an alter target.
		if (TableInfoUtil.containPartition(tableName))
			throw new NorreNiaIllegalArgumentException(
					NorreNiaErrorCode.CANNOT_ALTER_PARTITION.getMessage());
	}

	public static void checkColumnKeyWord(String columnName) {
		// The comparison trims and upper-cases the name, so " Child_Fields " is rejected as well
		// as null.
		if (columnName == null
				|| columnName.trim().toUpperCase()
						.equals("child_fields".toUpperCase()))
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.CANNOT_BE_KEY_WORD.getMessage()
							+ columnName);

	}

	public static void checkAlterKeyWord(String keyWord, String type) {
		// type selects the keyword set and must be non-null, since type.equals is called on it.
		// The keyword is lower-cased before lookup. "child_field" uses the same option-name set
		// and message as "optionName", and an unknown type passes silently.
		if (type.equals("option")) {
			if (keyWord == null
					|| !AlterKeyWord.isOption(keyWord.toLowerCase()))
				throw new NorreNiaIllegalArgumentException(
						NorreNiaErrorCode.ALTER_OPTION_KEY_WORD_MUST
								.getMessage());
		} else if (type.equals("optionName")) {
			if (keyWord == null
					|| !AlterKeyWord.isOptionName(keyWord.toLowerCase()))
				throw new NorreNiaIllegalArgumentException(
						NorreNiaErrorCode.ALTER_OPTION_NAME_KEY_WORD_MUST
								.getMessage());
		} else if (type.equals("child_field")) {
			if (keyWord == null
					|| !AlterKeyWord.isOptionName(keyWord.toLowerCase()))
				throw new NorreNiaIllegalArgumentException(
						NorreNiaErrorCode.ALTER_OPTION_NAME_KEY_WORD_MUST
								.getMessage());
		}
	}

	/**
	 * 确保刷新的时候，partition 后面不跟任何内容了。
	 */
	public static void checkPartitionAfter(String sql, int begin) {
		// A begin past the end of sql means nothing follows, so it passes. begin equal to the
		// length gives an empty remainder, which passes, and a negative begin would make substring
		// throw StringIndexOutOfBoundsException.
		if (begin > sql.length())
			return;
		String testString = sql.substring(begin);
		// Only whitespace may follow the partition name; for example, a remainder of "  " passes
		// and " x" throws.
		if (testString == null || testString.trim().equals(""))
			return;
		else
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.CANNOT_HAVE_VALUES_ALFER_PARTITION_NAME
							.getMessage());

	}

	public static void checkTableLineGrammar(String sql, int begin) {
		if (begin > sql.length())
			return;
		// The same tail test as checkPartitionAfter, but it reports the online/offline error.
		String testString = sql.substring(begin);
		if (testString == null || testString.trim().equals(""))
			return;
		else
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.CANNOT_HAVE_VALUES_AFTER_ONLINE_OR_OFFLINE
							.getMessage());

	}

	public static void checkTableRefreshGrammar(int begin, int end, String sql) {
		// Both positions must be positive with end strictly after begin; begin 5 with end 5
		// throws. After that, only whitespace may follow end.
		if (begin <= 0 || end <= 0 || end <= begin)
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.ALTER_TABLE_REFRESH_ERROR_AFTER_REFRESH
							.getMessage());
		else {
			checkTableLineGrammar(sql, end);
		}

	}

	public static void checkRefreshPartition(TableDimension tableDimension) {
		if (tableDimension == null)
			throw new NorreNiaIllegalArgumentException(
					NorreNiaErrorCode.UNKNOWN_EXCEPTION.getMessage());
		// A partitioned table may be refreshed only when its db name equals its type name; a
		// partitioned table with differing names is rejected.
		if (tableDimension.hasPartition()
				&& !tableDimension.getDbName().equals(
						tableDimension.getTypeName()))
			throw new NorreNiaIllegalArgumentException(
					NorreNiaErrorCode.CANNOT_ALTER_REFRESH_PARTITION
							.getMessage());
	}

	/**
	 * 检验查询是否符合语法
	 * 
	 * @param select
	 */
	public static void checkSelTable(PlainSelect select) {
		// The FROM item must have no alias and must print exactly as TABLE_INFO. Its case is
		// checked exactly, so table_info fails.
		if (select.getFromItem().getAlias() != null)
			throw new NorreNiaIllegalArgumentException(
					NorreNiaErrorCode.CANNOT_HAVE_ALIAS.getMessage());
		if (!select.getFromItem().toString().equals("TABLE_INFO"))
			throw new NorreNiaIllegalArgumentException(
					NorreNiaErrorCode.KEYWORD_MUST_BE.getMessage()
							+ "TABLE_INFO");
		if (select.getWhere() != null)
			throw new NorreNiaIllegalArgumentException(
					NorreNiaErrorCode.CANNOT_CONTAINS.getMessage());
		// GROUP BY and ORDER BY fail only when their lists are non-empty, but any non-null join
		// list fails below.
		if (select.getGroupByColumnReferences() != null
				&& select.getGroupByColumnReferences().size() != 0)
			throw new NorreNiaIllegalArgumentException(
					NorreNiaErrorCode.CANNOT_CONTAINS.getMessage());
		if (select.getOrderByElements() != null
				&& select.getOrderByElements().size() != 0)
			throw new NorreNiaIllegalArgumentException(
					NorreNiaErrorCode.CANNOT_CONTAINS.getMessage());
		if (select.getJoins() != null)
			throw new NorreNiaIllegalArgumentException(
					NorreNiaErrorCode.CANNOT_CONTAINS.getMessage());
	}

	public static void throwJoin() {
		throw new NorreNiaGrammarParseException(
				NorreNiaErrorCode.JOIN_CANNOT_CONTAIN_TABLE_INFO.getMessage());
	}

	public static void checkDBExistForPartition(String DBName) {

		// The client is created per call and closed in finally below.
		Client client = ESHelper.getClient(NorreNiaConfig.ipList);
		try {
			// DBName is passed as both the database and the table name. Project exceptions are
			// rethrown as they are. Any other exception becomes an NorreNiaException that keeps
			// only its message. The client is closed on every path.
			if (!MappingUtil.checkDatabaseExist(client, DBName, DBName)) {
				throw new NorreNiaIllegalArgumentException(
						NorreNiaErrorCode.ORIGINAL_TABLE_NOT_EXIST.getMessage()
								+ DBName);
			}
		} catch (NorreNiaIllegalArgumentException aae) {
			throw aae;
		} catch (NorreNiaGrammarParseException age) {
			throw age;
		} catch (NorreNiaException ae) {
			throw ae;
		} catch (Exception e) {

			throw new NorreNiaException(e.getMessage());
		} finally {
			client.close();
		}
	}

	public static void throwPartitionNotExist() {
		throw new NorreNiaGrammarParseException(
				NorreNiaErrorCode.PARTITION_NOT_EXIST.getMessage());

	}

	public static void throwTableNotExist(String tableName){
		throw new NorreNiaGrammarParseException(
		NorreNiaErrorCode.TABLE_DOES_NOT_EXIST.getMessage()+tableName);
	}
	
	public static void checkDBIsExist(String DBName, String table_name) {

		Client client = ESHelper.getClient(NorreNiaConfig.ipList);
		try {
			// Existence is checked for DBName together with a separate table name, but the message
			// names only DBName.
			if (!MappingUtil.checkDatabaseExist(client, DBName, table_name)) {
				throw new NorreNiaIllegalArgumentException(
						NorreNiaErrorCode.TABLE_DOES_NOT_EXIST.getMessage()
								+ DBName);
			}
		} catch (NorreNiaIllegalArgumentException ae) {
			throw ae;
		} catch (NorreNiaGrammarParseException age) {
			throw age;
		} catch (NorreNiaException ae) {
			throw ae;
		} catch (Exception e) {
			throw new NorreNiaException(e.getMessage());
		} finally {
			client.close();
		}
	}
	
	public static void checkDBExist(String DBName, String table_name) {

		// This is the inverse of checkDBIsExist: it throws when TableUtil already returns a table
		// for DBName. The table's name appears both before and after the error text.
		Client client = ESHelper.getClient(NorreNiaConfig.ipList);
		try {
			if (TableUtil.getTable(DBName) != null) {			
				throw new NorreNiaIllegalArgumentException(DBName+NorreNiaErrorCode.TABLE_ALREADY_EXIST
						.getMessage() + DBName);
			}
		} catch (NorreNiaIllegalArgumentException ae) {
			throw ae;
		} catch (NorreNiaGrammarParseException age) {
			throw age;
		} catch (NorreNiaException ae) {
			throw ae;
		} catch (Exception e) {
			throw new NorreNiaException(e.getMessage());
		} finally {
			client.close();
		}
	}

	public static void checkPartitionAndPartitions(TableDimension tableDimension,
			List<String> partitions) {
		// A partitioned table needs a non-empty partitions list, while a table without a partition
		// passes even with null.
		if (tableDimension.hasPartition()
				&& (partitions == null || partitions.size() == 0))
			throw new NorreNiaIllegalArgumentException(
					NorreNiaErrorCode.PARTITIONS_MUST_HAVE_VALUES_WHEN_TABLE_HAS_PARTITION.getMessage());
	}

	public static void throwADUPartition(String dbName, String msg) {
		// This throws the caller's own message only when the name contains a partition; otherwise
		// it returns.
		if (TableInfoUtil.containPartition(dbName))
			throw new NorreNiaIllegalArgumentException(msg);
	}
	
	/**
	 * 当创建表的时候，定义了uniquekey的时候，uniquekey不能有默认值
	 * @param tableDimension
	 */
	public static void checkUniqueKeyDefault(TableDimension tableDimension){
		// A null table passes. Otherwise, when a uniqueKey is defined, its column's default must
		// be empty by StringUtil.isNull.
		if(tableDimension==null)
			return;
		if(tableDimension.hasUniqueKey())			
			if(!StringUtil.isNull(tableDimension.getDefaultValue(tableDimension.getUniqueKey())))
				throw new NorreNiaIllegalArgumentException(
						NorreNiaErrorCode.UNIQUEKEY_CANNOT_HAVE_DEFAULT_VALUE.getMessage());
	}

	public static void checkAlterGrammar(String sql) {
		// Whether the alter statement is well-formed is decided by ParserUtil.parserAlterGrammar;
		// this only turns false into an exception.
		boolean isOK = ParserUtil.parserAlterGrammar(sql);
		if(!isOK)
			throw new NorreNiaGrammarParseException(NorreNiaErrorCode.ALTER_FORMAT_ERROR.getMessage());
		
	}
	
	public static void checkSingleQuotationTimes(String value){
		// Only the first and last quote positions are tested: "'abc'" passes, while "abc" (index
		// -1) and "" fail. "'a'b'" passes because inner quotes are not counted, and a lone "'"
		// passes because 0 equals length minus 1.
		int begin=value.indexOf("'");
		int end=value.lastIndexOf("'");
		if(begin!=0||end!=value.length()-1)
			throw new NorreNiaGrammarParseException(NorreNiaErrorCode.VALUE_FORMAT.getMessage()+value);
	}

	public static void throwAddColumnExist(String columnName) {
		throw new NorreNiaIllegalArgumentException("the column:" + columnName + NorreNiaErrorCode.ALREADY_EXIST
				.getMessage());
	}

	public static void throwCreateTableFormatError() {
		throw new NorreNiaGrammarParseException(NorreNiaErrorCode.LOST_RIGHT.getMessage());
	}

	public static void throwCannotCreatePartition() {
		throw new NorreNiaIllegalArgumentException(NorreNiaErrorCode.CANNOT_CREATE_PARTITION_TABLE.getMessage());
	}

	public static void checkColumnIsEven(List<String> list, String columnName) {
		// The list must have an even size; a size of 4 passes and 3 throws.
		if(list.size()%2!=0)
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.ATTRIBUTE_SIZE_MUST_BE_EVEN.getMessage()+columnName);		
	}

	public static void checkTableConfigStringBegin(String tableConfigStr) {
		// Null, blank or a bare ")" needs no set clause and passes.
		if(tableConfigStr==null||"".equals(tableConfigStr.trim())||")".equals(tableConfigStr.trim()))
			return;
		String reg = "\\) *set";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(tableConfigStr);
		// lookingAt anchors only at the start, so the text must begin with ")", then any spaces,
		// then lowercase "set". ")  set shard=3" and ")set" pass, while " ) set" and ") SET" fail.
		if(!m.lookingAt())
			throw new NorreNiaGrammarParseException(NorreNiaErrorCode.LOST_RIGHT_OR_FORMAT_ERROR.getMessage());
		
	}

	public static void checkProperties(String properties) {
		String reg="( *\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b *= *\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b)+ *";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(properties);
		if(!m.matches())
			throw new NorreNiaGrammarParseException(NorreNiaErrorCode.ATTRIBUTE_GRAMMAR_ERROR.getMessage());		
	}

	 
	public static void checkTableInfoConfig(String tableInfoConfig) {
		// The same pair grammar as checkProperties, but with * instead of +, so an empty or
		// all-space string also passes.
		String reg="( *\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b *= *\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b)* *";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(tableInfoConfig);
		if(!m.matches())
			throw new NorreNiaGrammarParseException("Table config "+NorreNiaErrorCode.PROPERTY_FORMAT_ERROR.getMessage());
		
	}

	public static void checkTableConfigString(String tableConfigString) {	

		String reg1="'";
		Pattern p1 = Pattern.compile(reg1);
		Matcher m1 = p1.matcher(tableConfigString);
		int count=0;
		// Every single quote anywhere in the string is counted. "'abc'" counts 2 and passes, while
		// "'a'b'" counts 3 and throws.
		while(m1.find()){
			count++;
		}
		
		if(count!=2)
			throw new NorreNiaGrammarParseException(NorreNiaErrorCode.PROPERTY_COLUMN_MUST_HAVE_TWO_SINGLE_QUOTATION_MARK.getMessage());
		
	}

	public static void checkPartitionString(String partitionString) {
		// StringUtil.getSize is given escaped regex brackets, and exactly one "[" and one "]" are
		// required.
		int bSize=StringUtil.getSize(partitionString, "\\[");
		int eSize=StringUtil.getSize(partitionString, "\\]");
		if(bSize !=1 || eSize!=1)
			throw new NorreNiaGrammarParseException("'['"+" or "+"']'"+NorreNiaErrorCode.SIZE_ERROR.getMessage());
		
		int begin=partitionString.indexOf("[");
		int end=partitionString.lastIndexOf("]");
		// end moves past "]" so the tail substring starts after it. If "]" comes before "[", as in
		// "]x[", the empty branch leaves bs and es null, which the next test rejects.
		end=end+1;
		String bs=null;
		String es=null;
		if(begin<0||end<=0||begin>=end);
		else {
			bs=partitionString.substring(0, begin);
			es=partitionString.substring(end);
		}
		
		// Only whitespace may surround the bracket pair: " [p1,p2] " passes and "x[p1]" throws.
		if(es!=null&&bs!=null&&"".equals(es.trim())&&"".equals(bs.trim())){
		}else
			throw new NorreNiaGrammarParseException(NorreNiaErrorCode.PARTITION_FORMAT_ERROR.getMessage());
		
	}


	public static void checkTableName(String tableName) {
		// The whole name must be one run of \w or CJK characters: "my_table" passes, while
		// "my-table" and "" fail.
		String reg="\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(tableName);
		if(!m.matches())
			throw new NorreNiaGrammarParseException(NorreNiaErrorCode.TABLE_NAME_INVALID.getMessage()+tableName);
	
		
		
	}

	
	
	public static void checkColumnTypeAndValue(String columnName, String columnValue,
			TableDimension tableDimension) {
		// The type comes from the column's definition in tableDimension, and
		// ColumnType.isTypeAndColumn judges the value against it.
		String columnType=tableDimension.getFieldType(columnName);
		if (!ColumnType.isTypeAndColumn(columnType, columnValue)) {
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.MUST_BE_NUMBER_TYPE.getMessage()
							+ columnName);
		}
	}

	public static void checkUniqueAndPartition(String partition, String uniqueKey) {
		
		// The names are compared only when StringUtil.check accepts both, and the match is exact.
		if(StringUtil.check(partition)&&StringUtil.check(uniqueKey)&&partition.equals(uniqueKey))
			throw new NorreNiaGrammarParseException(NorreNiaErrorCode.UNIQUEKEY_CANNOT_BE_SAME_WITH_PARTITION.getMessage());
	}

	public static void checkIsAllChildColumns(TableDimension tableDimension) {
		if(tableDimension==null)
			return;
		else if(tableDimension.hasChildFields()){
			// The test compares counts only: three fields with three child fields throws, because
			// no column would then be left outside the child fields.
			if(tableDimension.getFieldMap().keySet().size()==tableDimension.getChildFieldList().size())
				throw new NorreNiaGrammarParseException(NorreNiaErrorCode.CANNOT_ALL_CHILD_COLUMN.getMessage());
		}
		
	}
	
}
