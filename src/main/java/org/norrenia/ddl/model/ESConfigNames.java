/*
 * Gathers the key strings and codes shared by code that builds Elasticsearch-side table settings
 * and field mappings, so every user spells them the same way.
 */
package org.norrenia.ddl.model;

public class ESConfigNames {
    public static final String NAME="name";
    public static final String TYPE="type";
    public static final String INDEX="index";
    public static final String ANALYZER="analyzer";
    public static final String STORE="store";
    public static final String DEFAULT="default";
    public static final String NULL_VALUE="null_value";
    public static final String FORMAT="format";

    /**
     * The keys ending in number_of_shards and number_of_replicas are the standard Elasticsearch
     * index setting names. The uniqueKey and partition keys share the same index. prefix.
     */
    public static final String UNIQUE_KEY="index.uniqueKey";
    public static final String PARTITION="index.partition";
    public static final String SHARD="index.number_of_shards";
    public static final String REPLICATION="index.number_of_replicas";

    public static final String CHILD_FIELDS="child_fields";

    public static final String CHILD_TYPE_VALUE="nested";
    /**
     * CHILD_TYPE and TYPE are the same string, so as keys they can't be told apart.
     */
    public static final String CHILD_TYPE="type";
    public static final String CHILD_NAME="child_name";
    public static final String CHILD_VALUE="child_value";

    public static final int NORMAL_OPERATION=1;
    public static final int CHILD_OPERATION=2;

    public static final String ID="_id";
    public static enum UpdateType{NoChildUpdate,Append,UpdateChild,DeleteChild,DeleteNormal}
}
