/*
 * Turns each SELECT item of a parsed query into grammar model objects held in the shared
 * GrammarContext. A bare column becomes a shown Dimension through dimColumnParse. Any other
 * expression must carry an alias and becomes a top-level Measure, whose tree of child measures and
 * script text (varExpression) funcParse builds by recursing over the expression. Some function
 * calls met on the way switch the context's search type to AGG, register range dimensions or
 * time-level filters, and give child measures names derived from their parent's so the parent
 * script can refer to them.
 */
package org.norrenia.grammar.functionparse;

import com.google.common.base.Strings;

import java.util.List;

import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;

import org.norrenia.common.config.StringUtils;
import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.norrenia.grammar.GrammarContext;
import org.norrenia.grammar.GrammarParse;
import org.norrenia.grammar.model.Dimension;
import org.norrenia.grammar.model.Measure;
import org.norrenia.grammar.model.MeasureType;
import org.norrenia.grammar.model.SearchType;

/**
 * 1.field
 * 2.field AS field2
 * 3.field+1 AS Field3
 * 4.field1*field2 AS Field4
 * 5.CONCAT(field1,'1') as field1
 * 6.CAL(field1) as XXXX
 */
public class FunctionParse implements GrammarParse {
	/**
	 * Set by parse and read by every helper, so the helpers assume parse has stored it first.
	 */
	private GrammarContext context = null;

	@Override
	public void parse(GrammarContext context) {
		this.context = context;
		PlainSelect selectBody = (PlainSelect) context.getSelect().getSelectBody();
		context.setIsDistinct(selectBody.getDistinct() != null);
		// The list is raw. SELECT * items are not SelectExpressionItem, so the loop rejects them
		// before the cast at the next step.
		List<SelectExpressionItem> selItems = selectBody.getSelectItems();
		for (Object objItem : selItems) {
			if (objItem instanceof AllColumns) {
				throw new NorreNiaGrammarParseException(NorreNiaErrorCode.NOT_SUPPORT_SELECT_ALL.getMessage());
			}
			SelectExpressionItem selItem = (SelectExpressionItem) objItem;
			// Anything other than a plain column, literals and function calls included, is treated
			// as a calculated measure and therefore needs an alias to name it.
			if (!(selItem.getExpression() instanceof Column)) {
				if (StringUtils.IsNullOrEmpty(selItem.getAlias())) {
					throw new NorreNiaGrammarParseException(
							NorreNiaErrorCode.CALCULATE_COLUMN_NOT_ALIAS_NAME.getMessage() + ", expression : "
									+ selItem.toString());
				}
				// The top measure is named by its alias and is its own top parent, so every
				// descendant funcParse creates can reach it through getTopParentMeasure.
				Measure measure = new Measure();
				measure.setName(selItem.getAlias());
				measure.setAsName(selItem.getAlias());
				measure.setIsAliasName(true);
				measure.setLevelType(MeasureType.PARENT);
				measure.setExpression(selItem.getExpression().toString());
				measure.setTopParentMeasure(measure);
				StringBuilder varExp = new StringBuilder();
				// The -1 position marks the top-level call; argument positions, counted from 1,
				// are only assigned inside function calls.
				funcParse(selItem.getExpression(), measure, varExp, false, -1);
				measure.setVarExpression(varExp.toString());
				if (!measure.getHasFunction()) {
					measure.setFuncDetailType(MeasureType.OPERATE);
				}

				context.getSelColumnOrderList().add(measure);
				// The check uses the name as funcParse left it, already suffixed by a RANGE call,
				// so the alias key taken by the range dimension does not clash with the measure
				// itself.
				if (context.getColumnMap().containsKey(measure.getName().toUpperCase())) {
					throw new NorreNiaGrammarParseException(
							NorreNiaErrorCode.COLUMN_REPEAT.getMessage() + ",column name:" + measure.getName());
				}
				context.getSqlExamine().checkRepeat(measure.getName(), measure.getName(), true);

				context.getColumnMap().put(measure.getName().toUpperCase(), measure);
				context.getAliasColumnMap().put(measure.getName().toUpperCase(), measure);
				context.getAggMeaColumnOrderList().add(measure);
			} else {
				// A plain column, aliased or not, becomes a shown dimension after its alias has
				// been checked.
				String colName = ((Column) selItem.getExpression()).getColumnName();
				context.getSqlExamine().checkChdFieldAsName(colName, selItem.getAlias());
				dimColumnParse(colName, selItem.getAlias(), true);
			}
		}
	}

