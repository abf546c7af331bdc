/*
 * Translates a JSqlParser WHERE expression tree into an Elasticsearch query builder. parseExp
 * routes AND and OR nodes to parseBooleanExp, which adds each side to a bool query as must or
 * should clauses, unwraps parentheses, and sends every other node to parseBaseExp. parseBaseExp
 * turns one comparison into a term, terms, range or negating bool query, and wraps columns the
 * dimension marks as child in a nested query on the "child_fields" path. JDBC "?" placeholders are
 * filled from the parameters array in visit order through the shared cursor indexParameter, which
 * each setParam helper advances by one. Parsing also records the child key equality in childKeyMap
 * and counts leaf conditions in andTimes, which checkAndExpression and checkTimesForUpdateChild
 * read afterwards.
 */
package org.norrenia.datasource.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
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

import org.norrenia.datasource.build.TableDimension;
import org.norrenia.datasource.util.DMLGrammarCheck;
import org.norrenia.datasource.util.StringUtil;
import org.norrenia.ddl.model.ESConfigNames;
import org.norrenia.ddl.util.GrammarCheck;
import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * 解析 where 条件表达式，生成 elasticsearch 查询
 */

public class WhereBuilder {

    /**
     * Bound values for "?" placeholders; the next placeholder met during parsing always reads
     * parameters[indexParameter].
     */
    private Object[] parameters = null;
    /**
     * Table metadata used to check that columns exist, to check literal types and to decide which
     * columns are child fields.
     */
    private TableDimension dimension = null;
    /**
     * Counts each leaf condition parseBaseExp handles, whether it sits under AND, under OR or
     * alone, including a function-left equality that yields no query; "a = 1 AND b = 2" leaves it
     * at 2.
     */
    private int andTimes = 0;

    /**
     * Cursor into parameters that starts at the constructor value, so placeholders earlier in the
     * statement can be skipped; with three parameters and a start of 1, the first "?" here reads
     * parameters[1].
     */
    private int indexParameter = 0;

    // Map的key是child_fields中的关键字字段（只支持一个字段），value是该字段的具体值
    private Map<String, Object> childKeyMap = new HashMap<String, Object>();

    /**
     * Null until setUpdateType is called; only UpdateChild and DeleteChild change which WHERE
     * shapes are accepted.
     */
    private ESConfigNames.UpdateType updateType;

    /**
     * Passed with each non-equality column to DMLGrammarCheck.checkSupColumnUpdateChild together
     * with updateType.
     */
    private List<String> supColumns = new ArrayList<String>();

    /**
     * Keeps the given array reference, so later changes to the caller's array are seen when
     * placeholders are read.
     */
    public WhereBuilder(Object[] parameters, TableDimension dimension, int indexParameter) {
        this.parameters = parameters;
        this.dimension = dimension;
        this.indexParameter = indexParameter;
    }

    /**
     * The hasChildFields guard makes every column count as non-child on tables without child
     * fields.
     */
    public boolean isChildColumn(String columnName) {
        if (dimension.hasChildFields()) {
            return dimension.isChild(columnName);
        }
        return false;
    }

    /**
     * Checks the top-level WHERE shape against updateType: UpdateChild needs a non-null
     * AndExpression, DeleteChild accepts none, an AND, or any other shape while childKeyMap is
     * empty, and every other update type accepts anything. childKeyMap is filled during parsing,
     * so a lone child equality is only detected when this runs after parseExp.
     */
    public void checkAndExpression(Expression where) {
        if (where == null && updateType == ESConfigNames.UpdateType.UpdateChild) {
            throw new NorreNiaGrammarParseException(NorreNiaErrorCode.MUST_BE_AND_EXPRESSION.getMessage());
        } else if (updateType == ESConfigNames.UpdateType.UpdateChild && !(where instanceof AndExpression)) {
            throw new NorreNiaGrammarParseException(NorreNiaErrorCode.MUST_BE_AND_EXPRESSION.getMessage());

        } else if (updateType == ESConfigNames.UpdateType.DeleteChild) {
            if (where == null) {
                return;
            } else if (where instanceof AndExpression) {
                return;
            } else {
                // A single non-AND condition under DeleteChild that recorded a child key is
                // rejected, e.g. a lone equality on the child key column that was already parsed.
                if (childKeyMap != null && childKeyMap.size() != 0) {
                    throw new NorreNiaGrammarParseException(NorreNiaErrorCode.MUST_BE_AND_OR_NO_CHILD.getMessage());
                }
                return;
            }
        }
    }

