/*
 * Turns the SQL grouping dimensions and aggregate measures held in a GrammarContext into an
 * Elasticsearch aggs JSON body and stores it back on the context. aggsBuilder walks the dimensions
 * in order and nests each terms aggregation inside the previous one. It then hangs the measure
 * aggregations under the innermost one. aggsBaseBuilder expands measures recursively, emitting
 * range buckets through rangeAggBuilder and metric aggregations for base functions. Whether a
 * nested scope over child_fields is already open is shared through hasNestedMark, so the output
 * depends on the order in which dimensions and measures are written.
 */
package org.norrenia.grammar.esparse;

import java.util.List;

import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaExceptionsHelper;
import org.norrenia.grammar.GrammarContext;
import org.norrenia.grammar.GrammarParse;
import org.norrenia.grammar.model.Column;
import org.norrenia.grammar.model.Dimension;
import org.norrenia.grammar.model.Measure;
import org.norrenia.grammar.model.MeasureType;
import org.norrenia.grammar.model.SearchType;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;

/*
 * 将原生的SQL 聚合转化成ES智能之后返回
 */
public class SQLAggToESAgg implements GrammarParse {
	/**
	 * Set by parse before any builder runs; every helper reads filters, checks and row limits from
	 * it.
	 */
	private GrammarContext context=null;
	// 当前的measureName
	private String curMeasureName=null;
	// 当前有多少各 子字段节点
	private int nestedFieldCount=0;
	// 判断是否以及有了 nested的标识
	private boolean hasNestedMark=false;

	//zb聚合
	private boolean isZb=false;

	/**
	 * Requires a select statement; the built aggregation is left on the context, not returned.
	 */
	@Override
	public void parse(GrammarContext grammarContext) {
		// 1. 判断
		if (grammarContext.getSelect() == null) {
			throw new NorreNiaException("select statement is null!");
		}
		context=grammarContext;
		// 2. 检查select中表达式内的 qualify field 服从规则 orderBy中 子字段的有效性检查
		context.getSqlExamine().checkChdFieldAggOrd(context.getAggDimColumnOrderList());

		// 3. 聚合
		XContentBuilder xContentBuilder = aggsBuilder(context.getAggDimColumnOrderList(), context.getAggMeaColumnOrderList());
		context.setAggQueryBuilder(xContentBuilder);
	}

