/*
 * Turns DDL text into table metadata. For a CREATE TABLE already parsed by JSqlParser, each
 * column's type and its name/value attribute pairs become a per-column map stored in
 * TableDimension. The trailing set clauses become the shard, replication, unique key, partition,
 * refresh interval, partitions and child_fields settings. For ALTER TABLE, the raw text is first
 * matched against regular expressions, then walked token by token with getBegin and getEnd to fill
 * a map of type, tableName, option and that option's operands. Values go to GrammarCheck methods
 * as they are read, and results land only in the maps, lists and TableDimension passed in.
 */
package org.norrenia.ddl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;

import org.norrenia.datasource.build.TableDimension;
import org.norrenia.datasource.util.StringUtil;
import org.norrenia.ddl.model.AlterKeyWord;
import org.norrenia.ddl.model.TableConfig;
import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaGrammarParseException;

public class ParserUtil {


	/**
	 * Columns are handled in declaration order, and fieldMaps is passed to checkColumnName before
	 * the current column is added, so that check sees only earlier columns. After the columns, the
	 * set-clause text fills the table settings and partitionList.
	 */
	public static void parserCreateTable(TableDimension tableDimension, CreateTable createTable, List<String> partitionList, String tableConfigString) {
		String DBName=createTable.getTable().getName();
		List<ColumnDefinition> columnDefinitionsList = createTable.getColumnDefinitions();
		tableDimension.setDbName(DBName);
		Map<String,Map<String,String>> fieldMaps=new HashMap<String,Map<String,String>>(); //存储列信息
		for(ColumnDefinition columnDefinition:columnDefinitionsList){
			String columnName=columnDefinition.getColumnName();
			String columnType=columnDefinition.getColDataType().getDataType();
			GrammarCheck.checkColumnName(fieldMaps, columnName);
			GrammarCheck.checkTypeValue(columnName,columnType);
			GrammarCheck.checkColumnKeyWord(columnName);
			
			Map<String,String> fieldMap=parserColumnSpecStrings(columnDefinition.getColumnSpecStrings(),columnName);
			// type and name are written after the attribute pairs are parsed, so an attribute pair
			// using either name is overwritten.
			fieldMap.put("type", columnType);
			fieldMap.put("name", columnName);
			// The default is checked against the column type only when the map holds a non-null
			// default, whether from the attributes or from the starting defaults.
			if (fieldMap.get("default")!=null) {
				GrammarCheck.checkDefaultType(columnName, columnType,fieldMap.get("default"));
			}
			
			FieldMapUtil.removeAnalyzer(fieldMap);
			
			fieldMaps.put(columnName, fieldMap);
		}
		tableDimension.setFieldMap(fieldMaps);
       
       
        //获取表里面的partition等配置信息
        parserTableConfigString(tableConfigString,tableDimension,partitionList);
		
	}