    /**
     * Recursive entry point; a null expression, such as a statement without WHERE, gives a null
     * query rather than a match-all.
     */
    public QueryBuilder parseExp(Expression instance) throws NorreNiaException {
        if (instance == null) {
            return null;
        }
        QueryBuilder queryBuilder = null;
        // Each AND or OR node gets its own bool query, so "a = 1 AND (b = 2 OR c = 3)" becomes
        // must[term a, bool should[term b, term c]].
        if (instance instanceof OrExpression || instance instanceof AndExpression) {
            queryBuilder = QueryBuilders.boolQuery();
            parseBooleanExp(instance, (BoolQueryBuilder) queryBuilder);
        } else if (instance instanceof Parenthesis) {
            //Tests if it is enclosed in parenthesis.
            queryBuilder = parseExp(((Parenthesis) instance).getExpression());
        } else {
            // Any other node is treated as a leaf; parseBaseExp throws for comparison types it
            // does not handle.
            queryBuilder = parseBaseExp(instance);
        }
        return queryBuilder;
    }

    /**
     * Converts one comparison into a query. Each branch checks that the column exists, checks the
     * value against the column type, consumes a parameter for "?", wraps child columns in a nested
     * query and increments andTimes. Only the function-left equality returns null.
     */
    public QueryBuilder parseBaseExp(Expression instance) throws NorreNiaException {
        QueryBuilder queryBuilder = null;
        if (instance instanceof EqualsTo) {
            Expression leftExp = ((EqualsTo) instance).getLeftExpression();
            // Uses the full SQL text of the left side, so a qualified name stays whole, unlike the
            // IN and BETWEEN branches, which take only the column name.
            String colName = (((EqualsTo) instance).getLeftExpression()).toString();
            Expression rightExp = ((EqualsTo) instance).getRightExpression();
            DMLGrammarCheck.checkIsColumn(colName, dimension);


            // With a function on the left, no query is built and null is returned. parseBooleanExp
            // drops null builders, so the condition is ignored in a boolean clause, except under
            // UpdateChild, where it is rejected.
            if (leftExp instanceof Function) {
                if (updateType == ESConfigNames.UpdateType.UpdateChild) {
                    throw new NorreNiaGrammarParseException(NorreNiaErrorCode.MUST_BE_EQUALS.getMessage() + colName);
                }

            } else {
                //校验类型和值
                GrammarCheck.checkColumnTypeAndValue(colName, rightExp==null?null:rightExp.toString(), dimension);
                // A literal on the right gives a term query; on a child column the value also
                // becomes the single child key, and a second child equality throws
                // MUST_BE_ONE_CHILD, e.g. on the second half of "ck = 'x' AND ck = 'y'".
                if (rightExp instanceof StringValue) {
                    String value = ((StringValue) rightExp).getValue();
                    queryBuilder = QueryBuilders.termQuery(colName, ((StringValue) rightExp).getValue());
                    if (isChildColumn(colName)) {
                        if (childKeyMap.keySet() != null && childKeyMap.keySet().size() != 0) {
                            throw new NorreNiaGrammarParseException(NorreNiaErrorCode.MUST_BE_ONE_CHILD.getMessage());
                        }
                        childKeyMap.put(colName, value);
                    }
                } else if (rightExp instanceof LongValue) {
                    queryBuilder = QueryBuilders.termQuery(colName, ((LongValue) rightExp).getValue());
                    if (isChildColumn(colName)) {
                        if (childKeyMap.keySet() != null && childKeyMap.keySet().size() != 0) {
                            throw new NorreNiaGrammarParseException(NorreNiaErrorCode.MUST_BE_ONE_CHILD.getMessage());
                        }
                        // The literal text is parsed back, so the map holds a Long; "= 42" stores
                        // 42L.
                        childKeyMap.put(colName, Long.parseLong(String.valueOf(rightExp)));
                    }
                } else if (rightExp instanceof DoubleValue) {
                    queryBuilder = QueryBuilders.termQuery(colName, ((DoubleValue) rightExp).getValue());
                    if (isChildColumn(colName)) {
                        if (childKeyMap.keySet() != null && childKeyMap.keySet().size() != 0) {
                            throw new NorreNiaGrammarParseException(NorreNiaErrorCode.MUST_BE_ONE_CHILD.getMessage());
                        }
                        // Same rule for decimals, stored as a Double; "= 1.5" stores 1.5.
                        childKeyMap.put(colName, Double.parseDouble(String.valueOf(rightExp)));
                    }
                } else if (rightExp instanceof JdbcParameter) {
                    // For "?" the helper reads the next parameter, builds the term query and
                    // records a child key itself.
                    queryBuilder = getParamTermQueryBuilder(colName);
                }

                // The nested wrap comes after the child key bookkeeping and uses dimension.isChild
                // directly.
                if (dimension.isChild(colName)) {
                    queryBuilder = QueryBuilders.nestedQuery("child_fields", queryBuilder);
                }
            }
            andTimes++;
        } else if (instance instanceof NotEqualsTo) {
            String colName = ((NotEqualsTo) instance).getLeftExpression().toString();
            DMLGrammarCheck.checkIsColumn(colName, dimension);
            // Every operator except equality runs this child update check on its column.
            DMLGrammarCheck.checkSupColumnUpdateChild(supColumns, dimension, colName, updateType);
            Expression rightExp = ((NotEqualsTo) instance).getRightExpression();
            QueryBuilder newQueryBuilder = null;
            BoolQueryBuilder boolBuilder = QueryBuilders.boolQuery();
            GrammarCheck.checkColumnTypeAndValue(colName, rightExp==null?null:rightExp.toString(), dimension);
            if (rightExp instanceof StringValue) {
                newQueryBuilder = QueryBuilders.termQuery(colName, ((StringValue) rightExp).getValue());
                if (dimension.isChild(colName)) {
                    newQueryBuilder = QueryBuilders.nestedQuery("child_fields", newQueryBuilder);
                }
                boolBuilder.mustNot(newQueryBuilder);
            } else if (rightExp instanceof LongValue) {
                newQueryBuilder = QueryBuilders.termQuery(colName, ((LongValue) rightExp).getValue());
                if (dimension.isChild(colName)) {
                    newQueryBuilder = QueryBuilders.nestedQuery("child_fields", newQueryBuilder);
                }
                boolBuilder.mustNot(newQueryBuilder);
            } else if (rightExp instanceof DoubleValue) {
                newQueryBuilder = QueryBuilders.termQuery(colName, ((DoubleValue) rightExp).getValue());
                if (dimension.isChild(colName)) {
                    newQueryBuilder = QueryBuilders.nestedQuery("child_fields", newQueryBuilder);
                }
                boolBuilder.mustNot(newQueryBuilder);
            } else if (rightExp instanceof JdbcParameter) {
                // The helper reads the next parameter and adds the must_not term, nested when the
                // column is a child.
                setParamNotQueryBuilder(colName, boolBuilder);
            }
            queryBuilder = boolBuilder;
            andTimes++;

        } else if (instance instanceof InExpression) {

            // The left side is cast to Column, so IN needs a plain column there; getColumnName
            // drops any table qualifier.
            String colName = ((Column) ((InExpression) instance).getLeftExpression()).getColumnName();
            // The item list is cast to ExpressionList, so IN needs an explicit value list.
            ExpressionList inExpList = (ExpressionList) (((InExpression) instance).getItemsList());
            DMLGrammarCheck.checkIsColumn(colName, dimension);
            DMLGrammarCheck.checkSupColumnUpdateChild(supColumns, dimension, colName, updateType);

            boolean isNot = ((InExpression) instance).isNot();

            if (!isNot) {
                // A terms query matching any listed value; "a IN (1, ?, 3)" with 2 at the cursor
                // yields [1, 2, 3].
                queryBuilder = QueryBuilders.inQuery(colName, convertInExpList(colName, inExpList));
                if (dimension.isChild(colName)) {
                    queryBuilder = QueryBuilders.nestedQuery("child_fields", queryBuilder);
                }
            } else {
                // For NOT IN the nested wrap sits inside the negation, so it excludes documents
                // having any child entry with a listed value.
                BoolQueryBuilder notBuilder = QueryBuilders.boolQuery();
                QueryBuilder newQueryBuilder = QueryBuilders.inQuery(colName, convertInExpList(colName, inExpList));
                if (dimension.isChild(colName)) {
                    newQueryBuilder = QueryBuilders.nestedQuery("child_fields", newQueryBuilder);
                }
                notBuilder.mustNot(newQueryBuilder);
                queryBuilder = notBuilder;
            }
            andTimes++;

        } else if (instance instanceof GreaterThan) {
            String colName = ((GreaterThan) instance).getLeftExpression().toString();
            DMLGrammarCheck.checkIsColumn(colName, dimension);
            Expression rightExp = ((GreaterThan) instance).getRightExpression();
            DMLGrammarCheck.checkSupColumnUpdateChild(supColumns, dimension, colName, updateType);

            // Exclusive lower bound; string, long, double or placeholder values set it through gt.
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(colName).includeLower(false);
            GrammarCheck.checkColumnTypeAndValue(colName, rightExp==null?null:rightExp.toString(), dimension);
            if (rightExp instanceof StringValue) {
                String value = ((StringValue) rightExp).getValue();
                rangeQueryBuilder.gt(value);
            } else if (rightExp instanceof LongValue) {
                rangeQueryBuilder.gt(((LongValue) rightExp).getValue());
            } else if (rightExp instanceof DoubleValue) {
                rangeQueryBuilder.gt(((DoubleValue) rightExp).getValue());
            } else if (rightExp instanceof JdbcParameter) {
                setParamRangeGtQueryBuilder(colName, rangeQueryBuilder);
            }
            // Child columns get the range wrapped in a nested query, as in every range branch
            // below.
            if (dimension.isChild(colName)) {
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            } else {
                queryBuilder = rangeQueryBuilder;
            }
            andTimes++;

        } else if (instance instanceof MinorThan) {
            String colName = ((MinorThan) instance).getLeftExpression().toString();
            DMLGrammarCheck.checkIsColumn(colName, dimension);
            Expression rightExp = ((MinorThan) instance).getRightExpression();
            DMLGrammarCheck.checkSupColumnUpdateChild(supColumns, dimension, colName, updateType);

            // Mirror of the greater-than branch with an exclusive upper bound set through lt.
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(colName).includeUpper(false);
            GrammarCheck.checkColumnTypeAndValue(colName, rightExp==null?null:rightExp.toString(), dimension);
            if (rightExp instanceof StringValue) {
                String value = ((StringValue) rightExp).getValue();
                rangeQueryBuilder.lt(value);
            } else if (rightExp instanceof LongValue) {
                rangeQueryBuilder.lt(((LongValue) rightExp).getValue());
            } else if (rightExp instanceof DoubleValue) {
                rangeQueryBuilder.lt(((DoubleValue) rightExp).getValue());
            } else if (rightExp instanceof JdbcParameter) {
                setParamRangeLtQueryBuilder(colName, rangeQueryBuilder);
            }
            if (dimension.isChild(colName)) {
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            } else {
                queryBuilder = rangeQueryBuilder;
            }
            andTimes++;

        } else if (instance instanceof GreaterThanEquals) {
            String colName = ((GreaterThanEquals) instance).getLeftExpression().toString();
            DMLGrammarCheck.checkIsColumn(colName, dimension);

            Expression rightExp = ((GreaterThanEquals) instance).getRightExpression();
            DMLGrammarCheck.checkSupColumnUpdateChild(supColumns, dimension, colName, updateType);

            // Inclusive lower bound set through gte.
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(colName).includeLower(true);
            GrammarCheck.checkColumnTypeAndValue(colName, rightExp==null?null:rightExp.toString(), dimension);
            if (rightExp instanceof StringValue) {
                String value = ((StringValue) rightExp).getValue();
                rangeQueryBuilder.gte(value);
            } else if (rightExp instanceof LongValue) {
                rangeQueryBuilder.gte(((LongValue) rightExp).getValue());
            } else if (rightExp instanceof DoubleValue) {
                rangeQueryBuilder.gte(((DoubleValue) rightExp).getValue());
            } else if (rightExp instanceof JdbcParameter) {
                setParamRangeGteQueryBuilder(colName, rangeQueryBuilder);
            }
            if (dimension.isChild(colName)) {
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            } else {
                queryBuilder = rangeQueryBuilder;
            }
            andTimes++;

        } else if (instance instanceof MinorThanEquals) {
            String colName = ((MinorThanEquals) instance).getLeftExpression().toString();
            DMLGrammarCheck.checkIsColumn(colName, dimension);
            Expression rightExp = ((MinorThanEquals) instance).getRightExpression();
            DMLGrammarCheck.checkSupColumnUpdateChild(supColumns, dimension, colName, updateType);

            // Inclusive upper bound set through lte.
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(colName).includeUpper(true);
            GrammarCheck.checkColumnTypeAndValue(colName, rightExp==null?null:rightExp.toString(), dimension);
            if (rightExp instanceof StringValue) {
                String value = ((StringValue) rightExp).getValue();
                rangeQueryBuilder.lte(value);
            } else if (rightExp instanceof LongValue) {
                rangeQueryBuilder.lte(((LongValue) rightExp).getValue());
            } else if (rightExp instanceof DoubleValue) {
                rangeQueryBuilder.lte(((DoubleValue) rightExp).getValue());
            } else if (rightExp instanceof JdbcParameter) {
                setParamRangeLteQueryBuilder(colName, rangeQueryBuilder);
            } else {
                // If the type check passes, a right side that is neither literal nor placeholder,
                // such as another column, throws here; the other comparison branches have no such
                // else.
                throw new RuntimeException("valueExp param error. not support. value exp:" + rightExp.toString());
            }
            if (dimension.isChild(colName)) {
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            } else {
                queryBuilder = rangeQueryBuilder;
            }
            andTimes++;

        } else if (instance instanceof Between) {
            // NOT BETWEEN is rejected before any column check runs.
            Between btwExp = (Between) instance;
            if (btwExp.isNot()) {
                throw new NorreNiaGrammarParseException(NorreNiaErrorCode.NOT_SUPPORT_NOT_BETWEEN_AND.getMessage());
            }
            String colName = ((Column) ((Between) instance).getLeftExpression()).getColumnName();
            DMLGrammarCheck.checkIsColumn(colName, dimension);
            DMLGrammarCheck.checkSupColumnUpdateChild(supColumns, dimension, colName, updateType);

            // Both ends are inclusive, so "a BETWEEN 1 AND 10" keeps 1 and 10.
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(colName).includeLower(true).includeUpper(true);
            Expression valueStartExp = ((Between) instance).getBetweenExpressionStart();
            Expression valueEndExp = ((Between) instance).getBetweenExpressionEnd();
            GrammarCheck.checkColumnTypeAndValue(colName, valueStartExp==null?null:valueStartExp.toString(), dimension);
            GrammarCheck.checkColumnTypeAndValue(colName, valueEndExp==null?null:valueEndExp.toString(), dimension);
            // The start expression picks the branch and the end is cast to the same literal kind.
            if (valueStartExp instanceof StringValue) {
                String startValue = ((StringValue) valueStartExp).getValue();
                String endValue = ((StringValue) valueEndExp).getValue();
                rangeQueryBuilder.from(startValue);
                rangeQueryBuilder.to(endValue);
            } else if (valueStartExp instanceof LongValue) {
                long startValue = ((LongValue) valueStartExp).getValue();
                long endValue = ((LongValue) valueEndExp).getValue();
                rangeQueryBuilder.from(startValue);
                rangeQueryBuilder.to(endValue);
            } else if (valueStartExp instanceof DoubleValue) {
                rangeQueryBuilder.from(((DoubleValue) valueStartExp).getValue());
                rangeQueryBuilder.to(((DoubleValue) valueEndExp).getValue());
            } else if ((valueStartExp instanceof JdbcParameter && valueEndExp instanceof JdbcParameter)) {
                setParamBetweenFromQueryBuilder(colName, rangeQueryBuilder);
                setParamBetweenToQueryBuilder(colName, rangeQueryBuilder);
            }
            if (dimension.isChild(colName)) {
                queryBuilder = QueryBuilders.nestedQuery("child_fields", rangeQueryBuilder);
            } else {
                queryBuilder = rangeQueryBuilder;
            }
            andTimes++;
        } else {
            // Comparisons not handled above, such as LIKE or IS NULL, end here with an exception.
            throw new RuntimeException("expression param error. not support. exp:" + instance.toString());
        }
        return queryBuilder;
    }

