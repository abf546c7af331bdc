/*
 * Holds one result row as an insertion-ordered map from column name to value and decides how rows
 * sort inside a TreeSet. ADTreeSet stamps the order columns, the distinct flag, the order-by flag
 * and the per-key directions on each row before insertion, and compareTo reads them. With order-by
 * on, rows sort by the order columns and then by every other key. Without it, a zero result
 * survives only in distinct mode, which lets the set drop duplicate rows.
 */
package org.norrenia.calculate.set;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.norrenia.grammar.model.Column;

//每行的desc结构
public class ADHashTable extends LinkedHashMap<Object, Object> implements Comparable<Object> {

	private static final long serialVersionUID = 1L;
	private boolean isDistinct = false;
	/**
	 * Compared first, each column looked up by its as-name and negated when its order type is
	 * DESC.
	 */
	private List<Column> order = new ArrayList<Column>();
	/**
	 * Per-key directions, read only when isOrderBy is false; a DESC entry negates that key's
	 * comparison.
	 */
	HashMap<String, Column.OrderType> orderKeyList = null;
	private boolean isOrderBy = true;

	public List<Column> getOrder() {
		return order;
	}

	public void setOrder(List<Column> order) {
		this.order = order;
	}

	public boolean isDistinct() {
		return isDistinct;
	}

	public void setDistinct(boolean distinct) {
		isDistinct = distinct;
	}

	public boolean isOrderBy() {
		return isOrderBy;
	}

	public void setOrderBy(boolean orderBy) {
		isOrderBy = orderBy;
	}

	public HashMap<String, Column.OrderType> getOrderKeyList() {
		return orderKeyList;
	}

	public void setOrderKeyList(HashMap<String, Column.OrderType> orderKeyList) {
		this.orderKeyList = orderKeyList;
	}

	public int compareTo(Object other) {
		int result = 0;
		ADHashTable otherTable = (ADHashTable) other;
		// group by 或 order by 进入全部排序
		if (isOrderBy) {
			// 与排序字段必需完全一致
			result = mainCompare(otherTable);
			result = (result == 0) ? subCompare(otherTable) : result;
		} else {
			result = (result == 0) ? subCompareNoGroup(otherTable) : result;
			// Outside distinct mode the result is forced to 1, so TreeSet never sees two rows as
			// equal and a new row goes after each row it meets, keeping all rows in arrival order.
			result = isDistinct ? result : 1;
		}
		return result;
	}

	// 对单个字段值比较
	private int compareValue(ADHashTable otherTable, String orderKey) {
		int result = 0;
		Object thisValue = this.get(orderKey);
		// 普通查询下，由于没有排序，可能有部分数据key不一致，若无group by，取第一个非null数据
		if (thisValue == null && !isDistinct) {
			Object right = otherTable.get(orderKey);
			return (right == null ? 0 : -1);
		}
		// The branch follows this row's value type and parses the other value's text as that type,
		// so Integer 7 against Long 7 compares equal; a missing other value counts as -99999,
		// making 5 against null give 1.
		if (thisValue instanceof Double) {
			Object left = (thisValue == null ? -99999 : thisValue);
			Object right = (otherTable.get(orderKey) == null ? -99999 : otherTable.get(orderKey));
			double leftNumber = Double.parseDouble(left.toString());
			double rightNumber = Double.parseDouble(right.toString());
			if (leftNumber > rightNumber) {
				result = 1;
			} else if (leftNumber < rightNumber) {
				result = -1;
			} else {
				result = 0;
			}
		} else if (thisValue instanceof Integer) {
			Object left = (thisValue == null ? -99999 : thisValue);
			Object right = (otherTable.get(orderKey) == null ? -99999 : otherTable.get(orderKey));
			int leftNumber = Integer.parseInt(left.toString());
			int rightNumber = Integer.parseInt(right.toString());
			if (leftNumber > rightNumber) {
				result = 1;
			} else if (leftNumber < rightNumber) {
				result = -1;
			} else {
				result = 0;
			}
		} else if (thisValue instanceof Long) {
			Object left = (thisValue == null ? -99999 : thisValue);
			Object right = (otherTable.get(orderKey) == null ? -99999 : otherTable.get(orderKey));
			long leftNumber = Long.parseLong(left.toString());
			long rightNumber = Long.parseLong(right.toString());
			if (leftNumber > rightNumber) {
				result = 1;
			} else if (leftNumber < rightNumber) {
				result = -1;
			} else {
				result = 0;
			}
		} else if (thisValue instanceof String) {
			String leftText = (thisValue == null ? "null" : thisValue.toString());
			String rightText = (otherTable.get(orderKey) == null ? "null" : otherTable.get(orderKey).toString());
			if (leftText.compareTo(rightText) > 0) {
				result = 1;
			} else if (leftText.compareTo(rightText) < 0) {
				result = -1;
			} else {
				result = 0;
			}
		} else if (thisValue instanceof ArrayList) {
			return 0;
		} else {
			// Any other type, including a null value in distinct mode, compares as text, with
			// "null" standing for a missing value.
			String leftText = (thisValue == null ? "null" : thisValue.toString());
			String rightText = (otherTable.get(orderKey) == null ? "null" : otherTable.get(orderKey).toString());
			if (leftText.compareTo(rightText) > 0) {
				result = 1;
			} else if (leftText.compareTo(rightText) < 0) {
				result = -1;
			} else {
				result = 0;
			}
		}
		return result;
	}

	private int mainCompare(ADHashTable other) {
		if (order == null) {
			return 0;
		}

		for (Column column : order) {
			// 分组排序的字段名在asname中
			String orderKey = column.getAsName();
			int result = compareValue(other, orderKey);
			if (result != 0) {
				if (Column.OrderType.DESC == column.getOrderType()) {
					result = result * (-1);
				}
				return result;
			}
		}
		return 0;
	}

	private int subCompare(ADHashTable other) {
		for (Object orderKey : other.keySet()) {
			if (order != null && order.contains(orderKey)) {
				continue;
			}
			// distinct 比较排除行号比较
			if (isDistinct && CalculateGrammarContext.ROWID.equals(orderKey)) {
				continue;
			}
			int result = compareValue(other, (String) orderKey);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private int subCompareNoGroup(ADHashTable other) {
		for (Object orderKey : other.keySet()) {
			if (isDistinct && CalculateGrammarContext.ROWID.equals(orderKey)) {
				continue;
			}
			int result = compareValue(other, (String) orderKey);
			if (orderKeyList != null && orderKeyList.containsKey(orderKey)
					&& orderKeyList.get(orderKey) == Column.OrderType.DESC) {
				result = (-1) * result;
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

}
