/*
 * Runs SQL-style commands against Elasticsearch indices that act as tables. ALTER text goes to
 * alter. CREATE TABLE text is split into a column part, parsed with JSqlParser, and a trailing
 * configuration string. All other text is parsed and sent to drop or to a query over table
 * metadata. Each handler gets its own client from ESHelper with NorreNiaConfig.ipList and closes
 * it in a finally block, and drop calls parser again to read table state from TABLE_INFO. The
 * project's own exceptions pass through unchanged; any other exception becomes a NorreNiaException
 * that keeps only the message.
 */
package org.norrenia.ddl.paser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.TokenMgrError;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;

import org.norrenia.common.ESHelper;
import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.datasource.build.TableDimension;
import org.norrenia.datasource.util.MappingUtil;
import org.norrenia.datasource.util.StringUtil;
import org.norrenia.ddl.model.AlterKeyWord;
import org.norrenia.ddl.model.Table;
import org.norrenia.ddl.model.TableInfoResultSet;
import org.norrenia.ddl.model.TableName;
import org.norrenia.ddl.util.FieldMapUtil;
import org.norrenia.ddl.util.GrammarCheck;
import org.norrenia.ddl.util.ParserUtil;
import org.norrenia.ddl.util.TableInfoUtil;
import org.norrenia.ddl.util.TableUtil;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.norrenia.exception.NorreNiaIllegalArgumentException;
import org.norrenia.grammar.cache.SqlCache;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.client.Client;

/**
 *
 * 这个类写了对不同sql语句的不同处理
 *
 */
public class DDLParser {

    /**
     * Tests ALTER before CREATE TABLE and only parses the rest with JSqlParser, so the return
     * value may be a Boolean or a TableInfoResultSet.
     */
    public  Object parser(String sql) {
        if (StringUtil.isAlter(sql)) {
            // Only the ALTER path flattens newlines here, so ParserUtil.getAlterTableInfo receives
            // the whole statement as a single line.
            return alter(sql.replace("\n", " "));
        } else if (StringUtil.isCreateTable(sql)) {// /// 创建表
            int split = ParserUtil.getSqlSplit(sql);
            // A split of zero or less means no boundary was found between the column list and the
            // configuration; the return false only runs if the check returns instead of throwing.
            if(split <=0){
                GrammarCheck.throwCreateTableFormatError();
                return false;
            }
            // Everything from split onward belongs to the configuration part, so a ')' is appended
            // to close the column list again before JSqlParser sees it.
            String sqlForTable = sql.substring(0, split) + ")";
            // The \b anchors match only the whole word, so a column named index is quoted but
            // index_id or reindex stays unchanged, because underscore and letters count as word
            // characters.
            sqlForTable = ParserUtil.changeKeyWord(sqlForTable, "\\bindex\\b", "'[index]'");
            //增加这些的原因是 有人会这样建表 create table (index int)
            String sqlForConfig = sql.substring(split, sql.length()).replace("\n", " ");
            // The configuration string is checked before the table part is parsed, so a malformed
            // tail fails early without a JSqlParser call.
            GrammarCheck.checkTableConfigStringBegin(sqlForConfig);
            Statement statement = null;
            CCJSqlParser parser = new CCJSqlParser(new StringReader(sqlForTable));
            // TokenMgrError extends Error, not Exception, so it needs its own catch to become an
            // NorreNiaException.
            try {
                statement = parser.Statement();
            } catch (ParseException e) {
                // A ParseException maps to the grammar-specific exception, while a token-level
                // error maps to the general NorreNiaException.
                throw new NorreNiaGrammarParseException("SQL syntax error");
            } catch (TokenMgrError tm) {
                throw new NorreNiaException("SQL syntax error");
            }
            // The configuration text travels separately because JSqlParser never saw it;
            // createTable combines both parts.
            return createTable((CreateTable) statement, sqlForConfig);
        } else {// /// 以下是一些非创建表处理
            Statement statement = null;
            CCJSqlParser parser = new CCJSqlParser(new StringReader(sql));
            try {
                statement = parser.Statement();
            } catch (ParseException e) {
                throw new NorreNiaGrammarParseException("SQL syntax error");
            } catch (TokenMgrError tm) {
                throw new NorreNiaException("SQL syntax error");
            }
            if (statement instanceof Drop) {// /// 删除表且返回
                return drop((Drop) statement);
            }else if (statement instanceof Select) {// /// 查询表且返回
                Select select = (Select) statement;
                // The select body is cast to PlainSelect before selectTableInfo reads its FROM
                // item and select list.
                PlainSelect plainSelect = (PlainSelect) select.getSelectBody();
                return selectTableInfo(plainSelect);

           }

            // Statements that parse but are neither Drop nor Select, such as an INSERT, come back
            // as false.
            return false;
        }

    }

