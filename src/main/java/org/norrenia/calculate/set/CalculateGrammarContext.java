/*
 * Turns an Elasticsearch search response into an ordered, paged ADTreeSet of ADHashTable rows.
 * calculate chooses one of two modes. Aggregation mode walks the nested bucket tree recursively
 * through fetchData, gathering one dimension value per level, and dealMeasures builds a row at
 * each leaf bucket by evaluating MVEL measures, period comparisons and ratios to enclosing totals,
 * then applying a level filter and a having filter. Drill mode maps each hit's source into a row.
 * Instance state builds up during one calculate call and nothing resets it between calls, while
 * the parser context and lastDateMap are static and shared by every instance.
 */
package org.norrenia.calculate.set;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.norrenia.calculate.loader.Loader;
import org.norrenia.common.config.StringUtils;
import org.norrenia.common.util.DimensionType;
import org.norrenia.datasource.build.TableDimension;
import org.norrenia.exception.NorreNiaExceptionsHelper;
import org.norrenia.grammar.GrammarContext;
import org.norrenia.grammar.model.Column;
import org.norrenia.grammar.model.Dimension;
import org.norrenia.grammar.model.HavingModel;
import org.norrenia.grammar.model.LevelDimFilter;
import org.norrenia.grammar.model.Measure;
import org.norrenia.grammar.model.MeasureType;
import org.norrenia.grammar.model.SearchType;
import org.apache.lucene.document.Document;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.bucket.filter.InternalFilter;
import org.elasticsearch.search.aggregations.bucket.nested.InternalNested;
import org.elasticsearch.search.aggregations.bucket.nested.InternalReverseNested;
import org.elasticsearch.search.aggregations.bucket.range.Range;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.avg.Avg;
import org.elasticsearch.search.aggregations.metrics.cardinality.InternalCardinality;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.elasticsearch.search.aggregations.metrics.min.Min;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.elasticsearch.search.aggregations.metrics.valuecount.ValueCount;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;

public class CalculateGrammarContext {
	/**
	 * Every row produced before paging. Its order columns are set before rows are added, and pager
	 * copies a slice of it.
	 */
	private ADTreeSet result = new ADTreeSet();
	/**
	 * Raw measure values of each leaf bucket, keyed by the bucket's dimension values joined with
	 * no separator. For example, levels ["east", 7] give the key "east7". getLastValue reads this
	 * map back to find a previous period's bucket.
	 */
	private HashMap<String, HashMap<String, Object>> tempDataMap = new HashMap<String, HashMap<String, Object>>();
	/**
	 * Values of the sibling aggregations at each visited level, keyed by aggregation name. Later
	 * levels overwrite earlier entries with the same name, and getProportionValue divides by these
	 * values.
	 */
	private HashMap<String, Object> preMap = new HashMap<String, Object>();
	// 度量集合
	private List<Measure> measureList = new ArrayList<Measure>();
	// 维度集合
	List<Dimension> dimensionList = new ArrayList<Dimension>();
	/**
	 * Set from the grammar context in aggregation mode. When it is null, the having step is
	 * skipped.
	 */
	HavingModel havingModel = null;
	/**
	 * Set in aggregation mode. dealMeasures and isDateDimension call it without a null check, so
	 * aggregation queries with dimensions need it present.
	 */
	LevelDimFilter levelDimFilter = null;
	/**
	 * Compiled MVEL expressions keyed by their source text, filled lazily by getMvelExpression.
	 */
	HashMap<String, Serializable> mvelExpression = new HashMap<String, Serializable>();
	/**
	 * Static and concurrent, so it is shared by all instances and threads. Keys are
	 * underscore-joined time dimension values followed by the time level. Values are the
	 * concatenated time values of the matching previous period.
	 */
	public static Map<String, String> lastDateMap = new ConcurrentHashMap<String, String>();
	/**
	 * Upper-cased so that SAMELEVEL measure expressions refer to the current and previous values
	 * as CURRENTPERIOD and LASTPERIOD.
	 */
	public static String CURRENTPERIOD = "currentPeriod"
			.toUpperCase();
	public static String LASTPERIOD = "lastPeriod"
			.toUpperCase();
	/**
	 * Row-number key put into every row. It also serves as the default sort column through
	 * rowNumColumn.
	 */
	public static String ROWID = "rowID";
	public static String ROWTOKEN = "rowtoken";
	/**
	 * Shared MVEL parser context used for every compiled expression. It is filled once in the
	 * static block below.
	 */
	public static ParserContext context = new ParserContext();
	/**
	 * Hidden dimension named ROWID. It becomes the sort column when an aggregation query has no
	 * ORDER BY, so rows keep bucket order.
	 */
	public static Column rowNumColumn = new Column(
			Column.ColumnType.DIMENSION);
	/**
	 * Source of declared field types for the queried table. switchValue uses those types to
	 * convert bucket keys and source fields.
	 */
	public TableDimension tableDimension = null;
	static {
		// Hidden so the row number is never shown as a column, although it is still used for
		// sorting.
		rowNumColumn.setShow(false);
		rowNumColumn.setName(CalculateGrammarContext.ROWID);
		rowNumColumn.setAsName(CalculateGrammarContext.ROWID);
		// Lets expressions use java.lang classes without qualification. Loader then adds further
		// imports or classes to the same context.
		context.addPackageImport("java.lang");
		// A failure here is only printed, so the class still loads and expressions compile against
		// whatever the context already holds.
		try {
			Loader.getInstance().load(context);
		} catch (Exception ex) {
			System.out.println("cat 动态加载类出错.errorMsg:" + ex.getMessage());
		}
	}

	/**
	 * Next row number for aggregation rows, starting at 1. It only advances when a row is kept, so
	 * kept rows are numbered without gaps.
	 */
	private int rowNum = 1;
	// total hits count
	private long totalCount = 0;

	public CalculateGrammarContext() {
	}

