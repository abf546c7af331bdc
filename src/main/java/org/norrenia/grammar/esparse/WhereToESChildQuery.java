/*
 * Converts the WHERE clause of a parsed SQL select into an Elasticsearch query for the child index
 * and stores it on the shared GrammarContext. parse hands the WHERE expression to parseExp, which
 * sends AND/OR trees through parseBooleanExp into bool must/should clauses, unwraps parentheses,
 * negates NOT forms, and passes each leaf comparison to parseBaseExp. parseBaseExp turns =, !=,
 * IN, range comparisons, BETWEEN and the fulltext function into term, in, range or bool queries.
 * Time-level columns are routed through timeIdQueryBuilder, and conditions on columns that
 * checkChildField rejects become match_all. The context field is set by parse and read by every
 * helper, so parse must be the entry point.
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
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

public class WhereToESChildQuery implements GrammarParse {
    /**
     * Each parse call overwrites this field, and every helper reads it. Calling a helper before
     * parse would dereference null.
     */
    public GrammarContext context=null;
    @Override
    public void parse(GrammarContext grammarContext) {

        context=grammarContext;
        // The select body is cast directly, so a body that is not a PlainSelect, such as a set
        // operation, fails here with a ClassCastException.
        PlainSelect ps=(PlainSelect) context.getSelect().getSelectBody();
        Expression e=ps.getWhere();
        // With no WHERE clause the child query builder on the context is left as it was, not set
        // to null or match_all.
        if(e==null)
            return;
        context.setWhereChildQueryBuilder(parseExp(e));
    }

    /**
     * Returns one builder for the expression, or null when a leaf yields nothing, such as a rownum
     * BETWEEN or an unhandled operator. Example, assuming every column passes checkChildField:
     * (a>1 or b=2) and c<3 is an AndExpression, so it becomes bool{must:[bool{should:[range a gt
     * 1, term b=2]}, range c lt 3]}.
     */
    private QueryBuilder parseExp(Expression e) throws NorreNiaException {

        //(age>123 or dcr_provincename="上海市"or uv>123) and (age<88 and dcr_provincename="北京市" and pv<33);
        //dcr_provincename in ('11','22') and age>123 and age<222 and uv<123;

        QueryBuilder esQueryBuilder =null;

        //根
        if(e instanceof OrExpression || e instanceof AndExpression )
        {

            // A new bool is made for every AND/OR node and nested nodes of the same kind are not
            // flattened. So a or b or c, parsed as Or(Or(a,b),c), yields
            // should:[bool{should:[a,b]}, c].
            esQueryBuilder =QueryBuilders.boolQuery();
            parseBooleanExp(e,(BoolQueryBuilder) esQueryBuilder);
        }
        else if(e.toString().startsWith("NOT ")){
            //NOT：包装成 mustNot，若子查询为 matchAll 则改用 must

            esQueryBuilder =QueryBuilders.boolQuery();

            QueryBuilder tempQuery = null;

            // The NOT test reads the rendered text, so it covers any expression that prints with a
            // leading NOT. A parenthesised one is parsed recursively, and anything else is treated
            // as a leaf.
            if(e instanceof Parenthesis) {
                tempQuery = parseExp(((Parenthesis) e).getExpression());
            }else
            {
                tempQuery = parseBaseExp(e);
            }

            // Keeping match_all under must means a negated condition on a column rejected by
            // checkChildField still matches everything, where mustNot of match_all would exclude
            // every document.
            if(tempQuery instanceof MatchAllQueryBuilder){
                ((BoolQueryBuilder) esQueryBuilder).must(tempQuery);
            }else{
                ((BoolQueryBuilder) esQueryBuilder).mustNot(tempQuery);
            }

        }else if(e instanceof Parenthesis)
        {
            // Plain parentheses only group, so the inner expression is parsed as if they were
            // absent.
            esQueryBuilder=parseExp( ((Parenthesis) e).getExpression());
        }
        else
        {

            esQueryBuilder=parseBaseExp(e);

        }
        return esQueryBuilder;
    }



    //=,!=,in,>,<,>=,<=,between
    private QueryBuilder parseBaseExp(Expression e) throws NorreNiaException {

        // In every branch, if checkChildField rejects the column, the condition becomes match_all,
        // or must match_all inside a negation, so it does not narrow the child query. The method
        // returns null for an expression type not listed below, for a function other than
        // fulltext, and for a rownum BETWEEN.
        QueryBuilder esQueryBuilder=null;
        QueryBuilder tempQuery=null;
        if(e instanceof EqualsTo)
        {
            Expression left= (((EqualsTo) e).getLeftExpression());
            String colK =((EqualsTo) e).getLeftExpression().toString();
            Expression right= ((EqualsTo) e).getRightExpression();
            //处理fullText

            if (left instanceof Function) {
                Function f=(Function)left;
                String funcname=f.getName();

                // Only a function named fulltext, in any letter case, is handled. Any other
                // function on the left leaves the result null.
                if(funcname.equalsIgnoreCase("fulltext"))
                {
                    List<Expression> list= f.getParameters().getExpressions();
                    // checkFullText validates the argument list before the first argument is cast
                    // to StringValue.
                    context.getSqlExamine().checkFullText(list);
                    String fullText= ((StringValue)list.get(0)).getValue();
                    // The text is stored on the context before FullTextToLCQuery.parse is called,
                    // and that call receives the same context.
                    context.setFullText(fullText);
                    BoolQueryBuilder bq=QueryBuilders.boolQuery();
                    FullTextToLCQuery fullTextToLCQuery =new FullTextToLCQuery();
                    tempQuery = fullTextToLCQuery.parse(context);
                    // Only a right side that renders as true, in any case, keeps the match as is.
                    // fulltext('x') = false, or any other value, wraps it in bool mustNot.
                    if(right.toString().equalsIgnoreCase("true"))
                    {
                        esQueryBuilder=tempQuery;
                    }else
                    {


                        bq.mustNot(tempQuery);
                        esQueryBuilder=bq;


                    }
                }
            } else {

                // The type check runs before any literal is unwrapped, with the operator passed as
                // text.
                context.getSqlExamine().checkColumnType(colK,right,"=");

                if (right instanceof StringValue) {
                    String v = ((StringValue) right).getValue();
                    // For a column mapped to time ids, the single value expands into one or more
                    // ranges, and timeIdQueryBuilder ORs them. This branch returns early, skipping
                    // the shared check below, so it makes its own checkChildField test.
                    if (context.getLevelDimFilter().isConvertToTimeId(colK))
                    {

                        List<String[]> timeRanges=context.getLevelDimFilter().extendTimeRangeSingle(colK,v);
                        tempQuery=timeIdQueryBuilder(null,timeRanges,"=");
                        if(!context.getSqlExamine().checkChildField(colK))
                        {
                            return QueryBuilders.matchAllQuery();
                        }
                        return tempQuery;


                    }
                    else {
                        tempQuery=QueryBuilders.termQuery(colK, ((StringValue) right).getValue());
                    }
                } else if (right instanceof LongValue) {
                    tempQuery=QueryBuilders.termQuery(colK, ((LongValue) right).getValue());
                } else if (right instanceof DoubleValue) {
                    tempQuery=QueryBuilders.termQuery(colK, ((DoubleValue) right).getValue());
                }
                // A right side of any other literal type leaves tempQuery null, and null is
                // returned unless the column fails checkChildField.
                if(!context.getSqlExamine().checkChildField(colK))
                {
                    tempQuery=QueryBuilders.matchAllQuery();
                }
                esQueryBuilder=tempQuery;
            }
        }
        //!=
        else if(e instanceof NotEqualsTo)
        {
            String colK =((NotEqualsTo) e).getLeftExpression().toString();
            Expression v=((NotEqualsTo) e).getRightExpression();

            // Every case fills this one bool. A right side of another type leaves it with no
            // clauses.
            BoolQueryBuilder bq=QueryBuilders.boolQuery();


            context.getSqlExamine().checkColumnType(colK,v,"!=");
            if(v instanceof StringValue )
            {

                String vs=((StringValue) v).getValue();
                // Unlike the = branch, time handling here is chosen by membership in getLevelOrder
                // rather than by isConvertToTimeId.
                if(context.getLevelDimFilter().getLevelOrder().contains(colK))
                {

                    List<String[]> timeRanges=context.getLevelDimFilter().extendTimeRangeSingle(colK,vs);
                    // The ranges are built with the = operator and then negated as a whole under
                    // mustNot. This excludes documents that fall in any of the expanded ranges.
                    tempQuery=timeIdQueryBuilder(null,timeRanges,"=");
                    if(!context.getSqlExamine().checkChildField(colK))
                    {
                        tempQuery=QueryBuilders.matchAllQuery();
                        bq.must(tempQuery);
                    }else {
                        bq.mustNot(tempQuery);
                    }
                }
                else{
                    tempQuery=QueryBuilders.termQuery(colK, ((StringValue) v).getValue());

                    if(!context.getSqlExamine().checkChildField(colK))
                    {
                        tempQuery=QueryBuilders.matchAllQuery();
                        bq.must(tempQuery);
                    }else {
                        bq.mustNot(tempQuery);
                    }
                }

            }
            else if(v instanceof LongValue)
            {
                //age != 10
                tempQuery=QueryBuilders.termQuery(colK,((LongValue) v).getValue());
                if(!context.getSqlExamine().checkChildField(colK))
                {
                    tempQuery=QueryBuilders.matchAllQuery();
                    bq.must(tempQuery);
                }else {
                    bq.mustNot(tempQuery);
                }

            }
            else if(v instanceof DoubleValue)
            {
                //age != 10.2
                tempQuery=QueryBuilders.termQuery(colK,((DoubleValue) v).getValue());
                if(!context.getSqlExamine().checkChildField(colK))
                {
                    tempQuery=QueryBuilders.matchAllQuery();
                    bq.must(tempQuery);
                }else {
                    bq.mustNot(tempQuery);
                }

            }
            esQueryBuilder=bq;
        }

        //in
        else if(e instanceof InExpression)
        {
            //bool.should.term
            BoolQueryBuilder bq=QueryBuilders.boolQuery();

            // The left side is cast to Column, so IN on a function or other expression throws
            // ClassCastException. Only the bare column name is used, without a table prefix,
            // unlike the branches that render the left side as text.
            String colK=((Column)((InExpression) e).getLeftExpression()).getColumnName();

            // An items list of another kind, such as a subquery, fails this cast.
            ExpressionList el= (ExpressionList) ((InExpression) e).getItemsList();
            boolean isNot=false;
            isNot=((InExpression) e).isNot();
            if(!isNot) {

                // Each value is expanded on its own and its ranges are ORed, and the outer bool
                // ORs the values. For example, IN ('x','y') gives should:[bool{should:ranges of
                // x}, bool{should:ranges of y}].
                if(context.getLevelDimFilter().isConvertToTimeId(colK))
                {

                    List<StringValue> strs=el.getExpressions();
                    for(StringValue str:strs)
                    {
                        if(str instanceof StringValue)
                        {
                            List<String[]> timeRanges=context.getLevelDimFilter().extendTimeRangeSingle(colK,str.getValue());
                            tempQuery=timeIdQueryBuilder(null,timeRanges,"=");
                            // The child-field test is repeated for each value, so with a rejected
                            // column every should clause is match_all.
                            if(!context.getSqlExamine().checkChildField(colK))
                            {
                                tempQuery=QueryBuilders.matchAllQuery();
                            }
                            bq.should(tempQuery);
                        }
                    }
                    return bq;
                }

                // convertInExpList unwraps the literals in order, and the whole list becomes one
                // in query on the column.
                tempQuery = QueryBuilders.inQuery(colK, convertInExpList(colK,el));
                if(!context.getSqlExamine().checkChildField(colK))
                {
                    tempQuery=QueryBuilders.matchAllQuery();
                }
                esQueryBuilder=tempQuery;
            }
            //perform not in
            else {

                // Each value's ranges are added to mustNot, so a document is excluded if it falls
                // in the ranges of any listed value.
                if(context.getLevelDimFilter().isConvertToTimeId(colK))
                {

                    List<StringValue> strs=el.getExpressions();
                    for(StringValue str:strs)
                    {
                        if(str instanceof StringValue)
                        {
                            List<String[]> timeRanges=context.getLevelDimFilter().extendTimeRangeSingle(colK,str.getValue());
                            tempQuery=timeIdQueryBuilder(null,timeRanges,"=");
                            if(!context.getSqlExamine().checkChildField(colK))
                            {
                                tempQuery=QueryBuilders.matchAllQuery();
                                bq.must(tempQuery);
                            }else {
                                bq.mustNot(tempQuery);
                            }
                        }
                    }
                    return bq;
                }

                // NOT IN becomes a bool with the in query under mustNot, or with must match_all
                // for a rejected column.
                BoolQueryBuilder boolQueryMustNot=QueryBuilders.boolQuery();
                tempQuery = QueryBuilders.inQuery(colK, convertInExpList(colK,el));

                //组成 mustNot
                if(!context.getSqlExamine().checkChildField(colK))
                {
                    tempQuery=QueryBuilders.matchAllQuery();
                    boolQueryMustNot.must(tempQuery);
                }else {
                    boolQueryMustNot.mustNot(tempQuery);
                }
                esQueryBuilder=boolQueryMustNot;
            }
        }

        //> >= < <=
        else if(e instanceof GreaterThan){

            // colK is the rendered left side, so a qualified column keeps its prefix here.
            String colK =((GreaterThan) e).getLeftExpression().toString();
            Expression v=((GreaterThan) e).getRightExpression();

            RangeQueryBuilder rb=QueryBuilders.rangeQuery(colK).includeLower(false);
            context.getSqlExamine().checkColumnType( colK,v,">");
            if(v instanceof StringValue)
            {
                String vs=((StringValue) v).getValue();
                // Time ids come from extendTimeRange with false, as in >= and the BETWEEN start.
                // The <, <= and BETWEEN end paths pass true.
                if(context.getLevelDimFilter().isConvertToTimeId(colK))
                {
                    List<String> timeIds=context.getLevelDimFilter().extendTimeRange(colK,vs,false);
                    // Each returned id becomes its own gt range under should, so the condition
                    // holds if the time id exceeds any one of them.
                    tempQuery=timeIdQueryBuilder(timeIds,null,">");
                    if(!context.getSqlExamine().checkChildField(colK))
                    {

                        return QueryBuilders.matchAllQuery();
                    }
                    return tempQuery;
                }
                rb.gt(vs);
            }
            else if(v instanceof LongValue)
            {
                rb.gt(((LongValue) v).getValue());
            }
            else if(v instanceof DoubleValue)
            {
                rb.gt(((DoubleValue) v).getValue());
            }
            // Literal types other than string, long and double reach this point with no bound set
            // on the range.
            if(!context.getSqlExamine().checkChildField(colK))
            {
                esQueryBuilder=QueryBuilders.matchAllQuery();
            }else {
                esQueryBuilder=rb;
            }


        }else if(e instanceof MinorThan){

            String colK =((MinorThan) e).getLeftExpression().toString();
            Expression v=((MinorThan) e).getRightExpression();

            // Same flow as the > branch, with an exclusive upper bound.
            RangeQueryBuilder rb=QueryBuilders.rangeQuery(colK).includeUpper(false);
            context.getSqlExamine().checkColumnType(colK,v,"<");
            if(v instanceof StringValue)
            {
                String vs=((StringValue) v).getValue();
                if(context.getLevelDimFilter().isConvertToTimeId(colK))
                {
                    // Upper-bound comparisons expand the time value with true.
                    List<String> timeIds=context.getLevelDimFilter().extendTimeRange(colK,vs,true);
                    tempQuery=timeIdQueryBuilder(timeIds,null,"<");
                    if(!context.getSqlExamine().checkChildField(colK))
                    {

                        return QueryBuilders.matchAllQuery();
                    }
                    return tempQuery;
                }
                rb.lt(vs);
            }
            else if(v instanceof LongValue)
            {
                rb.lt(((LongValue) v).getValue());
            }
            else if(v instanceof DoubleValue)
            {
                rb.lt(((DoubleValue) v).getValue());
            }
            if(!context.getSqlExamine().checkChildField(colK))
            {
                esQueryBuilder=QueryBuilders.matchAllQuery();
            }else {
                esQueryBuilder=rb;
            }

        }else if(e instanceof GreaterThanEquals){

            String colK =((GreaterThanEquals) e).getLeftExpression().toString();
            Expression v=((GreaterThanEquals) e).getRightExpression();

            // Same flow as the > branch, with the lower bound included.
            RangeQueryBuilder rb=QueryBuilders.rangeQuery(colK).includeLower(true);
            context.getSqlExamine().checkColumnType(colK,v,">=");
            if(v instanceof StringValue)
            {
                String vs=((StringValue) v).getValue();
                if(context.getLevelDimFilter().isConvertToTimeId(colK))
                {
                    List<String> timeIds=context.getLevelDimFilter().extendTimeRange(colK,vs,false);
                    tempQuery=timeIdQueryBuilder(timeIds,null,">=");
                    if(!context.getSqlExamine().checkChildField(colK))
                    {

                        return QueryBuilders.matchAllQuery();
                    }
                    return tempQuery;
                }
                rb.gte(vs);
            }
            else if(v instanceof LongValue)
            {
                rb.gte(((LongValue) v).getValue());
            }
            else if(v instanceof DoubleValue)
            {
                rb.gte(((DoubleValue) v).getValue());
            }
            if(!context.getSqlExamine().checkChildField(colK))
            {
                esQueryBuilder=QueryBuilders.matchAllQuery();
            }else {
                esQueryBuilder=rb;
            }

        }else if(e instanceof MinorThanEquals){

            String colK =((MinorThanEquals) e).getLeftExpression().toString();
            Expression v=((MinorThanEquals) e).getRightExpression();

            // Same flow as the < branch, with the upper bound included.
            RangeQueryBuilder rb=QueryBuilders.rangeQuery(colK).includeUpper(true);
            context.getSqlExamine().checkColumnType(colK,v,"<=");
            if(v instanceof StringValue)
            {
                String vs=((StringValue) v).getValue();
                if(context.getLevelDimFilter().isConvertToTimeId(colK))
                {
                    List<String> timeIds=context.getLevelDimFilter().extendTimeRange(colK,vs,true);
                    tempQuery=timeIdQueryBuilder(timeIds,null,"<=");
                    if(!context.getSqlExamine().checkChildField(colK))
                    {

                        return QueryBuilders.matchAllQuery();
                    }
                    return tempQuery;
                }
                rb.lte(vs);
            }
            else if(v instanceof LongValue)
            {
                rb.lte(((LongValue) v).getValue());
            }
            else if(v instanceof DoubleValue)
            {
                rb.lte(((DoubleValue) v).getValue());
            }
            if(!context.getSqlExamine().checkChildField(colK))
            {
                esQueryBuilder=QueryBuilders.matchAllQuery();
            }else {
                esQueryBuilder=rb;
            }

        }

        //between and
        else if(e instanceof Between) {
            Between btwExp = (Between) e;
            // NOT BETWEEN is refused with a grammar parse error instead of being translated.
            if (btwExp.isNot())
                throw new NorreNiaGrammarParseException(NorreNiaErrorCode.NOT_SUPPORT_NOT_BETWEEN_AND.getMessage());
            String colK = ((Column) btwExp.getLeftExpression()).getColumnName();
            // Both ends are inclusive, so age between 1 and 5 matches 1 and 5 themselves.
            RangeQueryBuilder rb = QueryBuilders.rangeQuery(colK).includeLower(true).includeUpper(true);
            Expression valueStartExp = ((Between) e).getBetweenExpressionStart();
            Expression valueEndExp = ((Between) e).getBetweenExpressionEnd();
            // Only the start expression is type-checked. The end's type only decides which bound
            // call is made below.
            context.getSqlExamine().checkColumnType(colK,valueStartExp,"between");
            if (valueStartExp instanceof StringValue) {
                String startValue = ((StringValue) valueStartExp).getValue();
                // A string start is taken to mean a string end, and the end is cast without its
                // own check.
                String endValue = ((StringValue) valueEndExp).getValue();

                if(context.getLevelDimFilter().isConvertToTimeId(colK))
                {
                    // The start expands with false and the end with true, mirroring >= and <=, and
                    // both must hold. For example, t between 'p' and 'q' becomes must:[should gte
                    // over p's ids, should lte over q's ids].
                    List<String> startTimeIds=context.getLevelDimFilter().extendTimeRange(colK,startValue,false);
                    List<String> endTimeIds=context.getLevelDimFilter().extendTimeRange(colK,endValue,true);
                    QueryBuilder startQuery=timeIdQueryBuilder(startTimeIds,null,">=");
                    QueryBuilder endQuery=timeIdQueryBuilder(endTimeIds,null,"<=");
                    BoolQueryBuilder bq=QueryBuilders.boolQuery();
                    bq.must(startQuery);
                    bq.must(endQuery);
                    // checkChildField is tested after both queries are built, so the expansions
                    // run even for a rejected column.
                    if(!context.getSqlExamine().checkChildField(colK))
                    {

                        return QueryBuilders.matchAllQuery();
                    }
                    return bq;

                }
                rb.from(startValue);
                rb.to(endValue);
            } else if (valueStartExp instanceof LongValue) {
                long startValue = ((LongValue) valueStartExp).getValue();
                // A BETWEEN on "rownum" is not a filter. It records the start and end row numbers,
                // narrowed to int, in the context and returns null. parseBooleanExp drops null, so
                // the condition adds no clause.
                if(colK.equalsIgnoreCase("rownum"))
                {
                    context.setIsDrillRow(true);
                    context.setStartRowNum((int)startValue);
                    long endValue=((LongValue) valueEndExp).getValue();
                    context.setEndRowNum((int)endValue);
                    return null;
                }
                // A long start accepts a long or double end. Any other end type leaves the upper
                // bound open.
                rb.from(startValue);

                if (valueEndExp instanceof LongValue)
                    rb.to(((LongValue) valueEndExp).getValue());

                else if (valueEndExp instanceof DoubleValue)
                    rb.to(((DoubleValue) valueEndExp).getValue());

            } else if (valueStartExp instanceof DoubleValue) {

                // A double start likewise accepts a double or long end.
                rb.from(((DoubleValue) valueStartExp).getValue());
                if (valueEndExp instanceof DoubleValue)
                    rb.to(((DoubleValue) valueEndExp).getValue());
                else if (valueEndExp instanceof LongValue)
                    rb.to(((LongValue) valueEndExp).getValue());
            }


            if(!context.getSqlExamine().checkChildField(colK))
            {
                esQueryBuilder=QueryBuilders.matchAllQuery();
            }else {
                esQueryBuilder = rb;
            }
        }
        // Null reaches here for any expression type that no branch above handles.
        return  esQueryBuilder;
    }

    /**
     * Each item is type-checked against the column with the operator in, then unwrapped to a
     * String, Long or Double in list order. Items of other types are skipped after the check,
     * duplicates are kept, and an empty list gives an empty list.
     */
    private List<Object> convertInExpList(String field,ExpressionList el)
    {
        List<Object> inList = new ArrayList<>();
        for(Object o:el.getExpressions())
        {
            context.getSqlExamine().checkColumnType(field, o, "in");
            if(o instanceof StringValue ){
                inList.add(((StringValue) o).getValue());
            }
            else if(o instanceof LongValue) inList.add(((LongValue) o).getValue());
            else if(o instanceof DoubleValue) inList.add(((DoubleValue) o).getValue());
        }
        return inList;
    }

    /**
     * OR sides go to should and AND sides go to must on the given bool. Each side goes back
     * through parseExp, so nested groups recurse. A side that returns null is dropped, so rownum
     * between 1 and 10 and age>3 yields must:[range age gt 3] and only records rows 1 to 10 on the
     * context.
     */
    private void parseBooleanExp(Expression e,BoolQueryBuilder b) throws NorreNiaException {
        QueryBuilder newBuilder=null;
        if(e instanceof OrExpression)
        {

            newBuilder= parseExp(((OrExpression) e).getLeftExpression());
            if(newBuilder!=null)
            {
                // A bool with only should clauses needs at least one of them to match, which gives
                // OR semantics.
                b.should(newBuilder);
            }
            newBuilder=parseExp(((OrExpression) e).getRightExpression());

            if(newBuilder!=null) {

                b.should(newBuilder);
            }

        }
        else if(e instanceof AndExpression)
        {

            newBuilder=parseExp(((AndExpression) e).getLeftExpression());
            if(newBuilder!=null)
            {
                b.must(newBuilder);
            }

            newBuilder=parseExp(((AndExpression) e).getRightExpression());
            if(newBuilder!=null) {

                b.must(newBuilder);
            }

        }
        else
        {

            newBuilder=parseBaseExp(e);

            if(newBuilder!=null) {

                b.mustNot(newBuilder);
            }

        }
    }

    /**
     * Builds a bool of time-id ranges. The = and != operators read only timeRanges and the
     * comparison operators read only timeIds, so the unused list may be null but the one for the
     * chosen operator must not be. The != test starts a new if chain, yet only one block runs
     * because the operator strings are distinct. Any other operator returns an empty bool.
     */
    private QueryBuilder timeIdQueryBuilder(List<String> timeIds,List<String[] >timeRanges,String operator)
    {
        BoolQueryBuilder b = QueryBuilders.boolQuery();
        if(operator.equals("="))
        {
            for(String[] timeId:timeRanges)
            {

                // For example, {f, x, y} gives f between x and y inclusive, and {x, y} gives
                // timeId between x and y inclusive.
                RangeQueryBuilder rb=null;
                //三个元素时第一个为字段名，否则按 timeId 字段处理
                if( timeId.length ==3)
                    rb=QueryBuilders.rangeQuery(timeId[0]).gte(timeId[1]).lte(timeId[2]);
                else
                {
                    rb=QueryBuilders.rangeQuery("timeId").gte(timeId[0]).lte(timeId[1]);
                }
                // The ranges are ORed, so a time id in any one of them matches.
                b.should(rb);
            }
        }
        if(operator.equals("!="))
        {
            for(String[] timeId:timeRanges)
            {

                RangeQueryBuilder rb=null;
                if( timeId.length ==3)
                    rb=QueryBuilders.rangeQuery(timeId[0]).gte(timeId[1]).lte(timeId[2]);
                else
                {
                    rb=QueryBuilders.rangeQuery("timeId").gte(timeId[0]).lte(timeId[1]);
                }
                // Each range is excluded on its own, so matching documents lie outside all of
                // them.
                b.mustNot(rb);
            }
        }

        else if(operator.equals(">"))
        {
            for(String timeId:timeIds)
            {
                // Each id adds its own bound on the timeId field. The four comparison branches
                // differ only in gt, gte, lt or lte.
                RangeQueryBuilder rb=QueryBuilders.rangeQuery("timeId").gt(timeId);
                b.should(rb);
            }

        }
        else if(operator.equals(">="))
        {
            for(String timeId:timeIds)
            {
                RangeQueryBuilder rb=QueryBuilders.rangeQuery("timeId").gte(timeId);
                b.should(rb);
            }

        }
        else if(operator.equals("<"))
        {
            for(String timeId:timeIds)
            {
                RangeQueryBuilder rb=QueryBuilders.rangeQuery("timeId").lt(timeId);
                b.should(rb);
            }

        }else if(operator.equals("<="))
        {
            for(String timeId:timeIds)
            {
                RangeQueryBuilder rb=QueryBuilders.rangeQuery("timeId").lte(timeId);
                b.should(rb);
            }
        }

        // An operator that matches no branch, or an empty list, returns a bool with no clauses.
        return b;
    }

}
