/*
 * Sorted set of rows whose add copies the set's order columns, distinct flag, order-by flag and
 * key directions onto each row, so the row's compareTo applies the set's rules when TreeSet places
 * it.
 */
package org.norrenia.calculate.set;

import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.norrenia.grammar.model.Column;

public class ADTreeSet<T> extends TreeSet<T> {
	private List<Column> order = null;
	HashMap<String, Column.OrderType> orderKeyList = null;
	private boolean isDistinct = false;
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

	@Override
	public boolean add(T element) {
		// Settings are copied only at insertion, so they must be set before rows are added; the
		// order list and key map are handed over by reference.
		ADHashTable table = (ADHashTable) element;
		table.setOrder(this.getOrder());
		table.setDistinct(isDistinct);
		table.setOrderBy(isOrderBy);
		table.setOrderKeyList(orderKeyList);
		return super.add(element);
	}
}
