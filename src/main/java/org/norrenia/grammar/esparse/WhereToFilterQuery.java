/*
 * Translates the WHERE clause of a parsed SQL select into an Elasticsearch query and stores it on
 * the grammar context as the time filter or the child time filter. parse checks several
 * preconditions on the context, then hands the WHERE tree to parseExp. parseExp and
 * parseBooleanExp recurse through NOT, parentheses, AND and OR. parseBaseExp turns each comparison
 * into a range or bool query. Fields that the level filter converts to time ids become ranges on a
 * time id field built by timeIdQueryBuilder, and fields flagged as child fields are wrapped in a
 * nested query on "child_fields". The context and the time id field name are instance state set by
 * parse before any helper runs.
 */
package org.norrenia.grammar.esparse;

import java.util.List;

import net.sf.jsqlparser.expression.Expression;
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

import org.norrenia.exception.NorreNiaException;
import org.norrenia.grammar.GrammarContext;
import org.norrenia.grammar.GrammarParse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * Holds per-call state in fields, so one instance should not translate two contexts at the same
 * time.
 */
public class WhereToFilterQuery implements GrammarParse {

    /**
     * Set at the start of each parse and read by every helper, so no helper may run before parse
     * has assigned it.
     */
    public GrammarContext context = null;
    /**
     * Keeps its value between calls, so the one-argument parse reuses whatever the last
     * two-argument call set, or false if none did.
     */
    private boolean isChildFilter = false;

    /**
     * The range field used by timeIdQueryBuilder for two-element ranges and for the comparison
     * operators; parse sets it to "timeId" or "childTimeId".
     */
    public String timeId = "timeId";


    /**
     * Records which filter slot to fill, then runs the normal parse; the flag must be set first
     * because parse derives the time id field and the target setter from it.
     */
    public void parse(GrammarContext grammarContext, boolean isChildFilter) {
        this.isChildFilter =isChildFilter;
        parse(grammarContext);
    }

    @Override
    public void parse(GrammarContext grammarContext) {

        // Must be set before parseExp runs, because timeIdQueryBuilder reads this field while the
        // tree is walked.
        timeId = isChildFilter==false?"timeId":"childTimeId";

        this.context = grammarContext;

        // Each early return below leaves the context's time filter untouched, so the caller keeps
        // whatever value it had before.
        if (context.getLevelDimFilter().getAdAggMeasureMap().size() == 0)
            return;

        if (context.getLevelDimFilter().getZbAggMeasureMap().size() == 0)
            return;

        // No filter is built unless a WHERE query builder already exists on the context.
        if (context.getWhereQueryBuilder() == null)
            return;

        // With no aggregation dimensions the top-dimension check is skipped entirely and
        // translation goes ahead.
        if (context.getAggDimColumnOrderList().size() > 0) {

            String firstDimName = context.getAggDimColumnOrderList().get(0).getName();

            // Translation continues only when the first ordered aggregation dimension is a key of
            // the Zb measure map.
            boolean isTopZb = context.getLevelDimFilter().getZbAggMeasureMap().containsKey(firstDimName);

            if (!isTopZb)
                return;
        }

        // The cast requires the select body to be a PlainSelect; any other body type throws
        // ClassCastException here.
        Expression expression = ((PlainSelect) context.getSelect().getSelectBody()).getWhere();
        if (expression == null)
            return;


        // The result may be null when no part of the WHERE clause could be translated; it is
        // stored as is.
        if (isChildFilter ==false)
            context.setTimeFilterBuilder(parseExp(expression));
        else
            context.setChildTimeFilterBuilder(parseExp(expression));
    }

