/*
 * Checks a parsed SQL statement against a table's field metadata and against what the parser has
 * already stored in a GrammarContext. The public constructor captures the context and the table
 * info it holds, and the instance checks read from those two fields; the three static methods take
 * everything they need as parameters. Column checks look up a column's type string in the table
 * info and compare it with DimensionType values. Function checks inspect JSqlParser parameter
 * lists for count, expression class and aggregate name. The group-by, having, row-number and
 * child-field checks only read lists, maps and flags in the context, and change none of them.
 */
package org.norrenia.grammar.examine;

import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.schema.Column;

import org.norrenia.common.config.StringUtils;
import org.norrenia.common.util.DimensionType;
import org.norrenia.datasource.build.TableDimension;
import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.norrenia.grammar.GrammarContext;
import org.norrenia.grammar.model.Dimension;
import org.norrenia.grammar.model.LevelDimFilter;
import org.norrenia.grammar.model.Measure;
import org.norrenia.grammar.model.MeasureType;
import org.norrenia.grammar.model.SearchType;

/**
 * Validates a parsed SQL statement against the table info and the parse context. Each check
 * returns normally when the rule holds and throws NorreNiaGrammarParseException or
 * NorreNiaException when it is broken.
 */
public class SqlExamine {

    /**
     * Field metadata for the queried table, taken from the context's table model when the instance
     * is built; every type and existence lookup goes through it.
     */
    private TableDimension tableInfo = null;

    /**
     * Parse state shared with the caller: column and alias maps, level-dimension filter, search
     * type and row-number flags are all read from here.
     */
    private GrammarContext context = null;

    /**
     * no param constructor.
     */
    private SqlExamine() {
    }

    /**
     * @param context parse context.
     */
    public SqlExamine(GrammarContext context) {
        // Both fields are assigned only here, so an instance made through the private no-argument
        // constructor keeps them null.
        this.context = context;
        tableInfo = context.getTableModel().getTableInfo();
    }

    /**
     * column exist check.
     *
     * @param colName column name.
     */
    public void columnExists(final String colName) {
        // Passing a null message makes the two-argument overload add no extra text before the
        // column name.
        columnExists(colName, null);
    }

    /**
     * check number type.
     *
     * @param columnName column name.
     */
    public void checkNumberType(String columnName) {
        String fieldType = tableInfo.getFieldType(columnName);
        // Anything other than a "string" or "date" type passes, compared case-insensitively; for
        // example "long" or "DOUBLE" is accepted as a numeric argument for an aggregate.
        boolean isNotNumber = fieldType.equalsIgnoreCase("string")
                || fieldType.equalsIgnoreCase("date");
        if (isNotNumber) {
            throw new NorreNiaGrammarParseException(NorreNiaErrorCode.
                    BASE_AGG_FUNCTION_PARAM_MUST_NUMBER_TYPE.getMessage()
                    + " ,column name :" + columnName);
        }
    }

    /**
     * check long type.
     *
     * @param columnName column name.
     * @return whether col is long.
     */
    public boolean checkLongType(String columnName) {
        String fieldType = tableInfo.getFieldType(columnName);
        // Only an exact, case-insensitive "long" gives true; "int" and "integer" give false here.
        return (fieldType.equalsIgnoreCase("long"));
    }

    /**
     * check col integer or long type.
     *
     * @param columnName col name.
     * @return is or not.
     */
    public boolean checkIntegerOrLongType(String columnName) {
        String fieldType = tableInfo.getFieldType(columnName);
        // Accepts three spellings, so "INT", "Integer" and "long" all give true, while "double"
        // gives false.
        return fieldType.equalsIgnoreCase("int")
                || fieldType.equalsIgnoreCase("integer")
                || fieldType.equalsIgnoreCase("long");
    }

    /**
     * column exists.
     *
     * @param colName col name.
     * @param message message.
     */
    public void columnExists(final String colName, final String message) {
        // A null message becomes an empty string so the concatenated error text never contains the
        // word "null".
        String temMessage = (message == null) ? "" : message;
        // Existence is a plain key lookup in the field map, so the name must match the stored key
        // exactly; no case folding is applied here.
        boolean exist = tableInfo.getFieldMap().containsKey(colName);
        if (!exist) {
            throw new NorreNiaException(
                    NorreNiaErrorCode.COLUMN_NOT_EXISTS.getMessage()
                    + temMessage + " ,column name: " + colName);
        }
    }

