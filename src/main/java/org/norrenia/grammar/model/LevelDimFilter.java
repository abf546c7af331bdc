/*
 * Collects the time-level filter settings of a query and turns multi-level time values into
 * time-id ranges by searching the time dimension index through DateSearcher. Level names and
 * values arrive joined by Constant.RP_LEVEL_CHAR and are split into parallel arrays, with value i
 * belonging to level i. getMinTimeId and getMaxTimeId look up documents matching every level value
 * exactly. getMaxTimeIdDoc searches, with the same true flag getMaxTimeId uses, for a document
 * below a value on one chosen level. The extend methods add one extra range for each level
 * registered in adAggMeasureMap.
 */
package org.norrenia.grammar.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.norrenia.date.DateSearcher;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.norrenia.grammar.examine.SqlExamine;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;

public class LevelDimFilter {

    // 时间维度过滤参数数据
    private LinkedHashMap<String, Object> timeDimMap = new LinkedHashMap<String, Object>();
    /**
     * Levels in the order addTimeDim first added them; keys put into timeDimMap by other means are
     * not listed here.
     */
    private List<String> levelOrder = new ArrayList<String>();
    // 时间维度各级度量平均值map
    private HashMap<String, List<Measure>> adAggMeasureMap = new HashMap<String, List<Measure>>();
    // 时间维度各级度量平均值计算map
    private HashMap<String, List<Measure>> zbAggMeasureMap = new HashMap<String, List<Measure>>();
    // having筛选，where筛选的级别设置
    private String expression;

    public LinkedHashMap<String, Object> getTimeDimMap() {
        return timeDimMap;
    }