    /**
     * Reloads table metadata and clears the SQL cache before resolving names, so the index lookups
     * and existence checks see the current set of indices.
     */
    public boolean drop(Drop drop) {
        TableUtil.reload();
        SqlCache.clearCache();
        String table_name = drop.getName();
        Client client = ESHelper.getClient(NorreNiaConfig.ipList);
        try {
            // Lists every index that belongs to the name; a partitioned table yields one entry per
            // partition.
            List<String> DBNames = TableInfoUtil.getAllPartitionNames(client,table_name);
            String[] DBNameSq = null;
            // A name that refers to a partition is split by parserSelTableName, and element 0 is
            // used as the parent table for the existence check.
            if(TableInfoUtil.containPartition(table_name)){
                DBNameSq = TableInfoUtil.parserSelTableName(table_name);
                GrammarCheck.checkSelTableName(table_name);
                GrammarCheck.checkDBIsExist(table_name,DBNameSq[0]);
            }else{
                // A plain name with no matching index is rejected before any delete request is
                // built.
                if(DBNames.size() ==0){
                    GrammarCheck.throwTableNotExist(table_name);
                }
                if(DBNames.size() == 1 && DBNames.get(0).equals(table_name)){
                    GrammarCheck.checkDBIsExist(table_name,table_name);
                }
            }
            // More than one index means a partitioned table. The base name is removed from the
            // list, so only the remaining names are deleted in one request.
            if(DBNames.size()>1){
                for(String s:DBNames){
                    System.out.println(s);
                }
                DBNames.remove(table_name);
                // This recursive call runs through parser and selectTableInfo, which opens and
                // closes its own client, and returns table metadata from TABLE_INFO.
                TableInfoResultSet trs = (TableInfoResultSet) parser("select "+table_name+" from TABLE_INFO");
                String tableNames = null;
                if(trs != null){
                    while (trs.hasNext()){
                        Table table = trs.next();
                        // If the table or any of its partitions is in state CLOSE, the drop is
                        // refused before anything is deleted.
                        if("CLOSE".equals(table.getState())){
                            throw new NorreNiaException("["+table_name+"] closed");
                        }
                        List<String> partitions = table.getPartitions();
                        if(partitions != null && partitions.size()>0){
                            // Turns the partition list into a select list: for example, [a_p1,
                            // a_p2] prints as "[a_p1, a_p2]" and becomes "a_p1, a_p2", so the
                            // query reads "select a_p1, a_p2 from TABLE_INFO".
                            tableNames = partitions.toString().replace("[","").replace("]","");
                            TableInfoResultSet trsTemp = (TableInfoResultSet) parser("select "+tableNames+" from TABLE_INFO");
                            if(trsTemp != null){
                                while (trsTemp.hasNext()){
                                    Table tableTemp = trsTemp.next();
                                    if("CLOSE".equals(tableTemp.getState())){
                                        throw new NorreNiaException("["+table_name+"] closed");
                                    }
                                }
                            }
                        }
                    }
                }

                // All remaining partition indices go in a single delete request; success reloads
                // metadata so TableUtil no longer lists them.
                DeleteIndexResponse dir = client.admin().indices().prepareDelete(DBNames.toArray(new String[DBNames.size()])).execute().actionGet();
                if (dir != null && dir.isAcknowledged()) {// /// 删除成功
                    TableUtil.reload();
                    return true;
                } else {
                    return false;
                }
            }else{
                // /// 删除单个索引 或者 特殊删除某一个分区
                DeleteIndexResponse dir = client.admin().indices().prepareDelete(table_name).execute().actionGet();
                if (dir != null && dir.isAcknowledged()) {// /// 删除成功
                    TableUtil.reload();
                    return true;
                } else {
                    return false;
                }
            }
        } catch (NorreNiaIllegalArgumentException aae) {
            throw  aae;
        } catch (NorreNiaGrammarParseException age){
            throw age;
        } catch (NorreNiaException ae){
            throw ae;
        } catch(Exception e){
            throw new NorreNiaException(e.getMessage());
        }
        finally {
            // Runs on every return and throw, so the client opened at the start of the method is
            // closed even when a check fails.
            client.close();
        }
    }