    /**
     * Returns null when the expression, or every part of it, has no translation, so callers check
     * before adding a clause.
     */
    private QueryBuilder parseExp(Expression expression) throws NorreNiaException {

        QueryBuilder queryBuilder;

        // And/Or nodes become one bool query that parseBooleanExp fills, so nested And/Or recurse
        // back through parseExp.
        if (expression instanceof OrExpression || expression instanceof AndExpression) {

            queryBuilder = QueryBuilders.boolQuery();
            parseBooleanExp(expression, (BoolQueryBuilder) queryBuilder);

        } else if (expression.toString().startsWith("NOT ")) {

            // The NOT test uses the printed text of the node and runs after the And/Or test; a
            // match yields a bool query whose only clause is must_not of the inner query.
            queryBuilder = QueryBuilders.boolQuery();

            QueryBuilder notQueryBuilder;

            // A negated parenthesised group is unwrapped and parsed as a full expression, so it
            // may itself contain AND and OR.
            if (expression instanceof Parenthesis) {

                Expression childExp = ((Parenthesis) expression).getExpression();
                notQueryBuilder = parseExp(childExp);

            } else {
                notQueryBuilder = parseBaseExp(expression);
            }

            // A condition with no translation adds no clause, negated or not.
            if (notQueryBuilder == null) {
                return null;
            }
            ((BoolQueryBuilder) queryBuilder).mustNot(notQueryBuilder);


        } else if (expression instanceof Parenthesis) {

            // A plain parenthesis adds no bool layer; the inner result, including null, is
            // returned directly.
            Expression childExp = ((Parenthesis) expression).getExpression();
            queryBuilder = parseExp(childExp);

        } else {
            // Leaf comparisons fall through to parseBaseExp, which may return null for unhandled
            // operators.
            queryBuilder = parseBaseExp(expression);
        }

        return queryBuilder;
    }

