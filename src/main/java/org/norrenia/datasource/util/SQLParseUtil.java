/*
 * Turns parsed JSqlParser INSERT, UPDATE and DELETE statements into ParseInfo objects after
 * checking the supplied bind parameters against the statement. For insert and update,
 * getSubDocAndSupDoc first uses the table's TableDimension from TableUtil to split the statement's
 * columns into child (sub) and parent (sup) lists, and it refuses child parameter rows that do not
 * match the child columns. checkSqlParamLength then counts "?" outside quoted literals and
 * compares that count with the ordinary parameters plus the width of the first child row. Finally,
 * getValues or genParameterMap maps each column to a literal value or a parameter slot, and child
 * columns never take an ordinary parameter slot.
 */
package org.norrenia.datasource.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

import org.norrenia.datasource.build.TableDimension;
import org.norrenia.datasource.model.IndexCount;
import org.norrenia.datasource.model.ParameterData;
import org.norrenia.datasource.schema.ParseInfo;
import org.norrenia.ddl.model.ESConfigNames;
import org.norrenia.ddl.util.TableUtil;
import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaIllegalArgumentException;

public class SQLParseUtil {
	private static final String SQL_PARAM_SEPARATOR = "?";
	// a quoted literal, whose "?" is no placeholder
	private static final String SQL_QUOTED_TEXT = "'([^']|'')*'";

	/**
	 * 解析insert语句
	 * 
	 * @param statement
	 * @param parameters
	 * @return
	 */
	public static ParseInfo parseInsert(Statement statement, Object[] parameters, List<Object[]> childParameterList,int type) {
		if (statement == null) {
			throw new IllegalArgumentException("param error. statement:" + statement);
		}
		Insert insert = null;
		if (statement instanceof Insert) {
			insert = (Insert) statement;			
		} else {
			throw new RuntimeException("sql is not a insert sql!");
		}
		List<Column> columns = insert.getColumns();

		// Type and child rows are checked before the columns are split, so a mismatched call fails
		// before TableUtil is asked for the table.
		DMLGrammarCheck.checkInsertTypeAndChildParameter(type, childParameterList);
		// The check of child parameter length applies only to CHILD_OPERATION.
		if(type == ESConfigNames.CHILD_OPERATION)
		{
			DMLGrammarCheck.checkChildParameterLength(childParameterList);
		}
		// Splits the INSERT's columns by the table's child field set. For example, columns (id,
		// name, tag) with tag as a child field give supColumns [id, name] and subColumns [tag],
		// both in statement order.
		Map<String,List<String>> columnNameListMap =  getSubDocAndSupDoc(childParameterList,insert.getTable().getName(),columns);
		List<String> supColumnList = columnNameListMap.get("supColumns");
		List<String> childColumnList = columnNameListMap.get("subColumns");
		
		DMLGrammarCheck.checkIsAllChildInsert(supColumnList);
		DMLGrammarCheck.checkColumnListAndType(childColumnList, type);
		// The whole statement text is scanned, so the "?" under child columns are counted too and
		// must be matched by the width of the first child row.
		checkSqlParamLength(statement.toString(), parameters, childParameterList, childColumnList, type);
		
		// The cast assumes a VALUES list, and the check below demands exactly one expression per
		// named column, in the same order.
		ExpressionList expressionList = (ExpressionList) insert.getItemsList();
		List<Expression> expList = expressionList.getExpressions();

		// check
		if (columns.size() > 0 && expList.size() > 0 && columns.size() == expList.size()) {
		} else {
			throw new RuntimeException("parseInsert() | size error");
		}

	    //result
		ParseInfo parseInfo = new ParseInfo(statement);
		parseInfo.setDbName(insert.getTable().getName());
		parseInfo.setColumns(getColumnList(columns));
		parseInfo.setChildColumns(childColumnList);
		parseInfo.setSupColumns(supColumnList);
		parseInfo.setType(type);
		parseInfo.setChildParameters(childParameterList);
		// The set gives getValues a quick test for columns whose "?" must not consume an ordinary
		// parameter.
		Set<String> childColumnSet = new HashSet<String>();
		if(childColumnList != null)
		{
			for(String childName : childColumnList)
			{
				childColumnSet.add(childName);
			}
		}
		parseInfo.setChildColumnSet(childColumnSet);
		// A fresh IndexCount starts reading parameters at index zero. getValues also fills
		// sqlParaList and reads getColumns() and the child set, so both must be set before this
		// call.
		List<Object> values = getValues(expList, parameters, new IndexCount(), parseInfo);
		parseInfo.setValues(values);
		return parseInfo;
	}
	