	/**
	 * 解析列的属性
	 * @param specStrings
	 * @param columnName
	 * @return
	 */
	public static  Map<String,String> parserColumnSpecStrings(List<String> specStrings,String columnName){
		// A new map is built for each column, so writes for one column never reach the map
		// getDefaultMap returned.
		Map<String,String> fieldMap=new HashMap<String,String>(FieldMapUtil.getDefaultMap());
		if(specStrings==null||specStrings.size()==0){  //没有属性时返回默认值
			return fieldMap;
		}
		
		// Attributes come as name/value pairs, which is why an even count is checked before
		// pairing.
		GrammarCheck.checkColumnIsEven(specStrings, columnName);
	
		getFieldMap(fieldMap, specStrings, columnName);
		return fieldMap;
		
	}
	/**
	 * 获取列属性（名称和值成对出现）的值，放入fieldMap
	 * @param fieldMap
	 * @param specStrings
	 * @param columnName
	 */
	public static void getFieldMap(Map<String,String> fieldMap,List<String> specStrings,String columnName) {
		// Unlike fieldMap, this holds only pairs written for this column and none of the defaults.
		Map<String,String> mapTest=new HashMap<String,String>();//用来判断index 和 analyzer 的值
		// Even positions are names. The ++i below consumes the value, so the loop's own increment
		// lands on the next name.
		for(int i=0;i< specStrings.size();i++){
			if(i%2==0){
				String name=specStrings.get(i);
				//把'[index]'替换为index
				name=changeKeyWord(name,"'\\[\\bindex\\b\\]'","index");
				
				String value=null;
				GrammarCheck.checkFieldName(columnName, name);
				// A trailing name with no value is checked with a null value unless it is
				// analyzer, and nothing is stored for it.
				if(i+1>=specStrings.size()){
					if(!name.equals("analyzer")){
						GrammarCheck.checkFieldValue(columnName, name, null); //不是analyzer的要检查缺少的值
					}
					
				}else{
					++i;
					GrammarCheck.checkSingleQuotationTimes(specStrings.get(i));
					
					// The value goes through StringUtil.removeBeginAndEnd with the quote
					// character, then a quoted [index] inside it becomes index, as with names.
					value=StringUtil.removeBeginAndEnd(specStrings.get(i),"'");
					value=changeKeyWord(value,"'\\[\\bindex\\b\\]'","index");
					// A default keeps its surrounding whitespace and skips checkFieldValue, so
					// default written as ' a ' is stored with both spaces. analyzer values are
					// trimmed but not checked.
					if (!name.equals("default")) {
						value=value.trim();
						if(!name.equals("analyzer")){
							GrammarCheck.checkFieldValue(columnName, name, value);
						}
					}
						
					fieldMap.put(name, value);
					mapTest.put(name, value);
					
				}

			}
		}
		GrammarCheck.checkIndexAndAnalyzer(columnName, mapTest);
		// null_value mirrors default after all pairs are read, so it is null when neither the
		// attributes nor the starting map gave a default.
		fieldMap.put("null_value", fieldMap.get("default")); 
	}


	/**
	 * 解析AlterTable 里面 的列属性
	 * @param fieldMap
	 * @param specString
	 * @param columnName
	 */
	public static void getFieldMapForAlter(Map<String,String> fieldMap,String specString,String columnName){
		// Null or empty text leaves fieldMap unchanged. Unlike the create path, no even-count
		// check runs before pairing.
		if(specString==null||"".equals(specString)){
			return ;
		}
		List<String> columnSpecString=new ArrayList<String>();
		parserAlterColumnSpecString(specString, columnSpecString);
		getFieldMap(fieldMap, columnSpecString, columnName);
		
		
		
	}
	
	
	/**
	 * 判断Alter语句是否符合任意一种语法格式
	 * @param sql
	 * @return
	 */
	public static boolean parserAlterGrammar(String sql){
		  // matches() requires the whole statement to fit. Words may hold word characters or CJK
		  // ideographs, and (?i) makes alter and table case-insensitive. reg needs five words
		  // after alter table and allows any tail, as in alter table t1 add column c1 string
		  // followed by attributes.
		  String reg = " *(?i)\\balter\\b +(?i)\\btable\\b +\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b +\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b +\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b +"
		  		+ "\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b +\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b( +.*)? *";
		  // regForPartition needs exactly four words after alter table, as in alter table t1 drop
		  // partition p1.
		  String regForPartition = " *(?i)\\balter\\b +(?i)\\btable\\b +\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b +\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b +"
			  		+ "\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b +\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b *";
		  // regForLine needs two words, then allows any number of further words, each optionally
		  // led by hyphens, as in alter table t1 online.
		  String regForLine = " *(?i)\\balter\\b +(?i)\\btable\\b +\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b +\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b *"
		  		+ "( +(\\-*)\\b([\\u4E00-\\u9FA5\\w\\d]+)\\b *)*";
		  Pattern p=Pattern.compile(reg);
		  Matcher m=null;
		 
			 m = p.matcher(sql);
		
		  
		  Pattern pp=Pattern.compile(regForPartition);
		  Matcher mp=pp.matcher(sql);
		 
		  Pattern ppp=Pattern.compile(regForLine);
		  Matcher mpp=ppp.matcher(sql);
		  // The statement is accepted when any one of the three patterns matches.
		  if(!m.matches()&&!mp.matches()&&!mpp.matches()){
			  return false;
		  }
		return true;
	};

