/*
 * Holds the state of one SQL query while it is turned into an Elasticsearch search, and then runs
 * that search. Parsers fill in the parsed statement, column maps, ordered column lists, where
 * query builders, aggregation body, table model and row range. executeSql then reads that state
 * and builds the index and type names, the included source fields, the sort scripts and the
 * paging. It picks a client, calls ESHelper.search, and stores the response in searchResponse.
 * tableModel, sqlExamine and searchType must be set before executeSql runs, because it reads them
 * without null checks.
 */
package org.norrenia.grammar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.sf.jsqlparser.statement.select.Select;

import org.norrenia.common.ESHelper;
import org.norrenia.common.config.StringUtils;
import org.norrenia.common.pools.NorreNiaClientPool;
import org.norrenia.grammar.examine.SqlExamine;
import org.norrenia.grammar.model.Column;
import org.norrenia.grammar.model.Dimension;
import org.norrenia.grammar.model.HavingModel;
import org.norrenia.grammar.model.LevelDimFilter;
import org.norrenia.grammar.model.Measure;
import org.norrenia.grammar.model.MeasureType;
import org.norrenia.grammar.model.OrderByScript;
import org.norrenia.grammar.model.SearchType;
import org.norrenia.grammar.model.TableModel;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * SQL执行上下文
 * 
 */
public class GrammarContext {

    /**
     * Leaves sqlText null, so setSqlText must be called before the context is given to
     * SqlCache.putGrammarContext, which hashes getSqlText.
     */
    public GrammarContext() {

    }

    public GrammarContext(String sqlText) {
        this.sqlText = sqlText;
    }

    // original SQL
    private String sqlText = null;

    // replaced childtable query sql
    private String fullText = null;

    private Select select = null;

    /**
     * Used by executeSql to validate the row range and to map dimension names to nested field
     * scripts, so it must be set before that call.
     */
    private SqlExamine sqlExamine = null;

    // cached all Column,such as all columns that in where clause, select items
    // and order...
    private HashMap<String, Column> columnMap = new LinkedHashMap<String, Column>();

    // cached all Column in select items and having clause that used alias name
    private HashMap<String, Column> aliasColumnMap = new LinkedHashMap<String, Column>();

    // select items order list
    private List<Column> selColumnOrderList = new ArrayList<Column>();

    // dimension clolumn order list that in groupby clause
    private List<Dimension> aggDimColumnOrderList = new ArrayList<Dimension>();

    // measure clolumn order list that in agg select items and having clause,
    // include sub measures
    private List<Measure> aggMeaColumnOrderList = new ArrayList<Measure>();

    // it also as the order of groupby clause than includes
    // dimensions,measures,operater and function,but only one of: dimension or
    // measure or operate nodes. that used for agg query, don't used for drill
    // query
    private List<Column> orderByColumnList = new ArrayList<Column>();

    // cached dimension filter,it likes:level1Name='USA' group by level2Name
    private LevelDimFilter levelDimFilter = new LevelDimFilter();

    // search result
    private SearchResponse searchResponse = null;

    /**
     * Chooses how executeSql pages and whether it limits source fields. Only DRILL and AGG set
     * paging; any other value, including null, leaves both paging values at -1.
     */
    private SearchType searchType = null;

    private int columnShowIndex = 1;

    private HavingModel having = null;

    private QueryBuilder whereQueryBuilder = null;

    /**
     * When set, executeSql wraps this in a nested query on child_fields and ANDs it with
     * whereQueryBuilder instead of sending whereQueryBuilder alone.
     */
    private QueryBuilder whereChildQueryBuilder = null;
    
    private QueryBuilder timeFilterBuilder = null;
    
    private QueryBuilder childTimeFilterBuilder = null;

    /**
     * Passed unchanged to ESHelper.search as the aggregation part of the request.
     */
    private XContentBuilder aggQueryBuilder = null;

    /**
     * Supplies the table type, partitions and db names that executeSql turns into index and type
     * names, so it must not be null there.
     */
    private TableModel tableModel = null;
    /**
     * Overwritten by every executeSql call, so a client set beforehand is replaced.
     */
    private Client client = null;

    /**
     * With the default end of 10000, a drill query pages from 0 with size 10000.
     */
    private int startRowNum = 1;

    private int endRowNum = 10000;

    private boolean drillRow = false;

    private int aggStartRowNum = 1;

    /**
     * Defaults make the aggregation row range open at the top.
     */
    private int aggEndRowNum = Integer.MAX_VALUE;

    private boolean aggRow = false;

    // when set, a client is created for these addresses instead of borrowing one from the pool
    private String[] ipAddrs = null;
    
    private boolean isDistinct = false;

    public String getSqlText() {
        return sqlText;
    }

    public void setSqlText(String sqlText) {
        this.sqlText = sqlText;
    }

    public String getFullText() {
        return fullText;
    }

    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    public Select getSelect() {
        return select;
    }

    public void setSelect(Select select) {
        this.select = select;
    }

    public List<Column> getSelColumnOrderList() {
        return selColumnOrderList;
    }

