/*
 * Parses the SQL text held in a GrammarContext and fills that context with everything later stages
 * need. It rejects anything that is not a single plain SELECT without DISTINCT. It then builds the
 * table model and SqlExamine, runs the function, group-by, where, having, order-by and aggregation
 * converters in a fixed order, and caches the finished context. The private helpers share state
 * only through the context field, which parse sets first. tableParse must run before the helpers,
 * because they call context.getSqlExamine(), which tableParse creates.
 */
package org.norrenia.grammar.sqlparse;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.norrenia.common.config.StringUtils;
import org.norrenia.common.log.NorreNiaLogger;
import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.norrenia.grammar.GrammarContext;
import org.norrenia.grammar.GrammarParse;
import org.norrenia.grammar.cache.SqlCache;
import org.norrenia.grammar.esparse.SQLAggToESAgg;
import org.norrenia.grammar.esparse.WhereToESChildQuery;
import org.norrenia.grammar.esparse.WhereToESQuery;
import org.norrenia.grammar.esparse.WhereToFilterQuery;
import org.norrenia.grammar.examine.SqlExamine;
import org.norrenia.grammar.functionparse.FunctionParse;
import org.norrenia.grammar.functionparse.HavingParse;
import org.norrenia.grammar.functionparse.WhereToLevelExp;
import org.norrenia.grammar.model.Dimension;
import org.norrenia.grammar.model.SearchType;
import org.norrenia.grammar.model.TableModel;

public class SqlParse implements GrammarParse{
	
	/**
	 * Set at the start of every parse call and read by the private helpers, so the helpers only
	 * work after parse has stored the current context.
	 */
	private GrammarContext context = null;

	@Override
	public void parse(GrammarContext grammarContext) {
		context = grammarContext;
		String sqlText = context.getSqlText();
		// Hierarchy syntax such as A>>B becomes the single identifier A__B, which JSqlParser
		// accepts; groupByParse later splits it back into A and B.
		sqlText = sqlText.replaceAll(">>", "__");
		Statement statement = null;
		try {
			CCJSqlParserManager cpm = new CCJSqlParserManager();  
			statement = cpm.parse(new StringReader(sqlText));
			// Only a Select is stored here; any other statement type is rejected just after the
			// try block.
			if (statement instanceof Select)
				context.setSelect((Select) statement);
		}catch (JSQLParserException ex) {
			ex.printStackTrace();
			// The parser's own message is only printed, so callers see the generic SQL_PARSE_ERROR
			// text.
			throw new NorreNiaGrammarParseException(NorreNiaErrorCode.SQL_PARSE_ERROR.getMessage());
		}
		if(!(statement instanceof Select)){
			throw new NorreNiaGrammarParseException(NorreNiaErrorCode.SQL_NOT_SELECT_STATEMENT.getMessage());
		}
		// Set operations such as UNION have a select body that is not a PlainSelect, so they stop
		// here.
		if(!(context.getSelect().getSelectBody() instanceof PlainSelect)){
			throw new NorreNiaGrammarParseException(NorreNiaErrorCode.SQL_PARSE_ERROR.getMessage() + " , set operations such as union are not supported");
		}
		PlainSelect select = (PlainSelect)(context.getSelect().getSelectBody());
		if(select.getDistinct() != null){
			throw new NorreNiaGrammarParseException(NorreNiaErrorCode.NOT_SUPPORT_DISTINCT.getMessage() + " , you can use group by replace");
		}
		Date curDate = new Date();
		// check aggregate or drill
		if (select.getGroupByColumnReferences() != null && select.getGroupByColumnReferences().size() > 0){
			context.setSearchType(SearchType.AGG);
		}else{
			context.setSearchType(SearchType.DRILL);
		}
		// table and from clause parse
		tableParse(select.getFromItem(), select.getJoins());
		// Runs after tableParse, so the table model and SqlExamine already exist on the context.
		new FunctionParse().parse(context);
		Date nowDate = new Date();
		long timeSpan = nowDate.getTime() - curDate.getTime();
		NorreNiaLogger.debug("function parse cost time: " + timeSpan);
		//group by clause parse
		groupByParse(select.getGroupByColumnReferences());
		// The select-versus-group-by check only applies to aggregate queries; a DRILL search skips
		// it.
		if (context.getSearchType() == SearchType.AGG){
			context.getSqlExamine().checkSelectColumnInGroupBy();
		}
		curDate = new Date();
		SqlExamine.checkDateDim(context.getLevelDimFilter());
		context.getSqlExamine().checkDifPeriodMatchGroup();
		new WhereToESQuery().parse(context);
		new WhereToFilterQuery().parse(context);
		new WhereToFilterQuery().parse(context,true);
		// The child query is built only when the table declares child fields.
		if( context.getTableModel().getTableInfo().getChildFieldList().size() > 0)
			new WhereToESChildQuery().parse(context);
		nowDate = new Date();
		timeSpan = nowDate.getTime() - curDate.getTime();
		NorreNiaLogger.debug("whereToEsQuery parse cost time: " + timeSpan);
		// where clause parse
		new WhereToLevelExp().parse(context);
		// having clause parse
		new HavingParse().parse(context);
		//order by clause parse
		orderByParse(select.getOrderByElements());
		new SQLAggToESAgg().parse(context);
		context.getSqlExamine().checkHavingHasGroup();
		// Caching is the last step, so a context whose parse threw at any earlier step is never
		// cached.
		SqlCache.putGrammarContext(context);
	}

