/*
 * Lists the error kinds the package reports, and each constant pairs an English message with an
 * integer code. Every constant below is built with the one-argument constructor, so all codes
 * start at 0 and only the message tells the kinds apart. Both values sit in non-final fields of
 * the shared constant instances, and each getter returns whatever was last stored, so a change
 * made anywhere is seen by every later reader of that constant. The constants are grouped loosely
 * by the statement or clause whose check fails.
 */
package org.norrenia.exception;

public enum NorreNiaErrorCode {
    /**
     * The first run covers select queries: parsing, unsupported clauses, and the rules that tie
     * select, group by, having, order by and row num together.
     */
    SQL_PARSE_ERROR("sql parse error"),
            SQL_NOT_SELECT_STATEMENT("sql not select statement"),
            SQL_NULL_OR_EMPTY("sql is null or empty"),
            TABLE_NOT_EXISTS("table not exists"),
            COLUMN_NOT_EXISTS("column not exists"),
            COLUMN_TYPE_ERROR("column type error"),
            FUNCTION_NOT_EXISTS("function not exists"),
            FUNCTION_PARAM_ERROR("function param error"),
            FUNCTION_PARAM_COUNT_ERROR("function param count error"),
            COLUMN_REPEAT("column repeat"),
            NOT_SUPPORT_SELECT_ALL("not support 'select * ' clause "),
            NOT_SUPPORT_DISTINCT("not support 'select distinct .. ' clause "),
            CALCULATE_COLUMN_NOT_ALIAS_NAME("calculate column must have an alias name"),
            TIME_LEVEL_COLUMN_MUST_STRING_TYPE("time level column must string type"),
            ROW_NUM_MUST_INTEGER_TYPE("row num must integer type"),
            ROW_NUM_MUST_USE_BETWEEN_AND_CLAUSE("row num must use between and clause"),
            HAVING_COLUMN_NOT_IN_SELECT_OR_GROUP_COLUMNS("having column not in select or group columns , you can use select measure's alias name"),
            HAVING_COLUMN_CAN_NOT_USE_FUNCTION("having clause can't use function ,  you can use select measure's alias name"),
            ORDER_COLUMN_NOT_IN_SELECT_OR_GROUP_COLUMNS("order by column not in select or group columns , you can use select measure's alias name"),
            ORDER_COLUMN_CAN_NOT_USE_FUNCTION("order by clause can't use function ,  you can use select measure's alias name"),
            SELECT_COLUMN_MUST_IN_GROUP_BY_CLAUSE("select column must in group by clause ,when agg search"),
            LEVEL_FUNCTION_AGG_PARAM_MUST_NOT_EXPRESSION("level function first_agg param must not expression"),
            /**
             * These check time levels and period comparisons between levels, such as the upper
             * level of differentLevelPeriod against the minimum level.
             */
            QUERY_PREVIOUS_TIME_NOT_FOUND_FROM_DIM_TIME_INDEX("query previous time not found from dim time index"),
            COMPARE_COLUMN_MUST_IN_TIME_LEVEL_COLUMNS("compare column must in level columns"),
            SAME_LEVEL_FUNCTION_FORMULA_ERROR("same level function formula param error"),
            NOT_SUPPORT_NOT_BETWEEN_AND("not support not between and clause"),
            ROW_NUM_ONLY_USE_IN_WHERE_OR_HAVING_ONE("row num only use in where or having one"),
            ROW_NUM_MUST_NOT_USE_IN_WHERE_WHEN_AGG("row num must not use in where clause, when agg"),
            FULL_TEXT_GRAMMAR_PARSE_ERROR("full text grammar parse error"),
            DIFFERENT_LEVEL_PERIOD_UPPER_LEVEL_MUST_GREATER_THAN_MIN_LEVEL("differentLevelPeriod upper level must greater than min level"),
            DIFFERENT_LEVEL_PERIOD_NOT_MATCH_WITH_GROUP_BY_FIELD("differentLevelPeriod not match with group by by field"),
            /**
             * Unlike its neighbours, this one names a failure to reach the server rather than a
             * problem in the statement text.
             */
            CONNECT_ELASTIC_SERVER_ERROR("connect ElasticServer error"),
            BASE_AGG_FUNCTION_PARAM_MUST_NUMBER_TYPE("base agg function param must number type"),
            FULL_TEXT_REGEX_GRAMMAR_MUST_START_AND_END_WITH_ANSI47("full text regex grammar must start and end with /"),
            ROW_NUM_PARAM_ERROR("row num param error"),
            BASE_AGG_FUNCTION_MUST_NOT_CALCULATE_WITH_COLUMN("base agg function must not calculate with column"),
            HAVING_MUST_USE_IN_GROUP_BY_CLAUSE("having must use in group by clause"),
    /**
     * From here the constants cover child columns and child parameter lists in insert and update
     * statements, including matching their lengths and counts.
     */
    CANNOT_HAVE_CHILD_PARAMETERS("cannot have child parameter list when sql does not have child columns or update child columns"),
    CHILD_PARAMETER_LENGTH_NOT_EQUAL("there has one or more parameter's length not equal with others"),
    CHILD_PARAMETER_LIST_MUST_HAVE_VALUES("child parameters must have values when insert columns has child columns!"),
    CHILD_COLUMN_NUMBER_NOT_EQUAL_CHILD_PARAMETER("child column's number is not equal with child parameter's number"),
    MUST_HAVE_VALUE_CHILD("child parameter must have value when insert columns has child columns!"),
    CANNOT_CALL_THIS_METHOD_IN_NORMAL("there cannot have childColumn in sql when call this method"),
    /**
     * Several messages, this one and COLUMN_NOT_AVAILABLE among them, end in ': ' with nothing
     * after it, so the text reads as a lead-in to a value that is not part of the constant.
     */
    MUST_BE_IN_CHILD_COLUMNS(" value must be in child_fields, your value is : "),
    MUST_BE_AND_EXPRESSION("where conditions must be AND expression when update child columns"),
    MUST_BE_EQUALS("child column must bu EqualsTo expression when update child columns,the expression is :"),
    MUST_BE_ONE_CHILD("child column's value must be ChildKey,and must be used one time"),
    COLUMN_NOT_AVAILABLE("the column does not exist,the column is : "),
            CANNOT_ALL_CHILD_COLUMN("the columns cannot be all child columns!"),
            MUST_HAVE_SUPER_COLUMNS("there must be super columns in insert sql!"),
            MUST_BE_AND_OR_NO_CHILD("there must be and expression or cannot have child column or cannot have where expression!"),
            /**
             * This run covers table definitions: names, partitions, column types, and the
             * properties, attributes and table config written after a column or table.
             */
            TABLE_NAME_INVALID("table name is invalid,table name is : "),
            ORIGINAL_TABLE_NOT_EXIST("the original table of partition does not exist,the original table is : "),
            TABLE_ALREADY_EXIST("the table is already exist,the table is : "),
            COLUMN_ALREADY_EXIST("the column is already exist,the column is : "),
            /**
             * The message begins with "'s", so on its own it does not start a sentence and reads
             * only after a name placed in front of it.
             */
            TYPE_INVALID("'s type is invalid,the type is "),
            COLUMN_MUST_HAVE_AT_MOST_ONE_PROPERTY_COLUMN("There must be at most one column properties behind the column: "),
            COLUMN_PROPERTIES_MUST_AT_MOST_FOUR("the properties of column must have at most four properties,the column is : "),
            TABLE_CONFIG_MUST_HAVE_AT_MOST_ONE_PROPERTY_COLUMN("There must be at most one column properties behind the table config"),
            PROPERTY_COLUMN_MUST_HAVE_TWO_SINGLE_QUOTATION_MARK("property column must have two ' ' '"),
            PARTITION_NOT_EXIST("partition does not exist"),
            VALUE_FORMAT("the value must format 'value',the value is : "),
            LOST_RIGHT("lost the right ')'"),
            CANNOT_CREATE_PARTITION_TABLE("cannot create partition table"),
            PARTITIONS_MUST_HAVE_VALUES_WHEN_TABLE_HAS_PARTITION("partitions must have values when table has partition"),
            CANNOT_UPDATE_PARTITION_DATA_DIRECTLY("cannot update partition data directly,you can appoint partition in WHERE"),
            CANNOT_DELETE_PARTITION_DATA_DIRECTLY("cannot delete partition data directly,you can appoint partition in WHERE"),
            CANNOT_ADD_PARTITION_DATA_DIRECTLY("cannot add partition data directly,you can appoint partition in insert columns"),
            ATTRIBUTE_SIZE_MUST_BE_EVEN("the size of column'attribute must be even numbers,the column is :"),
            LOST_RIGHT_OR_FORMAT_ERROR("lost the right ')' or table config format error"),
            PROPERTY_FORMAT_ERROR(" property column format error"),
            PROPERTY_SIZE_ERROR("properties size error"),
            ATTRIBUTE_IS_INVALID("attribute is invalid,the attribute is : "),
            ATTRIBUTE_VALUE_INVALID("the value of attribute is not available!the attribute is :"),
            ANALYZER_AND_INDEX("index must be analyzed where analyzer is identified,the column is : "),
            COLUMN_TYPE_FORMAT_ERROR("column's default value type error,the column is : "),
            ATTRIBUTE_TIMES_ERROR("the times of attribute error!the attribute is "),
            ORIGINAL_TABLE_DIFFERENT("the structure of partition table is different to original table"),
            ATTRIBUTE_GRAMMAR_ERROR("Attribute grammar error"),
            JOIN_CANNOT_CONTAIN_TABLE_INFO("the list of join cannot contain TABLE_INFO"),
            TABLE_CONFIG_INVALID("table config is invalid,the table config is :"),
            TABLE_CONFIG_FORMAT_ERROR("table config format error"),
            UNIQUEKEY_CANNOT_HAVE_DEFAULT_VALUE( "uniqueKey cannot have default value"),
            /**
             * TYPE_ERROR, NOT_IN_COLUMN, VALUE_CANNOT_IN_CHILD_FIELDS, ALREADY_EXIST and
             * SIZE_ERROR begin with a space, so their text reads as a tail after another word.
             */
            TYPE_ERROR(" type error"),
            NOT_IN_COLUMN(" value is not in columns,the value is: "),
            VALUE_CANNOT_IN_CHILD_FIELDS(" value cannot be in [child_fields],the value is :"),
            ALREADY_EXIST(" already exist"),
            SIZE_ERROR(" size error"),
            PARTITION_FORMAT_ERROR("there is not available grammar before '[' or after ']',or partitions(or childfields) is null"),
            TABLE_DOES_NOT_EXIST("table does not exist,the table is : "),
            KEYWORD_MUST_BE("the key word must be : "),
            /**
             * These two reject a select used as a from item that has an alias or that contains
             * where, group by, order by or a join.
             */
            CANNOT_HAVE_ALIAS("select from item cannot have alias"),
            CANNOT_CONTAINS("this select cannot contain WHERE conditions,GROUP BY,ORDER BY,join"),
            /**
             * These are alter statement checks: option keywords, partition tables,
             * refresh_interval, and the values allowed after a partition name or after ONLINE and
             * OFFLINE.
             */
            ALTER_FORMAT_ERROR("The alter statement syntax error"),
            CANNOT_ALTER_PARTITION("Cannot alter partition table"),
            CANNOT_BE_KEY_WORD("column name cannot be keyword,the column name is:"),
            ALTER_OPTION_KEY_WORD_MUST("the option key word must be [add] or [drop] or [refresh_interval] or [replication]"),
    MUST_BE_NUMBER_TYPE("value must be number type,the column is : "),
    UNIQUEKEY_CANNOT_BE_SAME_WITH_PARTITION("uniqueKey cannot be same to partition"),
    CANNOT_HAVE_VALUES_ALFER_PARTITION_NAME("there cannot have values after partitionName"),
    CANNOT_HAVE_VALUES_AFTER_ONLINE_OR_OFFLINE("there cannot have values after ONLINE or OFFLINE or refresh_interval's value"),
    ALTER_TABLE_REFRESH_ERROR_AFTER_REFRESH("alter table refresh grammar error after 'refresh_interval'"),
    CANNOT_ALTER_REFRESH_PARTITION("cannot alter refresh partition"),
    /**
     * These are checks on sub-document insert and update, plus UNKNOWN_EXCEPTION, whose message
     * names no specific rule.
     */
    CANNOT_CALL_THIS_METHOD("cannot call this method when the scene is not a subdocument insert or update"),
    MUST_USE_NOT_UPDATE("UpdateTypeForChild must be NotUpdate where insert child!"),
    UNKNOWN_EXCEPTION("unknown exception"),
    ALTER_OPTION_NAME_KEY_WORD_MUST("the key word must be [column] or [partition] or [child_field]"),
    /**
     * The last group limits child fields in a select list: no calculation, order by or alias, and
     * under aggregation they must follow their parent field.
     */
    CHILD_FIELD_NOT_SUPPORT_CALCULATE_WHEN_SELECT_LIST("child field not support calculate when select list"),
    CHILD_FIELD_NOT_SUPPORT_ORDER_BY_WHEN_SELECT_LIST("child field not support order by when select list"),
    CHILD_FIELD_NOT_SUPPORT_ALIAS_NAME_WHEN_SELECT_LIST("child field not support alis name when select list"),
    CHILD_FIELD_MUST_APPEAR_BEHIND_OF_PARENT_FIELD_WHEN_AGG("child field must appear behind of parent field when agg");
    /**
     * The field is not final, so setMessage can replace the text on the shared constant, and
     * getMessage then returns the latest value rather than the one listed above.
     */
    private String message;
    /**
     * The initializer runs before either constructor body, so the one-argument constructor leaves
     * 0 here while the two-argument one overwrites it.
     */
    private int errorCode = 0;

    /**
     * Sets both message and code; enum constructors run once per constant when the enum class is
     * initialized.
     */
    private NorreNiaErrorCode(String message, int errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    /**
     * Takes only the message, so errorCode keeps its initializer value of 0; for example
     * SQL_PARSE_ERROR gets the message "sql parse error" and code 0.
     */
    private NorreNiaErrorCode(String message) {
        this.message = message;
    }

    /**
     * Returns the current text exactly as stored, including any leading space or trailing ': '.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Each constant is one instance per class loader, so this changes the message for every later
     * caller of getMessage on that constant, not only for the caller's own use.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Gives 0 for every listed constant unless setErrorCode has changed it.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Like setMessage, this alters the shared constant, so the new code is what all later
     * getErrorCode calls on it return.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }


}
