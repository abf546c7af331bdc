/*
 * Translates the HAVING clause of a parsed query into a boolean script expression stored on the
 * context's HavingModel, recording each column it compares. parseExp sends AND and OR nodes to
 * parseBooleanExp, handles parentheses itself, and passes every other node to parseBaseExp, which
 * writes field, operator and value through fieldParse. SQL operators become script ones: AND as
 * &&, OR as ||, = as ==, NOT as !(...). When the query has no HAVING clause, no HavingModel is
 * created.
 */
package org.norrenia.grammar.functionparse;

import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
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

import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.norrenia.grammar.GrammarContext;
import org.norrenia.grammar.GrammarParse;
import org.norrenia.grammar.model.HavingModel;
import org.norrenia.grammar.model.SearchType;

public class HavingParse implements GrammarParse {

	/**
	 * Set at the start of parse; the helpers read its search type and write into its HavingModel.
	 */
	private GrammarContext context = null;

	@Override
	public void parse(GrammarContext grammarContext) {
		context = grammarContext;
		if (context.getSelect() == null) {
			throw new NorreNiaException("select statement is null!");
		}
		// The body must be a plain SELECT, or this cast fails.
		PlainSelect select = (PlainSelect)context.getSelect().getSelectBody();

		Expression expression = select.getHaving();
		if (expression == null) {
			return;
		}
		// The model must exist before the walk because fieldParse and the column branch add
		// columns to it.
		context.setHavingModel(new HavingModel());
		StringBuilder havingSb = new StringBuilder();
		parseExp(expression, havingSb);
		context.getHavingModel().setExpression(havingSb.toString());
	}

	private void parseExp(Expression expression, StringBuilder havingSb) {
		if ((expression instanceof OrExpression) || (expression instanceof AndExpression))
			parseBooleanExp(expression, havingSb);
		else if ((expression instanceof Parenthesis)) {
			Parenthesis parenthesis = (Parenthesis) expression;
			// NOT (...) is written as !(...).
			if (parenthesis.isNot())
				havingSb.append("!(");
			else {
				havingSb.append("(");
			}
			parseExp(parenthesis.getExpression(), havingSb);
			havingSb.append(")");
		} else {
			parseBaseExp(expression, havingSb);
		}
	}

