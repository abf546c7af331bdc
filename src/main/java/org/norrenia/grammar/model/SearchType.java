package org.norrenia.grammar.model;

/**
 * Kind of query: a plain aggregation or a drill-down.
 */
public enum SearchType {

	// 普通聚合查询
	AGG,

	// 下钻查询
	DRILL;

}
