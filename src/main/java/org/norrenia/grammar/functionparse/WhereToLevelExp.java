/*
 * The WHERE tree is walked recursively: parse takes the context and reads the WHERE, parseExp
 * descends through AND, OR and parentheses, and parseBaseExp turns each leaf comparison into text
 * through compare. isLevelColumn asks the context's LevelDimFilter which column names are level
 * fields, and compare swaps each level name for the select's alias from the context's column map.
 * The context field is the state these methods share; parse sets it before any helper reads it, so
 * one instance can serve only one parse at a time.
 */
package org.norrenia.grammar.functionparse;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.norrenia.exception.NorreNiaException;
import org.norrenia.grammar.GrammarContext;
import org.norrenia.grammar.GrammarParse;
import org.norrenia.grammar.model.Constant;

/**
 * Rewrites the time-level conditions of the WHERE as an MVEL boolean over the dimensions' names,
 * e.g. month=='03' or (year+month)>='201402', and stores it in the LevelDimFilter. Rows fetched only
 * for last-period values fail it and are not shown. Conditions on other fields are left out.
 */
public class WhereToLevelExp implements GrammarParse {

	/**
	 * Replaced on every parse call and read by isLevelColumn and compare.
	 */
	private GrammarContext context = null;

	@Override
	public void parse(GrammarContext grammarContext) {
		context = grammarContext;
		if (context.getSelect() == null) {
			throw new NorreNiaException("select statement is null!");
		}
		// A select body that is not a PlainSelect, such as a union, fails this cast with
		// ClassCastException.
		PlainSelect select = (PlainSelect) context.getSelect().getSelectBody();
		Expression expression = select.getWhere();
		// Without a WHERE the filter's expression is left as it was.
		if (expression == null) {
			return;
		}
		// parseExp returns null when no condition names a level field, so null may be stored here.
		context.getLevelDimFilter().setExpression(parseExp(expression));
	}

	/**
	 * Returns null for a condition with no level field in it.
	 */
	private String parseExp(Expression expression) {
		// AND and OR both extend BinaryExpression, so one branch handles both and only the joining
		// operator differs.
		if (expression instanceof AndExpression || expression instanceof OrExpression) {
			BinaryExpression binary = (BinaryExpression) expression;
			String left = parseExp(binary.getLeftExpression());
			String right = parseExp(binary.getRightExpression());
			if (left == null || right == null) {
				// With AND the other side still holds; with OR a side without level fields may
				// pass any row, so nothing is hidden.
				return expression instanceof AndExpression ? (left == null ? right : left) : null;
			}
			// For month='03' AND year='2014' this gives compare's text for month, then
			// Constant.LOGIC_AND, then compare's text for year.
			return left + (expression instanceof AndExpression ? Constant.LOGIC_AND : Constant.LOGIC_OR) + right;
		} else if (expression instanceof Parenthesis) {
			Parenthesis parenthesis = (Parenthesis) expression;
			String inner = parseExp(parenthesis.getExpression());
			// A group with no level field is dropped whole, together with any NOT before it.
			if (inner == null) {
				return null;
			}
			return (parenthesis.isNot() ? Constant.LOGIC_NOT : "") + "(" + inner + ")";
		}
		return parseBaseExp(expression);
	}

	private String parseBaseExp(Expression expression) {
		if (expression instanceof InExpression) {
			InExpression in = (InExpression) expression;
			// An IN over a subquery has no ExpressionList, and an IN whose left side is not a
			// level column gives no level filter.
			if (!(in.getItemsList() instanceof ExpressionList) || !isLevelColumn(in.getLeftExpression())) {
				return null;
			}
			StringBuilder sb = new StringBuilder("(");
			for (Object item : ((ExpressionList) in.getItemsList()).getExpressions()) {
				// The buffer starts as "(" of length 1, so a separator goes in only after the
				// first item.
				if (sb.length() > 1) {
					// IN becomes equalities joined by OR; NOT IN becomes not-equals joined by AND.
					// For month IN ('01','02') that is one equality for '01', LOGIC_OR, then one
					// for '02', all inside parentheses.
					sb.append(in.isNot() ? Constant.LOGIC_AND : Constant.LOGIC_OR);
				}
				// compare reads every item as a StringValue, so the items must be quoted strings.
				sb.append(compare(in.getLeftExpression(), in.isNot() ? Constant.NEQ : Constant.LOGIC_EQ, (Expression) item));
			}
			return sb.append(")").toString();
		} else if (expression instanceof Between) {
			Between between = (Between) expression;
			if (!isLevelColumn(between.getLeftExpression())) {
				return null;
			}
			// Both bounds are inclusive: x BETWEEN s AND e becomes x >= s AND x <= e.
			return "(" + compare(between.getLeftExpression(), Constant.GTE, between.getBetweenExpressionStart())
					+ Constant.LOGIC_AND + compare(between.getLeftExpression(), Constant.LTE, between.getBetweenExpressionEnd()) + ")";
		} else if (expression instanceof BinaryExpression) {
			BinaryExpression binary = (BinaryExpression) expression;
			String operate = null;
			if (expression instanceof EqualsTo) {
				operate = Constant.LOGIC_EQ;
			} else if (expression instanceof NotEqualsTo) {
				operate = Constant.NEQ;
			} else if (expression instanceof GreaterThan) {
				operate = Constant.GT;
			} else if (expression instanceof GreaterThanEquals) {
				operate = Constant.GTE;
			} else if (expression instanceof MinorThan) {
				operate = Constant.LT;
			} else if (expression instanceof MinorThanEquals) {
				operate = Constant.LTE;
			}
			// Only these six operators qualify, and only against a quoted string, so month = ? or
			// month = 3 adds no level filter.
			if (operate == null || !isLevelColumn(binary.getLeftExpression())
					|| !(binary.getRightExpression() instanceof StringValue)) {
				return null;
			}
			String exp = compare(binary.getLeftExpression(), operate, binary.getRightExpression());
			return binary.isNot() ? Constant.LOGIC_NOT + "(" + exp + ")" : exp;
		}
		return null;
	}

	private boolean isLevelColumn(Expression expression) {
		// Only a plain column reference on the left counts; a function call or a literal there
		// never does.
		return expression instanceof Column
				&& context.getLevelDimFilter().isLevelField(((Column) expression).getColumnName());
	}

	/**
	 * A multi-level name a__b compares the joined values of its levels with the value's parts
	 * joined the same way: (a+b)>='201402'.
	 */
	private String compare(Expression field, String operate, Expression valueExp) {
		// String.split reads RP_LEVEL_CHAR as a regular expression, while the replace below
		// matches it literally.
		String[] levels = ((Column) field).getColumnName().split(Constant.RP_LEVEL_CHAR);
		StringBuilder sb = new StringBuilder("(");
		for (String level : levels) {
			if (sb.length() > 1) {
				sb.append("+");
			}
			// Names are looked up upper-cased; a level missing from the map is written under its
			// own name.
			org.norrenia.grammar.model.Column column = context.getColumnMap().get(level.toUpperCase());
			sb.append(column == null ? level : column.getAsName());
		}
		// A value written with the separator between its parts loses it, so it lines up with the
		// concatenated levels.
		String value = ((StringValue) valueExp).getValue().replace(Constant.RP_LEVEL_CHAR, "");
		return sb.append(")").append(operate).append("'").append(value).append("'").toString();
	}
}
