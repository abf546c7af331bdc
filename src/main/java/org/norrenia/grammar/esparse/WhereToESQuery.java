/*
 * Translates the WHERE clause of a parsed SQL select, given as a JSqlParser expression tree, into
 * an Elasticsearch QueryBuilder and stores it back on the shared GrammarContext. parse pulls out
 * the condition and hands it to parseExp, which recurses through the tree: AND and OR nodes become
 * bool queries through parseBooleanExp, parentheses are unwrapped, a textual NOT prefix becomes
 * must_not, and leaf comparisons go to parseBaseExp. parseBaseExp turns each operator into term,
 * terms, range or bool clauses. String values on fields that the level-dimension filter marks for
 * time conversion go through timeIdQueryBuilder, and clauses on fields that checkChildField
 * accepts are wrapped in a nested query on the child_fields path. The context field is set by
 * parse and read by every other method, so parse must run first.
 */
package org.norrenia.grammar.esparse;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.norrenia.grammar.GrammarContext;
import org.norrenia.grammar.GrammarParse;
import org.norrenia.grammar.luceneparse.FullTextToLCQuery;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * One GrammarParse stage over a GrammarContext; besides the where query, it can also write the
 * full text and rownum paging bounds onto that context.
 */
public class WhereToESQuery implements GrammarParse {

    /**
     * Context of the current parse call; it is null until parse runs and is replaced on each call,
     * so the private helpers only work while a parse is in progress.
     */
    public GrammarContext context = null;

    /**
     * Reads the WHERE of the select body, which must be a PlainSelect or the cast throws
     * ClassCastException. With no WHERE it returns and leaves the context's where query unset;
     * otherwise it stores the parseExp result, which can be null, for example for a lone rownum
     * BETWEEN.
     */
    @Override
    public void parse(GrammarContext grammarContext) {

        // Assigned before parseExp because every helper reads the context field.
        context = grammarContext;
        Expression expression = ((PlainSelect) context.getSelect().getSelectBody()).getWhere();
        if (expression == null){
            return;
        }
        context.setWhereQueryBuilder(parseExp(expression));
    }

    /**
     * Dispatches one node of the tree. For "a = 1 AND (b = 2 OR c = 3)" the AND yields a bool with
     * must [term a, bool with should [term b, term c]], because the parenthesis is unwrapped
     * before the OR is handled.
     */
    private QueryBuilder parseExp(Expression expression) throws NorreNiaException{
        QueryBuilder queryBuilder = null ;

        // AND and OR are tested first, so a compound condition whose text begins with NOT is still
        // split into its two sides here rather than negated as a whole.
        if ((expression instanceof OrExpression) || (expression instanceof AndExpression)){
            queryBuilder = QueryBuilders.boolQuery();
            parseBooleanExp(expression, (BoolQueryBuilder) queryBuilder);

        } else if (expression.toString().startsWith("NOT ")){
            // Negation is detected from the expression's text, not its type. A parenthesised body
            // is parsed recursively, other forms are passed whole to parseBaseExp, and the result
            // becomes the single must_not clause of a new bool.
            queryBuilder = QueryBuilders.boolQuery();
            QueryBuilder notQueryBuilder = null ;
            if (expression instanceof Parenthesis){
                notQueryBuilder = parseExp(((Parenthesis) expression).getExpression());
            }else{
                notQueryBuilder = parseBaseExp(expression);
            }
            ((BoolQueryBuilder) queryBuilder).mustNot(notQueryBuilder);
        } else if (expression instanceof Parenthesis){
            // Plain parentheses add no clause of their own; the inner expression's query is
            // returned as is.
            queryBuilder = parseExp(((Parenthesis) expression).getExpression());
        }else {
            // Anything else is treated as a leaf comparison.
            queryBuilder = parseBaseExp(expression);
        }
        return queryBuilder;
    }

