/*
 * Holds one ORDER BY item: its script text, its direction, and whether the script yields a number.
 * Without the script flag, the text comes straight from the context's nested-script lookup. With
 * it, each table field is sorted by declared type and child-field status into four name lists.
 * Each list is turned into a pattern, and the passes rewrite field names in the expression into
 * doc['name'].value references, with a *1.0 suffix on integral fields and child fields placed
 * under child_fields. MVEL then infers the expression's result type from the same field types to
 * set isNumber.
 */
package org.norrenia.grammar.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.norrenia.common.config.StringUtils;
import org.norrenia.grammar.GrammarContext;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;

public class OrderByScript {
	
	public OrderByScript(boolean isScript, String expression,
			boolean isDesc, GrammarContext context) {
		
		// This path leaves isScript and isNumber false.
		if (!isScript) {
			this.script = context.getSqlExamine().getNestedScript(expression);
			this.isDesc = isDesc;
			return;
		}

		this.isDesc = isDesc;
		this.isScript = true;

		Map<String, Map<String, String>> fieldMap = context.getTableModel()
				.getTableInfo().getFieldMap();

		// Holds one sample value per field, whose class tells MVEL the field's type: String,
		// Integer or Double.
		HashMap<String, Object> mvelMap = new HashMap<String, Object>();

		String regex = "";
		String childRegex = "";
		String numberRegex = "";
		String childNumberRegex = "";

		boolean isChildFiled = false;

		Set<String> colKeys = fieldMap.keySet();

		for (String colKey : colKeys) {

			isChildFiled = context.getSqlExamine().checkChildField(colKey);

			// Every field entry needs a "type" attribute; types other than the listed numeric ones
			// are treated as strings.
			String type = fieldMap.get(colKey).get("type");

			if (type.equalsIgnoreCase("string")) {
				mvelMap.put(colKey, "");
			} else if (type.equalsIgnoreCase("int")
					|| type.equalsIgnoreCase("integer")
					|| type.equalsIgnoreCase("long")) {
				mvelMap.put(colKey, 0);

				if (!isChildFiled) {
					numberRegex = numberRegex + colKey + "|";
				} else {
					childNumberRegex = childNumberRegex + colKey + "|";
				}

				// Skips the plain lists below, so integral fields are rewritten only by the *1.0
				// passes.
				continue;

			} else if (type.equalsIgnoreCase("float")
					|| type.equalsIgnoreCase("double")) {
				mvelMap.put(colKey, 0d);
			} else {
				mvelMap.put(colKey, "");
			}

			if (!isChildFiled) {
				regex = regex + colKey + "|";
			} else {
				childRegex = childRegex + colKey + "|";
			}
		}

		// The first non-empty pass works on the expression and later passes work on its result.
		// With double price and int qty, "price*qty" becomes "doc['price'].value*qty" and then
		// "doc['price'].value*doc['qty'].value*1.0". If all four lists are empty, script stays
		// null.
		if (!StringUtils.IsNullOrEmpty(regex)) {
			regex = fieldPattern(regex);

			script = expression.replaceAll(regex, "doc['$0'].value");
		}

		if (!StringUtils.IsNullOrEmpty(numberRegex)) {
			numberRegex = fieldPattern(numberRegex);

			if (StringUtils.IsNullOrEmpty(script)) {
				script = expression
						.replaceAll(numberRegex, "doc['$0'].value*1.0");
			} else {
				script = script
						.replaceAll(numberRegex, "doc['$0'].value*1.0");
			}
		}

		if (!StringUtils.IsNullOrEmpty(childRegex)) {
			childRegex = fieldPattern(childRegex);

			if (StringUtils.IsNullOrEmpty(script)) {
				script = expression.replaceAll(childRegex,
						"doc[child_fields.'$0'].value");
			} else {
				script = script
						.replaceAll(childRegex, "doc[child_fields.'$0'].value");
			}
		}

		if (!StringUtils.IsNullOrEmpty(childNumberRegex)) {
			childNumberRegex = fieldPattern(childNumberRegex);

			if (StringUtils.IsNullOrEmpty(script)) {
				script = expression.replaceAll(childNumberRegex, 
						"doc[child_fields.'$0'].value*1.0");
			} else {
				script = script.replaceAll(childNumberRegex,
						"doc[child_fields.'$0'].value*1.0");
			}

		}

		// analyse the result type of the expression to find out whether it is numeric
		ParserContext parserContext = new ParserContext();
		for (Map.Entry<String, Object> input : mvelMap.entrySet()) {
			parserContext.addInput(input.getKey(), input.getValue().getClass());
		}

		// Analysis runs on the original expression, not the rewritten script; any boxed or
		// primitive int, long, float or double result counts as numeric.
		Class<?> resultType = MVEL.analyze(expression, parserContext);

		if (resultType == Integer.class || resultType == Long.class
				|| resultType == Float.class || resultType == Double.class
				|| resultType == int.class || resultType == long.class
				|| resultType == float.class || resultType == double.class) {

			isNumber = true;

		}

	}
	
	private boolean isScript = false;
	private boolean isNumber = false;
	private boolean isDesc = false;

	private String script;

	public boolean isNumber() {
		return isNumber;
	}

	public void setNumber(boolean isNumber) {
		this.isNumber = isNumber;
	}

	public boolean isDesc() {
		return isDesc;
	}

	public void setDesc(boolean isDesc) {
		this.isDesc = isDesc;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public boolean isScript() {
		return isScript;
	}

	public void setScript(boolean isScript) {
		this.isScript = isScript;
	}

	/**
	 * Turns "a|b|" into a pattern that matches a or b only as a whole name, and not inside the
	 * doc['...'].value text that an earlier pass put in.
	 */
	private static String fieldPattern(String names) {
		// Drops the trailing '|', so "a|b|" yields "(?<![\w.'\[])(?:a|b)(?![\w'\[])"; the name
		// list must not be empty.
		return "(?<![\\w.'\\[])(?:" + names.substring(0, names.length() - 1) + ")(?![\\w'\\[])";
	}

}