	/**
	 * Registers the GROUP BY columns as aggregate dimensions. With no GROUP BY, an AGG search
	 * fails if it selects more columns than aggregate measures. For example, selecting a and
	 * SUM(b) gives 2 selected columns against 1 measure, so a plain column lacks a GROUP BY.
	 */
	private void groupByParse(List<Column> columnList)  throws NorreNiaException{
		if(columnList == null || columnList.size() == 0 ){
			if(context.getSearchType() == SearchType.AGG &&
					context.getSelColumnOrderList().size() > context.getAggMeaColumnOrderList().size()){
				throw new NorreNiaGrammarParseException(NorreNiaErrorCode.SELECT_COLUMN_MUST_IN_GROUP_BY_CLAUSE.getMessage());
			}
			return;
		}
		context.setSearchType(SearchType.AGG);
		List<Dimension> dimList = context.getAggDimColumnOrderList();
		// startIndex stays 0, so group-by dimensions are inserted at the front in their written
		// order. For example, a list [X] and GROUP BY a, b give [a, b, X].
		int startIndex = 0;
		int orderIndex = 0;
		for(Column column : columnList ){
			String columnName = column.getColumnName();
			// A name joined by "__" becomes one time dimension per part. Empty parts, such as the
			// first part of "__a", are skipped. These parts are not added to the column map or the
			// select list.
			if(columnName.contains(("__"))){
				String[] dateDims = columnName.split("__");
				for(String dateDim : dateDims){
					if(StringUtils.IsNullOrEmpty(dateDim))
						continue;
					context.getSqlExamine().columnExists(dateDim, " in group by clause ");
					Dimension dimension =  (Dimension)context.getColumnMap().get(dateDim.toUpperCase());
					if(dimension == null){
						dimension = new Dimension();
						dimension.setName(dateDim);
						dimension.setAsName(dateDim);
					}
					context.getLevelDimFilter().addTimeDim(dateDim.toUpperCase());
					dimList.add(startIndex + orderIndex ,dimension);
					orderIndex ++;
				}
				continue;
			}
			// Looked up first by upper-case name and then by alias. An alias match skips the
			// existence check that the other two paths run.
			org.norrenia.grammar.model.Column dimension = context.getColumnMap().get(columnName.toUpperCase());
			if(dimension == null){
				dimension = context.getAliasColumnMap().get(columnName.toUpperCase());
			}else{
				context.getSqlExamine().columnExists(columnName, " in group by clause ");
			}
			if (dimension == null){
				context.getSqlExamine().columnExists(columnName, " in group by clause ");
				// An unselected group-by column becomes a hidden dimension. It is added to the
				// column map and the select order list so that later stages can find it.
				dimension = new Dimension();
				dimension.setName(columnName);
				dimension.setAsName(columnName);
				dimension.setShow(false);
				context.getColumnMap().put(dimension.getName().toUpperCase(), dimension);
				context.getSelColumnOrderList().add(dimension);
			}
			
			dimList.add(startIndex + orderIndex ,(Dimension)dimension);
			orderIndex ++;
		}
	}
	
	/**
	 * Attaches the sort direction to each ORDER BY column and appends it to the context's order
	 * list. The key is the expression's text, matched in upper case. An AGG search only accepts
	 * columns already known by name or alias. A DRILL search creates a hidden dimension for an
	 * unknown column, after checking that it exists, and runs the child-field order check for
	 * every column.
	 */
	private void orderByParse(List<OrderByElement> orderByElementList ) throws NorreNiaException{
		if(orderByElementList == null){
			return;
		}
		
		for(OrderByElement orderByElement : orderByElementList){
			String key = orderByElement.getExpression().toString();
			org.norrenia.grammar.model.Column.OrderType orderType =  orderByElement.isAsc()?org.norrenia.grammar.model.Column.OrderType.ASC:org.norrenia.grammar.model.Column.OrderType.DESC;
			org.norrenia.grammar.model.Column column = null;
			if(context.getSearchType() == SearchType.AGG){
				column = context.getColumnMap().get(key.toUpperCase());
				if (column == null){
					column = context.getAliasColumnMap().get(key.toUpperCase());
				}
				if (column == null){
					throw new NorreNiaGrammarParseException(NorreNiaErrorCode.ORDER_COLUMN_NOT_IN_SELECT_OR_GROUP_COLUMNS.getMessage());
				}
			}else{
				if(context.getColumnMap().containsKey(key.toUpperCase())){
					column = context.getColumnMap().get(key.toUpperCase());
				}else if(context.getAliasColumnMap().containsKey(key.toUpperCase())){
					column = context.getAliasColumnMap().get(key.toUpperCase());
				}else{
					context.getSqlExamine().columnExists(key, " in order by clause ");
					column = new org.norrenia.grammar.model.Column(org.norrenia.grammar.model.Column.ColumnType.DIMENSION);
	                column.setName(key);
	                column.setAsName(key);
					column.setIsAliasName(false);
					column.setShow(false);
					context.getColumnMap().put(column.getName().toUpperCase(), column);
					context.getSelColumnOrderList().add(column);
				}
				context.getSqlExamine().checkChdFieldOrd(column.getName());
			}
			// The order type is set on the shared column object, so the same column seen from the
			// select list carries it too.
			column.setOrderType(orderType);
			context.getOrderByColumnList().add(column);
		}
	}
	
	/**
	 * Records the FROM item and each JOIN, as text and in written order, in a new TableModel.
	 * SqlExamine is created only after the model is set on the context.
	 */
	private void tableParse(FromItem fromItem , List<Join> joinList){
		List<String> tableList = new ArrayList<String>();
		tableList.add(fromItem.toString());
		if (joinList != null)
			for(Join join : joinList){
				tableList.add(join.toString());
			}
		context.setTableModel(new TableModel(tableList));
		context.setSqlExamine(new SqlExamine(context));
	}
	
}