    /**
     * Builds the query for a single comparison by its operator type; an operator or value type not
     * matched below leaves the result null. Most branches pass the field, value and operator to
     * the context's checkColumnType before building. A clause is wrapped in a nested query on
     * child_fields when checkChildField accepts the field.
     */
    private QueryBuilder parseBaseExp(Expression expression) throws NorreNiaException {

        QueryBuilder queryBuilder = null ;

        if (expression instanceof EqualsTo) { // =value

            Expression leftExpress = ((EqualsTo) expression).getLeftExpression();
            // The field is the left side's SQL text, unlike IN and BETWEEN, which take the bare
            // column name.
            String field = ((EqualsTo) expression).getLeftExpression().toString();
            // 解析右侧表达式
            Expression valueExp = (((EqualsTo) expression).getRightExpression());

            // A function on the left side is only handled when it is named fulltext, in any case;
            // any other function leaves the result null.
            if (leftExpress instanceof  Function){
                Function function =  (Function) leftExpress ;
                String funcName = function.getName() ;

                if (funcName.equalsIgnoreCase("fulltext")){

                    List<Expression> paramList = function.getParameters().getExpressions();
                    // The parameter list is passed to checkFullText before the first parameter is
                    // cast to StringValue and read as the search text.
                    context.getSqlExamine().checkFullText(paramList);
                    String fullText = ((StringValue) paramList.get(0)).getValue();
                    // The text is stored on the context before FullTextToLCQuery receives that
                    // context, so this order must be kept.
                    context.setFullText(fullText);

                    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery() ;
                    QueryBuilder fullTextQuery = new FullTextToLCQuery().parse(context);

                    // Any right side other than true, compared case-insensitively on its SQL text,
                    // negates the match. fulltext('x') = false yields a bool whose only clause is
                    // must_not of the full-text query, while = true returns that query unwrapped.
                    if (!valueExp.toString().equalsIgnoreCase("true")){
                        boolQueryBuilder.mustNot(fullTextQuery);
                        queryBuilder =  boolQueryBuilder;
                    }else {
                        queryBuilder =  fullTextQuery;
                    }
                }

            }else {

                context.getSqlExamine().checkColumnType(field,valueExp,"=");
                // 如果是字符串类型
                if (valueExp instanceof StringValue) {
                    String value = ((StringValue) valueExp).getValue();


                    // String values on time-converted fields become the OR of the time-id ranges
                    // from extendTimeRangeSingle. This path returns early and nests its own
                    // result, so the nesting check below does not run for it.
                    if (context.getLevelDimFilter().isConvertToTimeId(field)){
                        List<String[]> timeIdRangeList = context.getLevelDimFilter().extendTimeRangeSingle(field, value ) ;
                        QueryBuilder rangeQuery = this.timeIdQueryBuilder( null,  timeIdRangeList , "=" );

                        if ( context.getSqlExamine().checkChildField(field) ){
                            return QueryBuilders.nestedQuery("child_fields", rangeQuery);
                        }else {
                            return rangeQuery;
                        }

                    }else {
                        queryBuilder = QueryBuilders.termQuery(field, ((StringValue) valueExp).getValue());
                    }

                } else if (valueExp instanceof LongValue) { // 如果是long类型

                    queryBuilder = QueryBuilders.termQuery(field, ((LongValue) valueExp).getValue());
                }else if (valueExp instanceof DoubleValue){ // 如过是double类型

                    queryBuilder = QueryBuilders.termQuery(field, ((DoubleValue) valueExp).getValue());
                }

                // Wraps the term clause for child fields.
                if (context.getSqlExamine().checkChildField( field )){
                    queryBuilder =  QueryBuilders.nestedQuery("child_fields", queryBuilder) ;
                }
            }

        } else if (expression instanceof NotEqualsTo) { // !=value
            // 解析左侧表达式
            String field = ((NotEqualsTo) expression).getLeftExpression().toString();
            // 解析右侧表达式
            Expression valueExp = (((NotEqualsTo) expression).getRightExpression());
            // Each value type adds its equality clause as the must_not of this bool, so a != 'x'
            // matches every document without that term, including those that lack the field.
            BoolQueryBuilder notBuilder = QueryBuilders.boolQuery() ;
            context.getSqlExamine().checkColumnType(field,valueExp,"!=");

            if (valueExp instanceof StringValue) { // 如果是字符串类型

                String value = ((StringValue) valueExp).getValue();

                // This branch tests membership in the level order list rather than calling
                // isConvertToTimeId; a hit negates the OR of the field's time-id ranges for that
                // value.
                if ( context.getLevelDimFilter().getLevelOrder().contains(field) ){

                    List<String[]> timeIdRangeList = context.getLevelDimFilter().extendTimeRangeSingle(field, value ) ;
                    QueryBuilder rangeQuery = this.timeIdQueryBuilder( null,  timeIdRangeList , "=" );

                    if ( context.getSqlExamine().checkChildField(field) ){
                        rangeQuery =  QueryBuilders.nestedQuery("child_fields", rangeQuery) ;
                    }
                    notBuilder.mustNot( rangeQuery );

                }else {

                    // Other strings are excluded by exact term, nested first when the field is a
                    // child field.
                    QueryBuilder tempQuery =  QueryBuilders.termQuery(field, ((StringValue) valueExp).getValue()) ;
                    if ( context.getSqlExamine().checkChildField(field) ){
                        tempQuery =  QueryBuilders.nestedQuery("child_fields", tempQuery) ;
                    }
                    notBuilder.mustNot( tempQuery );
                }

            } else if (valueExp instanceof LongValue) { // 如果是long类型

                // Numeric values follow the same pattern: a term, nested when needed, then placed
                // under must_not.
                QueryBuilder tempQuery =  QueryBuilders.termQuery(field, ((LongValue) valueExp).getValue()) ;
                if ( context.getSqlExamine().checkChildField(field) ){
                    tempQuery =  QueryBuilders.nestedQuery("child_fields", tempQuery) ;
                }
                notBuilder.mustNot( tempQuery );

            }else if (valueExp instanceof DoubleValue){ // 如过是double类型

                QueryBuilder tempQuery =  QueryBuilders.termQuery(field, ((DoubleValue) valueExp).getValue()) ;
                if ( context.getSqlExamine().checkChildField(field) ){
                    tempQuery =  QueryBuilders.nestedQuery("child_fields", tempQuery) ;
                }
                notBuilder.mustNot( tempQuery );
            }

            // The bool is returned even when no value type matched, and then it has no clauses.
            queryBuilder = notBuilder ;

        } else if (expression instanceof InExpression) { // in (....)

            // Collects per-item time ranges, as should clauses for IN or as must_not clauses for
            // NOT IN.
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery() ;

            // 获得列名
            String field = ((Column)((InExpression) expression).getLeftExpression()).getColumnName() ;
            // 获得in表达式列表
            ExpressionList itemList = (ExpressionList)((InExpression) expression).getItemsList() ;
            // The left side is cast to Column, so a non-column left side throws
            // ClassCastException. The items are cast to ExpressionList, so an item source of
            // another kind, such as a subquery, throws as well.
            boolean isNot = ((InExpression) expression).isNot() ;

            if (!isNot ) {
                  if (context.getLevelDimFilter().isConvertToTimeId(field)) {

                      // The raw list is read as StringValue items, so the loop casts each element
                      // as it takes it and a numeric item throws ClassCastException.
                      List<StringValue> itemValueList = itemList.getExpressions();
                      for ( StringValue itemValue : itemValueList ) {
                          if (itemValue instanceof StringValue) {

                              List<String[]> timeIdRangeList = context.getLevelDimFilter().extendTimeRangeSingle(field, itemValue.getValue());
                              QueryBuilder rangeQuery = this.timeIdQueryBuilder(null, timeIdRangeList, "=");


                              if (context.getSqlExamine().checkChildField(field)) {
                                  rangeQuery = QueryBuilders.nestedQuery("child_fields", rangeQuery);
                              }
                              // For IN ('a','b') the result is a bool of two should clauses, one
                              // per item, and each is itself a bool over that item's ranges.
                              boolQueryBuilder.should(rangeQuery);
                          }
                      }
                      // Returned directly, because each clause is already nested where needed, so
                      // the outer bool is not wrapped again.
                      return boolQueryBuilder ;

                  } else {
                      // Other fields get a single inQuery over the converted values, nested for
                      // child fields.
                      queryBuilder =  QueryBuilders.inQuery(field,convertInExpList(field, itemList ));
                      if ( context.getSqlExamine().checkChildField(field) ){
                          queryBuilder =  QueryBuilders.nestedQuery("child_fields", queryBuilder) ;
                      }
                  }
              }else { // not in


                if (context.getLevelDimFilter().isConvertToTimeId(field)) {

                    List<StringValue> itemValueList = itemList.getExpressions();
                    for ( StringValue itemValue : itemValueList ) {
                        if (itemValue instanceof StringValue) {

                            List<String[]> timeIdRangeList = context.getLevelDimFilter().extendTimeRangeSingle(field, itemValue.getValue());
                            QueryBuilder rangeQuery = this.timeIdQueryBuilder(null, timeIdRangeList, "=");

                            if (context.getSqlExamine().checkChildField(field)) {
                                rangeQuery = QueryBuilders.nestedQuery("child_fields", rangeQuery);
                            }
                            // NOT IN excludes each item's ranges separately, so a document that
                            // falls in any of them is dropped.
                            boolQueryBuilder.mustNot(rangeQuery);
                        }
                    }
                    return boolQueryBuilder ;
                }else {

                    // Non-time NOT IN is a bool whose only must_not clause is the inQuery, nested
                    // where needed.
                    BoolQueryBuilder notBuilder = QueryBuilders.boolQuery() ;
                    QueryBuilder inQuery =  QueryBuilders.inQuery(field,convertInExpList(field, itemList )) ;
                    if ( context.getSqlExamine().checkChildField(field) ){
                        inQuery =  QueryBuilders.nestedQuery("child_fields", inQuery) ;
                    }
                    notBuilder.mustNot( inQuery );
                    queryBuilder = notBuilder ;
                }
            }

        } else if (expression instanceof GreaterThan) {
            // 解析左侧表达式
            String field = ((GreaterThan) expression).getLeftExpression().toString() ;
            // 解析右侧表达式
            Expression valueExp = (((GreaterThan) expression).getRightExpression());

            // The lower bound is exclusive for >.
            RangeQueryBuilder rangeQueryBuilder =  QueryBuilders.rangeQuery(field).includeLower(false);

            context.getSqlExamine().checkColumnType(field,valueExp,">");

            if(valueExp instanceof StringValue){

                String value =  ((StringValue) valueExp).getValue();

                if (context.getLevelDimFilter().isConvertToTimeId(field)){
                    // extendTimeRange gets false for lower bounds (> and >=) and true for upper
                    // bounds (< and <=); BETWEEN uses the same pairing for its start and end.
                    List<String> timeIdList = context.getLevelDimFilter().extendTimeRange(field, value, false) ;


                    // Each returned time id becomes its own timeId > id range, and these ranges
                    // are ORed.
                    queryBuilder = this.timeIdQueryBuilder(timeIdList, null, ">");

                    if ( context.getSqlExamine().checkChildField(field) ){
                        return QueryBuilders.nestedQuery("child_fields", queryBuilder);
                    }else {
                        return queryBuilder ;
                    }

                }else {
                    // A string bound on an ordinary field is compared as given.
                    rangeQueryBuilder.gt(value);
                }

            }else if (valueExp instanceof LongValue){

                rangeQueryBuilder.gt( ((LongValue) valueExp).getValue() );

            } else if (valueExp instanceof DoubleValue){

                rangeQueryBuilder.gt( ((DoubleValue) valueExp).getValue() );
            }

            // Only non-time values reach this point; the time branch has already returned.
            if ( context.getSqlExamine().checkChildField(field) ){
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            }else {
                queryBuilder = rangeQueryBuilder ;
            }

        } else if (expression instanceof MinorThan) { // 表达式小于

            // 解析左侧表达式
            String field = ((MinorThan) expression).getLeftExpression().toString();
            // 解析右侧表达式
            Expression valueExp = (((MinorThan) expression).getRightExpression());

            // Same shape as the > branch, but with an exclusive upper bound.
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(field).includeUpper(false);
            context.getSqlExamine().checkColumnType(field, valueExp, "<") ;

            if(valueExp instanceof StringValue) {

                String value =  ((StringValue) valueExp).getValue();

                if (context.getLevelDimFilter().isConvertToTimeId(field)){

                    // true marks the value as an upper bound when it is expanded.
                    List<String> timeIdList = context.getLevelDimFilter().extendTimeRange(field, value, true) ;
                    queryBuilder = this.timeIdQueryBuilder(timeIdList, null, "<");

                    if ( context.getSqlExamine().checkChildField(field) ){
                        return QueryBuilders.nestedQuery("child_fields", queryBuilder);
                    }else {
                        return queryBuilder ;
                    }

                }else {
                    rangeQueryBuilder.lt(value);
                }

            }else if (valueExp instanceof LongValue){

                rangeQueryBuilder.lt( ((LongValue) valueExp).getValue() );

            } else if (valueExp instanceof DoubleValue){

                rangeQueryBuilder.lt( ((DoubleValue) valueExp).getValue() );
            }

            if ( context.getSqlExamine().checkChildField(field) ){
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            }else {
                queryBuilder = rangeQueryBuilder ;
            }

        } else if (expression instanceof GreaterThanEquals) { // >= GreaterThanEquals

            // 解析左侧表达式
            String field = ((GreaterThanEquals) expression).getLeftExpression().toString() ;

            // 解析右侧表达式
            Expression valueExp = (((GreaterThanEquals) expression).getRightExpression());

            // Inclusive lower bound; otherwise this mirrors the > branch.
            RangeQueryBuilder rangeQueryBuilder =  QueryBuilders.rangeQuery(field).includeLower(true);
            context.getSqlExamine().checkColumnType(field, valueExp, ">=");

            if(valueExp instanceof StringValue){

                String value =  ((StringValue) valueExp).getValue();

                if (context.getLevelDimFilter().isConvertToTimeId(field)){

                    // false again, because >= is a lower bound.
                    List<String> timeIdList = context.getLevelDimFilter().extendTimeRange(field, value, false) ;
                    queryBuilder = this.timeIdQueryBuilder(timeIdList, null, ">=");

                    if ( context.getSqlExamine().checkChildField(field) ){
                        return QueryBuilders.nestedQuery("child_fields", queryBuilder);
                    }else {
                        return queryBuilder ;
                    }

                }else {
                    rangeQueryBuilder.gte(value);
                }

            }else if (valueExp instanceof LongValue){

                rangeQueryBuilder.gte( ((LongValue) valueExp).getValue() );

            } else if (valueExp instanceof DoubleValue){

                rangeQueryBuilder.gte( ((DoubleValue) valueExp).getValue() );
            }

            if ( context.getSqlExamine().checkChildField(field) ){
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            }else {
                queryBuilder = rangeQueryBuilder ;
            }

        } else if (expression instanceof MinorThanEquals) { // <=
            // 解析左侧表达式
            String field = ((MinorThanEquals) expression).getLeftExpression().toString() ;
            // 解析右侧表达式
            Expression valueExp = (((MinorThanEquals) expression).getRightExpression());

            // Inclusive upper bound; otherwise this mirrors the < branch.
            RangeQueryBuilder rangeQueryBuilder =  QueryBuilders.rangeQuery(field).includeUpper(true);
            context.getSqlExamine().checkColumnType(field, valueExp, "<=");

            if(valueExp instanceof StringValue){

                String value =  ((StringValue) valueExp).getValue();

                if (context.getLevelDimFilter().isConvertToTimeId(field) ){

                    // true, because <= is an upper bound.
                    List<String> timeIdList = context.getLevelDimFilter().extendTimeRange(field, value, true) ;
                    queryBuilder = this.timeIdQueryBuilder(timeIdList, null, "<=");

                    if ( context.getSqlExamine().checkChildField(field) ){
                        return QueryBuilders.nestedQuery("child_fields", queryBuilder);
                    }else {
                        return queryBuilder ;
                    }

                }else {
                    rangeQueryBuilder.lte(value);
                }

            }else if (valueExp instanceof LongValue){

                rangeQueryBuilder.lte( ((LongValue) valueExp).getValue() );

            } else if (valueExp instanceof DoubleValue){

                rangeQueryBuilder.lte( ((DoubleValue) valueExp).getValue() );
            }

            if ( context.getSqlExamine().checkChildField(field) ){
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            }else {
                queryBuilder = rangeQueryBuilder ;
            }

        } else if (expression instanceof Between) {
            // 获得between表达式
            Between btwExp = (Between) expression ;

            if (btwExp.isNot()){
                // NOT BETWEEN is rejected with a grammar parse exception before any field is read.
                throw new NorreNiaGrammarParseException( NorreNiaErrorCode.NOT_SUPPORT_NOT_BETWEEN_AND.getMessage() );
            }

            // 获得column名字
            String field = ((Column) btwExp.getLeftExpression()).getColumnName() ;
            // Both ends are inclusive, so BETWEEN 10 AND 20 matches 10 and 20.
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(field).includeLower(true).includeUpper(true);
            // 获得区间开始的值
            Expression valueStartExp = ((Between) expression).getBetweenExpressionStart();
            // 获得区间结束的值
            Expression valueEndExp = ((Between) expression).getBetweenExpressionEnd();

            // Only the start value is passed to checkColumnType. The start's type decides how the
            // end is read, and a string start casts the end to StringValue.
            context.getSqlExamine().checkColumnType(field, valueStartExp, "between") ;

            if(valueStartExp instanceof StringValue){
                String startValue = ((StringValue) valueStartExp).getValue() ;
                String endValue = ((StringValue) valueEndExp).getValue() ;

                if (context.getLevelDimFilter().isConvertToTimeId(field)){

                    // The start is expanded as a lower bound and the end as an upper bound. They
                    // are combined as two must clauses: at or after any start id, and at or before
                    // any end id.
                    List<String> startTimeIdList = context.getLevelDimFilter().extendTimeRange(field, startValue, false) ;
                    List<String> endTimeIdList = context.getLevelDimFilter().extendTimeRange(field, endValue, true) ;

                    QueryBuilder startQuery =  this.timeIdQueryBuilder(startTimeIdList, null, ">=");
                    QueryBuilder endQuery =  this.timeIdQueryBuilder(endTimeIdList, null, "<=");

                    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery() ;

                    boolQueryBuilder.must( startQuery ) ;
                    boolQueryBuilder.must( endQuery ) ;

                    if ( context.getSqlExamine().checkChildField(field) ){
                        return QueryBuilders.nestedQuery("child_fields", boolQueryBuilder);
                    }else {
                        return boolQueryBuilder ;
                    }

                }else {
                    rangeQueryBuilder.from(startValue);
                    rangeQueryBuilder.to(endValue) ;
                }


            }else if (valueStartExp instanceof LongValue){
                long startValue = ((LongValue) valueStartExp).getValue() ;

                // A BETWEEN on rownum (any case) adds no Elasticsearch clause. It only stores
                // paging bounds on the context and returns null, which parseBooleanExp skips. For
                // "rownum BETWEEN 1 AND 20" the start is 1 and the end is 20; the int casts wrap
                // values above 2147483647.
                if (field.equalsIgnoreCase("rownum")){

                    context.setIsDrillRow( true );
                    context.setStartRowNum( (int)startValue );
                    context.setEndRowNum( (int)((LongValue) valueEndExp).getValue() );
                    return null ;
                }

                // A long start accepts a long or double end; any other end type leaves the range
                // open above.
                rangeQueryBuilder.from(startValue) ;
                if(valueEndExp instanceof LongValue){

                    rangeQueryBuilder.to(((LongValue) valueEndExp).getValue()) ;

                }else if(valueEndExp instanceof DoubleValue){

                    rangeQueryBuilder.to(((DoubleValue) valueEndExp).getValue()) ;
                }

            }else if (valueStartExp instanceof DoubleValue){

                // A double start likewise accepts either numeric end type.
                rangeQueryBuilder.from(((DoubleValue) valueStartExp).getValue()) ;
                if(valueEndExp instanceof DoubleValue){

                    rangeQueryBuilder.to(((DoubleValue) valueEndExp).getValue()) ;

                }else if(valueEndExp instanceof LongValue){

                    rangeQueryBuilder.to(((LongValue) valueEndExp).getValue()) ;
                }
            }


            // Non-time BETWEEN clauses are nested here for child fields.
            if ( context.getSqlExamine().checkChildField(field) ){
                queryBuilder =  QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder) ;
            }else {
                queryBuilder = rangeQueryBuilder ;
            }
        }