    /**
     * Keeps item order; each "?" appends the next parameter at its own position, so literals and
     * placeholders stay in sequence.
     */
    public List<Object> convertInExpList(String colName, ExpressionList inExpList) {
        List<Object> inList = new ArrayList<Object>();
        for (Object inItem : inExpList.getExpressions()) {
            if (inItem instanceof StringValue) {
                inList.add(((StringValue) inItem).getValue());
            } else if (inItem instanceof LongValue) {
                inList.add(((LongValue) inItem).getValue());
            } else if (inItem instanceof DoubleValue) {
                inList.add(((DoubleValue) inItem).getValue());
            } else if (inItem instanceof JdbcParameter) {
                setInParameters(colName, inList);
            }
        }
        return inList;
    }

    /**
     * OR sides become should clauses, and since the bool query has no must clause, at least one
     * must match; AND sides become must clauses. Null results from function-left equalities are
     * dropped.
     */
    public void parseBooleanExp(Expression instance, BoolQueryBuilder queryBuilder)
            throws NorreNiaException {
        if (instance instanceof OrExpression) {
            // Nested OR nodes also pass through here, so any OR anywhere in the tree is rejected
            // under UpdateChild.
            if (updateType == ESConfigNames.UpdateType.UpdateChild) {
                throw new NorreNiaGrammarParseException(NorreNiaErrorCode.MUST_BE_AND_EXPRESSION.getMessage());
            }
            // The left side is parsed before the right so placeholders are read in left-to-right
            // SQL order; reversing the calls would swap bound values.
            QueryBuilder newBuilder = parseExp(((OrExpression) instance).getLeftExpression());
            if (newBuilder != null) {
                queryBuilder.should(newBuilder);
            }
            newBuilder = parseExp(((OrExpression) instance).getRightExpression());
            if (newBuilder != null) {
                queryBuilder.should(newBuilder);
            }
        } else if (instance instanceof AndExpression) {
            QueryBuilder newBuilder = parseExp(((AndExpression) instance).getLeftExpression());
            if (newBuilder != null) {
                queryBuilder.must(newBuilder);
            }
            newBuilder = parseExp(((AndExpression) instance).getRightExpression());
            if (newBuilder != null) {
                queryBuilder.must(newBuilder);
            }
        } else {
            // parseExp sends only AND and OR nodes here, so this branch serves direct callers; the
            // leaf query is added as a must_not clause.
            QueryBuilder newBuilder = parseBaseExp(instance);
            if (newBuilder != null) {
                queryBuilder.mustNot(newBuilder);
            }
        }

    }