	//聚合构建
	private XContentBuilder aggsBuilder(List<Dimension> dimList, List<Measure> measureList) throws NorreNiaException{
		try{
			// Only this root object is closed unconditionally; objects opened for dimensions stay
			// open until the closing block at the end.
			XContentBuilder aggBuilder = XContentFactory.contentBuilder(XContentType.JSON).startObject();
			boolean hasGroupDim = dimList!=null&&dimList.size()>0;
			boolean hasRangeMeasure = false;
			if (hasGroupDim) {
				for (int i=0;i<dimList.size();i++){
					Dimension dimension=dimList.get(i);
					// A RANGE dimension adds no terms bucket, because its buckets come from the
					// range measure; as the only dimension it makes the query ungrouped with row
					// bounds 0 to 0.
					if(dimension.getColumnType()== Column.ColumnType.RANGE){
						//不需要group by
						context.setSearchType(SearchType.AGG);
						if(dimList.size()==1){
							hasGroupDim=false;
							context.setStartRowNum(0);
							context.setEndRowNum(0);
						}
						hasRangeMeasure=true;
					}else {
						String dimName=dimension.getName();
						//添加zb的聚合语句('0945-1114')[amount]([filter:amount>2])
						isZb=context.getLevelDimFilter().getZbAggMeasureMap().containsKey(dimName);
						if(isZb){
							boolean isTopAgg=i==0;
							zbAggsMeasureBuilder(dimName,aggBuilder,isTopAgg);
							isZb=false;
						}
						// 用于处理子字段聚合，需要子字段聚合时，top level就需要加上 nested ，但是 反向聚合只加一个就行
						if(context.getSqlExamine().checkChildField(dimName)){
							// The count also decides whether the nested wrapper's extra objects
							// are closed at the end.
							nestedFieldCount++;
						}
						// 第一个字段就是聚合字段
						if(nestedFieldCount==1&&context.getSqlExamine().checkChildField(dimName)){
							// The nested wrapper is opened only for the first child-field
							// dimension; later dimensions already sit inside it.
							aggBuilder.startObject("nested_down").startObject("nested").field("path", "child_fields").endObject().startObject("aggs");
							// A child-level where filter adds a filter aggregation inside the
							// nested scope, adding two more open objects.
							if(context.getWhereChildQueryBuilder()!=null)
								aggBuilder.startObject("nested_filter").field("filter", context.getWhereChildQueryBuilder()).startObject("aggs");
							hasNestedMark=true;
						}
						aggBuilder.startObject(dimName);
						// Size Integer.MAX_VALUE returns every distinct term, sorted by key; for
						// dims [region, city], city.terms ends up inside region's aggs.
						aggBuilder.startObject("terms").field("size", Integer.MAX_VALUE).field("field", dimName)
								.startObject("order").field("_term", "asc").endObject().endObject();
						// Every dimension but the last opens aggs for the next one; the last stays
						// open for the measures.
						if(dimList.size()>1&&i!=(dimList.size()-1)) {
							aggBuilder.startObject("aggs");
						}
					}
				}
			}
			// 测量字段
			if (measureList!=null&&measureList.size() > 0) {
				// rangeAggBuilder already leaves an aggs object open, so one is opened here only
				// for plain grouping.
				if(hasGroupDim&&!hasRangeMeasure)
					aggBuilder.startObject("aggs");
				for (int i = 0;i<measureList.size();i++){
					curMeasureName=measureList.get(i).getName();
					// false means these measures never get the time-filter wrapper; only zb
					// measures of the first dimension can.
					aggsMeasureBuilder(measureList.get(i),aggBuilder,false);
				}
				if(measureList.size()>=1&&hasGroupDim)
					aggBuilder.endObject();
			}
			// Ungrouped leaves only the root open. Grouped closes the inner aggs for several
			// dimensions, nested aggs and nested_down after a child-field dimension, then two more
			// objects ending with the root.
			if(!hasGroupDim){
				aggBuilder.endObject();
			}else{
				if(dimList.size()>1)
					aggBuilder.endObject();
				if(nestedFieldCount>0){
					aggBuilder.endObject().endObject();
				}
				aggBuilder.endObject().endObject();
			}
			return aggBuilder;
		}catch (Exception ex){
			throw NorreNiaExceptionsHelper.convertToNorreNia(ex);
		}
	}

	// 处理度量聚合问题，目前聚合直接在初始行进行聚合，不支持嵌套聚合
	private void aggsMeasureBuilder(Measure measure,XContentBuilder aggBuilder,boolean isFirstDim) {
		// Only non-base measures pass; aggsBaseBuilder reaches base aggregates through their child
		// measures.
		if(!MeasureType.isBaseAggType(measure.getFuncDetailType())) {
			aggsBaseBuilder(aggBuilder, measure,isFirstDim);
		}
	}

