/*
 * Lists the kinds a measure can take, from tree roles to aggregate and function types, with static
 * helpers that sort a type into groups and map a function name to a type.
 */
package org.norrenia.grammar.model;

public enum MeasureType {

	PARENT, CHILD, OPERATE, FINAL, COLUMN,

	MIN, MAX, AVG, SUM, COUNT, RANGE, SWITCH,

	SAMELEVEL, SAMELEVELRATIO, DIFFERENTLEVELRATIO, EXPRESSION, CUSTOMER_FUNC,

	COUNTDISTINCT, CHOOSEXPRESS
	
	;

	public static boolean isBaseAggType(MeasureType measureType) {
		return measureType == AVG || measureType == SUM || measureType == COUNT || measureType == MAX
				|| measureType == MIN || measureType == COUNTDISTINCT;
	}

	public static boolean isAdvanceAggType(MeasureType measureType) {
		return measureType == SAMELEVEL || measureType == SAMELEVELRATIO || measureType == DIFFERENTLEVELRATIO;
	}

	public static boolean isAggType(MeasureType measureType) {
		return isBaseAggType(measureType) || isAdvanceAggType(measureType);
	}

	public static boolean isInternalFuncType(MeasureType measureType) {
		return measureType == CUSTOMER_FUNC;
	}

	/**
	 * Matches the name case-insensitively against the constants, so "sum" gives SUM; any other
	 * name gives CUSTOMER_FUNC, including null, because the exception from toUpperCase is caught.
	 */
	public static MeasureType getFuncType(String name) {

		MeasureType measureType = null;
		try {
			measureType = MeasureType.valueOf(name.toUpperCase());
		} catch (Exception ex) {

		}

		// unknown names are treated as custom functions
		if (measureType == null) {
			measureType = CUSTOMER_FUNC;
		}

		return measureType;
	}
	
}