    public void setTimeDimMap(LinkedHashMap<String, Object> timeDimMap) {
        this.timeDimMap = timeDimMap;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public List<String> getLevelOrder() {
        return levelOrder;
    }

    public void setLevelOrder(List<String> levelOrder) {
        this.levelOrder = levelOrder;
    }

    public HashMap<String, List<Measure>> getAdAggMeasureMap() {
        return adAggMeasureMap;
    }

    public void setAdAggMeasureMap(HashMap<String, List<Measure>> adAggMeasureMap) {
        this.adAggMeasureMap = adAggMeasureMap;
    }

    public HashMap<String, List<Measure>> getZbAggMeasureMap() {
        return zbAggMeasureMap;
    }

    public void setZbAggMeasureMap(HashMap<String, List<Measure>> zbAggMeasureMap) {
        this.zbAggMeasureMap = zbAggMeasureMap;
    }

    /**
     * Duplicate names are ignored, so each level appears once in both timeDimMap and levelOrder,
     * and its value starts as an empty string.
     */
    public void addTimeDim(String column) {
        if (!this.timeDimMap.containsKey(column)) {
            this.timeDimMap.put(column, "");
            levelOrder.add(column);
        }
    }

    /**
     * 改变某个字段的值
     *
     * @param column
     * @param value
     */
    public void changeTimeDimValue(String column, Object value) {
        // A name not yet present is added to timeDimMap but not to levelOrder.
        this.timeDimMap.put(column, value);
    }

    /**
     * Appends to the list for that level, creating the list on first use; adding the same measure
     * twice stores it twice.
     */
    public void addAdAvgMeasure(String timeDim, Measure measure) {
        List<Measure> measureList = this.adAggMeasureMap.get(timeDim);
        if (measureList == null) {
            measureList = new ArrayList<Measure>();
            measureList.add(measure);
            this.adAggMeasureMap.put(timeDim, measureList);
        } else {
            measureList.add(measure);
        }
    }

    /**
     * Same list handling as addAdAvgMeasure, on the separate zbAggMeasureMap.
     */
    public void addZbAvgMeasure(String timeDim, Measure measure) {
        List<Measure> measureList = this.zbAggMeasureMap.get(timeDim);
        if (measureList == null) {
            measureList = new ArrayList<Measure>();
            measureList.add(measure);
            this.zbAggMeasureMap.put(timeDim, measureList);
        } else {
            measureList.add(measure);
        }
    }

    /**
     * 判断是否是层级过滤字段
     *
     * @param field
     * @return
     */
    public boolean isLevelField(String field) {
        // Only the map lookup upper-cases the field, so timeDimMap keys are matched in upper case,
        // while any name containing "__" counts as a level field whatever its case.
        return field.contains(Constant.RP_LEVEL_CHAR) || this.timeDimMap.containsKey(field.toUpperCase());
    }

    /**
     * 判断是否需要转换为区间维度，满足其一即可（字段是复层，或对应的层级有平均值度量）
     *
     * @param field
     * @return
     */
    public boolean isConvertToTimeId(String field) {
        // checkDateDim runs before the test, and the adAggMeasureMap lookup uses the field exactly
        // as given, without upper-casing.
        SqlExamine.checkDateDim(this, field);
        return field.contains(Constant.RP_LEVEL_CHAR) || this.adAggMeasureMap.containsKey(field);
    }

    /**
     * 对定最大时间戳文档
     *
     * @param levelFields
     * @param levelValues
     * @param compareField
     * @return
     */
    public Document getMaxTimeIdDoc(String[] levelFields, String[] levelValues, String compareField) {
        // Single level: an exclusive string range from the literal term "*" to the value, so the
        // value itself is excluded. This branch returns whatever the search gives, null included.
        if (levelFields.length == 1) {
            TermRangeQuery termRangeQuery = TermRangeQuery.newStringRange(levelFields[0], "*", levelValues[0], false,
                    false);
            return DateSearcher.getInstance().search(termRangeQuery, true);
        } else {
            BooleanQuery booleanQuery = new BooleanQuery();
            // Walks from the last level to the first, so when compareField moves to the parent
            // level, the next turn of the loop sees the change.
            for (int i = levelFields.length - 1; i >= 0; i--) {
                if (levelFields[i].equalsIgnoreCase(compareField)) {
                    // The value on the compare level must parse as an integer, or
                    // NumberFormatException is thrown.
                    int timeCode = Integer.parseInt(levelValues[i]);
                    // A value of 1 drops this level and moves the range to the parent level.
                    // Example: fields A__B, values 7__1, compareField B gives a single range on A
                    // below "7". The first level has no parent, so it keeps its own range.
                    if (timeCode == 1 && i > 0) {
                        compareField = levelFields[i - 1];
                    } else {
                        TermRangeQuery termRangeQuery = TermRangeQuery.newStringRange(levelFields[i], "*",
                                levelValues[i], false, false);
                        booleanQuery.add(termRangeQuery, BooleanClause.Occur.MUST);
                    }
                } else {
                    // Every other level must match its value exactly. Example: fields A__B, values
                    // 7__3 and compareField B give A = 7 and B in the exclusive range ("*", "3").
                    TermQuery termQuery = new TermQuery(new Term(levelFields[i], levelValues[i]));
                    booleanQuery.add(termQuery, BooleanClause.Occur.MUST);
                }
            }
            Document document = DateSearcher.getInstance().search(booleanQuery, true);
            // Unlike the single-level branch, a missing document here fails the parse.
            if (document == null) {
                throw new NorreNiaGrammarParseException("not found timeId in dim time index data , query:"
                        + booleanQuery.toString());
            }
            return document;
        }
    }

    /**
     * 获取最小时间戳
     *
     * @param levelFields
     * @param levelValues
     * @return
     */
    public String getMinTimeId(String[] levelFields, String[] levelValues) {
        // levelValues needs at least as many entries as levelFields; extra values are ignored.
        BooleanQuery booleanQuery = new BooleanQuery();
        int i = 0;
        for (String levelField : levelFields) {
            TermQuery termQuery = new TermQuery(new Term(levelField, levelValues[i++]));
            booleanQuery.add(termQuery, BooleanClause.Occur.MUST);
        }
        // Same exact-match query as getMaxTimeId; only the false search flag differs.
        Document document = DateSearcher.getInstance().search(booleanQuery, false);
        if (document == null) {
            throw new NorreNiaGrammarParseException("not found timeId in dim time index data , query:"
                    + booleanQuery.toString());
        }
        return document.get(Constant.TIMEID_FIELD);
    }

    /**
     * 获取最大时间戳
     *
     * @param levelFields
     * @param levelValues
     * @return
     */
    public String getMaxTimeId(String[] levelFields, String[] levelValues) {
        BooleanQuery booleanQuery = new BooleanQuery();
        int i = 0;
        for (String levelField : levelFields) {
            TermQuery termQuery = new TermQuery(new Term(levelField, levelValues[i++]));
            booleanQuery.add(termQuery, BooleanClause.Occur.MUST);
        }
        Document document = DateSearcher.getInstance().search(booleanQuery, true);
        if (document == null) {
            throw new NorreNiaGrammarParseException("not found timeId in dim time index data , query:"
                    + booleanQuery.toString());
        }
        return document.get(Constant.TIMEID_FIELD);
    }

    /**
     * 根据最大时间戳文档和字段信息获取最小时间戳
     *
     * @param timeDoc
     * @param levelFields
     * @return
     */
    public String getMinTimeIdByDoc(Document timeDoc, String[] levelFields) {
        // Rebuilds the exact match from the values stored in timeDoc, so the id comes from the
        // same level period as that document.
        BooleanQuery booleanQuery = new BooleanQuery();
        for (String field : levelFields) {
            // Each level field must be present in timeDoc, because Document.getField returns null
            // for an absent field.
            IndexableField docField = timeDoc.getField(field);
            TermQuery termQuery = new TermQuery(new Term(docField.name(), docField.stringValue()));
            booleanQuery.add(termQuery, BooleanClause.Occur.MUST);
        }
        Document document = DateSearcher.getInstance().search(booleanQuery, false);
        if (document == null) {
            throw new NorreNiaGrammarParseException("not found timeId in dim time index data , query:"
                    + booleanQuery.toString());
        }
        return document.get(Constant.TIMEID_FIELD);
    }

    /**
     * 扩展（补全）时间区域
     *
     * @param levelField
     * @param valueField
     * @param containLT
     * @return
     */
    public List<String> extendTimeRange(String levelField, String valueField, boolean containLT) {
        List<String> timeIdList = new ArrayList<String>();
        String[] levelFields = levelField.split(Constant.RP_LEVEL_CHAR);
        String[] valueFields = valueField.split(Constant.RP_LEVEL_CHAR);
        String timeId = null;
        // containLT picks the maximum id of the exact match, otherwise the minimum.
        if (containLT) {
            timeId = getMaxTimeId(levelFields, valueFields);
        } else {
            timeId = getMinTimeId(levelFields, valueFields);
        }
        timeIdList.add(timeId);
        // Adds one entry for each level registered in adAggMeasureMap, in level order: the timeId
        // of the document getMaxTimeIdDoc finds, or, with containLT false, the minimum id of the
        // period holding that document. Example: fields A__B, values 7__3, only B registered and
        // containLT true give [max id for A=7 and B=3, id of the document found below B=3].
        for (String field : levelFields) {
            if (this.adAggMeasureMap.containsKey(field)) {
                Document document = getMaxTimeIdDoc(levelFields, valueFields, field);
                // Only the single-level search can return null, and that level then adds nothing.
                if (document != null) {
                    if (containLT) {
                        timeIdList.add(document.get(Constant.TIMEID_FIELD));
                    } else {
                        timeId = getMinTimeIdByDoc(document, levelFields);
                        timeIdList.add(timeId);
                    }
                }
            }
        }
        return timeIdList;
    }

    /**
     * 扩展（补全）时间区域
     *
     * @param levelField
     * @param valueField
     * @return 级别标识字段名，查询开始时间戳，结束时间戳区间
     */
    public List<String[]> extendTimeRangeSingle(String levelField, String valueField) {
        // Entries have two shapes: a single level yields one {field, start, end} triple, while
        // more levels yield {start, end} pairs.
        List<String[]> timeIdRangeList = new ArrayList<String[]>();
        String[] levelFields = levelField.split(Constant.RP_LEVEL_CHAR);
        String[] valueFields = valueField.split(Constant.RP_LEVEL_CHAR);
        String startTimeId = null;
        String endTimeId = null;
        if (levelFields.length == 1) {
            Document document = getMaxTimeIdDoc(levelFields, valueFields, levelFields[0]);
            if (document == null) {
                throw new NorreNiaGrammarParseException("not found timeId in dim time index data , "
                        + levelFields[0] + " before " + valueFields[0]);
            }
            // Start is the found document's own value on the level field, not its timeId, and end
            // is the given value unchanged.
            startTimeId = document.get(levelFields[0]);
            endTimeId = valueFields[0];
            timeIdRangeList.add(new String[]{levelFields[0], startTimeId, endTimeId});
            return timeIdRangeList;
        } else {
            // The first pair spans the exact match of all values; each level in adAggMeasureMap
            // then adds a pair for the period holding the document getMaxTimeIdDoc finds.
            startTimeId = getMinTimeId(levelFields, valueFields);
            endTimeId = getMaxTimeId(levelFields, valueFields);
            timeIdRangeList.add(new String[]{startTimeId, endTimeId});
            for (String field : levelFields) {
                if (getAdAggMeasureMap().containsKey(field)) {
                    Document document = getMaxTimeIdDoc(levelFields, valueFields, field);
                    // With several levels getMaxTimeIdDoc throws rather than returning null, so
                    // document is set here.
                    endTimeId = document.get(Constant.TIMEID_FIELD);
                    startTimeId = getMinTimeIdByDoc(document, levelFields);
                    timeIdRangeList.add(new String[]{startTimeId, endTimeId});
                }
            }
            return timeIdRangeList;
        }


    }

    /**
     * 层级字段时间查询
     *
     * @param levelField
     * @param valueField
     * @param containLT  （大于/大于等于）/（小于/小于等于）
     * @return
     */
    public List<String> getTimeRange(String levelField, String valueField, boolean containLT) {
        // Same first entry as extendTimeRange, with no per-level extension.
        List<String> timeIdList = new ArrayList<String>();
        String[] levelFields = levelField.split(Constant.RP_LEVEL_CHAR);
        String[] valueFields = valueField.split(Constant.RP_LEVEL_CHAR);
        String timeId;
        if (containLT) {
            timeId = getMaxTimeId(levelFields, valueFields);
        } else {
            timeId = getMinTimeId(levelFields, valueFields);
        }
        timeIdList.add(timeId);
        return timeIdList;
    }

    /**
     * 层级字段时间查询
     *
     * @param levelField
     * @param valueField
     * @return
     */
    public List<String[]> getTimeRangeSingle(String levelField, String valueField) {
        List<String[]> timeIdRangeList = new ArrayList<String[]>();
        String[] levelFields = levelField.split(Constant.RP_LEVEL_CHAR);
        String[] valueFields = valueField.split(Constant.RP_LEVEL_CHAR);
        if (levelFields.length == 1) {
            // A single level needs no search: after the field name, the value serves as both start
            // and end.
            timeIdRangeList.add(new String[]{levelFields[0], valueFields[0], valueFields[0]});
            return timeIdRangeList;
        } else {
            // Several levels become one {min, max} pair taken from the exact match of all values.
            String startTimeId = getMinTimeId(levelFields, valueFields);
            String endTimeId = getMaxTimeId(levelFields, valueFields);
            timeIdRangeList.add(new String[]{startTimeId, endTimeId});
            return timeIdRangeList;
        }
    }
}
