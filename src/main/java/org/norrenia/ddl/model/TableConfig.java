/*
 * Names the table settings as enum constants and looks them up by exact constant name.
 */
package org.norrenia.ddl.model;

public enum TableConfig {
    replication,partition,shard,refresh_interval,uniqueKey;
    /**
     * valueOf throws IllegalArgumentException for an unknown name, while isTableConfig below
     * returns false instead.
     */
    public static TableConfig getTableConfig(String tableConfig){
        return TableConfig.valueOf(tableConfig);
    }
    public static boolean isTableConfig(String tableConfig){
        TableConfig[] tableConfigs = TableConfig.values();
        for (TableConfig tableConfigTemp : tableConfigs) {
           if(String.valueOf(tableConfigTemp).equals(tableConfig)){
               return true;
           }

        }
        return false;
    }
}