	/**
	 * Batch variant: it checks every ParameterData row, splits columns using only the first row's
	 * child parameters, and stores a per-column parameter map on the ParseInfo instead of resolved
	 * values.
	 */
	public static ParseInfo parseBatchInsert(Statement statement, List<ParameterData> parameterList , int type) {
		if (statement == null || parameterList == null || parameterList.size() == 0)  {
			throw new IllegalArgumentException("param  error. statement: parameterList is null");
		}
		Insert insert = null;
		if (statement instanceof Insert) {
			insert = (Insert) statement;
		} else {
			throw new RuntimeException("sql is not a insert sql!");
		}
		
		// Runs the per-row type and child-length checks before any row's contents are read.
		checkForBatch(parameterList,type);// parameter check
		List<Object[]> childParameterList = null;
		if(parameterList != null && parameterList.size() > 0)
		{
			// Column splitting uses the first row's child list; the other rows' child lists are
			// covered only by checkForBatch and checkChildLengthForBatch.
			childParameterList = parameterList.get(0).getChildParameterList();
		}
		List<Column> columns = insert.getColumns();
		Map<String,List<String>> columnNameListMap =  getSubDocAndSupDoc(childParameterList,insert.getTable().getName(),columns);
		List<String> supColumnList = columnNameListMap.get("supColumns");
		List<String> childColumnList = columnNameListMap.get("subColumns");
		
		DMLGrammarCheck.checkColumnListAndType(childColumnList, type);
		DMLGrammarCheck.checkIsAllChildInsert(supColumnList);
		// Quoted literals are stripped first, so a "?" inside text such as 'a?b' is not counted,
		// and a batch statement with no placeholder left is rejected.
		if (StringUtil.isSubString(statement.toString().replaceAll(SQL_QUOTED_TEXT, ""), SQL_PARAM_SEPARATOR)) 
		{
			if(parameterList != null){
				int parameterLength = StringUtil.findSubStringCount(statement.toString().replaceAll(SQL_QUOTED_TEXT, ""), SQL_PARAM_SEPARATOR);
				// Without child columns, each row's parameter array must equal the placeholder
				// count. With child columns, each row's parameters plus the first child row's
				// width must equal it; for example, 5 placeholders and 2 child values allow 3
				// ordinary parameters per row.
				if(childColumnList.size() == 0)
				{
					for(ParameterData objArray : parameterList)
					{
						if(objArray.getParameters() == null)
						{
							throw new IllegalArgumentException("sql param is not equal!");
						}
						if(objArray.getParameters().length != parameterLength)
						{
							throw new IllegalArgumentException("sql param is not equal!");
						}
					}
				}
				else
				{
					int length = getChildParameterLength(childParameterList);
					for(ParameterData objArray : parameterList)
					{
						int thisLength = 0;
						thisLength += length;
						if(objArray.getParameters() != null)
						{
							thisLength += objArray.getParameters().length;
						}
						if(thisLength != parameterLength)
						{
							throw new IllegalArgumentException("sql param is not equal!");
						}
					}
				}
				// Runs only after every row's count has matched, and checks each row's child rows
				// against the child column list.
				DMLGrammarCheck.checkChildLengthForBatch(parameterList, childColumnList);
			}
			else
			{
				throw new IllegalArgumentException("sql has param.but parameters is null!");
			}
		}
		else
		{
			throw new IllegalArgumentException("batch insert must have parameter.");
		}
		ExpressionList expressionList = (ExpressionList) insert.getItemsList();
		List<Expression> expList = expressionList.getExpressions();

		if (columns.size() > 0 && expList.size() > 0 && columns.size() == expList.size()) {
		} else {
			throw new RuntimeException("parseInsert() | size error");
		}
		
		ParseInfo parseInfo = new ParseInfo(statement);
		parseInfo.setDbName(insert.getTable().getName());
		parseInfo.setColumns(getColumnList(columns));
		parseInfo.setType(type);
		parseInfo.setChildColumns(childColumnList);
		parseInfo.setSupColumns(supColumnList);
		Set<String> childColumnSet = new HashSet<String>();
		if(childColumnList != null)
		{
			for(String childName : childColumnList)
			{
				childColumnSet.add(childName);
			}
		}
		parseInfo.setChildColumnSet(childColumnSet);
		// No values are resolved here; the map records, per column, either an ordinary parameter
		// index or a literal value.
		parseInfo.setParameterMap(genParameterMap(expList, parseInfo.getColumns(),parseInfo));
		
		
		return parseInfo;
	}