	/**
	 * Walks the expression depth first, appending script text to varExp and attaching child
	 * measures to measure. isSingleDim is true only for a function argument whose text is one bare
	 * token, and paramPosition is the argument slot under which new children are registered.
	 * Expression types not handled below append nothing.
	 */
	private void funcParse(Expression expression, Measure measure, StringBuilder varExp, boolean isSingleDim,
			int paramPosition) {
		// Arithmetic emits left operand, operator, right operand with no added parentheses;
		// grouping survives only through Parenthesis nodes.
		if (expression instanceof Addition) {
			funcParse(((Addition) expression).getLeftExpression(), measure, varExp, false, paramPosition);
			varExp.append("+");
			funcParse(((Addition) expression).getRightExpression(), measure, varExp, false, paramPosition);
		} else if (expression instanceof Subtraction) {
			funcParse(((Subtraction) expression).getLeftExpression(), measure, varExp, false, paramPosition);
			varExp.append("-");
			funcParse(((Subtraction) expression).getRightExpression(), measure, varExp, false, paramPosition);
		} else if (expression instanceof Division) {
			funcParse(((Division) expression).getLeftExpression(), measure, varExp, false, paramPosition);
			varExp.append("/");
			funcParse(((Division) expression).getRightExpression(), measure, varExp, false, paramPosition);
		} else if (expression instanceof Multiplication) {
			funcParse(((Multiplication) expression).getLeftExpression(), measure, varExp, false, paramPosition);
			varExp.append("*");
			funcParse(((Multiplication) expression).getRightExpression(), measure, varExp, false, paramPosition);
		} else if (expression instanceof Concat) {
			// SQL string concatenation is written as + in the script.
			funcParse(((Concat) expression).getLeftExpression(), measure, varExp, false, paramPosition);
			varExp.append("+");
			funcParse(((Concat) expression).getRightExpression(), measure, varExp, false, paramPosition);
		} else if (expression instanceof Parenthesis) {
			varExp.append("(");
			funcParse(((Parenthesis) expression).getExpression(), measure, varExp, false, paramPosition);
			varExp.append(")");
		} else if (expression instanceof Column) {
			String columnName = ((Column) expression).getColumnName();
			// Only a lone column argument is checked for existence; columns inside larger
			// expressions are not.
			if (isSingleDim) {
				context.getSqlExamine().columnExists(columnName);
			}
			// In a drill search, a column outside a base aggregate is also registered as a hidden
			// dimension, which puts it in selColumnOrderList but not in columnMap.
			if (context.getSearchType() == SearchType.DRILL && !MeasureType.isBaseAggType(measure.getFuncDetailType())) {
				context.getSqlExamine().checkChdFieldCal(columnName, measure.getTopParentMeasure().getExpression());
				dimColumnParse(columnName, "", false);
			}
			// Every base aggregate except COUNT and COUNT DISTINCT requires a numeric column.
			if (MeasureType.isBaseAggType(measure.getFuncDetailType())) {
				if ((MeasureType.COUNT != measure.getFuncDetailType())
						&& (MeasureType.COUNTDISTINCT != measure.getFuncDetailType())) {
					context.getSqlExamine().checkNumberType(columnName);
				}
				// An expression argument is written as document field reads, so a*b becomes
				// doc['a'].value*doc['b'].value, with *1.0 on integer and long fields to make the
				// arithmetic floating point; a lone column is written bare.
				if (!isSingleDim) {
					varExp.append("doc['" + columnName + "'].value");
					if (context.getSqlExamine().checkIntegerOrLongType(columnName)) {
						varExp.append("*1.0");
					}
					measure.setHasChildField(context.getSqlExamine().checkChildField(columnName));
				} else {
					varExp.append(columnName);
				}
			} else {
				varExp.append(columnName);
				if ((!isSingleDim) && (context.getSqlExamine().checkLongType(columnName))) {
					varExp.append("*1.0");
				}
			}
			// Columns under a FINAL measure, such as a base aggregate's argument, get no leaf,
			// because the aggregate's own script already names them.
			if (measure.getLevelType() == MeasureType.FINAL) {
				return;
			}
			Measure sonMeasure = new Measure();
			sonMeasure.setParamPosition(paramPosition);
			measure.addParamMap(paramPosition, sonMeasure);
			sonMeasure.setLevelType(MeasureType.FINAL);
			sonMeasure.setFuncType(MeasureType.EXPRESSION);
			sonMeasure.setFuncDetailType(MeasureType.COLUMN);
			sonMeasure.setName(columnName);
			sonMeasure.setParentMeasure(measure);
			sonMeasure.setTopParentMeasure(measure.getTopParentMeasure());
			sonMeasure.setExpression(expression.toString());
			measure.getChildMeasures().add(sonMeasure);
		} else {
			if ((expression instanceof StringValue)) {
				varExp.append("'");
				// escaped, so the text stays inside the script's quoted literal
				varExp.append(((StringValue) expression).getValue().replace("\\", "\\\\").replace("'", "\\'"));
				varExp.append("'");
			} else {
				if ((expression instanceof LongValue)) {
					varExp.append(((LongValue) expression).getValue());
				} else {
					if ((expression instanceof DoubleValue)) {
						varExp.append(((DoubleValue) expression).getValue());
					} else if ((expression instanceof Function)) {
						// Set on the measure that contains the call, so any call anywhere in the
						// expression keeps parse from tagging the top measure OPERATE.
						measure.setHasFunction(true);
						Function function = (Function) expression;
						// A call without an argument list, such as count(*), names no field to
						// aggregate.
						if (function.getParameters() == null) {
							throw new NorreNiaGrammarParseException(
									NorreNiaErrorCode.FUNCTION_PARAM_COUNT_ERROR.getMessage() + " , function : " + function);
						}
						List<Expression> paramList = function.getParameters().getExpressions();
						MeasureType funcType = MeasureType.getFuncType(function.getName());
						context.getSqlExamine().checkFunction(funcType, paramList);
						Measure sonMeasure = new Measure();
						sonMeasure.setTopParentMeasure(measure.getTopParentMeasure());
						sonMeasure.setLevelType(MeasureType.PARENT);
						sonMeasure.setParamPosition(paramPosition);
						measure.addParamMap(paramPosition, sonMeasure);
						if (MeasureType.RANGE == funcType) {
							context.setSearchType(SearchType.AGG);
							// The second argument must be a string literal of comma-separated
							// bounds, and the first is the range field. For
							// RANGE(price,'0,100,200'), ranges becomes ["0","100","200"].
							sonMeasure.setRanges(((StringValue) paramList.get(1)).getValue().split(","));
							sonMeasure.setRangeField(paramList.get(0).toString());
							sonMeasure.setFuncType(MeasureType.RANGE);
							// The range dimension takes the measure's current name; the measure is
							// then renamed to that name plus "_" plus MeasureType.RANGE so both
							// can sit in columnMap.
							rangeColumnParse(measure.getName(), sonMeasure.getRangeField());
							measure.setName(measure.getName() + "_" + MeasureType.RANGE);
							measure.setAsName(measure.getName());
						}
						// The time-level column is the third argument for SAMELEVEL and the second
						// otherwise; DIFFERENTLEVELRATIO registers through addZbAvgMeasure and the
						// other advanced types through addAdAvgMeasure.
						if (MeasureType.isAdvanceAggType(funcType)) {
							context.setSearchType(SearchType.AGG);
							sonMeasure.setFuncType(funcType);
							String timeDim = null;
							if (funcType == MeasureType.SAMELEVEL) {
								timeDim = ((Column) paramList.get(2)).getColumnName();
							} else {
								timeDim = ((Column) paramList.get(1)).getColumnName();
							}
							sonMeasure.setTimeLevel(timeDim);
							if (funcType == MeasureType.DIFFERENTLEVELRATIO) {
								context.getLevelDimFilter().addZbAvgMeasure(timeDim, sonMeasure);
							} else {
								context.getLevelDimFilter().addAdAvgMeasure(timeDim, sonMeasure);
							}
						}
						sonMeasure.setFuncDetailType(funcType);
						// The suffix is the parent's child count, leaves included, before this
						// child is added, so F(a)/G(b) AS r yields children r_0 and r_1 and the
						// parent script r_0/r_1.
						sonMeasure.setName(measure.getName() + "_" + measure.getChildMeasures().size());
						sonMeasure.setExpression(expression.toString());
						varExp.append(sonMeasure.getName());
						// Base aggregates become FINAL, so columns in their arguments add no
						// leaves, and they put the search into AGG mode.
						if (MeasureType.isBaseAggType(funcType)) {
							sonMeasure.setLevelType(MeasureType.FINAL);
							context.setSearchType(SearchType.AGG);
						}

						sonMeasure.setParentMeasure(measure);
						StringBuilder sonVarExp = new StringBuilder();
						sonVarExp.append(function.getName());
						sonVarExp.append("(");
						// Builds the child's script as NAME(arg1,arg2,...), parsing each argument
						// into its own builder and storing it by 1-based position.
						int paramIndex = 0;
						for (Expression paramExp : paramList) {
							paramIndex++;
							StringBuilder paramExpBuilder = new StringBuilder();
							// The second SAMELEVEL argument is not parsed; its upper-cased text is
							// kept as a FINAL expression leaf and appears in the script under that
							// leaf's name.
							if ((paramIndex == 2) && (funcType == MeasureType.SAMELEVEL)) {
								Measure sonSonMeasure = new Measure();
								sonSonMeasure.setTopParentMeasure(sonMeasure.getTopParentMeasure());
								sonSonMeasure.setLevelType(MeasureType.FINAL);
								sonSonMeasure.setFuncType(MeasureType.EXPRESSION);
								sonSonMeasure.setFuncDetailType(MeasureType.EXPRESSION);
								sonSonMeasure.setExpression(paramExp.toString().toUpperCase());
								sonSonMeasure.setVarExpression(paramExp.toString().toUpperCase());
								sonSonMeasure.setParentMeasure(sonMeasure);
								sonSonMeasure.setParamPosition(paramIndex);
								sonMeasure.addParamMap(paramIndex, sonSonMeasure);
								sonMeasure.addParamExpMap(paramIndex, paramExp.toString().toUpperCase());
								sonSonMeasure
										.setName(sonMeasure.getName() + "_" + measure.getChildMeasures().size() + "_"
												+ paramIndex);
								sonMeasure.getChildMeasures().add(sonSonMeasure);
								sonVarExp.append(sonSonMeasure.getName());
								sonVarExp.append(",");
							} else {
								funcParse(paramExp, sonMeasure, paramExpBuilder, isSingleDim(paramExp.toString()),
										paramIndex);
								sonMeasure.addParamExpMap(paramIndex, paramExpBuilder.toString());
								sonVarExp.append(paramExpBuilder);
								sonVarExp.append(",");
							}
						}
						sonVarExp.deleteCharAt(sonVarExp.length() - 1);
						sonVarExp.append(")");

						// Adding the child last keeps it out of the count used for its own name
						// and for any SAMELEVEL leaf name.
						measure.getChildMeasures().add(sonMeasure);
						sonMeasure.setVarExpression(sonVarExp.toString());
					}
				}
			}
		}
	}