        return queryBuilder ;
    }

    /**
     * Passes each item to checkColumnType with operator in, then copies string, long and double
     * values in order; items of other types are skipped without error. IN ('a', 3, 2.5) gives [a,
     * 3L, 2.5], which is why the list is raw and can hold mixed types.
     */
    private List<Object> convertInExpList(String colName , ExpressionList inExpList) {

        List inList = new ArrayList();

        for( Object inItem : inExpList.getExpressions() ){
            context.getSqlExamine().checkColumnType(colName, inItem, "in");

            if (inItem instanceof StringValue){

                inList.add( ((StringValue) inItem).getValue()  );
                continue ;
            }
            if (inItem instanceof LongValue){

                inList.add( ((LongValue) inItem).getValue()  );
                continue ;
            }
            if (inItem instanceof DoubleValue){

                inList.add( ((DoubleValue) inItem).getValue()  );
            }
        }

        return inList ;
    }

    /**
     * Adds both sides of an OR as should clauses, or both sides of an AND as must clauses, to the
     * given bool, parsing each side with parseExp. Null sides such as a rownum BETWEEN are
     * dropped, so "rownum BETWEEN 1 AND 20 AND a = 1" leaves only the term for a under must.
     */
    private void parseBooleanExp( Expression expression, BoolQueryBuilder queryBuilder ) throws NorreNiaException {

        QueryBuilder newBuilder ;

        if ((expression instanceof OrExpression)){
            newBuilder = parseExp( ((OrExpression)expression).getLeftExpression() ) ;
            if (newBuilder!=null){
                queryBuilder.should(newBuilder);
            }
            newBuilder = parseExp( ((OrExpression)expression).getRightExpression() ) ;
            if (newBuilder!=null){
                queryBuilder.should(newBuilder);
            }
        }else if (expression instanceof AndExpression){
            newBuilder = parseExp( ((AndExpression)expression).getLeftExpression() ) ;
            if (newBuilder!=null){
                queryBuilder.must(newBuilder);
            }
            newBuilder = parseExp( ((AndExpression)expression).getRightExpression() ) ;
            if (newBuilder!=null){
                queryBuilder.must(newBuilder);
            }
        }else{
            newBuilder = parseBaseExp( expression ) ;
            if (newBuilder!=null){
                queryBuilder.mustNot(newBuilder);
            }
        }
    }

    /**
     * Turns time-id output into range clauses. For =, each array in timeRangeList becomes a should
     * clause; for the comparison operators, each id in timeIdList becomes a should range on
     * timeId. Callers pass null for the list that their operator does not read.
     */
    private QueryBuilder timeIdQueryBuilder( List<String> timeIdList, List<String[]> timeRangeList ,String operate ){

        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

        if (operate.equals("=")) {

            for (String[] timeIds : timeRangeList) {
                RangeQueryBuilder rangeQueryBuilder = null;
                // A three-element array {f, a, b} gives field f from a to b inclusive, while a
                // two-element array {a, b} targets the timeId field; an array shorter than two
                // throws ArrayIndexOutOfBoundsException.
                if (timeIds.length == 3) {
                    rangeQueryBuilder = QueryBuilders.rangeQuery(timeIds[0]).gte(timeIds[1]).lte(timeIds[2]);
                } else {
                    rangeQueryBuilder = QueryBuilders.rangeQuery("timeId").gte(timeIds[0]).lte(timeIds[1]);
                }
                boolQueryBuilder.should(rangeQueryBuilder);
            }
        }

        if (operate.equals("!=")) {

            for (String[] timeIds : timeRangeList) {
                RangeQueryBuilder rangeQueryBuilder = null;
                if (timeIds.length == 3) {
                    rangeQueryBuilder = QueryBuilders.rangeQuery(timeIds[0]).gte(timeIds[1]).lte(timeIds[2]);
                } else {
                    rangeQueryBuilder = QueryBuilders.rangeQuery("timeId").gte(timeIds[0]).lte(timeIds[1]);
                }
                boolQueryBuilder.mustNot(rangeQueryBuilder);
            }

        } else if (operate.equals(">")){
            // For > each id gives timeId > id; for "<" with ids x and y, the bool holds should
            // [timeId < x, timeId < y].
            for ( String timeId : timeIdList ){
                RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("timeId").gt(timeId);
                boolQueryBuilder.should(rangeQueryBuilder);
            }
        }else if (operate.equals(">=")){
            for ( String timeId : timeIdList ){
                RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("timeId").gte(timeId);
                boolQueryBuilder.should(rangeQueryBuilder);
            }
        }else if (operate.equals("<")){
            for ( String timeId : timeIdList ){
                RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("timeId").lt(timeId);
                boolQueryBuilder.should(rangeQueryBuilder);
            }
        }else if (operate.equals("<=")){
            for ( String timeId : timeIdList ){
                RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("timeId").lte(timeId);
                boolQueryBuilder.should(rangeQueryBuilder);
            }
        }

        // With only should clauses the bool acts as an OR of the ranges it holds.
        return boolQueryBuilder;

    }
}