	/**
	 * 解析delete语句
	 * 
	 * @param statement
	 * @param parameters
	 * @return
	 */
	public static ParseInfo parseDelete(Statement statement, Object[] parameters) throws Exception {
		if (statement == null) {
			throw new IllegalArgumentException("param error. statement:" + statement);
		}

		Delete delete = null;
		if (statement instanceof Delete) {
			delete = (Delete) statement;
		} else {
			throw new Exception("sql is not a delete sql!");
		}

		ParseInfo parseInfo = new ParseInfo(statement);
		parseInfo.setDbName(delete.getTable().getName());
		// Records only the table name and the WHERE expression.
		parseInfo.setWhereExp(delete.getWhere());

		return parseInfo;
	}

	/**
	 * 解析update语句
	 * 
	 * @param statement
	 * @param parameters
	 * @return
	 */
	public static ParseInfo parseUpdate(Statement statement, Object[] parameters, IndexCount indexCount, List<Object[]> childParameterList, int type)
			throws Exception {
		if (statement == null) {
			throw new IllegalArgumentException("param error. statement:" + statement + " parameters:" + parameters);
		}

		Update update = null;
		if (statement instanceof Update) {
			update = (Update) statement;
		} else {
			throw new Exception("sql is not a update sql!");
		}
		
		// Same type and child-row checks as parseInsert, done before the table lookup in
		// getSubDocAndSupDoc.
		DMLGrammarCheck.checkInsertTypeAndChildParameter(type, childParameterList);
		if(type == ESConfigNames.CHILD_OPERATION)
		{
			DMLGrammarCheck.checkChildParameterLength(childParameterList);
		}
		Map<String,List<String>> columnNameListMap =  getSubDocAndSupDoc(childParameterList,update.getTable().getName(),update.getColumns());
		List<String> supColumnList = columnNameListMap.get("supColumns");
		List<String> childColumnList = columnNameListMap.get("subColumns");
		
		DMLGrammarCheck.checkColumnListAndType(childColumnList, type);
		// Only the SET expressions and WHERE text are scanned for placeholders; for example, SET a
		// = ?, b = ? WHERE id = ? counts three.
		String statementText = update.getExpressions().toString() + "where " + (update.getWhere() == null ? "" : update.getWhere().toString());
		checkSqlParamLength(statementText, parameters, childParameterList, childColumnList, type);
		
		ParseInfo parseInfo = new ParseInfo(statement);
		parseInfo.setDbName(update.getTable().getName());
		parseInfo.setChildColumns(childColumnList);
		parseInfo.setSupColumns(supColumnList);
		parseInfo.setType(type);
		parseInfo.setChildParameters(childParameterList);
		Set<String> childColumnSet = new HashSet<String>();
		if(childColumnList != null)
		{
			for(String childName : childColumnList)
			{
				childColumnSet.add(childName);
			}
		}
		parseInfo.setChildColumnSet(childColumnSet);
		parseInfo.setColumns(getColumnList(update.getColumns()));
		// getValues leaves the caller's IndexCount at the first parameter not used by the SET
		// list.
		parseInfo.setValues(getValues(update.getExpressions(), parameters, indexCount,parseInfo));
		parseInfo.setWhereExp(update.getWhere());

		return parseInfo;
	}
	
