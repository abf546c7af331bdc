/*
 * Wraps the sorted rows of a query with their column lists and a total count. hasRow and next walk
 * the rows once as a cursor, and getValue reads from the current row. toList turns every row into
 * a map holding only the shown columns.
 */
package org.norrenia.calculate.set;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import org.norrenia.grammar.model.Column;

public class ResultSet implements Serializable {

	private ArrayList<Column> fieldList;
	private ArrayList<Column> childFieldList;
	/**
	 * Set by the caller and not derived from the rows, so it can differ from the number of rows
	 * held.
	 */
	private long totalCount;
	private TreeSet  result;

	private Iterator<ADHashTable> dataIterator;
	private ADHashTable currentData;

	public ResultSet() {

	}

	public ResultSet(ArrayList<Column> fieldList, ArrayList<Column> childFieldList, TreeSet result, long totalCount) {
		this.fieldList = fieldList;
		this.childFieldList = childFieldList;
		this.totalCount = totalCount;
		this.result = result;
	}

	public boolean hasRow() {
		// The iterator is created on the first hasRow call, so next assumes hasRow has been called
		// at least once.
		if (dataIterator == null) {
			dataIterator = result.iterator();
		}
		return dataIterator.hasNext();
	}

	public void next() {
		currentData = dataIterator.next();
	}

	public Object getValue(String fieldName) {
		// Before the first next, or after clearRowData, this returns null for any name.
		return currentData != null ? currentData.get(fieldName) : null;
	}

	public List<LinkedHashMap<String, Object>> toList() {
		List<LinkedHashMap<String, Object>> resultList = new ArrayList<LinkedHashMap<String, Object>>();
		Iterator<ADHashTable> iterator = result.iterator();

		while (iterator.hasNext()) {
			ADHashTable current = iterator.next();
			LinkedHashMap<String, Object> currentData = new LinkedHashMap<String, Object>();
			for (Column column : fieldList) {
				if (column.isShow()) {
					String key = column.getAsName();
					currentData.put(key, current.get(key));
				}
			}
			// Child rows are carried under the fixed key "child_fields" only when child columns
			// were given.
			if (childFieldList != null && childFieldList.size() > 0) {
				currentData.put("child_fields", current.get("child_fields"));
			}
			resultList.add(currentData);
		}

		return resultList;
	}

	public long getTotalCount() {
		return this.totalCount;
	}

	public List<String> getFieldList() {
		List<String> list = new ArrayList<String>();
		for (Column column : fieldList) {
			if (column.isShow()) {
				list.add(column.getAsName());
			}
		}
		return list;
	}

	public List<String> getChildFieldList() {
		List<String> list = new ArrayList<String>();
		for (Column column : childFieldList) {
			if (column.isShow()) {
				list.add(column.getAsName());
			}
		}
		return list;
	}

	public void clearRowData() {
		// Afterwards there are no rows; the field lists and totalCount are kept.
		this.result = new TreeSet();
		this.dataIterator = null;
		this.currentData = null;
	}
}