	private void aggsBaseBuilder(XContentBuilder aggBuilder, Measure child,boolean isFirstDim){
		try {
			// The range aggregation and its open aggs come first, so the children become
			// sub-aggregations of the range buckets.
			if (MeasureType.RANGE == child.getFuncDetailType()) {
				rangeAggBuilder(aggBuilder, child);
			}
			// 取出子字段
			if (!MeasureType.isBaseAggType(child.getFuncDetailType())) {
				for (Measure subChild : child.getChildMeasures()) {
					aggsBaseBuilder(aggBuilder, subChild,isFirstDim);
				}
			} else {
				// Any base aggregate switches to aggregation mode with row bounds 0 to 0.
				context.setStartRowNum(0);
				context.setEndRowNum(0);
				context.setSearchType(SearchType.AGG);
				context.getSqlExamine().checkAggExpression(child, curMeasureName);
				// The expression is split at its first "(" and its last character, e.g.
				// "sum(price)" gives function sum and argument price, so it must hold "(" and end
				// with ")".
				int firstFlag = child.getVarExpression().indexOf("(");
				String aggFunc = child.getVarExpression().substring(0, firstFlag);
				// 特殊处理下count函数，es中使用value count
				if (child.getFuncDetailType() == MeasureType.COUNT) {
					aggFunc = "value_count";
				}
				if (child.getFuncDetailType() == MeasureType.COUNTDISTINCT) {
					aggFunc = "cardinality";
				}
				//只有在度量的时候 才考虑是否经过了计算
				String script = child.getVarExpression().substring(firstFlag + 1, child.getVarExpression().length() - 1);
				String aggName = child.getName();
				// A child field is detected by name, or for a doc[ script by the measure's own
				// flag.
				boolean isChildField = context.getSqlExamine().checkChildField(script) || (script.contains("doc[") && child.getHasChildField());
				// The local copy drives both the opening and the matching closing below, keeping
				// the objects balanced.
				boolean tempHasNestedMark = hasNestedMark;
				// Outside a nested scope a child-field metric gets its own nested wrapper; inside
				// one, a parent field needs reverse_nested to reach root documents.
				if (!tempHasNestedMark && isChildField) {
					aggBuilder.startObject(aggName).startObject("nested").field("path", "child_fields").endObject().startObject("aggs");
					if (context.getWhereChildQueryBuilder() != null)
						aggBuilder.startObject("nested_filter").field("filter", context.getWhereChildQueryBuilder()).startObject("aggs");
				}
				if (tempHasNestedMark && !isChildField) {
					aggBuilder.startObject(aggName).startObject("reverse_nested").endObject().startObject("aggs");
				}

				boolean addedFilter = false;
				//当是第一个dim时
				if (isFirstDim) {
					// A child field uses the child time filter and otherwise falls back to the
					// general one.
					if (isChildField && context.getChildTimeFilterBuilder() != null) {
						aggBuilder.startObject(child.getName()).field("filter", context.getChildTimeFilterBuilder()).startObject("aggs");
						addedFilter = true;
					} else if (context.getTimeFilterBuilder() != null) {
						aggBuilder.startObject(child.getName()).field("filter", context.getTimeFilterBuilder()).startObject("aggs");
						addedFilter = true;
					}
				}

				aggBuilder.startObject(child.getName()).startObject(aggFunc);
				// An argument containing doc[ is sent as a script; anything else is sent as a
				// field name.
				if (script.contains("doc[")) {
					aggBuilder.field("script", script);
				} else {
					aggBuilder.field("field", script);
				}
				if (child.getFuncDetailType() == MeasureType.COUNTDISTINCT) {
					aggBuilder.field("precision_threshold", 40000);
				}
				aggBuilder.endObject().endObject();

				//闭合filter
				if (addedFilter) {
					aggBuilder.endObject().endObject();
				}

				// 分组反向聚合的闭合
				if (!tempHasNestedMark && isChildField) {
					aggBuilder.endObject().endObject();
				}
				if (tempHasNestedMark && !isChildField) {
					aggBuilder.endObject().endObject();
				}
				// 分组正向聚合的闭合
				if (!tempHasNestedMark && isChildField && context.getWhereChildQueryBuilder() != null) {
					aggBuilder.endObject().endObject();
				}
				// After a first-dimension child-field measure the shared flag becomes false;
				// otherwise it is written back unchanged.
				if(isFirstDim&&isChildField)
					tempHasNestedMark=false;
				hasNestedMark = tempHasNestedMark;
			}
		}catch (Exception ex){
			throw NorreNiaExceptionsHelper.convertToNorreNia(ex);
		}
	}