	/**
	 * 解析AlterTable语句 获取所有操作的内容，即map信息
	 * @param sql
	 * @return
	 */

	public static Map<String,String> getAlterTableInfo(String sql){
		// The lower-cased copy only locates the keywords; substrings are cut from sql itself, so
		// names keep their case.
		String lowerSql = sql.toLowerCase();
		//取出条件的思路就是：先判断出是哪一种操作，然后根据相应操作的固定格式，取出每部分的值
		//关键字有：alter,table,online,offline,表名,add,drop,child_field,column,partition
		Map<String,String> alterTableMap=new HashMap<String,String>();
		String type=null;
		String tableName=null;
		String option=null;
		String optionName=null;
		String partition=null;
		String columnName=null;
		String columnType=null;
		String properties=null;
		int alterBegin=lowerSql.indexOf("alter");
		// alterEnd points just past the first table, 5 being its length. In alter table t1 online,
		// type becomes alter table and scanning resumes at index 11.
		int alterEnd=lowerSql.indexOf("table")+5;
		
		int tableNameBegin=0;
		int tableNameEnd=0;
		int optionBegin=0;
		int optionEnd=0;
		int optionNameBegin=0;
		int optionNameEnd=0;
		int columnNameBegin=0;
		int columnNameEnd=0;
		int typeBegin=0;
		int typeEnd=0;
		int partitionBegin=0;
		int partitionEnd=0;
		//遵循以上变量先后顺序
		Map<String,String> fieldMap =new HashMap<String,String>();
		type=sql.substring(alterBegin,alterEnd);
		char[] sqlChars=sql.toCharArray();
		alterTableMap.put("type", type);
		// Each later part is the next run of non-whitespace. When the text runs out, begin and end
		// are both the length, so a missing part becomes an empty string rather than an exception.
		tableNameBegin=getBegin(alterEnd,sqlChars);
		tableNameEnd=getEnd(tableNameBegin,sqlChars);
		tableName=sql.substring(tableNameBegin,tableNameEnd);
		alterTableMap.put("tableName", tableName);
		optionBegin=getBegin(tableNameEnd,sqlChars);
		optionEnd=getEnd(optionBegin,sqlChars);
		option=sql.substring(optionBegin,optionEnd);
		// option is stored lower-cased, while tableName keeps the original case.
		alterTableMap.put("option", option.toLowerCase());
		GrammarCheck.checkAlterKeyWord(option,"option");
		//online/offline、设置项、add、drop 几种情况分别处理
		
		if(option.toLowerCase().equals("online")||option.toLowerCase().equals("offline")){
			GrammarCheck.checkTableLineGrammar(sql,optionEnd);
		}else if(AlterKeyWord.isSetting(option.toLowerCase())){
			// A setting option takes the one following token as its value, passed to checkInteger
			// with the upper-cased option and stored under settings.
			int refreshBegin=getBegin(optionEnd,sqlChars);
			int refreshEnd=getEnd(refreshBegin,sqlChars);
			GrammarCheck.checkTableRefreshGrammar(refreshBegin, refreshEnd, sql);
			String refresh_value=sql.substring(refreshBegin, refreshEnd);
			GrammarCheck.checkInteger(option.toUpperCase(), refresh_value);
			alterTableMap.put("settings", refresh_value);
			
		}else{
		
			optionNameBegin=getBegin(optionEnd,sqlChars);
			optionNameEnd=getEnd(optionNameBegin,sqlChars);
			optionName=sql.substring(optionNameBegin,optionNameEnd);
			alterTableMap.put("optionName", optionName.toLowerCase());
			GrammarCheck.checkAlterKeyWord(optionName,"optionName");
			//case1.add column子字段名 字段类型
			
			if(option.toLowerCase().equals("add")){
			    // For add column or add child_field, the next two tokens are the column name and
			    // type, and everything after the type is kept as raw properties text.
			    if(optionName.toLowerCase().equals("column")||optionName.toLowerCase().equals("child_field")){
			    	columnNameBegin=getBegin(optionNameEnd,sqlChars);
					columnNameEnd=getEnd(columnNameBegin,sqlChars);
					columnName=sql.substring(columnNameBegin,columnNameEnd);
					GrammarCheck.checkColumnKeyWord(columnName);
					alterTableMap.put("columnName", columnName);
					typeBegin=getBegin(columnNameEnd,sqlChars);
					typeEnd=getEnd(typeBegin,sqlChars);
					columnType=sql.substring(typeBegin,typeEnd);
					GrammarCheck.checkTypeValue(columnName, columnType);
					alterTableMap.put("columnType", columnType);
					// With the type as the last token, properties is empty. Otherwise it starts
					// one past the type's end, so alter table t add column c string index yes
					// gives index yes.
					if(typeEnd>=sql.length()){
						properties="";
					}else{
						properties=sql.substring(typeEnd+1,sql.length());
					}
					alterTableMap.put("properties", properties.trim());
			    }else if(optionName.toLowerCase().equals("partition")){
					
					// add partition reads one token, and checkPartitionAfter gets the text
					// position right after it.
					partitionBegin=getBegin(optionNameEnd,sqlChars);
					partitionEnd=getEnd(partitionBegin,sqlChars);
					partition=sql.substring(partitionBegin,partitionEnd);
					alterTableMap.put("partition", partition);
					GrammarCheck.checkPartitionAfter(sql,partitionEnd);
			    }
			}else if(option.toLowerCase().equals("drop")){
				
					// drop reads the token after the option name as the partition, whatever that
					// option name was.
					partitionBegin=getBegin(optionNameEnd,sqlChars);
				    partitionEnd=getEnd(partitionBegin,sqlChars);
				    partition=sql.substring(partitionBegin,partitionEnd);
					alterTableMap.put("partition", partition);
					GrammarCheck.checkPartitionAfter(sql,partitionEnd);
				
			}	
		}
			
		
		
	    return alterTableMap;
	}
	