    public void setSelColumnOrderList(List<Column> selColumnOrderList) {
        this.selColumnOrderList = selColumnOrderList;
    }

    public List<Dimension> getAggDimColumnOrderList() {
        return aggDimColumnOrderList;
    }

    public void setAggDimColumnOrderList(List<Dimension> aggDimColumnOrderList) {
        this.aggDimColumnOrderList = aggDimColumnOrderList;
    }

    public List<Measure> getAggMeaColumnOrderList() {
        return aggMeaColumnOrderList;
    }

    public void setAggMeaColumnOrderList(List<Measure> aggMeaColumnOrderList) {
        this.aggMeaColumnOrderList = aggMeaColumnOrderList;
    }

    public SearchResponse getSearchResponse() {
        return searchResponse;
    }

    public void setSearchResponse(SearchResponse searchResponse) {
        this.searchResponse = searchResponse;
    }

    public LevelDimFilter getLevelDimFilter() {
        return levelDimFilter;
    }

    public void setLevelDimFilter(LevelDimFilter levelDimFilter) {
        this.levelDimFilter = levelDimFilter;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(SearchType searchType) {
        this.searchType = searchType;
    }

    public List<Column> getOrderByColumnList() {
        return orderByColumnList;
    }

    public void setOrderByColumnList(List<Column> orderByColumnList) {
        this.orderByColumnList = orderByColumnList;
    }

    public HavingModel getHavingModel() {
        return having;
    }

    public void setHavingModel(HavingModel having) {
        this.having = having;
    }

    public QueryBuilder getWhereQueryBuilder() {
        return whereQueryBuilder;
    }

    public void setWhereQueryBuilder(QueryBuilder whereQueryBuilder) {
        this.whereQueryBuilder = whereQueryBuilder;
    }

    public QueryBuilder getWhereChildQueryBuilder() {
        return whereChildQueryBuilder;
    }

    public void setWhereChildQueryBuilder(QueryBuilder whereChildQueryBuilder) {
        this.whereChildQueryBuilder = whereChildQueryBuilder;
    }

    public XContentBuilder getAggQueryBuilder() {
        return aggQueryBuilder;
    }

    public void setAggQueryBuilder(XContentBuilder aggQueryBuilder) {
        this.aggQueryBuilder = aggQueryBuilder;
    }

    public String[] getIpAddrs() {
        return ipAddrs;
    }

    public void setIpAddrs(String[] ipAddrs) {
        this.ipAddrs = ipAddrs;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public int getAggStartRowNum() {
        return aggStartRowNum;
    }

    public void setAggStartRowNum(int aggStartRowNum) {
        this.aggStartRowNum = aggStartRowNum;
    }

    public int getAggEndRowNum() {
        return aggEndRowNum;
    }

    public void setAggEndRowNum(int aggEndRowNum) {
        this.aggEndRowNum = aggEndRowNum;
    }

    public int getEndRowNum() {
        return endRowNum;
    }

    public void setEndRowNum(int endRowNum) {
        this.endRowNum = endRowNum;
    }

    public int getColumnShowIndex() {
        return columnShowIndex;
    }

    public void setColumnShowIndex(int columnShowIndex) {
        this.columnShowIndex = columnShowIndex;
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    public void setTableModel(TableModel tableModel) {
        this.tableModel = tableModel;
    }

    public int getStartRowNum() {
        return startRowNum;
    }

    public void setStartRowNum(int startRowNum) {
        this.startRowNum = startRowNum;
    }

    public HashMap<String, Column> getColumnMap() {
        return columnMap;
    }

    public void setColumnMap(HashMap<String, Column> columnMap) {
        this.columnMap = columnMap;
    }

    public HashMap<String, Column> getAliasColumnMap() {
        return aliasColumnMap;
    }

    public void setAliasColumnMap(HashMap<String, Column> aliasColumnMap) {
        this.aliasColumnMap = aliasColumnMap;
    }

    public boolean getIsDistinct() {
        return isDistinct;
    }

    public void setIsDistinct(boolean isDistinct) {
        this.isDistinct = isDistinct;
    }

    public SqlExamine getSqlExamine() {
        return sqlExamine;
    }

    public void setSqlExamine(SqlExamine sqlExamine) {
        this.sqlExamine = sqlExamine;
    }

    public boolean getIsDrillRow() {
        return this.drillRow;
    }

    public void setIsDrillRow(boolean drillRow) {
        this.drillRow = drillRow;
    }

    public boolean getIsAggRow() {
        return this.aggRow;
    }

    public void setIsAggRow(boolean aggRow) {
        this.aggRow = aggRow;
    }
    
    public QueryBuilder getTimeFilterBuilder(){
        return this.timeFilterBuilder;
    }
    
    public void setTimeFilterBuilder(QueryBuilder timeFilterBuilder){
        this.timeFilterBuilder = timeFilterBuilder;
    }
    
    public QueryBuilder getChildTimeFilterBuilder(){
        return this.childTimeFilterBuilder;
    }
    
    public void setChildTimeFilterBuilder(QueryBuilder childTimeFilterBuilder){
        this.childTimeFilterBuilder = childTimeFilterBuilder;
    }

    /**
     * Builds every search argument from the context, then runs a single search whose response is
     * kept in searchResponse.
     */
    public void executeSql() {

        String[] indexNames = null;
        String[] tableNames = null;

        // For ALL tables the table name is the only index, but only when the table info has no
        // partition. Otherwise indexNames stays null and is passed on as null.
        if (tableModel.getTableType() == TableModel.TableType.ALL) {
            indexNames =
                    StringUtils.IsNullOrEmpty(tableModel.getTableInfo().getPartition()) ? new String[] { tableModel
                            .getTableName() } : null;
        }
        else {
            // Other table types search every partition in the model's partition list.
            indexNames = new String[tableModel.getPartitionList().size()];
            tableModel.getPartitionList().toArray(indexNames);
        }

        // The array is sized to the list so toArray fills it in place.
        tableNames = new String[tableModel.getDbNameList().size()];
        tableNames = tableModel.getDbNameList().toArray(tableNames);

        String[] includeFields = null;

        // Source fields are limited only for drill queries that have select items. Aggregation
        // queries pass null here.
        if (this.getSearchType() == SearchType.DRILL && this.getSelColumnOrderList().size() > 0) {

            List<String> tempList = new ArrayList<String>();
            for (Column column : this.getSelColumnOrderList()) {
                if (column.getColumnType() == Column.ColumnType.DIMENSION) {
                    // Several dimension columns can map to the same nested script, so duplicates
                    // are skipped and each script is requested once, in select order.
                    String nestedScript = this.getSqlExamine().getNestedScript(column.getName());
                    if (!tempList.contains(nestedScript)) {
                        tempList.add(nestedScript);
                    }
                }

            }

            includeFields = new String[tempList.size()];
            tempList.toArray(includeFields);

        }

        // Dimensions are always sorted by name. Measures are sorted only in drill queries, and
        // only when they are OPERATE measures, in which case their expression is sorted instead.
        // Every other column is left out of the sort.
        List<OrderByScript> ordScriptList = new ArrayList<OrderByScript>();
        if (this.getOrderByColumnList().size() > 0) {

            for (Column orderCol : this.getOrderByColumnList()) {
                if (orderCol.getColumnType() == Column.ColumnType.DIMENSION) {
                    // The first argument is false for a plain field name and true, as in the
                    // measure branch, for an expression. The third argument is true for every
                    // order type other than ASC.
                    ordScriptList
                            .add(new OrderByScript(false, orderCol.getName(), orderCol.getOrderType() != Column.OrderType.ASC, this));
                }
                else {

                    if (searchType == SearchType.DRILL && orderCol.getColumnType() == Column.ColumnType.MEASURE) {

                        MeasureType measureType = ((Measure) orderCol).getFuncDetailType();

                        if (measureType != null && measureType == MeasureType.OPERATE) {

                            OrderByScript ordScript =
                                    new OrderByScript(true, ((Measure) orderCol).getExpression(), orderCol.getOrderType() != Column.OrderType.ASC, this);

                            ordScriptList.add(ordScript);
                        }
                    }

                }

            }

        }

        // Stay at -1 unless the search type is DRILL or AGG.
        int pageFrom = -1;
        int pageSize = -1;

        // Called before startRowNum and endRowNum are read, and for every search type.
        sqlExamine.checkRowNum();

        if (searchType == SearchType.DRILL) {

            // Row numbers are 1-based and inclusive. A start of 0 reads as 1, e.g. start 0, end 10
            // gives from 0, size 10.
            if (startRowNum == 0) {
                pageFrom = 0;
                pageSize = endRowNum;
            }
            else {
                // Turns the 1-based inclusive range into an offset and count. For example, start
                // 11 and end 20 give from 10 and size 10.
                pageFrom = startRowNum - 1;
                pageSize = endRowNum - pageFrom;
            }

        }
        else if (searchType == SearchType.AGG) {
            // Aggregation queries ask for no rows by offset, so both values are zero.
            pageFrom = 0;
            pageSize = 0;
        }

        // Without explicit addresses the client comes from the shared pool. Otherwise a client is
        // built for the given addresses.
        if (ipAddrs == null) {
            client = NorreNiaClientPool.getInstance().borrowClient();
        }
        else {
            client = ESHelper.getClient(ipAddrs);
        }
        
        BoolQueryBuilder searchQuery = null; 
        // Both conditions go into must clauses, so a document must match the main filter and also
        // have matching child_fields entries.
        if(this.getWhereChildQueryBuilder() != null){
            searchQuery = QueryBuilders.boolQuery();

            searchQuery.must(this.getWhereQueryBuilder());
            searchQuery.must(QueryBuilders.nestedQuery("child_fields", this.getWhereChildQueryBuilder()));
        }
        
        // The combined bool query is used only when a child filter exists. Otherwise
        // whereQueryBuilder is sent as it is.
        searchResponse =
                ESHelper.search(client, searchQuery == null ? whereQueryBuilder : searchQuery, aggQueryBuilder, indexNames, tableNames,
                        includeFields, pageFrom, pageSize, ordScriptList);

    }

}