    /**
     * @param createTable
     *            create分析信息 封装的类
     * @param tableConfigString
     *            配置信息json的字符串
     * @return true or false 创建数据库是否成功
     *
     */
    public boolean createTable(CreateTable createTable, String tableConfigString) {
        // Filled in by ParserUtil.parserCreateTable and then validated step by step before any
        // index is created.
        TableDimension dimension = new TableDimension();
        String DBName = createTable.getTable().getName();
        Client client = ESHelper.getClient(NorreNiaConfig.ipList);
        List<String> failedList = null;
        try {
            // A name in partition form is refused here; any other name goes to checkDBExist with
            // the same value as both arguments.
            if(TableInfoUtil.containPartition(DBName)) {//check DBName
                GrammarCheck.throwCannotCreatePartition();
            }else {
            	GrammarCheck.checkDBExist(DBName,DBName);
            }
            List<String> partitionList = new ArrayList<String>();
            // Fills dimension and collects the declared partitions from both the parsed columns
            // and the configuration text.
            ParserUtil.parserCreateTable(dimension, createTable, partitionList, tableConfigString);
            // The checks run in order: unique-key defaults, the partition column against the
            // partition list, unique key against partition, child columns, each child field
            // against the column list, and finally child fields against the partition or unique
            // key.
            GrammarCheck.checkUniqueKeyDefault(dimension);
            GrammarCheck.checkPartitionAndPartitions(dimension, partitionList);
            GrammarCheck.checkUniqueAndPartition(dimension.getPartition(), dimension.getUniqueKey());
            GrammarCheck.checkIsAllChildColumns(dimension);
            if (dimension.getChildFieldList() != null) {
                for (String childField : dimension.getChildFieldList()) {
                    GrammarCheck.checkIsInColumn("child_fields", childField, dimension);
                }
            }
            GrammarCheck.checkChildAndPartitionOrUniqueKey(dimension);
            // An empty partition list creates one index named after the table; otherwise
            // createDatabases creates one index per partition.
            if (partitionList != null && partitionList.size() == 0) {
                // /// no partition
                if (MappingUtil.createDatabase(client, DBName, DBName, dimension)) {// /// 创建成功没有分区
                    System.out.println("表" + DBName + "创建成功！");
                    TableUtil.reload(); //reset tableDimensionMap
                    return true;
                } else {
                    return false;
                }
            } else {
                if (MappingUtil.createDatabases(client, partitionList, DBName, dimension, failedList)) {// /// 创建成功有分区
                    for (String partition : partitionList) {
                        // The log prints each partition as table_partition, for example orders_p1
                        // for table orders and partition p1.
                        System.out.println("表" + DBName+"_"+partition + "创建成功！");
                    }
                    TableUtil.reload();//reset
                    return true;
                } else {
                    return false;
                }
            }
        } catch (NorreNiaIllegalArgumentException aae) {
            throw  aae;
        } catch (NorreNiaGrammarParseException age){
            throw age;
        } catch (NorreNiaException ae){
            throw ae;
        } catch(Exception e){
            throw new NorreNiaException(e.getMessage());
        }
        finally {
            client.close();
        }

    }