    /**
     * Returns a query for one comparison. It returns null when the operator is not handled, or
     * when a string equality, inequality or IN targets a field that is not converted to time ids.
     * parseBooleanExp skips null results.
     */
    private QueryBuilder parseBaseExp(Expression expression) throws NorreNiaException {

        // Stays null for operators that no branch handles and for branches that do not return
        // early, which is how unsupported conditions are dropped.
        QueryBuilder queryBuilder = null;

        if (expression instanceof EqualsTo) {

            // The field name is the printed form of the left side, whereas IN and BETWEEN take
            // only the column name.
            String field = ((EqualsTo) expression).getLeftExpression().toString();
            Expression valueExp = ((EqualsTo) expression).getRightExpression();

            if (valueExp instanceof StringValue) {

                String value = ((StringValue) valueExp).getValue();

                if(context.getLevelDimFilter().isConvertToTimeId(field)) {

                    // Each array in the returned list becomes one should clause, so the value
                    // matches when the time id falls in any of the ranges.
                    List<String []> timeIdRangeList = context.getLevelDimFilter().getTimeRangeSingle(field, value);
                    queryBuilder = timeIdQueryBuilder(null, timeIdRangeList, "=");

                    // Child fields live under the nested path "child_fields", so the query must be
                    // wrapped in a nested query to reach them.
                    if (context.getSqlExamine().checkChildField(field)) {
                        queryBuilder = QueryBuilders.nestedQuery("child_fields", queryBuilder);
                    }

                    // Only string literals on converted fields return here; anything else reaches
                    // the final return with null.
                    return queryBuilder;
                }
            }


        } else if (expression instanceof NotEqualsTo) {

            String field = ((NotEqualsTo) expression).getLeftExpression().toString();
            Expression valueExp = ((NotEqualsTo) expression).getRightExpression();

            // Membership is checked against the level order list rather than isConvertToTimeId;
            // the value's ranges are built as an equality and then negated with must_not.
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

            if (valueExp instanceof StringValue) {

                String value = ((StringValue) valueExp).getValue();

                if(context.getLevelDimFilter().getLevelOrder().contains(field)) {

                    List<String []> timeIdRangeList = context.getLevelDimFilter().getTimeRangeSingle(field, value);
                    queryBuilder = timeIdQueryBuilder(null, timeIdRangeList, "=");

                    if (context.getSqlExamine().checkChildField(field)) {
                        queryBuilder = QueryBuilders.nestedQuery("child_fields", queryBuilder);
                    }

                    boolQueryBuilder.mustNot(queryBuilder);
                    return boolQueryBuilder;
                }
            }


        } else if (expression instanceof InExpression) {

            // The casts require a plain column on the left and a literal value list on the right;
            // other forms throw ClassCastException.
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

            String field = ((Column) ((InExpression) expression).getLeftExpression()).getColumnName();
            ExpressionList itemList = (ExpressionList) ((InExpression) expression).getItemsList();

            boolean isNot = ((InExpression) expression).isNot();

            if (isNot == false) {

                // A non-negated IN on a field that is not converted returns nothing from this
                // branch and ends with null.
                if(context.getLevelDimFilter().isConvertToTimeId(field)) {

                    List<StringValue> itemValueList = itemList.getExpressions();

                    for (StringValue itemValue : itemValueList) {

                        if (itemValue instanceof StringValue) {

                            List<String[]> timeIdRangeList = context.getLevelDimFilter().getTimeRangeSingle(field, itemValue.getValue());
                            queryBuilder = timeIdQueryBuilder(null, timeIdRangeList, "=");

                            if (context.getSqlExamine().checkChildField(field)) {
                                queryBuilder = QueryBuilders.nestedQuery("child_fields", queryBuilder);
                            }

                            // Each listed value adds one should clause, so IN ('a','b') becomes
                            // should[ranges of 'a', ranges of 'b'] and any value matches.
                            boolQueryBuilder.should(queryBuilder);
                        }
                    }

                    return boolQueryBuilder;
                }
            } else if(context.getLevelDimFilter().isConvertToTimeId(field)) {

                // For NOT IN, each value's ranges go into must_not, so a document matching any
                // listed value is excluded.
                List<StringValue> itemValueList = itemList.getExpressions();

                for (StringValue itemValue : itemValueList) {
                    if (itemValue instanceof StringValue) {

                        List<String[]> timeIdRangeList = context.getLevelDimFilter()
                                .getTimeRangeSingle(field, itemValue.getValue());
                        queryBuilder = timeIdQueryBuilder(null, timeIdRangeList, "=");

                        if (context.getSqlExamine().checkChildField(field)) {
                            queryBuilder = QueryBuilders.nestedQuery("child_fields", queryBuilder);
                        }

                        boolQueryBuilder.mustNot(queryBuilder);
                    }
                }

                return boolQueryBuilder;
            }

        } else if (expression instanceof GreaterThan) {

            String field = ((GreaterThan) expression).getLeftExpression().toString();
            Expression valueExp = ((GreaterThan) expression).getRightExpression();

            // The exclusive lower bound is set on the builder up front; a value is applied only
            // when the right side is a string literal.
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(field).includeLower(false);

            if (valueExp instanceof StringValue) {

                String value = ((StringValue) valueExp).getValue();

                if (context.getLevelDimFilter().isConvertToTimeId(field)) {
                    // The false flag selects the lower-side ids; each returned id becomes a should
                    // clause, so ["x","y"] gives should[timeId > x, timeId > y].
                    List<String> timeIdList = context.getLevelDimFilter().getTimeRange(field, value, false);

                    queryBuilder = timeIdQueryBuilder(timeIdList, null, ">");

                    if (context.getSqlExamine().checkChildField(field)) {
                        queryBuilder = QueryBuilders.nestedQuery("child_fields", queryBuilder);
                    }

                    return queryBuilder;

                } else {
                    // Fields not converted to time ids are compared directly against the literal
                    // string on the original field.
                    rangeQueryBuilder.gt(value);
                }

            }

            // Reached for non-converted fields and for non-string right sides; child fields again
            // need the nested "child_fields" wrapper.
            if (context.getSqlExamine().checkChildField(field)) {
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            } else {
                queryBuilder = rangeQueryBuilder;
            }
        } else if (expression instanceof MinorThan) {

            String field = ((MinorThan) expression).getLeftExpression().toString();
            Expression valueExp = ((MinorThan) expression).getRightExpression();

            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(field).includeUpper(false);

            if (valueExp instanceof StringValue) {


                String value = ((StringValue) valueExp).getValue();

                if (context.getLevelDimFilter().isConvertToTimeId(field)) {

                    // The upper-bound operators pass true to getTimeRange, while > and >= pass
                    // false.
                    List<String> timeIdList = context.getLevelDimFilter().getTimeRange(field, value, true);
                    queryBuilder = timeIdQueryBuilder(timeIdList, null, "<");

                    if (context.getSqlExamine().checkChildField(field)) {
                        queryBuilder = QueryBuilders.nestedQuery("child_fields", queryBuilder);
                    }

                    return queryBuilder;

                } else {
                    rangeQueryBuilder.lt(value);
                }


            }

            if (context.getSqlExamine().checkChildField(field)) {
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            } else {
                queryBuilder = rangeQueryBuilder;
            }

        } else if (expression instanceof GreaterThanEquals) {

            String field = ((GreaterThanEquals) expression).getLeftExpression().toString();
            Expression valueExp = ((GreaterThanEquals) expression).getRightExpression();

            // The inclusive lower bound mirrors GreaterThan; only the range method and the
            // operator passed to timeIdQueryBuilder differ.
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(field).includeLower(true);

            if (valueExp instanceof StringValue) {

                String value = ((StringValue) valueExp).getValue();

                if (context.getLevelDimFilter().isConvertToTimeId(field)) {

                    // Same lower-side lookup as >, but each clause becomes timeId >= id.
                    List<String> timeIdList = context.getLevelDimFilter().getTimeRange(field, value, false);
                    queryBuilder = timeIdQueryBuilder(timeIdList, null, ">=");

                    if (context.getSqlExamine().checkChildField(field)) {
                        queryBuilder = QueryBuilders.nestedQuery("child_fields", queryBuilder);
                    }

                    return queryBuilder;
                } else {
                    rangeQueryBuilder.gte(value);
                }

            }

            if (context.getSqlExamine().checkChildField(field)) {
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            } else {
                queryBuilder = rangeQueryBuilder;
            }
        } else if (expression instanceof MinorThanEquals) {

            String field = ((MinorThanEquals) expression).getLeftExpression().toString();
            Expression valueExp = ((MinorThanEquals) expression).getRightExpression();

            // The inclusive upper bound mirrors MinorThan, with lte in place of lt.
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(field).includeUpper(true);

            if (valueExp instanceof StringValue) {


                String value = ((StringValue) valueExp).getValue();

                if (context.getLevelDimFilter().isConvertToTimeId(field)) {
                    // Upper-side lookup as for <, producing should clauses of timeId <= id.
                    List<String> timeIdList = context.getLevelDimFilter().getTimeRange(field, value, true);

                    queryBuilder = timeIdQueryBuilder(timeIdList, null, "<=");

                    if (context.getSqlExamine().checkChildField(field)) {
                        queryBuilder = QueryBuilders.nestedQuery("child_fields", queryBuilder);
                    }

                    return queryBuilder;
                } else {
                    rangeQueryBuilder.lte(value);
                }
            }

            if (context.getSqlExamine().checkChildField(field)) {
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            } else {
                queryBuilder = rangeQueryBuilder;
            }
        } else if (expression instanceof Between) {

            Between btwExp = (Between) expression;
            // Uses the bare column name, so the left side must be a Column or the cast throws
            // ClassCastException.
            String field = ((Column) btwExp.getLeftExpression()).getColumnName();

            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(field).includeLower(true).includeUpper(true);

            Expression valueStartExp = ((Between) expression).getBetweenExpressionStart();
            Expression valueEndExp = ((Between) expression).getBetweenExpressionEnd();

            // The column type check runs before the start value's type is inspected, so it applies
            // to time fields and plain fields alike.
            context.getSqlExamine().checkColumnType(field, valueStartExp, "between");

            if (valueStartExp instanceof StringValue) {
                String startValue = ((StringValue) valueStartExp).getValue();
                // When the start is a string literal the end is cast to StringValue too, so a
                // non-string end throws ClassCastException.
                String endValue = ((StringValue) valueEndExp).getValue();

                if (context.getLevelDimFilter().isConvertToTimeId(field)) {

                    // The start is looked up with the lower-side flag and the end with the
                    // upper-side flag, matching what >= and <= use.
                    List<String> startTimeIdList = context.getLevelDimFilter()
                            .getTimeRange(field, startValue, false);
                    List<String> endTimeIdList = context.getLevelDimFilter()
                            .getTimeRange(field, endValue, true);

                    QueryBuilder startQuery = timeIdQueryBuilder(startTimeIdList, null, ">=");
                    QueryBuilder endQuery = timeIdQueryBuilder(endTimeIdList, null, "<=");

                    // Both sides go into must, so a document must satisfy one start clause and one
                    // end clause, e.g. timeId >= s1 and timeId <= e1.
                    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
                    boolQueryBuilder.must(startQuery);
                    boolQueryBuilder.must(endQuery);

                    if (context.getSqlExamine().checkChildField(field)) {
                        queryBuilder = QueryBuilders.nestedQuery("child_fields", boolQueryBuilder);
                    } else {
                        queryBuilder = boolQueryBuilder;
                    }

                    return queryBuilder;

                }

                // Plain fields get a single inclusive range from the start value to the end value.
                rangeQueryBuilder.gte(startValue).lte(endValue);
            }


            if (context.getSqlExamine().checkChildField(field)) {
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            } else {
                queryBuilder = rangeQueryBuilder;
            }
        }

        // Null here means the comparison was not translated, and callers leave it out of the
        // query.
        return queryBuilder;
    }