    /**
     * Builds a term query from the next parameter and records it as the child key for child
     * columns. The index check needs indexParameter < parameters.length; with two parameters and
     * cursor 2 it throws "param is not equal!".
     */
    public QueryBuilder getParamTermQueryBuilder(String colName) {
        if (!StringUtil.check(colName)) {
            throw new RuntimeException("param error. field:" + colName);
        }
        QueryBuilder queryBuilder = null;
        if ((parameters.length - 1) >= indexParameter) {
            dimension.getFieldType(colName);
            queryBuilder = QueryBuilders.termQuery(colName, parameters[indexParameter]);
            if (isChildColumn(colName)) {
                if (childKeyMap.keySet() != null && childKeyMap.keySet().size() != 0) {
                    throw new NorreNiaGrammarParseException(NorreNiaErrorCode.MUST_BE_ONE_CHILD.getMessage());
                }
                childKeyMap.put(colName, parameters[indexParameter]);
            }
            // The cursor moves only after success, so a MUST_BE_ONE_CHILD failure leaves it
            // unchanged.
            indexParameter++;

        } else {
            throw new RuntimeException("param is not equal!");
        }
        return queryBuilder;
    }

    /**
     * Adds a must_not term on the next parameter, nested for child columns, into the caller's bool
     * query.
     */
    public void setParamNotQueryBuilder(String colName, BoolQueryBuilder notBuilder) {
        if (!StringUtil.check(colName)) {
            throw new RuntimeException("param error. field:" + colName);
        }
        QueryBuilder queryBuilder = null;
        if ((parameters.length - 1) >= indexParameter) {
            queryBuilder = QueryBuilders.termQuery(colName, parameters[indexParameter]);
            if (dimension.isChild(colName)) {
                queryBuilder = QueryBuilders.nestedQuery("child_fields", queryBuilder);
            }
            notBuilder.mustNot(queryBuilder);
            indexParameter++;

        } else {
            throw new RuntimeException("param is not equal!");
        }
    }

