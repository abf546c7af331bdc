/*
 * Describes one measure in a query model as a Column of type MEASURE, carrying its level and
 * function types, expression text, optional time level and range settings, and the dimensions it
 * relates to. Measures form a tree: childMeasures holds the nested measures, while parentMeasure
 * and topParentMeasure point upward. This class does not keep these links in step, so callers must
 * set both directions. Measures used as function arguments are grouped by argument position in
 * paramMap, with one expression per position in paramExpMap; both maps are created on first use.
 */
package org.norrenia.grammar.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class Measure extends Column {

	public Measure() {
		super(ColumnType.MEASURE);

	}

	private MeasureType levelType = null;
	/**
	 * Starts as EXPRESSION rather than null, unlike levelType and funcDetailType, so getFuncType
	 * returns a value even if it was never set.
	 */
	private MeasureType funcType = MeasureType.EXPRESSION;
	private MeasureType funcDetailType = null;

	private String expression = null;
	private String varExpression = null;

	private boolean hasFunction = false;

	private String timeLevel = null;
	private String rangeField = null;
	private String[] ranges = null;
	
	/**
	 * The collections below start empty rather than null, so callers can add to them directly; the
	 * setters replace the instance held.
	 */
	private List<Measure> childMeasures = new ArrayList<Measure>();
	private LinkedList<Dimension> dimRelations = new LinkedList<Dimension>();
	/**
	 * A LinkedHashMap, so iterating the entries yields them in the order they were put.
	 */
	private LinkedHashMap<String, String> chooseExpression = new LinkedHashMap<String, String>();

	private Measure parentMeasure = null;
	private Measure topParentMeasure = null;

	/**
	 * Both parameter maps stay null until the first add call with a position other than -1, so
	 * their getters can return null.
	 */
	private HashMap<Integer, List<Measure>> paramMap = null;
	private HashMap<Integer, String> paramExpMap = null;
	
	/**
	 * -1 is the same value the add methods take to mean no position and ignore.
	 */
	private int paramPosition = -1;
	
	private boolean hasChildField = false;
	
	public MeasureType getLevelType() {
		return levelType;
	}

	public void setLevelType(MeasureType levelType) {
		this.levelType = levelType;
	}

	public MeasureType getFuncType() {
		return funcType;
	}

	public void setFuncType(MeasureType funcType) {
		this.funcType = funcType;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getVarExpression() {
		return varExpression;
	}

	public void setVarExpression(String varExpression) {
		this.varExpression = varExpression;
	}

	public List<Measure> getChildMeasures() {
		return childMeasures;
	}

	public void setChildMeasures(List<Measure> childMeasures) {
		this.childMeasures = childMeasures;
	}

	public LinkedList<Dimension> getDimRelations() {
		return dimRelations;
	}

	public void setDimRelations(LinkedList<Dimension> dimRelations) {
		this.dimRelations = dimRelations;
	}

	public boolean getHasFunction() {
		return hasFunction;
	}

	public void setHasFunction(boolean hasFunction) {
		this.hasFunction = hasFunction;
	}

	public MeasureType getFuncDetailType() {
		return funcDetailType;
	}

	public void setFuncDetailType(MeasureType funcDetailType) {
		this.funcDetailType = funcDetailType;
	}

	public LinkedHashMap<String, String> getChooseExpression() {
		return chooseExpression;
	}

	public void setChooseExpression(LinkedHashMap<String, String> chooseExpression) {
		this.chooseExpression = chooseExpression;
	}

	public String getTimeLevel() {
		return timeLevel;
	}

	public void setTimeLevel(String timeLevel) {
		this.timeLevel = timeLevel;
	}

	public Measure getParentMeasure() {
		return parentMeasure;
	}

	public void setParentMeasure(Measure parentMeasure) {
		this.parentMeasure = parentMeasure;
	}

	public Measure getTopParentMeasure() {
		return topParentMeasure;
	}

	public void setTopParentMeasure(Measure topParentMeasure) {
		this.topParentMeasure = topParentMeasure;
	}

	public String[] getRanges() {
		return ranges;
	}

	public void setRanges(String[] ranges) {
		this.ranges = ranges;
	}

	public String getRangeField() {
		return rangeField;
	}

	public void setRangeField(String rangeField) {
		this.rangeField = rangeField;
	}

	public int getParamPosition() {
		return paramPosition;
	}

	public void setParamPosition(int paramPosition) {
		this.paramPosition = paramPosition;
	}

	public boolean getHasChildField() {
		return hasChildField;
	}

	public void setHasChildField(boolean hasChildField) {
		this.hasChildField = hasChildField;
	}
	
	public HashMap<Integer, List<Measure>> getParamMap(){
		return paramMap;
	}
	
	public HashMap<Integer, String> getParamExpMap(){
		return paramExpMap;
	}

	/**
	 * Appends the measure to the list kept for that position, keeping duplicates and call order;
	 * e.g. calls with (2, a) then (2, b) give {2=[a, b]}. The parameter shadows the paramPosition
	 * field, which is neither read nor changed here.
	 */
	public void addParamMap(int paramPosition, Measure measure) {
		
		if (paramPosition == -1) {
			return;
		}

		if (paramMap == null) {
			paramMap = new HashMap<Integer, List<Measure>>();
		}

		List<Measure> measureList = paramMap.get(paramPosition);

		if (measureList == null) {
			measureList = new ArrayList<Measure>();
			measureList.add(measure);
			paramMap.put(paramPosition, measureList);
		} else {
			measureList.add(measure);
		}
	}
	
	/**
	 * Stores one expression per position, so a later call for the same position replaces the
	 * earlier one: (1, "x") then (1, "y") leaves {1=y}.
	 */
	public void addParamExpMap(int paramPosition, String exp) {
		if (paramPosition == -1) {
			return;
		}

		if (paramExpMap == null) {
			paramExpMap = new HashMap<Integer, String>();
		}

		paramExpMap.put(paramPosition, exp);
	}

}
