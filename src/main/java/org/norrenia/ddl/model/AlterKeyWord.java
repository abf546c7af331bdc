/*
 * Holds the lower-case keywords an alter statement may use and answers whether a given word is one
 * of them. All checks are exact, case-sensitive string matches, so null or differently cased input
 * returns false.
 */
package org.norrenia.ddl.model;

public class AlterKeyWord {
    public static final String add = "add";
    public static final String drop = "drop";
    public static final String onLine = "online";
    public static final String offLine = "offline";
    public static final String partition = "partition";
    public static final String column = "column";
    public static final String SETTING_REFRESH_INTERVAL = "refresh_interval";
    public static final String SETTING_REPLICATION = "replication";
    public static final String[] SETTINGS = new String[]{SETTING_REFRESH_INTERVAL, SETTING_REPLICATION};

    public static final String CHILD_FIELD = "child_field";

    /**
     * CHILD_FIELD counts both as an option here and as an option name below, while partition and
     * column are only option names.
     */
    public static boolean isOption(String option) {
        return (add.equals(option) || drop.equals(option) || onLine.equals(option) || offLine.equals(option) || isSetting(option)) || CHILD_FIELD.equals(option);
    }
    public static boolean isSetting(String option) {
        if (SETTINGS == null) return false;

        for (String settingOption : SETTINGS) {
            if (settingOption.equals(option)) return true;
        }
        return false;
    }
    public static boolean isOptionName(String optionName){
        return partition.equals(optionName) || column.equals(optionName) || CHILD_FIELD.equals(optionName);
    }

}