    /**
     * Sets the exclusive lower bound from the next parameter and advances the cursor.
     */
    public void setParamRangeGtQueryBuilder(String colName, RangeQueryBuilder rangeQueryBuilder) {
        if (!StringUtil.check(colName)) {
            throw new RuntimeException("param error. field:" + colName);
        }
        if ((parameters.length - 1) >= indexParameter) {
            rangeQueryBuilder.gt(parameters[indexParameter]);
            indexParameter++;

        } else {
            throw new RuntimeException("param is not equal!");
        }
    }

    /**
     * Sets the inclusive lower bound from the next parameter and advances the cursor.
     */
    public void setParamRangeGteQueryBuilder(String colName, RangeQueryBuilder rangeQueryBuilder) {
        if (!StringUtil.check(colName)) {
            throw new RuntimeException("param error. field:" + colName);
        }
        if ((parameters.length - 1) >= indexParameter) {
            rangeQueryBuilder.gte(parameters[indexParameter]);
            indexParameter++;

        } else {
            throw new RuntimeException("param is not equal!");
        }
    }

    /**
     * Sets the exclusive upper bound from the next parameter and advances the cursor.
     */
    public void setParamRangeLtQueryBuilder(String colName, RangeQueryBuilder rangeQueryBuilder) {
        if (!StringUtil.check(colName)) {
            throw new RuntimeException("param error. field:" + colName);
        }
        if ((parameters.length - 1) >= indexParameter) {
            rangeQueryBuilder.lt(parameters[indexParameter]);
            indexParameter++;

        } else {
            throw new RuntimeException("param is not equal!");
        }
    }