    /**
     * check column type.
     *
     * @param columnName column name.
     * @param valueExp   value.
     * @param operate    operate.
     */
    public void checkColumnType(String columnName, Object valueExp, String operate) {
        // A column on the value side, as in a = b, is rejected before any other rule, even for
        // names that the next check would otherwise skip.
        if (valueExp instanceof Column) {
            throw new NorreNiaGrammarParseException(NorreNiaErrorCode.
                    COLUMN_TYPE_ERROR.getMessage()
                    + " ,column name :" + columnName);
        }
        // Names containing "__" leave with no type check at all; the static checkDateDim overload
        // splits such names on the same separator.
        if (columnName.contains("__")) {
            return;
        }
        if (columnName.equalsIgnoreCase("rownum")) {
            // For rownum the value has to be a LongValue and the operator has to be "between", and
            // both rules are checked before any table lookup, because rownum is not looked up as a
            // table field.
            if (!(valueExp instanceof LongValue)) {
                throw new NorreNiaGrammarParseException(NorreNiaErrorCode.
                        ROW_NUM_MUST_INTEGER_TYPE.getMessage());
            }
            if (!operate.equalsIgnoreCase("between")) {
                throw new NorreNiaGrammarParseException(NorreNiaErrorCode.
                        ROW_NUM_MUST_USE_BETWEEN_AND_CLAUSE.getMessage());
            }
            return;
        }
        // A time-level field must be compared with a quoted string; the string then still goes
        // through the STRING type comparison below.
        if (context.getLevelDimFilter().isLevelField(columnName)) {
            if (!(valueExp instanceof StringValue)) {
                throw new NorreNiaGrammarParseException(NorreNiaErrorCode.
                        TIME_LEVEL_COLUMN_MUST_STRING_TYPE.getMessage()
                        + "in where clause ,time level column name :" + columnName);
            }
        }

        // The literal's class picks the allowed column types: a quoted string needs a STRING
        // column, and a whole or decimal number accepts any of FLOAT, DOUBLE, INTEGER or LONG.
        // Values of other expression classes reach no comparison and pass.
        if (valueExp instanceof StringValue) {
            typeCompare(columnName, DimensionType.STRING);
        } else if (valueExp instanceof LongValue) {
            DimensionType[] types = new DimensionType[]{DimensionType.FLOAT,
                DimensionType.DOUBLE, DimensionType.INTEGER,
                DimensionType.LONG};
            typesCompare(columnName, types);
        } else if (valueExp instanceof DoubleValue) {
            DimensionType[] types = new DimensionType[]{DimensionType.FLOAT,
                DimensionType.DOUBLE, DimensionType.INTEGER,
                DimensionType.LONG};
            typesCompare(columnName, types);
        }

    }