	/**
	 * True when the text has no arithmetic operator, || or parenthesis: a is single, while a+1,
	 * f(a) and any text with a hyphen, such as -5, are not.
	 */
	private boolean isSingleDim(String expression) {
		if ((!expression.contains("+")) && (!expression.contains("-")) && (!expression.contains("*"))
				&& (!expression.contains("/")) && (!expression.contains("||")) && (!expression.contains("("))
				&& (!expression.contains(")"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Registers a column as a Dimension, falling back to the column name when the alias is empty.
	 * Shown columns are keyed in columnMap by upper-cased column name and, when aliased, in
	 * aliasColumnMap by upper-cased alias; every dimension, hidden or shown, goes into
	 * selColumnOrderList.
	 */
	private void dimColumnParse(String columnName, String asName, boolean isShow) {
		context.getSqlExamine().columnExists(columnName);
		context.getSqlExamine().checkRepeat(columnName, asName, isShow);
		Dimension dimension = new Dimension();
		dimension.setShow(isShow);
		dimension.setName(columnName);
		if (Strings.isNullOrEmpty(asName)) {
			asName = dimension.getName();
		} else {
			dimension.setIsAliasName(true);
		}
		dimension.setAsName(asName);
		if (isShow) {
			context.getColumnMap().put(columnName.toUpperCase(), dimension);
			if (dimension.getIsAliasName()) {
				context.getAliasColumnMap().put(asName.toUpperCase(), dimension);
			}
		}
		context.getSelColumnOrderList().add(dimension);
	}

	/**
	 * Adds the dimension made by a RANGE call, named after the select alias and carrying
	 * rangeField; it goes to the aggregation dimension list and columnMap, not to
	 * selColumnOrderList.
	 */
	private void rangeColumnParse(String columnName, String rangeField) {
		Dimension dimension = new Dimension(org.norrenia.grammar.model.Column.ColumnType.RANGE);
		dimension.setShow(true);
		dimension.setName(columnName);
		dimension.setAsName(columnName);
		dimension.setIsAliasName(true);
		dimension.setRangeField(rangeField);
		context.getAggDimColumnOrderList().add(dimension);
		context.getColumnMap().put(columnName.toUpperCase(), dimension);
	}
}