    /**
     * Sets the inclusive upper bound from the next parameter and advances the cursor.
     */
    public void setParamRangeLteQueryBuilder(String colName, RangeQueryBuilder rangeQueryBuilder) {
        if (!StringUtil.check(colName)) {
            throw new RuntimeException("param error. field:" + colName);
        }
        if ((parameters.length - 1) >= indexParameter) {
            rangeQueryBuilder.lte(parameters[indexParameter]);
            indexParameter++;
        } else {
            throw new RuntimeException("param is not equal!");
        }
    }

    /**
     * Sets the BETWEEN start from the next parameter; it must be called before the end setter so
     * the start reads the earlier value.
     */
    public void setParamBetweenFromQueryBuilder(String colName, RangeQueryBuilder rangeQueryBuilder) {
        if (!StringUtil.check(colName)) {
            throw new RuntimeException("param error. field:" + colName);
        }
        if ((parameters.length - 1) >= indexParameter) {
            rangeQueryBuilder.from(parameters[indexParameter]);
            indexParameter++;
        } else {
            throw new RuntimeException("param is not equal!");
        }
    }

    /**
     * Sets the BETWEEN end from the parameter after the one the start consumed.
     */
    public void setParamBetweenToQueryBuilder(String colName, RangeQueryBuilder rangeQueryBuilder) {
        if (!StringUtil.check(colName)) {
            throw new RuntimeException("param error. field:" + colName);
        }
        if ((parameters.length - 1) >= indexParameter) {
            rangeQueryBuilder.to(parameters[indexParameter]);
            indexParameter++;
        } else {
            throw new RuntimeException("param is not equal!");
        }
    }