	/**
	 * 
	 * 把正确的AlterColumnSpecString解析到List<String> specList里
	 * @param alterColumnSpecString
	 * @param specList
	 */
	public static void parserAlterColumnSpecString(String alterColumnSpecString,List<String> specList) {
		// Cuts the text into tokens recursively, one token per call, appending to specList in
		// order, and stops on an empty remainder.
		if (alterColumnSpecString == null || "".equals(alterColumnSpecString)) return;
		// A token starting with a quote runs to the next quote and keeps both quotes, so spaces
		// inside stay in one token. With no closing quote, an exception is thrown.
		if(alterColumnSpecString.startsWith("'")){
			if (alterColumnSpecString.length() < 1) {
	            throw new NorreNiaGrammarParseException("the column's attribute format error");
	        }
			int end = alterColumnSpecString.indexOf("'",1);
			if (end < 0) {
	            throw new NorreNiaGrammarParseException("the column's attribute format error");
	        }
			specList.add(alterColumnSpecString.substring(0, end+1));	
			parserAlterColumnSpecString(alterColumnSpecString.substring(end+1).trim(),specList);
		}else{
			
			int end = 0;
			
			// An unquoted token ends at the first space, or earlier at a quote before that space,
			// so store'yes' x gives store, 'yes', x. With no space, the whole rest is one token,
			// quotes included. Only a space character ends a token.
			int endForWhiteSpace = alterColumnSpecString.indexOf(" ");
			int endForQuotes = alterColumnSpecString.indexOf("'");
			if (endForQuotes>0&&endForQuotes<endForWhiteSpace) {
				end=endForQuotes;
			}else{
				end=endForWhiteSpace;
			}
			if (end<0) {
				end=alterColumnSpecString.length();
			}
			specList.add(alterColumnSpecString.substring(0, end).trim());
			parserAlterColumnSpecString(alterColumnSpecString.substring(end).trim(),specList);
		}
	}
	