    /**
     * Fills the bool query that parseExp created: OR children become should clauses and AND
     * children must clauses, and each child goes back through parseExp, so nested groups get their
     * own bool query.
     */
    private void parseBooleanExp(Expression expression, BoolQueryBuilder queryBuilder) throws NorreNiaException {

        if (expression instanceof OrExpression) {
            QueryBuilder newBuilder = parseExp(((OrExpression) expression).getLeftExpression());

            // Null children are skipped, so "a OR b" with b untranslatable leaves a single should
            // clause for a.
            if (newBuilder != null) {
                queryBuilder.should(newBuilder);
            }

            newBuilder = parseExp(((OrExpression) expression).getRightExpression());

            if (newBuilder != null) {
                queryBuilder.should(newBuilder);
            }

        } else if (expression instanceof AndExpression) {

            QueryBuilder newBuilder = parseExp(((AndExpression) expression).getLeftExpression());

            if (newBuilder != null) {
                queryBuilder.must(newBuilder);
            }

            newBuilder = parseExp(((AndExpression) expression).getRightExpression());

            if (newBuilder != null) {
                queryBuilder.must(newBuilder);
            }

        } else {

            QueryBuilder newBuilder = parseBaseExp(expression);
            if (newBuilder != null) {
                queryBuilder.mustNot(newBuilder);
            }

        }
    }