    /**
     * Appends the next parameter to the IN list at the current item position and advances the
     * cursor.
     */
    public void setInParameters(String colName, List<Object> inParamList) {
        if (!StringUtil.check(colName)) {
            throw new RuntimeException("param error. field:" + colName);
        }
        if ((parameters.length - 1) >= indexParameter) {
            inParamList.add(parameters[indexParameter]);
            indexParameter++;
        } else {
            throw new RuntimeException("param is not equal!");
        }
    }

    /**
     * Requires exactly two leaf conditions, so it is meaningful only after parseExp; "a = 1 AND b
     * = 2 AND c = 3" counts 3 and throws. The count is never reset, so it accumulates across
     * parses on one instance.
     */
    public void checkTimesForUpdateChild() {
        if (andTimes != 2) {
            throw new NorreNiaGrammarParseException("where conditions must contain two conditions when update child columns");
        }
    }

    /**
     * After parsing, the index of the next unread parameter, which tells how many this clause
     * consumed.
     */
    public int getIndexParameter() {
        return indexParameter;
    }

    /**
     * Moves the cursor; the next placeholder reads parameters at this index.
     */
    public void setIndexParameter(int indexParameter) {
        this.indexParameter = indexParameter;
    }

    /**
     * Returns the live map, so a caller sees and can change the recorded child key.
     */
    public Map<String, Object> getChildKeyMap() {
        return childKeyMap;
    }

    /**
     * Replaces the map; a non-empty map makes the next child equality throw MUST_BE_ONE_CHILD.
     */
    public void setChildKeyMap(Map<String, Object> childKeyMap) {
        this.childKeyMap = childKeyMap;
    }

    public ESConfigNames.UpdateType getUpdateType() {
        return updateType;
    }

    /**
     * Must be set before parseExp for the UpdateChild rejections made during parsing to apply.
     */
    public void setUpdateType(ESConfigNames.UpdateType updateType) {
        this.updateType = updateType;
    }
}