    /**
     * 分析alter文本
     */
    public boolean alter(String sql) {
        // Reloads and clears the cache before the grammar check, so the partition lookup and the
        // TableUtil map calls below work on fresh metadata.
        TableUtil.reload();
        SqlCache.clearCache();
        //check alter sql grammar
        GrammarCheck.checkAlterGrammar(sql);

        List<TableDimension> tableDimensionList = null;
        Map<String, String> alterTableInfoMap = null;
        String tableName = null;
        String option = null;
        String optionName = null;
        String partition = null;
        String properties = null;
        String columnName = null;
        String columnType = null;
        Map<String, String> fieldMap = null;
        Client client = ESHelper.getClient(NorreNiaConfig.ipList);
        try {
            // Copies the default field settings into a new map, so the put calls below change only
            // this statement's column definition.
            fieldMap = new HashMap<String, String>(FieldMapUtil.getDefaultMap());
            //get alter info
            alterTableInfoMap = ParserUtil.getAlterTableInfo(sql);
            tableName = alterTableInfoMap.get("tableName");
            // One TableDimension per partition index; a null or empty list means the table does
            // not exist.
            tableDimensionList = TableInfoUtil.getAllPartition(client, tableName);
            if (tableDimensionList == null || tableDimensionList.size() == 0) {
                GrammarCheck.throwTableNotExist(tableName);
            }
            option = alterTableInfoMap.get("option");
            optionName = alterTableInfoMap.get("optionName");
            System.out.println("tableInfoMap:" + alterTableInfoMap);
            // /// 开始ADD流程
            if (option.toLowerCase().equals("add")) {
                GrammarCheck.checkAlterTableName(tableName);
                if (optionName.equals("column") || optionName.equals("child_field")) {
                    // /// 添加列
                    columnName = alterTableInfoMap.get("columnName");
                    columnType = alterTableInfoMap.get("columnType");
                    properties = alterTableInfoMap.get("properties");
                    //get fieldMap from properties
                    if (properties != null && !"".equals(properties)) {
                        // Column properties from the statement override the defaults in fieldMap
                        // for this column.
                        ParserUtil.getFieldMapForAlter(fieldMap, properties, columnName);
                    }
                    // A default value is checked against the declared column type only when one
                    // was given.
                    if (fieldMap.get("default") != null) {// /// 判断默认值类型是否正确
                        GrammarCheck.checkDefaultType(columnName, columnType, fieldMap.get("default"));
                    }
                    // /// 添加第一列的的name type
                    fieldMap.put("name", columnName);
                    fieldMap.put("type", columnType);

                    // Every partition is checked before any of them takes the new mapping.
                    for (TableDimension tableDimension : tableDimensionList) {
                        if (tableDimension.getFieldMap().keySet().contains(columnName)) {
                            GrammarCheck.throwAddColumnExist(columnName);
                        }
                    }
                    // /// 对每个分区修改mapping
                    for (TableDimension tableDimension : tableDimensionList) {
                        // The temporary dimension carries only the new column, so changeMapping
                        // receives just the addition for this partition's index.
                        TableDimension tableDimensionTemp = new TableDimension();
                        tableDimensionTemp.setDbName(tableDimension.getDbName());
                        Map<String, Map<String, String>> fieldMaps = new HashMap<String, Map<String, String>>();
                        // All partitions share the same fieldMap object, so each one gets an
                        // identical column definition.
                        fieldMaps.put(columnName, fieldMap);
                        tableDimensionTemp.setFieldMap(fieldMaps);

                        // /// 分别添加列或者子域列
                        if (optionName.equals("child_field")) {
                            System.out.println("开始添加子域列:" + columnName);
                            tableDimensionTemp.getChildFieldList().add(columnName);
                        } else {
                            System.out.println("开始添加列：" + columnName);
                        }

                        try {
                            if (MappingUtil.changeMapping(client, tableDimensionTemp.getDbName(), tableName,
                                    tableDimensionTemp) == false) {
                                // Stops at the first partition whose mapping change fails;
                                // partitions already updated keep the new column.
                                return false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new NorreNiaException(e.getMessage());
                        }
                    }
                    TableUtil.reload();
                    return true;

                } else {// /// 添加分区
                    partition = alterTableInfoMap.get("partition");
                    // A partition index is named table_partition; for example, table logs and
                    // partition p1 give logs_p1.
                    String partitionName = tableName + "_" + partition;
                    // Partitions can only be added when the first partition's dimension declares a
                    // partition column.
                    if ((tableDimensionList.get(0).getPartition()) == null || "".equals((tableDimensionList.get(0).getPartition().trim()))) {
                        GrammarCheck.throwPartitionNotExist();
                    }
                    GrammarCheck.checkDBExist(partitionName,tableName);
                    System.out.println("开始添加分区：" + partitionName);
                    TableInfoUtil.checkTableDimensionFromEs(tableDimensionList.get(0));

                    // The first existing partition's dimension serves as the template for the new
                    // partition index.
                    if (MappingUtil.createDatabase(client, partitionName, tableName, tableDimensionList.get(0))) {// /// 添加分区成功
                        TableUtil.reload();
                        return true;
                    } else {
                        return false;
                    }
                }
            } else if (option.toLowerCase().equals("drop")) {// /// 开始drop流程
                GrammarCheck.checkAlterTableName(tableName);
                partition = alterTableInfoMap.get("partition");
                String partitionName = tableName + "_"
                        + partition;
                // The same partition-column check as the add path guards partition removal.
                if ((tableDimensionList.get(0).getPartition()) == null || "".equals((tableDimensionList.get(0).getPartition().trim()))) {
                    GrammarCheck.throwPartitionNotExist();
                }
                GrammarCheck.checkDBIsExist(partitionName, tableName);
                    System.out.println("开始删除分区：" + partitionName);
                TableInfoUtil.checkTableDimensionFromEs(tableDimensionList.get(0));
                // Deletes only the named partition index; the other partitions of the table
                // remain.
                DeleteIndexResponse dir = client.admin().indices().prepareDelete(partitionName).execute().actionGet();
                if (dir != null && dir.isAcknowledged()) {// /// 删除成功
                    TableUtil.reload();
                    return true;
                } else {
                    return false;
                }
            } else if (option.toLowerCase().equals("online")) {// /// open表
                // ONLINE and OFFLINE both call lineTable with the table's cached dimension and
                // differ only in the final argument.
                return MappingUtil.lineTable(client, new String[]{tableName},
                        TableUtil.getTableDimensionMap().get(tableName),2);
            } else if (option.toLowerCase().equals("offline")) {// /// close表
                return MappingUtil.lineTable(client, new String[]{tableName},
                        TableUtil.getTableDimensionMap().get(tableName),1);

            } else if(AlterKeyWord.isSetting(option.toLowerCase())){
                //alter table2 set settingName settingValue
                GrammarCheck.checkRefreshPartition(TableUtil.getTableDimensionMap().get(tableName));
                // Takes the type name and partition flag from the dimension map that was reloaded
                // at the start of the method.
                return (MappingUtil.updateSetting(client, TableUtil.getTableDimensionMap().get(tableName).getTypeName(), alterTableInfoMap.get("settings"), option,TableUtil.getTableDimensionMap().get(tableName).hasPartition()));
            }else{
                // Any other option is rejected as unsupported alter syntax.
                throw new NorreNiaGrammarParseException("no exist this alter sql");
            }
        } catch (NorreNiaIllegalArgumentException aae) {
            throw  aae;
        } catch (NorreNiaGrammarParseException age){
            throw age;
        } catch (NorreNiaException ae){
            throw ae;
        } catch(Exception e){
            throw new NorreNiaException(e.getMessage());
        }
        finally {
            client.close();
        }

    }
    /**
     * @param select
     *            查询SQL
     * @return TableInfoResultSet 从table_info表中取数据组成自己的resultSet集合类
     *
     */
    public TableInfoResultSet selectTableInfo(PlainSelect select) {
        // Reloads metadata so names resolve against the current set of indices before the result
        // set is built.
        TableUtil.reload();
        // /// 查询表
        String tableName = select.getFromItem().toString();// TABLE_INFO
        List selItems = select.getSelectItems();
        Object objItem = null;
        SelectExpressionItem selItem = null;
        List<TableName> tableNameList = null;

        TableInfoResultSet tableInfoResultSet = null;
        GrammarCheck.checkSelTable(select);
        Client client = ESHelper.getClient(NorreNiaConfig.ipList);
        try {

            tableNameList = new ArrayList<TableName>();
            for (Object objItem_ : selItems) {
                objItem = objItem_;
                TableName tName = null;
                // A * anywhere in the select list returns every table at once, and the other items
                // are ignored.
                if (objItem instanceof AllColumns) {// /// 取所有表
                    return (TableInfoUtil.getResultSet(client));
                }
                selItem = (SelectExpressionItem) objItem;
                String[] dbNameSq = null;
                // Each select item is read as a column, but its name is treated as a table or
                // partition name, for example "select orders from TABLE_INFO".
                String table_name = ((Column) selItem.getExpression()).getColumnName(); //dbName
                // A partition name is paired with its parent table from parserSelTableName element
                // 0; a plain name is paired with itself.
                if (TableInfoUtil.containPartition(table_name)) {// /// 属于分区表且不是取所有
                    GrammarCheck.checkSelTableName(table_name);
                    dbNameSq = TableInfoUtil.parserSelTableName(table_name);
                    tName = new TableName(table_name,dbNameSq[0]);
                    tableNameList.add(tName);
                } else {
                    tName = new TableName(table_name,table_name);
                    tableNameList.add(tName);
                }
            }
            // Looks up all collected names in one call and returns them together as one result
            // set.
            tableInfoResultSet = TableInfoUtil.getResultSet(client,tableNameList);
            return tableInfoResultSet;
        } catch (NorreNiaIllegalArgumentException aie) {
            throw  aie;
        } catch (NorreNiaGrammarParseException age){
            throw age;
        } catch (NorreNiaException ae){
            throw ae;
        } catch(Exception e){
            throw new NorreNiaException(e.getMessage());
        }
        finally {
            client.close();
        }
    }


}