	/**
	 * Like parseUpdate, but it counts only ordinary parameters against the placeholders, does not
	 * split columns, and sets no child or type information on the ParseInfo.
	 */
	public static ParseInfo parseUpdateChild(Statement statement, Object[] parameters, IndexCount indexCount, List<Object[]> childParameterList, int type)
			throws Exception {
		if (statement == null) {
			throw new IllegalArgumentException("param error. statement:" + statement + " parameters:" + parameters);
		}
		
		Update update = null;
		if (statement instanceof Update) {
			update = (Update) statement;
		} else {
			throw new Exception("sql is not a update sql!");
		}
		
		DMLGrammarCheck.checkInsertTypeAndChildParameter(type, childParameterList);
		if(type == ESConfigNames.CHILD_OPERATION)
		{
			DMLGrammarCheck.checkChildParameterLength(childParameterList);
		}
		
		// Quoted literals are removed before counting, as in checkSqlParamLength.
		String sqlString= (update.getExpressions().toString() + "where " + (update.getWhere() == null ? "" : update.getWhere().toString())).replaceAll(SQL_QUOTED_TEXT, "");
		if(StringUtil.isSubString(sqlString, SQL_PARAM_SEPARATOR))
		{
			if(parameters != null)
			{
				 // Every placeholder in SET and WHERE needs an ordinary parameter; text with no
				 // "?" passes whatever parameters were given.
				 if(StringUtil.findSubStringCount(sqlString, SQL_PARAM_SEPARATOR) != parameters.length)
				 {
					 throw new NorreNiaIllegalArgumentException("sql parameter not equal!");
				 }
			}
			else
			{
				throw new NorreNiaIllegalArgumentException("sql parameter not equal!");
			}
		}

		ParseInfo parseInfo = new ParseInfo(statement);
		parseInfo.setDbName(update.getTable().getName());
		parseInfo.setColumns(getColumnList(update.getColumns()));
		parseInfo.setValues(getValues(update.getExpressions(), parameters, indexCount,parseInfo));
		parseInfo.setWhereExp(update.getWhere());
		return parseInfo;
	}

	/**
	 * 批量解析update语句
	 * 
	 * @param statement
	 * @param parameterList
	 * @return
	 */
	public static ParseInfo parseBatchUpdate(Statement statement, List<Object[]> parameterList) {
		return null;
	}

	/**
	 * 取数值
	 * 
	 * @param expList
	 * @param parameters
	 * @param indexCount
	 * @return
	 */
	public static List<Object> getValues(List<Expression> expList, Object[] parameters, IndexCount indexCount,ParseInfo parseInfo) {
		if (expList == null) {
			return null;
		}

		List<Object> values = new ArrayList<Object>();
		// Starts at the caller's position, so consecutive calls on one IndexCount walk a single
		// parameter array.
		int paramCount = indexCount.getIndexCount();
		int count = 0;
		List<String> sqlParaList = new ArrayList<String>();
		
		for (Expression exp : expList) {
			// Expressions pair with columns by position, so parseInfo.getColumns() must already be
			// set and be at least as long as expList.
			String columnName = parseInfo.getColumns().get(count++);
			if (exp instanceof StringValue) {
				values.add(((StringValue) exp).getValue());
				parseInfo.getSqlParaList().add(columnName);
			} else if (exp instanceof LongValue) {
				values.add(((LongValue) exp).toString());
				parseInfo.getSqlParaList().add(columnName);
			} else if (exp instanceof DoubleValue) {
				values.add(((DoubleValue) exp).toString());
				parseInfo.getSqlParaList().add(columnName);
			} else if (exp instanceof NullValue) {
				values.add(null);
				parseInfo.getSqlParaList().add(columnName);
			} else if (exp instanceof JdbcParameter) {
				// A "?" under a child column uses no ordinary parameter and adds nothing to values
				// or sqlParaList, so values can be shorter than the column list.
				if(!parseInfo.getChildColumnSet().contains(columnName))
				{
					if (parameters.length > paramCount) {
						values.add(parameters[paramCount++]);
					}
					parseInfo.getSqlParaList().add(columnName);
				}
			} else {
				// Any other expression, such as a function call or arithmetic, ends parsing with a
				// RuntimeException.
				throw new RuntimeException("param value error. exp:" + exp);
			}
		}

		// Writes the advanced position back; for example, starting at 1 with two ordinary "?"
		// leaves 3.
		indexCount.setIndexCount(paramCount);
		return values;
	}
	