	/**
	 * create 和 alter 都调用本方法
	 * @param partitions
	 * @param partitionList
	 * @param tableDimension
	 * @param type
	 */
	public static void getPartitionList(String partitions,List<String> partitionList,TableDimension tableDimension,String type){
	
		// For partitions, a non-blank partition must already be on tableDimension. In the set
		// clauses, partition therefore has to come before partitions, since
		// parserTableConfigString resets partition to empty and applies entries in order.
		if (type.equals("partitions")&&(tableDimension==null||tableDimension.getPartition()==null||"".equals(tableDimension.getPartition().trim()))) {
			GrammarCheck.throwPartitionNotExist();
		}
		if (partitions!=null) {
			String[] options = partitions.split("=");
			GrammarCheck.checkDetailSize(options, 2, 2,"'='"+" in"+type+"  "+NorreNiaErrorCode.SIZE_ERROR.getMessage());
			
			options[0] =options[0].trim();
			options[1] =options[1].trim();
			
			// The names are read between the first [ and the last ]. In [p1, p2], begin is 1 and
			// end is 7, giving p1 and p2 after splitting on commas and trimming.
			int begin = options[1].indexOf("[")+1;
			int end = options[1].lastIndexOf("]");
			if ((begin < 0) || (end <= 0) || (begin >= end)) {
				throw new NorreNiaGrammarParseException(NorreNiaErrorCode.PARTITION_FORMAT_ERROR.getMessage());
			}
			GrammarCheck.checkPartitionString(options[1]);
			String[] partitionNames = options[1].substring(begin, end).split(",");
			for(String partition:partitionNames){
				partition=partition.trim();
				// Each trimmed name goes to checkTableName before being appended to the caller's
				// list.
				GrammarCheck.checkTableName(partition);
				partitionList.add(partition);
			} 
			
		
		}
		
		
	}
	
	
	
	/**
	 * 获取分割create sql的分割点
	 * @param sql
	 * @return
	 */
	public static int getSqlSplit(String sql){
		// While the last ')' stands inside an open '[', the search retries on the text before that
		// ')'. This skips parentheses inside bracketed settings. It returns -1 when there is no ')'.
		int split=sql.lastIndexOf(")");
		int markBegin=sql.lastIndexOf("[", split);
		// In create table t (a string) set x=[f(1)], the last ) closes f(1) and an unclosed [
		// precedes it, so the search repeats on the text before it and returns the ) after string.
		if(markBegin>0&&markBegin>sql.lastIndexOf("]", split)){
		   return getSqlSplit(sql.substring(0, split));	
		}else{
		    return split;
		}	

	}
	/**
	 * 是支持配置多个 
	 * @param sql
	 * @return
	 */
	public static String []  getTableConfigs(String sql) {
		// set is searched case-sensitively, even inside a longer word. Finding it at index 0 also
		// returns null.
		if (sql == null || "".equals(sql.trim())) return null;
		int setFirst=sql.indexOf("set");
		if(setFirst<=0){
			return null;
		}
		// For ) set shard=3 set replication=1, the rest after the first set splits at each whole
		// word set followed by a space, giving shard=3 with surrounding spaces and replication=1.
		sql=sql.substring(setFirst+3, sql.length());
		String[] tableConfigs = sql.split("\\bset \\b");
		for(String tableConfig:tableConfigs){
			System.out.println(tableConfig);
		}
		return tableConfigs;
	}
	