    /**
     * compare column type.
     *
     * @param colName        column name.
     * @param dimensionTypes dimension types.
     */
    public void typesCompare(String colName, DimensionType[] dimensionTypes) {
        // Stays false until one candidate type matches the column.
        boolean match = false;
        for (DimensionType type : dimensionTypes) {
            try {
                // Each candidate is tried in turn, and a mismatch shows up only as a thrown
                // NorreNiaGrammarParseException, which is swallowed so the next one can be tried.
                // Because typeCompare throws that same class for an unknown column, a missing
                // column also ends up reported here as COLUMN_TYPE_ERROR.
                typeCompare(colName, type);
                match = true;
                break;
            } catch (NorreNiaGrammarParseException exception) {
                continue;
            }
        }

        // Reached with match still false only when no candidate matched, including when the array
        // is empty.
        if (!match) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.COLUMN_TYPE_ERROR.getMessage()
                    + " ,column name :" + colName);
        }

    }

    /**
     * copmare two type.
     *
     * @param colName       column name.
     * @param dimensionType dimension type.
     */
    public void typeCompare(String colName, DimensionType dimensionType) {
        // A null message makes the three-argument overload add no extra text to the error.
        typeCompare(colName, dimensionType, null);
    }

    /**
     * type compare.
     *
     * @param colName       column name.
     * @param dimensionType dimension type.
     * @param message       message.
     */
    public void typeCompare(String colName, DimensionType dimensionType, final String message) {
        String temMessage = (message == null) ? "" : message;
        String fieldType = tableInfo.getFieldType(colName);
        // A null or empty type from the table info is reported as a missing column before any
        // conversion is tried.
        if (StringUtils.IsNullOrEmpty(fieldType)) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.COLUMN_NOT_EXISTS.getMessage()
                    + temMessage + " ,column name:" + colName);
        }

        // The stored type name is uppercased and converted with DimensionType.valueOf, so "long"
        // becomes LONG and is compared by identity with the expected type.
        boolean match = (dimensionType == DimensionType.valueOf(
                fieldType.toUpperCase()));
        if (!match) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.COLUMN_TYPE_ERROR.getMessage()
                    + temMessage + " ,column name :" + colName);
        }
    }

    /**
     * column repeat check when select.
     *
     * @param columnName column name.
     * @param asName     alias name.
     * @param isShow     if is show.
     */
    public void checkRepeat(String columnName, String asName, final boolean isShow) {
        // The select column map is keyed in uppercase, so the name is uppercased before the
        // lookup.
        boolean containsCol = context.getColumnMap().containsKey(columnName.toUpperCase());
        // A null or empty alias counts as not already used, so a select item without an alias
        // never fails this check.
        boolean asContainsCol = (Strings.isNullOrEmpty(asName)) ? false :
                context.getAliasColumnMap().containsKey(asName.toUpperCase());
        // Both branches throw the same error whenever isShow is set and the alias is already in
        // the alias map; containsCol only decides which branch fires. When isShow is false nothing
        // is thrown.
        if (isShow && containsCol && asContainsCol) {
            throw new NorreNiaException(
                    NorreNiaErrorCode.COLUMN_REPEAT.getMessage()
                    + ",column name:" + columnName);
        } else if (isShow && asContainsCol) {
            throw new NorreNiaException(NorreNiaErrorCode.COLUMN_REPEAT.getMessage()
                    + ",column name:" + columnName);
        }
    }

    /**
     * check select column must in group by .
     */
    public void checkSelectColumnInGroupBy() {

        // Walks the select list in order and stops at the first broken rule, so only one offending
        // column is ever reported.
        for (org.norrenia.grammar.model.Column column : context.getSelColumnOrderList()) {
            if (column.getColumnType() == org.norrenia.grammar.model.Column.ColumnType.DIMENSION) {
                boolean inGroupBy = false;
                // A dimension in the select list has to match a group-by dimension by name,
                // ignoring case; a select dimension with no group-by entry is rejected.
                for (Dimension groupCol : context.getAggDimColumnOrderList()) {
                    if (column.getName().equalsIgnoreCase(groupCol.getName())) {
                        inGroupBy = true;
                        break;
                    }
                }
                if (!inGroupBy) {
                    throw new NorreNiaGrammarParseException(
                            NorreNiaErrorCode.SELECT_COLUMN_MUST_IN_GROUP_BY_CLAUSE.getMessage()
                                    + ",column name :" + column.getName());
                }
            } else if (column.getColumnType() == org.norrenia.grammar.model.Column.ColumnType.MEASURE) {
                Measure measure = (Measure) column;
                // An OPERATE measure that has child measures is rejected at once.
                if (measure.getFuncDetailType() != null
                        && measure.getFuncDetailType() == MeasureType.OPERATE
                        && measure.getChildMeasures().size() != 0) {
                    throw new NorreNiaGrammarParseException(
                            NorreNiaErrorCode.SELECT_COLUMN_MUST_IN_GROUP_BY_CLAUSE.getMessage()
                                    + ",column name :" + measure.getName());
                }

                // Any other measure has to pass the recursive test below; a false result means
                // that somewhere inside it a bare column is combined with other terms.
                if (!checkMeasureInGroupBy(measure)) {
                    throw new NorreNiaGrammarParseException(
                            NorreNiaErrorCode.BASE_AGG_FUNCTION_MUST_NOT_CALCULATE_WITH_COLUMN.getMessage()
                                    + ",column name :" + measure.getName());
                }
            }
        }
    }

    /**
     * check agg express.
     *
     * @param aggChildMea agg measure.
     * @param columnName  col name.
     */
    public void checkAggExpression(final Measure aggChildMea, final String columnName) {
        // a range or advanced agg parent ends the check; otherwise a sibling
        // column at the same parameter position is an error

        Measure parent = aggChildMea.getParentMeasure();
        // A measure with no parent is a top-level expression, so there are no sibling parameters
        // to compare against.
        if (parent == null) {
            return;
        }

        if (parent.getFuncDetailType() == MeasureType.RANGE
                || MeasureType.isAdvanceAggType(parent.getFuncDetailType())) {
            return;
        }

        // Only siblings in the same parameter position matter. For example, if the parent has
        // SUM(x) at position 0 and a COLUMN child y at position 0, checking SUM(x) throws; a
        // COLUMN child at position 1 would not.
        for (Measure item : parent.getChildMeasures()) {
            if (aggChildMea == item) {
                // Compared by reference, so the measure under test is never matched against
                // itself.
                continue;
            }

            if (item.getParamPosition() != aggChildMea.getParamPosition()) {
                continue;
            }
            // Children without a detail type cannot be bare columns and are ignored.
            if (item.getFuncDetailType() == null) {
                continue;
            }

            if (item.getFuncDetailType() == MeasureType.COLUMN) {
                throw new NorreNiaGrammarParseException(
                        NorreNiaErrorCode.BASE_AGG_FUNCTION_MUST_NOT_CALCULATE_WITH_COLUMN.getMessage()
                                + ",columnName:" + columnName);
            }
        }
    }

    /**
     * check meatsure in group by.
     *
     * @param measure measure.
     * @return result boolean.
     */
    public boolean checkMeasureInGroupBy(final Measure measure) {
        // RANGE and advanced aggregate measures count as valid without looking at their children,
        // so their subtrees are never walked.
        if (measure.getFuncDetailType() == MeasureType.RANGE
                || MeasureType.isAdvanceAggType(measure.getFuncDetailType())) {
            return true;
        }
        // A bare column anywhere in the tree makes the result false.
        if (measure.getFuncDetailType() != null
                && measure.getFuncDetailType() == MeasureType.COLUMN) {
            return false;
        }
        // Depth-first over the children; the first child that gives false ends the walk. A measure
        // with no children returns true.
        for (Measure child : measure.getChildMeasures()) {
            boolean result = checkMeasureInGroupBy(child);
            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * check column in having clause.
     *
     * @param colName col name.
     */
    public void checkHavingColumn(final String colName) {
        // In HAVING, rownum is accepted only when the context already marks a row limit on the
        // aggregate, as recorded by getIsAggRow.
        if (colName.equalsIgnoreCase("rownum")) {
            if (!context.getIsAggRow()) {
                throw new NorreNiaGrammarParseException(
                        NorreNiaErrorCode.ROW_NUM_MUST_USE_BETWEEN_AND_CLAUSE.getMessage());
            }
            return;
        }
        // The name may be either a selected column or a select alias; both maps are checked with
        // uppercase keys.
        boolean exist = context.getColumnMap().containsKey(colName.toUpperCase())
                || context.getAliasColumnMap().containsKey(colName.toUpperCase());
        if (!exist) {
            throw new NorreNiaException(
                    NorreNiaErrorCode.HAVING_COLUMN_NOT_IN_SELECT_OR_GROUP_COLUMNS.getMessage()
                    + " , column name: " + colName);
        }
    }

    /**
     * check having clause must use group by.
     */
    public void checkHavingHasGroup() {
        // HAVING is refused only for DRILL searches that carry a having model; other search types
        // are not checked here.
        if (context.getSearchType() == SearchType.DRILL) {
            if (context.getHavingModel() != null) {
                throw new NorreNiaException(
                        NorreNiaErrorCode.HAVING_MUST_USE_IN_GROUP_BY_CLAUSE.getMessage());
            }
        }
    }

    /**
     * check function.
     *
     * @param measureType measure type.
     * @param paramList   params list.
     */
    public void checkFunction(final MeasureType measureType,
                              final List<Expression> paramList) {
        // Only four function types get argument checks here; any other type, including full-text,
        // returns without a check.
        if (measureType == MeasureType.SAMELEVEL) {
            checkSameLevel(paramList);
        } else if (measureType == MeasureType.SAMELEVELRATIO) {
            checkSameLevelRatio(paramList);
        } else if (measureType == MeasureType.DIFFERENTLEVELRATIO) {
            checkDifferentLevelRatio(paramList);
        } else if (measureType == MeasureType.RANGE) {
            checkRange(paramList);
        }

    }

    /**
     * check same level ratio function.
     *
     * @param paramList param List.
     */
    public void checkSameLevelRatio(final List<Expression> paramList) {

        // The argument count is checked first, so the get(0) and get(1) calls below cannot go out
        // of range.
        if (paramList.size() != 2) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_COUNT_ERROR.getMessage()
                    + " , sameLevelRatio function has two parameters");
        }
        Expression aggFunc = paramList.get(0);
        // The first argument has to be a function call whose name MeasureType maps to a base
        // aggregate type.
        if (aggFunc instanceof Function == false) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                    + " , sameLevelRatio first param must agg function");
        } else {
            String funcName = ((Function) aggFunc).getName();
            MeasureType measureType = MeasureType.getFuncType(funcName);
            boolean isAgg = MeasureType.isBaseAggType(measureType);
            if (!isAgg) {
                throw new NorreNiaGrammarParseException(
                        NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                        + " , sameLevelRatio first param must agg function");
            }
        }
        Expression column = paramList.get(1);
        // The second argument has to be a plain column that exists in the table.
        if (column instanceof Column == false) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                    + " , sameLevelRatio second param must column");
        } else {
            String colName = ((Column) column).getColumnName();
            columnExists(colName, " in sameLevelRation function ");
        }
    }

    /**
     * check same level function.
     *
     * @param paramList param list.
     */
    public void checkSameLevel(final List<Expression> paramList) {

        // Three arguments are required: an aggregate, a formula and a column.
        if (paramList.size() != 3) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_COUNT_ERROR.getMessage()
                    + " , sameLevel function has three parameters");
        }
        Expression aggFunc = paramList.get(0);
        // Unlike the ratio checks, a first argument that is not a function is not rejected; only a
        // function with a non-aggregate name fails.
        if (aggFunc instanceof Function) {
            String funcName = ((Function) aggFunc).getName();
            MeasureType measureType = MeasureType.getFuncType(funcName);
            boolean isAgg = MeasureType.isBaseAggType(measureType);
            if (!isAgg) {
                throw new NorreNiaGrammarParseException(
                        NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                        + " , sameLevel first param must agg function");
            }
        }

        Expression formula = paramList.get(1);
        // The formula is checked as uppercased text, so currentPeriod, CURRENTPERIOD or lastperiod
        // anywhere in it, even inside a larger word, satisfies the rule.
        String formulaStr = formula.toString().toUpperCase();
        boolean was = formulaStr.contains("CURRENTPERIOD")
                || formulaStr.contains("LASTPERIOD");
        if (!was) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.SAME_LEVEL_FUNCTION_FORMULA_ERROR.getMessage()
                    + " , formula must have currentPeriod or lastPeriod keyword");
        }
        Expression column = paramList.get(2);
        // The third argument has to be a column that exists in the table.
        if (column instanceof Column == false) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                    + " , sameLevel third param must column");
        } else {
            String colName = ((Column) column).getColumnName();
            columnExists(colName, " in sameLevel function ");
        }
    }

    /**
     * check different level ratio.
     *
     * @param paramList params list.
     */
    public void checkDifferentLevelRatio(final List<Expression> paramList) {
        // Same shape as sameLevelRatio: exactly two arguments, a base aggregate function and then
        // an existing column.
        if (paramList.size() != 2) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_COUNT_ERROR.getMessage()
                    + " , differentLevelRatio function has two parameters");
        }
        Expression aggFunc = paramList.get(0);
        if (aggFunc instanceof Function == false) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                    + " , differentLevelRatio"
                    + " first param must agg function");
        } else {
            String funcName = ((Function) aggFunc).getName();
            MeasureType measureType = MeasureType.getFuncType(funcName);
            boolean isAgg = MeasureType.isBaseAggType(measureType);
            if (!isAgg) {
                throw new NorreNiaGrammarParseException(
                        NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                        + " , differentLevelRatio"
                        + " first param must agg function");
            }
        }
        Expression column = paramList.get(1);
        if (column instanceof Column == false) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                    + " , differentLevelRatio second param must column");
        } else {
            String colName = ((Column) column).getColumnName();
            columnExists(colName, " in differentLevelRatio function ");
        }
    }

    /**
     * check date dim.
     *
     * @param levelDimFilter level dim filter.
     */
    public static void checkDateDim(final LevelDimFilter levelDimFilter) {
        // Every key of the advanced-aggregate map has to name a time dimension; the time map is
        // looked up with the key uppercased.
        Set<String> keySet = levelDimFilter.getAdAggMeasureMap().keySet();
        Set<String> timeDimSet = levelDimFilter.getTimeDimMap().keySet();
        for (String key : keySet) {
            if (!timeDimSet.contains(key.toUpperCase())) {
                throw new NorreNiaGrammarParseException(
                        key + " is not date dimension , "
                                + "date dimension must use \">>\" "
                                + "to mark in group by clause");
            }
        }
    }

    /**
     * check date exp.
     *
     * @param levelDimFilter level dim filter.
     * @param dateExp        date exp.
     */
    public static void checkDateDim(final LevelDimFilter levelDimFilter, final String
            dateExp) {
        Set<String> timeDimSet = levelDimFilter.getTimeDimMap().keySet();
        // Only expressions joined with "__" are split and checked. For example "year__month"
        // checks YEAR and MONTH, while a name without the separator passes unchecked.
        if (dateExp.contains("__")) {
            String dateDims[] = dateExp.split("__");
            for (String dateDim : dateDims) {
                if (!timeDimSet.contains(dateDim.toUpperCase())) {
                    throw new NorreNiaGrammarParseException(
                            dateDim + " is not date dimension , "
                                    + "date dimension must use \">>\" "
                                    + "to mark in group by clause");
                }
            }
        }
    }

    /**
     * check up level dim.
     *
     * @param colName col name.
     */
    public void checkUpLevelDim(final String colName) {
        // Only names found in the time-dimension map are checked; any other column returns without
        // error.
        if (context.getLevelDimFilter().getTimeDimMap().containsKey(colName.toUpperCase())) {
            // The level order runs from the coarsest level down to the finest. With ["year",
            // "month", "day"], "day" sits at index 2, which is size - 1, and is rejected, while
            // "month" is accepted.
            int levelColSize = context.getLevelDimFilter().getLevelOrder().size();
            //长度减1，是获得最小层级位置
            for (int i = levelColSize - 1; i >= 0; i--) {
                if (colName.equalsIgnoreCase(
                        context.getLevelDimFilter().getLevelOrder().get(i))) {
                    if (i == levelColSize - 1) {  // 最小层级不能使用
                        throw new NorreNiaGrammarParseException(
                                NorreNiaErrorCode
                                        .DIFFERENT_LEVEL_PERIOD_UPPER_LEVEL_MUST_GREATER_THAN_MIN_LEVEL
                                        .getMessage()
                                        + "column name :" + colName
                        );
                    }
                    // Stops at the first matching level; a time dimension missing from the level
                    // order also passes once the loop ends.
                    return;
                }
            }
        }
        return;
    }

    /**
     * check different period match group field.
     */
    public void checkDifPeriodMatchGroup() {
        // With no different-period measures recorded there is nothing to match against the group
        // by.
        if (context.getLevelDimFilter().getZbAggMeasureMap().size() == 0) {
            return;
        }
        // Different-period measures need at least one group-by dimension.
        if (context.getAggDimColumnOrderList().size() == 0) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode
                            .DIFFERENT_LEVEL_PERIOD_NOT_MATCH_WITH_GROUP_BY_FIELD
                            .getMessage()
            );
        }
        // Collects the group-by dimension names; the HashSet lookup below is case-sensitive, so a
        // key of the different-period map must match a dimension name exactly.
        HashSet<String> dimKeys = new HashSet<String>();
        for (Dimension dimension : context.getAggDimColumnOrderList()) {
            if (!dimKeys.contains(dimension.getName())) {
                dimKeys.add(dimension.getName());
            }
        }
        Set<String> zbDimKeys = context.getLevelDimFilter().
                getZbAggMeasureMap().keySet();
        for (String key : zbDimKeys) {
            if (!dimKeys.contains(key)) {
                throw new NorreNiaGrammarParseException(
                        NorreNiaErrorCode
                                .DIFFERENT_LEVEL_PERIOD_NOT_MATCH_WITH_GROUP_BY_FIELD
                                .getMessage()
                );
            }

        }
    }

    /**
     * check range function.
     *
     * @param paramList params list.
     */
    public void checkRange(final List<Expression> paramList) {
        // The argument count is checked first, so the three get calls below are safe.
        if (paramList.size() != 3) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_COUNT_ERROR.getMessage()
                    + " , range function has three parameters");
        }

        Expression column = paramList.get(0);
        if (column instanceof Column == false) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                    + " , range first param must column");
        } else {
            String colName = ((Column) column).getColumnName();
            // The range column has to exist and must not be a string or date type.
            columnExists(colName, " in range function ");
            checkNumberType(colName);
        }

        Expression expression = paramList.get(1);
        if (expression instanceof StringValue == false) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                    + " , range second param must string expression");
        }

        // The range spec is split twice: on "," into segments and on "_" into parts. With
        // "0_10_a,10_20_b" there are 2 segments and 5 parts ("0", "10", "a,10", "20", "b"), so (5
        // - 1) / 2 = 2 and it passes. A single "0_10_a" gives (3 - 1) / 1 = 2, while "0_10_a_b"
        // gives 3 / 1 = 3 and fails.
        String expStr = ((StringValue) expression).getValue();
        String[] exps = expStr.split(",");
        int len = expStr.split("_").length;
        boolean match = ((len - 1) / exps.length) == 2;
        if (!match) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                    + " , range second param should like this : start_end_key,start_end_key");
        }

        // The third argument has to be a function call whose name maps to a base aggregate type.
        Expression aggFunc = paramList.get(2);
        if (aggFunc instanceof Function == false) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                    + " , range third param must agg function");
        } else {
            String funcName = ((Function) aggFunc).getName();
            MeasureType measureType = MeasureType.getFuncType(funcName);
            boolean isAgg = MeasureType.isBaseAggType(measureType);
            if (!isAgg) {
                throw new NorreNiaGrammarParseException(
                        NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                        + " , range third param must agg function");
            }
        }
    }

    /**
     * check full text function.
     *
     * @param paramList param list.
     */
    public void checkFullText(final List<Expression> paramList) {
        // A full-text call takes exactly one argument, and it has to be a quoted string.
        if (paramList.size() != 1) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_COUNT_ERROR.getMessage()
                    + " ,fulltext function only one parameter");
        }

        Expression expression = paramList.get(0);
        if (expression instanceof StringValue == false) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                    + " , fulltext  param must string lucene grammar");
        }

        String expStr = ((StringValue) expression).getValue();
        // The only syntax test on the query text is that it contains a colon, as in "title:foo";
        // the rest of the query is not examined.
        if (!expStr.contains(":")) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.FUNCTION_PARAM_ERROR.getMessage()
                    + " , fulltext  param must string lucene grammar");
        }
    }


    /**
     * check full text regex.
     *
     * @param regex regex sting.
     */
    public static void checkFullTextRegex(final String regex) {
        boolean regexVad = regex.startsWith("/") && regex.endsWith("/");
        if (!regexVad) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.
                            FULL_TEXT_REGEX_GRAMMAR_MUST_START_AND_END_WITH_ANSI47.getMessage());
        }
    }

    /**
     * check row num.
     */
    public void checkRowNum() {

        // A row limit may appear in WHERE (drill row) or in HAVING (agg row), but not in both.
        if (context.getIsDrillRow() && context.getIsAggRow()) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.ROW_NUM_ONLY_USE_IN_WHERE_OR_HAVING_ONE.getMessage());
        }

        // A WHERE row limit is not allowed in an AGG search.
        if (context.getIsDrillRow()
                && context.getSearchType() == SearchType.AGG) {
            throw new NorreNiaGrammarParseException(
                    NorreNiaErrorCode.ROW_NUM_MUST_NOT_USE_IN_WHERE_WHEN_AGG.getMessage());
        }

        if (context.getIsDrillRow()) {
            // Both bounds have to be non-negative and the end must not come before the start. For
            // example 0 to 10 and 5 to 5 pass, while 5 to 3 or -1 to 10 fail.
            boolean rowCheck = context.getStartRowNum() < 0
                    || context.getEndRowNum() < 0
                    || context.getEndRowNum() < context.getStartRowNum();
            if (rowCheck) {
                throw new NorreNiaGrammarParseException(
                        NorreNiaErrorCode.ROW_NUM_PARAM_ERROR
                                .getMessage() + " in where clause");
            }
        }
        if (context.getIsAggRow()) {
            // The HAVING bounds are checked by the same rule, using their own start and end
            // values.
            boolean rowCheck = context.getAggStartRowNum() < 0
                    || context.getAggEndRowNum() < 0
                    || context.getAggEndRowNum() < context.getAggStartRowNum();
            if (rowCheck) {
                throw new NorreNiaGrammarParseException(
                        NorreNiaErrorCode.ROW_NUM_PARAM_ERROR.getMessage()
                                + " in having clause");
            }
        }
    }

    /**
     * check is child field or not.
     *
     * @param fieldName field name.
     * @return is child field.
     */
    public boolean checkChildField(final String fieldName) {
        // Child fields are recognised by exact membership in the table info's child field list, so
        // case has to match.
        if (context.getTableModel().getTableInfo().getChildFieldList().contains(fieldName)) {
            return true;
        }
        return false;
    }

    /**
     * check  child field select list alias name.
     *
     * @param fieldName field name.
     * @param asName    alias name.
     */
    public void checkChdFieldAsName(final String fieldName, final String asName) {
        // With no alias there is nothing to check.
        if (null == asName || "".equals(asName)) {
            return;
        }

        // Only DRILL searches reject the alias, and an alias that equals the field name ignoring
        // case is still allowed.
        if (context.getSearchType() == SearchType.DRILL
                && checkChildField(fieldName)
                && !fieldName.equalsIgnoreCase(asName)) {
            throw new NorreNiaGrammarParseException(NorreNiaErrorCode
                    .CHILD_FIELD_NOT_SUPPORT_ALIAS_NAME_WHEN_SELECT_LIST.getMessage() +
                    ",error alias name :" + asName);
        }

    }

    /**
     * check child field cal.
     *
     * @param fieldName  field name.
     * @param expression expression.
     */
    public void checkChdFieldCal(final String fieldName, final String expression) {
        // A child field whose select expression is anything other than its own bare name, compared
        // ignoring case, counts as a calculation and is rejected.
        if (checkChildField(fieldName)
                && !fieldName.equalsIgnoreCase(expression)) {
            throw new NorreNiaGrammarParseException(NorreNiaErrorCode
                    .CHILD_FIELD_NOT_SUPPORT_CALCULATE_WHEN_SELECT_LIST.getMessage()
                    + ",error expression:" + expression);
        }

    }

    /**
     * check child field order.
     *
     * @param fieldName field name.
     */
    public void checkChdFieldOrd(final String fieldName) {
        // Any ORDER BY on a child field is rejected.
        if (checkChildField(fieldName)) {
            throw new NorreNiaGrammarParseException(NorreNiaErrorCode
                    .CHILD_FIELD_NOT_SUPPORT_ORDER_BY_WHEN_SELECT_LIST.getMessage()
                    + ",error columnName:" + fieldName);
        }

    }

    /**
     * check child field agg order.
     *
     * @param aggDimList agg dim list.
     */
    public void checkChdFieldAggOrd(final List<Dimension> aggDimList) {
        int flag = 0;
        if (null == aggDimList || aggDimList.size() == 0) {
            return;
        }

        // Starting with preDim set to the first element means the first pass compares that element
        // with itself, which can never count as a child-to-parent step.
        Dimension preDim = aggDimList.get(0);
        String groupOrder = "";

        for (Dimension curDim : aggDimList) {
            // RANGE dimensions are left out of the printed order, but they still take part in the
            // check through their range field.
            if (curDim.getColumnType() != org.norrenia.grammar.model.Column.ColumnType.RANGE) {
                groupOrder += curDim.getName() + "->";
            }
            boolean preIsChild = checkChildField(
                    preDim.getColumnType() == org.norrenia.grammar.model.Column.ColumnType.RANGE
                    ? preDim.getRangeField() : preDim.getName());
            boolean curIsChild = checkChildField(
                    curDim.getColumnType() == org.norrenia.grammar.model.Column.ColumnType.RANGE
                    ? curDim.getRangeField() : curDim.getName());

            // Counts each place where a child field is directly followed by a non-child field. For
            // example, with [a (child), b], flag becomes 1 and the error shows "a->b", while [b, a
            // (child)] passes.
            if (preIsChild && !curIsChild) {
                flag++;
            }
            preDim = curDim;
        }
        // Removes the trailing "->" so the message lists the names with nothing after the last
        // one.
        if (groupOrder.endsWith("->")) {
            groupOrder = groupOrder.substring(0, groupOrder.length() - 2);
        }
        if (flag > 0) {
            throw new NorreNiaGrammarParseException(NorreNiaErrorCode.
                    CHILD_FIELD_MUST_APPEAR_BEHIND_OF_PARENT_FIELD_WHEN_AGG.getMessage() +
                    ",error agg order:" + groupOrder);
        }
    }

    /**
     * Returns a child field name prefixed with "child_fields." and any other expression unchanged.
     * The child test goes through the SqlExamine held by the context rather than through this
     * instance.
     */
    public String getNestedScript(String expression) {
        String script = expression;
        if(context.getSqlExamine().checkChildField(expression)) {
            script = "child_fields." + expression;
        }
        return script;
    }
}