	/**
	 * Each relational node becomes field, operator, value; any node type not listed is rejected.
	 */
	private void parseBaseExp(Expression expression, StringBuilder havingSb) {
		if ((expression instanceof EqualsTo)) {
			EqualsTo equalsTo = (EqualsTo) expression;
			String field = equalsTo.getLeftExpression().toString();
			Expression valueExp = equalsTo.getRightExpression();
			// NOT on = wraps the comparison, giving !(a==1).
			if (equalsTo.isNot()) {
				havingSb.append("!(");
			}
			fieldParse(havingSb, field, valueExp, "=");
			if (equalsTo.isNot())
				havingSb.append(")");
		} else if ((expression instanceof NotEqualsTo)) {
			String field = ((NotEqualsTo) expression).getLeftExpression().toString();
			Expression valueExp = ((NotEqualsTo) expression).getRightExpression();
			fieldParse(havingSb, field, valueExp, "!=");
		} else if ((expression instanceof InExpression)) {
			// IN needs a plain column on the left and a value list on the right: IN (1,2) becomes
			// (a==1||a==2) and NOT IN (1,2) becomes (a!=1&&a!=2).
			String field = ((Column) ((InExpression) expression).getLeftExpression()).getColumnName();
			ExpressionList itemList = (ExpressionList) ((InExpression) expression).getItemsList();
			boolean isNot = ((InExpression) expression).isNot();
			havingSb.append("(");
			for (Object itemValue : itemList.getExpressions()) {
				fieldParse(havingSb, field, (Expression) itemValue, isNot ? "!=" : "=");
				if (isNot)
					havingSb.append("&&");
				else {
					havingSb.append("||");
				}
			}
			// Both separators are two characters, so this trims the last one whichever was used.
			havingSb.delete(havingSb.length() - "||".length(), havingSb.length());
			havingSb.append(")");
		} else if ((expression instanceof GreaterThan)) {
			String field = ((GreaterThan) expression).getLeftExpression().toString();
			Expression valueExp = ((GreaterThan) expression).getRightExpression();
			fieldParse(havingSb, field, valueExp, ">");
		} else if ((expression instanceof MinorThan)) {
			String field = ((MinorThan) expression).getLeftExpression().toString();
			Expression valueExp = ((MinorThan) expression).getRightExpression();
			fieldParse(havingSb, field, valueExp, "<");
		} else if ((expression instanceof GreaterThanEquals)) {
			String field = ((GreaterThanEquals) expression).getLeftExpression().toString();
			Expression valueExp = ((GreaterThanEquals) expression).getRightExpression();
			fieldParse(havingSb, field, valueExp, ">=");
		} else if ((expression instanceof MinorThanEquals)) {
			String field = ((MinorThanEquals) expression).getLeftExpression().toString();
			Expression valueExp = ((MinorThanEquals) expression).getRightExpression();
			fieldParse(havingSb, field, valueExp, "<=");
		} else if ((expression instanceof Between)) {
			String field = ((Column) ((Between) expression).getLeftExpression()).getColumnName();
			Expression valueStartExp = ((Between) expression).getBetweenExpressionStart();
			Expression valueEndExp = ((Between) expression).getBetweenExpressionEnd();
			// rownum BETWEEN m AND n is a row window, not a filter: in an AGG search its bounds,
			// which must be integer literals, are stored on the context, and in every search type
			// the clause writes the always-true 1==1 so the surrounding boolean stays valid.
			if (field.equalsIgnoreCase("rownum")) {
				if (context.getSearchType() == SearchType.AGG) {
					context.setIsAggRow(true);
					context.setAggStartRowNum((int) (((LongValue) valueStartExp).getValue()));
					context.setAggEndRowNum((int) (((LongValue) valueEndExp).getValue()));
				}
				havingSb.append("1==1");
				return;
			}
			// Inclusive on both ends: a BETWEEN 1 AND 5 becomes a>=1&&a<=5, and NOT BETWEEN
			// becomes !(a>=1&&a<=5).
			boolean isNot = ((Between) expression).isNot();
			if (isNot)
				havingSb.append("!(");
			fieldParse(havingSb, field, valueStartExp, ">=");
			havingSb.append("&&");
			fieldParse(havingSb, field, valueEndExp, "<=");
			if (isNot)
				havingSb.append(")");
		} else if ((expression instanceof Column)) {
			// A bare column stands on its own as a boolean term.
			String field = ((Column) expression).getColumnName();
			context.getSqlExamine().checkHavingColumn(field);
			havingSb.append(field);
			context.getHavingModel().addColumn(field);
		} else {
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.SQL_PARSE_ERROR.getMessage() + " , having clause not support : " + expression);
		}
	}

	/**
	 * Checks that the column is allowed in HAVING, records it, and appends the comparison. A
	 * column, a function or any other expression on the right-hand side is rejected.
	 */
	private void fieldParse(StringBuilder havingSb, String field, Expression valueExp, String operate) {
		context.getSqlExamine().checkHavingColumn(field);
		havingSb.append(field);
		context.getHavingModel().addColumn(field);
		// SQL equality becomes the script's ==; every other operator passes through unchanged.
		if (operate.equalsIgnoreCase("="))
			operate = "==";
		if ((valueExp instanceof StringValue)) {
			havingSb.append(operate);
			havingSb.append("'");
			// escaped, so the text stays inside the script's quoted literal
			havingSb.append(((StringValue) valueExp).getValue().replace("\\", "\\\\").replace("'", "\\'"));
			havingSb.append("'");
		} else if ((valueExp instanceof LongValue)) {
			havingSb.append(operate);
			havingSb.append(((LongValue) valueExp).getValue());
		} else if ((valueExp instanceof DoubleValue)) {
			havingSb.append(operate);
			havingSb.append(((DoubleValue) valueExp).getValue());
		} else if ((valueExp instanceof NullValue)) {
			havingSb.append(operate);
			havingSb.append("null");
		} else if ((valueExp instanceof Column)) {
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.COLUMN_TYPE_ERROR.getMessage() + " ,column name :" + field);
		} else if ((valueExp instanceof Function)) {
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.HAVING_COLUMN_CAN_NOT_USE_FUNCTION.getMessage() + " ,column name :" + field);
		} else {
			throw new NorreNiaGrammarParseException(
					NorreNiaErrorCode.SQL_PARSE_ERROR.getMessage() + " , having value not support : " + valueExp);
		}
	}

	/**
	 * No parentheses are added here; grouping comes only from Parenthesis nodes, and the output
	 * relies on && binding tighter than ||, as AND binds tighter than OR in SQL.
	 */
	private void parseBooleanExp(Expression expression, StringBuilder havingSb) {
		if ((expression instanceof OrExpression)) {
			parseExp(((OrExpression) expression).getLeftExpression(), havingSb);
			havingSb.append("||");
			parseExp(((OrExpression) expression).getRightExpression(), havingSb);
		} else if ((expression instanceof AndExpression)) {
			parseExp(((AndExpression) expression).getLeftExpression(), havingSb);
			havingSb.append("&&");
			parseExp(((AndExpression) expression).getRightExpression(), havingSb);
		}
	}
}