	/**
	 * Leaves the range object's aggs open, together with any nested wrapper it opens, so the
	 * measure's children land inside and the caller's closing completes it.
	 */
	private void rangeAggBuilder(XContentBuilder aggBuilder, Measure child) throws NorreNiaException{
		try{
			// The bucket name is the parent measure's name with "_" plus MeasureType.RANGE
			// removed.
			String rangeName = child.getParentMeasure().getName().replace("_" + MeasureType.RANGE, "");
			//是否需要添加聚合语句
			boolean isChildField=context.getSqlExamine().checkChildField(child.getRangeField());
			// 第一个字段就是聚合字段
			if(!hasNestedMark && isChildField){
				aggBuilder.startObject("nested_down").startObject("nested").field("path", "child_fields").endObject().startObject("aggs");
				if(context.getWhereChildQueryBuilder()!=null)
					aggBuilder.startObject("nested_filter").field("filter", context.getWhereChildQueryBuilder()).startObject("aggs");
				hasNestedMark=true;
			}
			if (hasNestedMark&&!isChildField) {
				aggBuilder.startObject("nested_back").startObject("reverse_nested").endObject().startObject("aggs");
			}
			aggBuilder.startObject(rangeName).startObject("range").field("field", child.getRangeField()).startArray("ranges");
			String[] groups = child.getRanges();
			for (int i = 0; i < child.getRanges().length; i++) {
				aggBuilder.startObject();
				// Each range reads "from_to_key": "*_100_low" gives to 101, "10_*_high" gives from
				// 10, and "10_20_mid" gives from 10 to 21. Adding 1 makes a whole-number upper
				// bound inclusive under Elasticsearch's exclusive to.
				String[] temps = groups[i].split("_");
				aggBuilder.field("key", temps[2]);
				if ("*".equals(temps[0])) {
					aggBuilder.field("to", rangeNumberParse(temps[1], 1));
				} else if ("*".equals(temps[1])) {
					aggBuilder.field("from", rangeNumberParse(temps[0], 0));
				} else {
					aggBuilder.field("from", rangeNumberParse(temps[0], 0));
					aggBuilder.field("to", rangeNumberParse(temps[1], 1));
				}
				aggBuilder.endObject();
			}
			aggBuilder.endArray();
			aggBuilder.endObject().startObject("aggs");
		} catch (Exception ex){
			throw NorreNiaExceptionsHelper.convertToNorreNia(ex);
		}

	}

	//追加zb的聚合语句
	private void zbAggsMeasureBuilder(String dimName, XContentBuilder aggBuilder,boolean isFirstDim){
		//根据分组字段获得对应的聚合度量
		List<Measure> measureList=context.getLevelDimFilter().getZbAggMeasureMap().get(dimName);
		// With no zb measures nothing is written and the up-level check is skipped.
		if(measureList==null||measureList.size()==0){
			return;
		}
		context.getSqlExamine().checkUpLevelDim(dimName);
		for(int i=0;i<measureList.size();i++){
			aggsMeasureBuilder(measureList.get(i),aggBuilder,isFirstDim);
		}
	}

	/**
	 * Integers get plus added; otherwise the digits after the first "." decide, e.g. "20.0" with
	 * plus 1 gives 21.0 while "20.5" stays 20.5. A string without "." is reparsed whole, and the
	 * exception reaches the caller.
	 */
	private Object rangeNumberParse(String numberStr,int plus) {
		try {
			return Integer.parseInt(numberStr)+plus;
		} catch (Exception ex) {
			String endStr = numberStr.substring(numberStr.indexOf(".") + 1, numberStr.length());
			if (Integer.parseInt(endStr) == 0) {
				return Double.parseDouble(numberStr)+plus;
			} else {
				return Double.parseDouble(numberStr);
			}
		}
	}
}