	/**
	 * Builds one (slot, literal) pair per column. A non-negative slot is the ordinary parameter
	 * index, -1 marks a literal held in the second element, and -2 marks a child column. For
	 * example, VALUES (?, 'x', ?) with the last column a child field gives (0, null), (-1, "x"),
	 * (-2, null).
	 */
	public static Map<String,Pair<Integer,Object>> genParameterMap(List<Expression> expList,List<String> columnList,ParseInfo parseInfo)
	{
		if (expList == null) {
			throw new IllegalArgumentException("parameter is null. expList:" + expList);
		}

		// paramCount counts only ordinary placeholders, so child columns do not shift the indexes
		// of the columns after them.
		int paramCount = 0;
		int index = 0;
		
		Map<String,Pair<Integer,Object>> parameterMap  = new HashMap<String,Pair<Integer,Object>>();
		for (Expression exp : expList) {
			String columnName = columnList.get(index);
			Pair<Integer,Object> pair = null;
			if (exp instanceof JdbcParameter) {
				if(!parseInfo.getChildColumnSet().contains(columnName))
				{
					pair = Pair.of(paramCount, null);
			        paramCount++;
				}
				else
				{
					pair = Pair.of(-2, null);
				}
			} else if (exp instanceof StringValue) {
				pair = Pair.of(-1, ((StringValue) exp).getValue());
			} else if (exp instanceof LongValue) {
				pair = Pair.of(-1, ((LongValue) exp).getValue());
			} else if (exp instanceof DoubleValue) {
				pair = Pair.of(-1, ((DoubleValue) exp).getValue());
			} else if (exp instanceof NullValue) {
				pair = Pair.of(-1, null);
			} 
			// Any other expression type stores a null pair, and a repeated column name keeps only
			// its last entry.
			parameterMap.put(columnName, pair);
			index++;
		}
		return parameterMap;
	}

	/**
	 * Keeps the statement's column order, which getValues and genParameterMap rely on for
	 * positional pairing.
	 */
	public static List<String> getColumnList(List<Column> columns) {
		if (columns == null) {
			return null;
		}

		List<String> columnNames = new ArrayList<String>();
		for (Column col : columns) {
			columnNames.add(col.getColumnName());
		}
		return columnNames;
	}
	
	public static boolean hasChildColumn(Insert insert)
	{
		List<Column> columns = insert.getColumns();
		TableDimension tableDimension = TableUtil.getTable(insert.getTable().getName());
		if(tableDimension == null)
		{
			throw new NorreNiaIllegalArgumentException("the table does bot exit,table is:["+insert.getTable().getName()+"]");
		}
		for(Column column : columns)
		{
			String columnName = column.getColumnName();
		}
		
		return true;
	}
	
	/**
	 * Throws when TableUtil does not know the table; otherwise both returned lists keep statement
	 * order under the keys "supColumns" and "subColumns".
	 */
	public static Map<String,List<String>> getSubDocAndSupDoc(List<Object[]> childParameterList,String tableName,List<Column> columnList)
	{
		Map<String,List<String>> columnNameListMap = new LinkedHashMap<String,List<String>>();
		TableDimension tableDimension = TableUtil.getTable(tableName);
		if(tableDimension == null)
		{
			throw new NorreNiaIllegalArgumentException("the table does not exit,table is:["+tableName+"]");
		}
		List<String> subColumnName = new ArrayList<String>();
		List<String> supColumnName = new ArrayList<String>();
		// A table without child fields puts every column in supColumns.
		boolean mark = tableDimension.hasChildFields();
		for(Column column : columnList)
		{
			if(mark)
			{
				if(tableDimension.getChildFieldSet().contains(column.getColumnName()))
				{
					subColumnName.add(column.getColumnName());
				}
				else
				{
					supColumnName.add(column.getColumnName());
				}
			}
			else
			{
				supColumnName.add(column.getColumnName());
			}
		}
		
		// Child rows without any child column, and child columns without child rows, are both
		// refused, so the two always come together.
		if((subColumnName == null || subColumnName.size() == 0) && (childParameterList != null && childParameterList.size() > 0))
		{
			throw new NorreNiaIllegalArgumentException(NorreNiaErrorCode.CANNOT_HAVE_CHILD_PARAMETERS.getMessage());
		}
		
		if(subColumnName != null && subColumnName.size() > 0 && (childParameterList == null || childParameterList.size() == 0))
		{
			throw new NorreNiaIllegalArgumentException(NorreNiaErrorCode.CHILD_PARAMETER_LIST_MUST_HAVE_VALUES.getMessage());
		}
		
		columnNameListMap.put("supColumns", supColumnName);
		columnNameListMap.put("subColumns", subColumnName);
		return columnNameListMap;
	}
	
