package org.norrenia.ddl.model;

import org.norrenia.common.config.StringUtils;

/**
 * The column types a table may declare, and the checks of values written for them.
 */
public class ColumnType {
    private static final String[] TYPES = new String[]{"string", "integer", "long", "float", "double", "boolean", "date"};

    public static String[] getTypes() {
        return TYPES.clone();
    }

    public static boolean isInteger(String value) {
        return StringUtils.tryParseInt(value);
    }

    public static boolean isLong(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isFloat(String value) {
        return isDouble(value);
    }

    public static boolean isDouble(String value) {
        return value != null && value.matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean isBoolean(String value) {
        return "true".equals(value) || "false".equals(value);
    }

    /**
     * valueText is the text of a value in a WHERE: 'abc', 5, ? or NULL. The numeric types take
     * only a number, ? or NULL; the other types take anything.
     */
    public static boolean isTypeAndColumn(String type, String valueText) {
        if ("integer".equals(type) || "long".equals(type) || "float".equals(type) || "double".equals(type)) {
            return "?".equals(valueText) || "NULL".equalsIgnoreCase(valueText) || isDouble(valueText);
        }
        return true;
    }
}