    // Range entries of length 3 carry their own field name; otherwise the current time id field is used.
    private QueryBuilder timeIdQueryBuilder(List<String> timeIdList, List<String[]> timeRangeList, String operate) {

        // Always returns a bool query, which has no clauses when the given list is empty. Only "="
        // and "!=" read timeRangeList; the other operators read timeIdList, so the list not needed
        // may be null.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

        RangeQueryBuilder rangeQueryBuilder;
        if (operate.equals("=")) {
            for (String[] timeIds : timeRangeList) {
                if (timeIds.length == 3) {

                    // A three-element entry names its own field, e.g. {"f","10","20"} gives f
                    // between 10 and 20; a two-element entry {"10","20"} ranges over the current
                    // time id field.
                    rangeQueryBuilder = QueryBuilders.rangeQuery(timeIds[0]).gte(timeIds[1]).lte(timeIds[2]);
                } else {
                    rangeQueryBuilder = QueryBuilders.rangeQuery(timeId).gte(timeIds[0]).lte(timeIds[1]);
                }
                boolQueryBuilder.should(rangeQueryBuilder);
            }
        }

        // Uses the same entry layout as "=", but every range is excluded with must_not instead of
        // offered as a should clause.
        if (operate.equals("!=")) {
            for (String[] timeIds : timeRangeList) {
                if (timeIds.length == 3) {

                    rangeQueryBuilder = QueryBuilders.rangeQuery(timeIds[0]).gte(timeIds[1]).lte(timeIds[2]);
                } else {
                    rangeQueryBuilder = QueryBuilders.rangeQuery(timeId).gte(timeIds[0]).lte(timeIds[1]);
                }
                boolQueryBuilder.mustNot(rangeQueryBuilder);
            }
        } else if (operate.equals(">")) {
            // The loop variable shadows the field, which is why the range field is read through
            // this.timeId.
            for (String timeId : timeIdList) {
                rangeQueryBuilder = QueryBuilders.rangeQuery(this.timeId).gt(timeId);
                boolQueryBuilder.should(rangeQueryBuilder);
            }
        } else if (operate.equals(">=")) {
            for (String timeId : timeIdList) {
                rangeQueryBuilder = QueryBuilders.rangeQuery(this.timeId).gte(timeId);
                boolQueryBuilder.should(rangeQueryBuilder);
            }
        } else if (operate.equals("<")) {
            for (String timeId : timeIdList) {
                rangeQueryBuilder = QueryBuilders.rangeQuery(this.timeId).lt(timeId);
                boolQueryBuilder.should(rangeQueryBuilder);
            }
        } else if (operate.equals("<=")) {
            for (String timeId : timeIdList) {
                rangeQueryBuilder = QueryBuilders.rangeQuery(this.timeId).lte(timeId);
                boolQueryBuilder.should(rangeQueryBuilder);
            }
        }

        // With several should clauses and no must clauses, a document matches when it meets at
        // least one clause.
        return boolQueryBuilder;
    }

}