	/**
	 * 解析出 partitions、child_fields 以及 replication、shard、uniqueKey、partition、refresh_interval 等表配置
	 * @param tableConfigString
	 * @param tableDimension
	 * @param partitionList
	 */
	public static void parserTableConfigString(String tableConfigString,TableDimension tableDimension,List<String> partitionList) {
		
	
		
		
		// Defaults are written before the null check, so a statement without set clauses still
		// gets an empty uniqueKey and partition, 5 shards, 0 replicas and refresh_interval 1.
		String[] tableConfigs =  getTableConfigs(tableConfigString);
	     //默认为""
		tableDimension.setUniqueKey("");
		tableDimension.setPartition("");
		 //默认为5
		tableDimension.setShardNumber(5);
		 //默认为0
		tableDimension.setReplicationNumber(0);
		tableDimension.setRefresh_interval(1);
		if (tableConfigs == null) return;
		
		GrammarCheck.checkDetailSize(tableConfigs, 7,0," the key word [set] size error");
		
		
	
		// configs collects the names handled so far and is passed to checkTableConfigTimes before
		// each name is added.
		List<String> configs=new ArrayList<String>();
		for (String tableConfig : tableConfigs) {
			String[] details = tableConfig.split("=");
			// partitions and child_fields pass the whole entry, name included, to
			// getPartitionList, which splits on '=' itself. child_fields fill the dimension's
			// child list and then a set copy of it.
			if(details[0].trim().equals("partitions")){
				
				GrammarCheck.checkTableConfigTimes(configs, details[0].trim());
				getPartitionList(tableConfig, partitionList,tableDimension,"partitions");
				configs.add(details[0].trim());
			} else if (details[0].trim().equals("child_fields")) {
				GrammarCheck.checkTableConfigTimes(configs, details[0].trim());
				getPartitionList(tableConfig, tableDimension.getChildFieldList(),tableDimension,"child_fields");
				if (tableDimension.hasChildFields()) {
					Set<String> childSet = new HashSet<String>();
					for (String childName:tableDimension.getChildFieldList()) {
						childSet.add(childName);
					}
					tableDimension.setChildFieldSet(childSet);
				}
				configs.add(details[0].trim());
			}else{
				// Other entries must be exactly name=value. checkTableConfigValue sees
				// tableDimension as left by earlier entries, before the switch applies this one.
				GrammarCheck.checkDetailSize(details,2,2,NorreNiaErrorCode.TABLE_CONFIG_FORMAT_ERROR.getMessage());
				
				details[0] =details[0].trim();
				details[1] =details[1].trim();
				GrammarCheck.checkTableConfig(details[0]);
				GrammarCheck.checkTableConfigValue(details[0], details[1],tableDimension);
				GrammarCheck.checkTableConfigTimes(configs, details[0]);
				configs.add(details[0]);
				switch (TableConfig.getTableConfig(details[0])) {
				case replication:
                 tableDimension.setReplicationNumber(Integer.parseInt(details[1]));
					break;
				case shard:
					   tableDimension.setShardNumber((Integer.parseInt(details[1])));
					break;
				case uniqueKey:
					    tableDimension.setUniqueKey(details[1]);
					break;
				case partition:
					    tableDimension.setPartition(details[1]);
					break;
				case refresh_interval:
					tableDimension.setRefresh_interval(Integer.parseInt(details[1]));
				default:
					break;
				}
			}
			
		}
		

	}
	
	/**
	 * 用正则把sql中匹配oldChar的内容替换为changeStr
	 * @param sql
	 * @param oldChar
	 * @param changeStr
	 * @return
	 */
	public static String changeKeyWord(String sql,String oldChar,String changeStr){
		// Null passes through. oldChar is a regular expression and changeStr a replacement, so a
		// dollar sign or backslash in changeStr is treated specially by replaceAll.
		if(sql==null){
		   return null;	
		}else{
		   return sql.replaceAll(oldChar, changeStr);
		}		
	}
	/**
	 * 获得某个属性开始的字母位置 
	 * @return
	 */
	public static int getBegin(int charBegin,char []sqlChars){
		// Returns the first non-whitespace index at or after charBegin, or the array length if
		// none.
		for(int i=charBegin;i<sqlChars.length;i++){
			if(!Character.isWhitespace(sqlChars[i])){
				return i;
			}
		}
		return sqlChars.length;
	}
	/**
	 * 获得某个属性结束的位置（下一个空白字符）
	 * @return
	 */
	public static int getEnd(int charBegin,char []sqlChars){
		// Called on a getBegin result, it returns one past the token's last character, so
		// substring from begin to end is the token.
		for(int i=charBegin;i<sqlChars.length;i++){
			if(Character.isWhitespace(sqlChars[i])){
				return i;
			}
		}
		return sqlChars.length;
	}

}