	/**
	 * Returns the width of the first child row only, or 0 when that row is null; the list must be
	 * non-null and non-empty.
	 */
	public static int getChildParameterLength(List<Object[]> childParameterList)
	{
		int length = 0;
		if(childParameterList.get(0) != null)
		{
			length = childParameterList.get(0).length;
		}
		return length;
	}
	
	/**
	 * A null list passes, a null entry is refused, and each entry's child rows get the same checks
	 * that the single-statement parsers run.
	 */
	public static void checkForBatch(List<ParameterData> parameterList, int type)
	{
		if(parameterList != null)
		{
			for(ParameterData parameterData : parameterList)
			{
				if(parameterData == null)
				{
					throw new NorreNiaIllegalArgumentException("parameterData is null in batch!");
				}
				 DMLGrammarCheck.checkInsertTypeAndChildParameter(type,parameterData.getChildParameterList());
				 if(type == ESConfigNames.CHILD_OPERATION)
				 {
					 DMLGrammarCheck.checkChildParameterLength(parameterData.getChildParameterList());
				 }
			}
			
		}
	}
	
	/**
	 * 校验sql中的参数个数和传入参数个数是否相等
	 * @param statement
	 * @param parameters
	 * @param childParameterList
	 * @param childColumnList
	 * @param type
	 */
	public static void checkSqlParamLength(String statement,Object[] parameters,List<Object[]> childParameterList,List<String> childColumnList,int type)
	{
		// Quoted literals are removed before counting, so 'a?b' adds no placeholder.
		statement = statement.replaceAll(SQL_QUOTED_TEXT, "");
		if (StringUtil.isSubString(statement,SQL_PARAM_SEPARATOR)) 
		{
			if(parameters != null)
			{
				
			    // childColumnList must be non-null here. With no child columns, the count must
			    // equal parameters.length; otherwise it must equal parameters plus the first child
			    // row, for example 4 placeholders = 3 parameters + 1 child value.
			    if(childColumnList.size() == 0)
			    {
			    	 if(StringUtil.findSubStringCount(statement.toString(), SQL_PARAM_SEPARATOR) != parameters.length)
					{
						throw new IllegalArgumentException("sql param is not equal!");
					}
			    }
			    else
			    {
			    	 if(StringUtil.findSubStringCount(statement.toString(), SQL_PARAM_SEPARATOR) != (parameters.length + getChildParameterLength(childParameterList)))
					{
						throw new IllegalArgumentException("sql param is not equal!");
					}
			    }
			}
			else
			{
				// With no parameters, only a CHILD_OPERATION call is checked: all placeholders must then
				// come from the first child row. Other types pass unchecked.
				if(type == ESConfigNames.CHILD_OPERATION)
				{
					if(StringUtil.findSubStringCount(statement.toString(), SQL_PARAM_SEPARATOR) != getChildParameterLength(childParameterList))
					{
						throw new IllegalArgumentException("sql has param.but parameters is null!");
					}
				}
			}
		}
		else
		{
			// Text without any "?" is rejected only for CHILD_OPERATION when child columns exist.
			if(type == ESConfigNames.CHILD_OPERATION)
			{
				if(childColumnList.size() > 0)
				{
					throw new NorreNiaIllegalArgumentException("sql has child param,but there are not parameters in sql!");
				}
			}
		}
	}
}