	/**
	 * calculate grammar context
	 * 
	 * @param grammarContext
	 * @param totalCount
	 * @return result of ADTreeSet
	 */
	public ADTreeSet calculate(GrammarContext grammarContext, StringBuffer totalCount) {
		// Any exception from either mode is printed and then rethrown in converted form.
		try {
			// Stored before any measure is read, because getESValue turns avg, sum, max and min
			// into null when the whole search matched no hits.
			this.totalCount = grammarContext.getSearchResponse().getHits().getTotalHits();
			SearchType searchType = grammarContext.getSearchType();
			tableDimension = grammarContext.getTableModel().getTableInfo();
			// AGG reports the number of rows kept after the level and having filters, before
			// paging. DRILL reports the search's total hit count. Any other search type leaves
			// result empty and appends nothing.
			switch (searchType) {
			case AGG:
				dealAggGrammarContext(grammarContext);
				totalCount.append(result.size());
				break;
			case DRILL:
				dealDrillGrammarContext(grammarContext);
				totalCount.append(grammarContext.getSearchResponse().getHits().getTotalHits());
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw NorreNiaExceptionsHelper.convertToNorreNia(ex);
		}
		// Paging runs only after all rows are collected, so the count appended above covers every
		// row rather than the page.
		int start = grammarContext.getAggStartRowNum();
		int end = grammarContext.getAggEndRowNum();
		return pager(start, end);
	}

	/**
	 * deal agg grammar context
	 * 
	 * @param grammarContext
	 */
	private void dealAggGrammarContext(GrammarContext grammarContext) {
		// Prepares the aggregation-mode fields that dealMeasures and getLastValue read later, then
		// fills result either from the bucket tree or as a single totals row.
		SearchResponse searchResponse = grammarContext.getSearchResponse();
		List<Dimension> tempDimensionList = grammarContext
				.getAggDimColumnOrderList();
		// The dimension list is copied so that dimensionList keeps the full level order. In
		// dealMeasures and getLastValue, level index i maps to dimensionList.get(i).
		measureList = grammarContext.getAggMeaColumnOrderList();
		dimensionList = new ArrayList<Dimension>(tempDimensionList);
		havingModel = grammarContext.getHavingModel();
		levelDimFilter = grammarContext.getLevelDimFilter();
		List<Column> orderColumnList = grammarContext.getOrderByColumnList();
		// An empty ORDER BY falls back to sorting on the hidden ROWID, which keeps rows in the
		// order buckets were visited.
		if (orderColumnList.size() == 0) {
			List<Column> rowIDList = new ArrayList<Column>();
			rowIDList.add(rowNumColumn);
			result.setOrder(rowIDList);
		} else {
			result.setOrder(orderColumnList);
		}
		// When there are dimensions, the bucket tree is walked. When there are none, one row of
		// whole-result measures is built instead.
		if (tempDimensionList.size() > 0) {
			Aggregations aggs = searchResponse.getAggregations();
			List<Object> dimensionLevel = new ArrayList<Object>();
			// A top-level "nested_down" aggregation wraps the first dimension when it lives in a
			// nested document. The outer totals are saved first, then the walk enters it, passing
			// through "nested_filter" when that is present.
			Aggregation nestedAgg = aggs.get("nested_down");
			if (nestedAgg != null) {
				String dimensionName = dimensionList.get(0).getName();
				savePreValue(aggs, dimensionName);
				InternalAggregations internalAggs = ((InternalNested) nestedAgg)
						.getAggregations();
				Aggregation nestedFilter = internalAggs.get("nested_filter");
				if (nestedFilter == null) {
					fetchData(internalAggs, tempDimensionList, dimensionLevel);
				} else {
					fetchData(((InternalFilter) nestedFilter)
							.getAggregations(), tempDimensionList,
							dimensionLevel);
				}
			} else {
				fetchData(aggs, tempDimensionList, dimensionLevel);
			}
		} else {
			// The no-dimension row reads measures straight from the response. Only EXPRESSION
			// measures are evaluated there, so any other type yields null.
			ADHashTable data = new ADHashTable();
			for (Measure measure : measureList) {
				Object value = getMeasureValue(measure, searchResponse);
				data.put(measure.getAsName(), value);
			}
			data.put(ROWID, 1);
			result.add(data);
		}
	}

	/**
	 * Builds one row per hit from its source fields. Only dimensions that the SQL check does not
	 * report as child fields are kept, and the hidden ROWID is added to each row.
	 */
	private void dealDrillGrammarContext(GrammarContext grammarContext) {
		SearchResponse searchResponse = grammarContext.getSearchResponse();
		List<Column> selColumnList = new ArrayList<Column>();
		// Measures are always kept. Dimensions are dropped when checkChildField reports them as
		// child fields, because those arrive together under child_fields.
		for (Column column : grammarContext.getSelColumnOrderList()) {
			if (column instanceof Dimension) {
				if (!grammarContext.getSqlExamine().checkChildField(
						column.getName())) {
					selColumnList.add(column);
				}
			} else {
				selColumnList.add(column);
			}
		}
		SearchHits searchHits = searchResponse.getHits();
		// This local counter shadows the field, so drill rows are numbered 1 to n in hit order
		// regardless of any filtering.
		int rowNum = 1;
		List<Column> orderColumnList = grammarContext.getOrderByColumnList();
		// Maps each ORDER BY column name to its direction, for the set to use when sorting rows.
		HashMap<String, Column.OrderType> orderKeyList = new HashMap<String, Column.OrderType>();
		for (Column column : orderColumnList) {
			orderKeyList.put(column.getName(), column.getOrderType());
		}
		result.setOrder(orderColumnList);
		result.setDistinct(grammarContext.getIsDistinct());
		result.setOrderBy(true);
		result.setOrderKeyList(orderKeyList);
		for (SearchHit hit : searchHits) {
			Map<String, Object> map = hit.sourceAsMap();
			ADHashTable adHashTable = new ADHashTable();
			// The child_fields value is copied unchanged and removed from the source map before
			// any columns are read.
			if (map.containsKey("child_fields")) {
				adHashTable.put("child_fields", map.get("child_fields"));
				map.remove("child_fields");
			}
			for (Column column : selColumnList) {
				// Columns marked hidden are skipped, but ROWID is always added afterward.
				if (column.isShow()) {
					String key = column.getAsName();
					Object value = getColumnValue(column, map);
					adHashTable.put(key, value);
				}
			}
			adHashTable.put(ROWID, rowNum++);
			result.add(adHashTable);
		}
	}

	/**
	 * Handles the first of the remaining dimensions and recurses on the rest. This parameter
	 * shadows the dimensionList field, and dimensionLevel holds the values picked at the levels
	 * above. For dimensions [region, product], bucket "east" gives ["east"] and recurses with
	 * [product], and then bucket "p1" gives ["east", "p1"], which goes to dealMeasures. Each
	 * bucket gets its own copy of the level list, so sibling buckets do not see each other's
	 * values.
	 */
	private void fetchData(Aggregations aggs,
			List<Dimension> dimensionList, List<Object> dimensionLevel) {
		String dimensionName = dimensionList.get(0).getName();
		// Records every other aggregation at this level as an enclosing total in preMap before the
		// buckets are visited.
		savePreValue(aggs, dimensionName);
		Object dimension = aggs.get(dimensionName);
		List<Dimension> tempList = new ArrayList<Dimension>(
				dimensionList);
		tempList.remove(0);
		// Range buckets are handled here. Anything else is cast to Terms, so if no aggregation
		// carries the dimension's name, that cast or getBuckets fails.
		if (dimension instanceof Range) {
			Collection<? extends Range.Bucket> buckets = ((Range) dimension)
					.getBuckets();
			for (Range.Bucket bucket : buckets) {
				String currentValue = bucket.getKey();
				List<Object> currentList = new ArrayList<Object>(dimensionLevel);
				// With a declared type, the string key is converted, for example "42" with type
				// "integer" becomes Integer 42. Rows and tempDataMap keys then use the typed
				// value.
				String type = tableDimension.getFieldType(dimensionName);
				if (type != null) {
					Object dimensionValue = switchValue(currentValue, type);
					currentList.add(dimensionValue);
				} else {
					currentList.add(currentValue);
				}
				// only the last dimension gives rows, as in the terms branch below
				if (tempList.size() == 0) {
					this.dealMeasures(bucket, currentList);
				}
				if (tempList.size() > 0) {
					// The next level may sit inside "nested_down" (entering a nested document),
					// inside "nested_back" (a reverse nested step back to the parent), or directly
					// under the bucket.
					Aggregation nestedAgg = bucket.getAggregations().get(
							"nested_down");
					Aggregation nestedBackAgg = bucket.getAggregations().get(
							"nested_back");
					if (nestedAgg != null) {
						InternalAggregations internalAggs = ((InternalNested) nestedAgg)
								.getAggregations();
						// This branch saves the pre-values from inside the nested aggregation,
						// while the terms branch below reads them from the bucket's own
						// aggregations.
						savePreValue(internalAggs, tempList.get(0).getName());
						Aggregation nestedFilter = internalAggs
								.get("nested_filter");
						if (nestedFilter == null) {
							fetchData(((InternalNested) nestedAgg)
									.getAggregations(), tempList, currentList);
						} else {
							fetchData(((InternalFilter) nestedFilter)
									.getAggregations(), tempList, currentList);
						}
					} else if (nestedBackAgg != null) {
						fetchData(((InternalReverseNested) nestedBackAgg)
								.getAggregations(), tempList, currentList);
					} else {
						fetchData(bucket.getAggregations(), tempList,
								currentList);
					}
				}
			}
		} else {
			// Terms buckets follow the same descent as range buckets. Only leaf buckets reach
			// dealMeasures.
			Collection<Terms.Bucket> buckets = ((Terms) dimension).getBuckets();
			for (Terms.Bucket bucket : buckets) {
				String currentValue = bucket.getKey();
				List<Object> currentList = new ArrayList<Object>(dimensionLevel);
				String type = tableDimension.getFieldType(dimensionName);
				if (type != null) {
					Object dimensionValue = switchValue(currentValue, type);
					currentList.add(dimensionValue);
				} else {
					currentList.add(currentValue);
				}
				if (tempList.size() > 0) {
					Aggregation nestedAgg = bucket.getAggregations().get(
							"nested_down");
					Aggregation nestedBackAgg = bucket.getAggregations().get(
							"nested_back");
					if (nestedAgg != null) {
						InternalAggregations internalAggs = ((InternalNested) nestedAgg)
								.getAggregations();
						// Saves every aggregation under this bucket except the next dimension, so
						// ratios at deeper levels divide by this bucket's totals.
						savePreValue(bucket.getAggregations(), tempList.get(0)
								.getName());
						Aggregation nestedFilter = internalAggs
								.get("nested_filter");
						if (nestedFilter == null) {
							fetchData(((InternalNested) nestedAgg)
									.getAggregations(), tempList, currentList);
						} else {
							fetchData(((InternalFilter) nestedFilter)
									.getAggregations(), tempList, currentList);
						}
					} else if (nestedBackAgg != null) {
						fetchData(((InternalReverseNested) nestedBackAgg)
								.getAggregations(), tempList, currentList);
					} else {
						fetchData(bucket.getAggregations(), tempList,
								currentList);
					}
				} else {
					// The last dimension has been reached, so this bucket becomes a candidate row.
					this.dealMeasures(bucket, currentList);
				}
			}
		}
	}

	/**
	 * Builds one candidate row from a leaf bucket. The level filter decides whether measures are
	 * evaluated, and raw values always go to tempDataMap so other rows can use this bucket as
	 * their previous period. Rows that are shown and pass the having filter get the next ROWID.
	 */
	private void dealMeasures(MultiBucketsAggregation.Bucket bucket,
			List<Object> dimensionLevel) {
		ADHashTable showDataMap = new ADHashTable();
		ADHashTable dataMap = new ADHashTable();
		String tempKey = "";
		HashMap tempData = new HashMap();
		// Each value is appended to the lookup key and shown under its dimension's alias. This
		// relies on level i matching dimensionList.get(i).
		for (int i = 0; i < dimensionLevel.size(); i++) {
			Object currentDimensionValue = dimensionLevel.get(i);
			Dimension currentDimension = dimensionList.get(i);
			tempKey += currentDimensionValue;
			showDataMap.put(currentDimension.getAsName(), currentDimensionValue);
		}
		boolean isShow = true;
		// The level filter sees only dimension values, for example "region == 'east'". Its result
		// is parsed from text, so anything other than true hides the row.
		String dimFilterExpression = levelDimFilter.getExpression();
		if (!StringUtils.IsNullOrEmpty(dimFilterExpression)) {
			Serializable s = getMvelExpression(dimFilterExpression);
			isShow = Boolean.parseBoolean(MVEL.executeExpression(s, showDataMap)
					.toString());
		}
		// Shown rows evaluate every measure, and FINAL measures store their raw value in tempData
		// along the way. Hidden rows store all raw aggregations instead, because nothing else
		// would fill tempData for them.
		if (isShow) {
			for (Measure measure : measureList) {
				Object value = getMeasureValue(measure, bucket, tempData,
						dimensionLevel);
				showDataMap.put(measure.getAsName(), value);
			}
		} else {
			this.saveCalculateValue(bucket, tempData);
		}
		// Stored whether or not the row is shown. A second bucket with the same concatenated key
		// replaces the first.
		tempDataMap.put(tempKey, tempData);
		// The having filter applies only to shown rows.
		if (isShow) {
			boolean isFilter = true;
			if (havingModel != null) {
				isFilter = filterMeasure(showDataMap);
			}
			if (isFilter) {
				// The row number is taken only after both filters pass.
				showDataMap.put(ROWID, rowNum++);
				result.add(showDataMap);
			}
		}
	}

	/**
	 * Dispatches on the measure's function type. PARENT measures call back here for each child, so
	 * nested measures are evaluated recursively. Types not listed give null.
	 */
	private Object getMeasureValue(Measure measure,
			MultiBucketsAggregation.Bucket bucket, HashMap tempData,
			List<Object> dimensionLevel) {
		Object value = null;
		switch (measure.getFuncType()) {
		case EXPRESSION:
			value = getExpressionValue(measure, bucket, tempData,
					dimensionLevel);
			break;
		case SAMELEVELRATIO:
			value = getSamePeriodRatioValue(measure, bucket, tempData,
					dimensionLevel);
			break;
		case SAMELEVEL:
			value = getSamePeriodValue(measure, bucket, tempData,
					dimensionLevel);
			break;
		case CHOOSEXPRESS:
			value = getChooseExpressValue(measure, bucket, tempData,
					dimensionLevel);
			break;
		case DIFFERENTLEVELRATIO:
			value = getProportionValue(measure, bucket, tempData, dimensionLevel);
			break;
		case RANGE:
			value = getRangeValue(measure, bucket, tempData,
					dimensionLevel);
			break;
		}
		return value;
	}

	/**
	 * Stores the value of every aggregation under the bucket, not only those named by measures, so
	 * a later row can read any of them as a previous-period value.
	 */
	private void saveCalculateValue(MultiBucketsAggregation.Bucket bucket,
			HashMap tempData) {
		Set<String> finalKeys = bucket.getAggregations().getAsMap().keySet();
		for (String key : finalKeys) {
			Object obj = bucket.getAggregations().get(key);
			Object value = getESValue(obj);
			tempData.put(key, value);
		}
	}

	/**
	 * Computes the measure's value as getExpressionValue does, then maps it through the choice
	 * table.
	 */
	private Object getChooseExpressValue(Measure measure,
			MultiBucketsAggregation.Bucket bucket, HashMap tempData,
			List<Object> dimensionLevel) {
		Object result = null;
		Map vars = new HashMap();
		Object value = null;
		List<Measure> childList = measure.getChildMeasures();
		String expression = measure.getVarExpression();
		switch (measure.getLevelType()) {
		case FINAL:
			Object obj = bucket.getAggregations()
					.get(measure.getName());
			value = getESValue(obj);
			tempData.put(measure.getName(), value);
			break;
		case PARENT:
			for (int i = 0; i < childList.size(); i++) {
				Measure child = childList.get(i);
				Object childValue = getMeasureValue(child, bucket, tempData,
						dimensionLevel);
				vars.put(child.getName(), childValue);
			}
			Serializable s = getMvelExpression(expression);
			value = MVEL.executeExpression(s, vars);
			value = valueFormat(value);
			break;
		}
		// Each choice key is a boolean expression over a variable named after the measure. For
		// example, with keys "x > 10" → "high" and "x <= 10" → "low", a value of 4 returns "low".
		Map chooseValue = new HashMap();
		chooseValue.put(measure.getName(), value);
		LinkedHashMap<String, String> chooseExpressionMap = measure
				.getChooseExpression();
		// Keys are tested in insertion order and the first true one wins. If none match, the value
		// of the last key is returned, and an empty table returns null.
		for (String chooseExpress : chooseExpressionMap.keySet()) {
			boolean ifHit = MVEL.evalToBoolean(chooseExpress, chooseValue);
			if (ifHit) {
				return chooseExpressionMap.get(chooseExpress);
			}
			result = chooseExpressionMap.get(chooseExpress);
		}
		return result;
	}

	/**
	 * FINAL reads the bucket's aggregation with the measure's name and records it in tempData.
	 * PARENT evaluates each child first, binds it by child name, and runs the compiled expression.
	 * For example, children a=6.0 and b=3.0 with "a/b" give 2.0, and valueFormat turns infinity or
	 * NaN into null.
	 */
	private Object getExpressionValue(Measure measure,
			MultiBucketsAggregation.Bucket bucket, HashMap tempData,
			List<Object> dimensionLevel) {
		String expression = measure.getVarExpression();
		Object value = null;
		Map vars = new HashMap();
		List<Measure> childList = measure.getChildMeasures();
		switch (measure.getLevelType()) {
		case FINAL:
			Object obj = bucket.getAggregations()
					.get(measure.getName());
			value = getESValue(obj);
			tempData.put(measure.getName(), value);
			break;
		case PARENT:
			for (int i = 0; i < childList.size(); i++) {
				Measure child = childList.get(i);
				Object childValue = getMeasureValue(child, bucket, tempData,
						dimensionLevel);
				vars.put(child.getName(), childValue);
			}
			Serializable s = getMvelExpression(expression);
			value = MVEL.executeExpression(s, vars);
			value = valueFormat(value);
			break;
		}
		return value;
	}

	/**
	 * Share of the enclosing total. For PARENT, the expression is replaced by the first child's
	 * name, so the numerator is that child's value, and the denominator is preMap's value under
	 * the same name. For example, sales of 30 in this bucket over 120 saved at the level above
	 * gives 0.25.
	 */
	private Object getProportionValue(Measure measure,
			MultiBucketsAggregation.Bucket bucket, HashMap tempData,
			List<Object> dimensionLevel) {
		String expression = measure.getVarExpression();
		String zbParentKey = null;
		Object value = null;
		Map vars = new HashMap();
		List<Measure> childList = measure.getChildMeasures();
		switch (measure.getLevelType()) {
		case FINAL:
			Object obj = bucket.getAggregations()
					.get(measure.getName());
			value = getESValue(obj);
			tempData.put(measure.getName(), value);
			break;
		case PARENT:
			// Needs at least one child, otherwise get(0) throws.
			Measure subMeasure = childList.get(0);
			expression = subMeasure.getName();
			zbParentKey = expression;
			for (int i = 0; i < childList.size(); i++) {
				Measure child = childList.get(i);
				Object childValue = getMeasureValue(child, bucket, tempData,
						dimensionLevel);
				vars.put(child.getName(), childValue);
			}
			Serializable s = getMvelExpression(expression);
			value = MVEL.executeExpression(s, vars);
			value = valueFormat(value);
			break;
		}
		// There is no ratio without a saved total, and a zero total also returns null below.
		Object preValue = preMap.get(zbParentKey);
		if (preValue == null) {
			return null;
		}
		// A missing numerator counts as 0, so an empty bucket gives a ratio of 0.0.
		value = (value == null) ? 0 : value;
		double a = Double.valueOf(value.toString());
		double b = Double.valueOf(preValue.toString());
		if (b == 0) {
			return null;
		}
		value = a / b;
		return value;
	}

	/**
	 * Growth over the previous period. The current value is the first child's value, and the same
	 * child name is evaluated against the previous period's raw values. For example, 120 now and
	 * 100 before gives 120/100 - 1 = 0.2.
	 */
	private Object getSamePeriodRatioValue(Measure measure,
			MultiBucketsAggregation.Bucket bucket, HashMap tempData,
			List<Object> dimensionLevel) {
		String timeLevel = measure.getTimeLevel();
		Object value = null;
		Object currentValue = null;
		Object lastValue = null;
		Map vars = new HashMap();
		String expression = null;
		List<Measure> subChildList = measure.getChildMeasures();
		switch (measure.getLevelType()) {
		// A FINAL measure returns its raw value and skips the comparison entirely.
		case FINAL:
			Object obj = bucket.getAggregations()
					.get(measure.getName());
			currentValue = getESValue(obj);
			tempData.put(measure.getName(), currentValue);
			return currentValue;
		case PARENT:
			// Only the first child's name becomes the expression, although all children are
			// evaluated and stored in tempData.
			Measure subMeasure = subChildList.get(0);
			expression = subMeasure.getName();

			for (int i = 0; i < subChildList.size(); i++) {
				Measure child = subChildList.get(i);
				Object childValue = getMeasureValue(child, bucket, tempData,
						dimensionLevel);
				vars.put(child.getName(), childValue);
			}
			Serializable s = getMvelExpression(expression);
			currentValue = MVEL.executeExpression(s, vars);
			currentValue = valueFormat(currentValue);
			break;
		}
		// A missing or zero previous value yields null rather than a division.
		lastValue = getLastValue(dimensionLevel, timeLevel, expression);
		if (lastValue == null || Double.valueOf(lastValue.toString()) == 0) {
			value = null;
		} else {
			currentValue = (currentValue == null) ? 0 : currentValue;
			Double dcValue = Double.valueOf(currentValue.toString());
			Double dlValue = Double.valueOf(lastValue.toString());
			// A missing current value counts as 0, which gives -1 when the previous value is
			// non-zero.
			value = dcValue / dlValue - 1;
		}
		return value;
	}

	/**
	 * FINAL reads its aggregation and records it in tempData like the other measure types.
	 */
	private Object getRangeValue(Measure measure,
			MultiBucketsAggregation.Bucket bucket, HashMap tempData,
			List<Object> dimensionLevel) {
		Object value = null;
		switch (measure.getLevelType()) {
		case FINAL:
			Object obj = bucket.getAggregations()
					.get(measure.getName());
			value = getESValue(obj);
			tempData.put(measure.getName(), value);
			break;
		case PARENT:
			List<Measure> subChildList = measure.getChildMeasures();
			// Only the second child is evaluated, so PARENT range measures need at least two
			// children.
			Measure subMeasure = subChildList.get(1);
			value = getMeasureValue(subMeasure, bucket, tempData, dimensionLevel);
			break;
		}
		return value;
	}

	/**
	 * Previous-period comparison driven by two parameter expressions. Entry 1 computes the current
	 * value from the children and is also run against the previous period's raw values. Entry 2
	 * combines CURRENTPERIOD and LASTPERIOD, for example "CURRENTPERIOD - LASTPERIOD" with 50 and
	 * 40 gives 10.
	 */
	private Object getSamePeriodValue(Measure measure,
			MultiBucketsAggregation.Bucket bucket, HashMap tempData,
			List<Object> dimensionLevel) {
		String timeLevel = measure.getTimeLevel();
		Object value = null;
		Object currentValue = null;
		Object lastValue = null;
		Map vars = new HashMap();
		String expression = null;
		String measureExpression = null;
		List<Measure> subChildList = measure.getChildMeasures();
		switch (measure.getLevelType()) {
		case FINAL:
			Object obj = bucket.getAggregations()
					.get(measure.getName());
			currentValue = getESValue(obj);
			tempData.put(measure.getName(), currentValue);
			return currentValue;
		case PARENT:
			// Both entries are read by key 1 and key 2 of the measure's parameter map.
			expression = measure.getParamExpMap().get(1);
			measureExpression = measure.getParamExpMap().get(2);

			for (int i = 0; i < subChildList.size(); i++) {
				Measure child = subChildList.get(i);
				Object childValue = getMeasureValue(child, bucket, tempData,
						dimensionLevel);
				vars.put(child.getName(), childValue);
			}
			Serializable s = getMvelExpression(expression);
			currentValue = MVEL.executeExpression(s, vars);
			currentValue = valueFormat(currentValue);
			break;
		}
		// For a FINAL measure this point is not reached, because that case returned above.
		lastValue = getLastValue(dimensionLevel, timeLevel, expression);
		currentValue = (currentValue == null) ? 0 : currentValue;
		lastValue = (lastValue == null) ? 0 : lastValue;
		Map measureParams = new HashMap();
		measureParams.put(CURRENTPERIOD, currentValue);
		measureParams.put(LASTPERIOD, lastValue);
		// Missing values were replaced by 0 just before, so the final expression always receives
		// numbers.
		value = MVEL.eval(measureExpression, measureParams);
		// A Double of positive infinity, for example from dividing by a zero LASTPERIOD, becomes
		// null.
		if (value != null && value instanceof Double
				&& Double.parseDouble(value.toString()) == Double.POSITIVE_INFINITY) {
			value = null;
		}
		return value;
	}

	/**
	 * Reads a numeric value from an aggregation result. Nested wrappers are unwrapped by taking
	 * their first child aggregation, or the first one inside "nested_filter" when present. Any
	 * other type yields null.
	 */
	private Object getESValue(Object obj) {
		Object result = null;
		if (obj instanceof Avg) {
			// Avg, sum, max and min become null when the whole search had no hits. Counts and
			// cardinality keep their value, so an empty result still shows 0 for them.
			result = (totalCount == 0) ? null : ((Avg) obj).getValue();
		} else if (obj instanceof Sum) {
			result = (totalCount == 0) ? null : ((Sum) obj).getValue();
		} else if (obj instanceof Max) {
			result = (totalCount == 0) ? null : ((Max) obj).getValue();
		} else if (obj instanceof Min) {
			result = (totalCount == 0) ? null : ((Min) obj).getValue();
		} else if (obj instanceof ValueCount) {
			result = ((ValueCount) obj).getValue();
		} else if (obj instanceof InternalCardinality) {
			result = ((InternalCardinality) obj).getValue();
		} else if (obj instanceof InternalReverseNested) {
			Aggregation revNestedAgg = ((InternalReverseNested) obj)
					.getAggregations().iterator().next();
			result = getESValue(revNestedAgg);
			return result;
		} else if (obj instanceof InternalNested) {
			InternalAggregations internalAgg = ((InternalNested) obj)
					.getAggregations();
			InternalFilter filterAgg = (InternalFilter) internalAgg
					.get("nested_filter");
			if (filterAgg == null) {
				result = getESValue(internalAgg.iterator().next());
			} else {
				result = getESValue(filterAgg.getAggregations().iterator()
						.next());
			}
			return result;
		} else {
			return null;
		}
		result = valueFormat(result);
		return result;
	}

	/**
	 * Variant used when saving pre-values. It also unwraps a filter aggregation by looking up a
	 * child with the same name as the filter itself. Its nested branch falls back to the
	 * one-argument version.
	 */
	private Object getESValue(Object obj, String aggName) {
		Object result = null;
		if (obj instanceof Avg) {
			result = (totalCount == 0) ? null : ((Avg) obj).getValue();
		} else if (obj instanceof Sum) {
			result = (totalCount == 0) ? null : ((Sum) obj).getValue();
		} else if (obj instanceof Max) {
			result = (totalCount == 0) ? null : ((Max) obj).getValue();
		} else if (obj instanceof Min) {
			result = (totalCount == 0) ? null : ((Min) obj).getValue();
		} else if (obj instanceof ValueCount) {
			result = ((ValueCount) obj).getValue();
		} else if (obj instanceof InternalCardinality) {
			result = ((InternalCardinality) obj).getValue();
		} else if (obj instanceof InternalFilter) {
			InternalAggregations aggregations = ((InternalFilter) obj)
					.getAggregations();
			if (aggregations != null && aggregations.get(aggName) != null) {
				result = getESValue(aggregations.get(aggName), aggName);
			} else {
				return null;
			}

		} else if (obj instanceof InternalReverseNested) {
			Aggregation revNestedAgg = ((InternalReverseNested) obj)
					.getAggregations().iterator().next();
			result = getESValue(revNestedAgg, aggName);
			return result;
		} else if (obj instanceof InternalNested) {
			InternalAggregations internalAgg = ((InternalNested) obj)
					.getAggregations();
			InternalFilter filterAgg = (InternalFilter) internalAgg
					.get("nested_filter");
			if (filterAgg == null) {
				result = getESValue(internalAgg.iterator().next());
			} else {
				result = getESValue(filterAgg.getAggregations().iterator()
						.next());
			}
			return result;
		} else {
			return null;
		}
		result = valueFormat(result);
		return result;
	}

	/**
	 * Copies each having column's value from the row into the having model, then evaluates the
	 * having expression against the model's column map. The model is therefore overwritten for
	 * every row.
	 */
	private boolean filterMeasure(ADHashTable adHashTable) {
		for (String column : havingModel.getColumnList().keySet()) {
			havingModel.changeValue(column, adHashTable.get(column));
		}
		Serializable s = getMvelExpression(havingModel.getExpression());
		Object result = MVEL.executeExpression(s, havingModel.getColumnList());
		// The expression must yield a Boolean, because any other type fails this cast and null
		// fails unboxing.
		return (boolean) result;
	}

	/**
	 * Finds the raw values of the bucket that matches this row in the previous period, then
	 * evaluates the expression against them. Time dimensions come from levelDimFilter's time map,
	 * and the previous period's time values come from a cached string or from the document
	 * returned by getMaxTimeIdDoc. Non-time dimension values are kept as they are.
	 */
	private Object getLastValue(List<Object> dimensionLevel,
			String lastTimeLevel, String expression) {
		Object result = null;
		String timeDimensionValues = "";
		String timeDimensionLevel = "";
		// Collects the time dimensions' values and names as underscore-joined paths. For example,
		// levels [region "east", y 5, m 3], where y and m are time dimensions, give the values
		// "_5_3" and the names "_y_m".
		for (int i = 0; i < dimensionLevel.size(); i++) {
			String currentDimensionValue = dimensionLevel.get(i).toString();
			Dimension currentDimension = dimensionList.get(i);
			String currentDimensionName = currentDimension.getName();
			boolean isTimeDimension = isDateDimension(currentDimensionName);
			timeDimensionValues = isTimeDimension ? timeDimensionValues + "_"
					+ currentDimensionValue : timeDimensionValues;
			timeDimensionLevel = isTimeDimension ? timeDimensionLevel + "_"
					+ currentDimensionName : timeDimensionLevel;
		}
		// Drops the leading underscore, giving "5_3" and "y_m". When there is no time dimension,
		// both stay empty.
		timeDimensionValues = (timeDimensionValues.length() > 1) ? timeDimensionValues
				.substring(1) : timeDimensionValues;
		timeDimensionLevel = (timeDimensionLevel.length() > 1) ? timeDimensionLevel
				.substring(1) : timeDimensionLevel;
		Document timeDoc = null;
		// The cache key is the time value path followed by the requested time level. On a miss,
		// the previous period's document is looked up instead.
		String lastTime = lastDateMap.get(timeDimensionValues + lastTimeLevel);
		if (StringUtils.IsNullOrEmpty(lastTime)) {
			timeDoc = levelDimFilter
					.getMaxTimeIdDoc(timeDimensionLevel.split("_"),
							timeDimensionValues.split("_"), lastTimeLevel);
		} else {
			lastDateMap.put(timeDimensionValues + lastTimeLevel, lastTime);
		}
		String lastValueKey = "";
		String lastDateKey = "";
		// Rebuilds the key the same way as dealMeasures builds tempKey, with the time values
		// swapped for the previous period's.
		for (int i = 0; i < dimensionLevel.size(); i++) {
			String currentDimensionValue = dimensionLevel.get(i).toString();
			Dimension currentDimension = dimensionList.get(i);
			boolean isTimeDimension = isDateDimension(currentDimension
					.getName());
			if (!isTimeDimension) {
				lastValueKey = lastValueKey + currentDimensionValue;
			} else if (lastTime != null) {
				lastValueKey = lastValueKey + lastTime;
				lastTime = "";
			} else {
				// Without a cached value and without a previous-period document, there is no
				// previous bucket to read.
				if (timeDoc == null) {
					return null;
				}
				String strValue = timeDoc.getField(currentDimension.getName())
						.stringValue();
				lastDateKey = lastDateKey + strValue;
				lastValueKey = lastValueKey + strValue;
			}
		}
		// Caches the previous-period time values read from the document for later rows with the
		// same time path.
		if (timeDoc != null) {
			lastDateMap.put(timeDimensionValues + lastTimeLevel, lastDateKey);
		}
		// A previous-period bucket that was never visited gives null.
		HashMap<String, Object> values = tempDataMap.get(lastValueKey);
		result = (values == null) ? null : MVEL.eval(expression, values);
		return result;
	}

	/**
	 * Stores every aggregation at this level except the next dimension's own aggregation, keyed by
	 * name. Entries with the same name from earlier levels are overwritten.
	 */
	private void savePreValue(Aggregations agg,
			String dataDimensionKey) {
		Set<String> keySet = agg.getAsMap().keySet();
		for (String key : keySet) {
			if (!dataDimensionKey.equals(key)) {
				Object obj = agg.get(key);
				Object value = getESValue(obj, key);
				preMap.put(key, value);
			}
		}
	}

	private void savePreValue(SearchResponse searchResponse,
			String dataDimensionKey) {
		Set<String> keySet = searchResponse.getAggregations().getAsMap()
				.keySet();
		for (String key : keySet) {
			if (!dataDimensionKey.equals(key)) {
				Object obj = searchResponse.getAggregations().get(key);
				Object value = getESValue(obj);
				preMap.put(key, value);
			}
		}
	}

	/**
	 * The lookup is case-insensitive on the dimension name, because the time map is keyed by
	 * upper-cased names.
	 */
	private boolean isDateDimension(String dimensionName) {
		return levelDimFilter.getTimeDimMap().containsKey(
				dimensionName.toUpperCase());
	}

	/**
	 * Measures for the single no-dimension row. Only EXPRESSION is handled, so every other
	 * function type gives null.
	 */
	private Object getMeasureValue(Measure measure,
			SearchResponse searchResponse) {
		Object value = null;
		switch (measure.getFuncType()) {
		case EXPRESSION:
			value = getExpressionValue(measure, searchResponse);
			break;
		}
		return value;
	}

	/**
	 * Same recursion as the bucket version, but FINAL values come from the response's top-level
	 * aggregations and are not stored in tempData.
	 */
	private Object getExpressionValue(Measure measure,
			SearchResponse searchResponse) {
		String expression = measure.getVarExpression();
		Object value = null;
		Map vars = new HashMap();
		List<Measure> childList = measure.getChildMeasures();
		switch (measure.getLevelType()) {
		case FINAL:
			Aggregation nestedAgg = searchResponse.getAggregations().get(
					"nested_down");
			Object obj = searchResponse.getAggregations().get(measure.getName());
			// A measure missing at the top level is looked up inside "nested_down". If it is in
			// neither place, getESValue receives null and returns null.
			if (obj == null && nestedAgg != null) {
				obj = ((InternalNested) nestedAgg).getAggregations().get(
						measure.getName());
				value = getESValue(obj);
			} else {
				value = getESValue(obj);
			}
			break;
		case PARENT:
			for (int i = 0; i < childList.size(); i++) {
				Measure child = childList.get(i);
				Object childValue = getMeasureValue(child, searchResponse);
				vars.put(child.getName(), childValue);
			}
			Serializable s = getMvelExpression(expression);
			value = MVEL.executeExpression(s, vars);
			value = valueFormat(value);
			break;
		}
		return value;
	}

	private Object getExpressionValue(Measure measure,
			Map<String, Object> map) {
		String expression = measure.getVarExpression();
		Object value = null;
		Map vars = new HashMap();
		List<Measure> childList = measure.getChildMeasures();
		switch (measure.getLevelType()) {
		case FINAL:
			value = map.get(measure.getName());
			break;
		case PARENT:
			for (int i = 0; i < childList.size(); i++) {
				Measure child = childList.get(i);
				Object childValue = getExpressionValue(child, map);
				vars.put(child.getName(), childValue);
			}
			Serializable s = getMvelExpression(expression);
			value = MVEL.executeExpression(s, vars);
			value = valueFormat(value);
			break;
		}
		return value;
	}

	/**
	 * Builds one drill-row cell from a hit's source map. Dimensions and FINAL measures read the
	 * field by name and convert it to its declared type, while PARENT measures combine their
	 * children's cells through the expression.
	 */
	private Object getColumnValue(Column column, Map<String, Object> map) {
		Object value = null;
		// A missing source field stays null through switchValue.
		if (column instanceof Measure) {
			switch (((Measure) column).getLevelType()) {
			case FINAL:
				Object obj = map.get(column.getName());
				String type = tableDimension.getFieldType(column.getName());
				if (type != null) {
					value = switchValue(obj, type);
				} else {
					value = obj;
				}
				break;
			case PARENT:
				List<Measure> childList = ((Measure) column)
						.getChildMeasures();
				String expression = ((Measure) column).getVarExpression();
				Map vars = new HashMap();
				for (int i = 0; i < childList.size(); i++) {
					Measure child = childList.get(i);
					Object childValue = getColumnValue(child, map);
					vars.put(child.getName(), childValue);
				}
				Serializable s = getMvelExpression(expression);
				value = MVEL.executeExpression(s, vars);
				value = valueFormat(value);
				break;
			}
		} else {
			// Dimensions read the raw source field and are only converted when the table declares
			// a type for them.
			value = map.get(column.getName());
			String type = tableDimension.getFieldType(column.getName());
			if (type != null) {
				value = switchValue(value, type);
			}
		}
		return value;
	}

	/**
	 * Keeps rows start through end inclusive, counted from 1 in the set's iteration order. For
	 * example, start 11 and end 20 over 35 rows keep rows 11 to 20, and the loop stops on reaching
	 * row 21. Only the order columns and the orderBy flag are copied to the page.
	 */
	private ADTreeSet pager(int start, int end) {
		ADTreeSet result = new ADTreeSet();
		result.setOrder(this.result.getOrder());
		result.setOrderBy(this.result.isOrderBy());
		Iterator<ADHashTable> iterator = this.result.iterator();
		int index = 1;
		while (iterator.hasNext()) {
			ADHashTable current = iterator.next();
			// When start is greater than end, no row matches and the page is empty.
			if (index >= start && index <= end) {
				result.add(current);
			} else if (index >= end) {
				return result;
			}
			index++;
		}
		return result;
	}

	/**
	 * Converts a value by the declared field type, parsing its text for numeric types. For
	 * example, "42" with type integer becomes Integer 42, while "3.5" with type integer throws
	 * NumberFormatException.
	 */
	private Object switchValue(Object value, String type) {
		Object result = null;
		// The type name is upper-cased and must name a DimensionType constant, otherwise valueOf
		// throws IllegalArgumentException.
		switch (DimensionType.valueOf(type.toUpperCase())) {
			case STRING:
				result = value;
				break;
			case INTEGER:
				result = (value == null) ? null : Integer.parseInt(value
						.toString());
				break;
			case FLOAT:
				result = (value == null) ? null : Float.parseFloat(value.toString());
				break;
			case DOUBLE:
				result = (value == null) ? null : Double.valueOf(value.toString());
				break;
			case LONG:
				result = (value == null) ? null : Long.parseLong(value.toString());
				break;
			case DATE:
				result = value;
				break;
			default:
				result = value;
		}
		return result;
	}

	@SuppressWarnings({ "unused" })
	private ADTreeSet getEmptyResult() {
		ADTreeSet result = new ADTreeSet();
		ADHashTable data = new ADHashTable();
		result.setOrderBy(false);
		for (Dimension dimension : dimensionList) {
			data.put(dimension.getName(), null);
		}
		for (Measure measure : measureList) {
			if (measure.getChildMeasures().size() == 1
					&& measure.getChildMeasures().get(0).getFuncDetailType() != null) {
				if (measure.getChildMeasures().get(0).getFuncDetailType() == MeasureType.COUNT) {
					data.put(measure.getName(), 0);
					continue;
				}
			}
			data.put(measure.getName(), null);
		}
		result.add(data);
		return result;
	}

	/**
	 * Normalizes computed values. Anything whose text contains "Infinity", any Boolean, a NaN
	 * Double, and a Long at either extreme all become null. Integers and Longs become Doubles, for
	 * example 7 becomes 7.0, so numeric results share one type.
	 */
	private Object valueFormat(Object value) {
		if (value != null) {
			// This text check catches both infinities of Double and Float, and any string that
			// contains the word.
			if (value.toString().indexOf("Infinity") != -1) {
				return null;
			}
			if (value instanceof Boolean) {
				return null;
			}
			if (value instanceof Double) {
				if (Double.isNaN(Double.parseDouble(value.toString()))) {
					return null;
				}
			}
			if (value != null && value instanceof Long) {
				if (Long.valueOf(value.toString()) == Long.MAX_VALUE
						|| Long.valueOf(value.toString()) == Long.MIN_VALUE) {
					return null;
				}
			}
			// Widening happens last, so the Long extremes above are rejected before conversion.
			if (value instanceof Long || value instanceof Integer) {
				value = Double.parseDouble(value.toString()) * 1.0;
			}
		}
		return value;
	}

	/**
	 * Each distinct expression text is compiled once per instance against the shared parser
	 * context, and later calls reuse the compiled form.
	 */
	private Serializable getMvelExpression(String expression) {
		Serializable result = mvelExpression.get(expression);
		if (result == null) {
			result = MVEL.compileExpression(expression, context);
			mvelExpression.put(expression, result);
		}
		return result;
	}

}
