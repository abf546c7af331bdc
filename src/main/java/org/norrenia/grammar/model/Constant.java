/*
 * Shared constants for the query grammar: comparison and logic operator tokens, level separators,
 * internal field names and the nested path.
 */
package org.norrenia.grammar.model;

public class Constant {
  public static final String LEVEL_CHAR = ">>";
  /**
   * Used as the split pattern for multi-level field and value strings in LevelDimFilter; it has no
   * regex metacharacters, so it splits literally.
   */
  public static final String RP_LEVEL_CHAR = "__";
  public static final String INTERNAL_PREFIX = "_norrenia_";
  public static final String TIMEID_FIELD = "timeId";
  public static final String CHILD_TIMEID_FIELD = "childTimeId";
  public static final String FULLTEXT_FUNC = "fulltext";
  public static final Integer NEAR_SPAN = 10;
  /**
   * Path given to every nested query that QueryConvert builds for child fields.
   */
  public static final String NESTED_NAME = "child_fields";// 子标签条件

  public static final String EQ = "=";
  public static final String NEQ = "!=";
  public static final String GT = ">";
  public static final String GTE = ">=";
  public static final String LT = "<";
  public static final String LTE = "<=";
  public static final String IN = "in";
  public static final String NIN = "nin";
  public static final String BETWEEN = "between";

  public static final String LOGIC_AND = "&&";
  public static final String LOGIC_OR = "||";
  public static final String LOGIC_EQ = "==";
  public static final String LOGIC_NOT = "!";


}
