/*
 * Checks field-definition attributes against fixed lists. A static table maps each attribute key
 * to its accepted values, and a second table holds defaults for the index, store and analyzer
 * keys. Callers test keys with isField, values with containValue or isTypeValue, and numbers with
 * checkIntegerType. judgeAnalyzer and removeAnalyzer tie the analyzer key to the index value. Both
 * tables are shared static state that the setters replace for every caller.
 */
package org.norrenia.ddl.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.norrenia.datasource.build.ESField;
import org.norrenia.datasource.build.TableDimension;
import org.norrenia.ddl.model.ColumnType;

public class FieldMapUtil
{
private static Map<String,String[]> fieldMap = new HashMap<String, String[]>();
private static Map<String,String> defaultMap = new HashMap<String, String>();
static
{
    fieldMap.put("type", ColumnType.getTypes());
    fieldMap.put("index", new String[]{"not_analyzed","no","analyzed"});
    fieldMap.put("store", new String[]{"yes","no"});
    fieldMap.put("analyzer", new String[]{"standard","whitespace","simple"});
    // "default" has no value list, so isField accepts it as a key but it offers no allowed values.
    fieldMap.put("default", null);
    defaultMap.put("index", "not_analyzed");
    defaultMap.put("store", "yes");
    defaultMap.put("analyzer", "standard");
}
public static boolean isField(String field){
    if (fieldMap.keySet().contains(field)) {
        return true;
    }else{
    	return false;
    }
}
public static boolean isInFields(TableDimension tableDimension,String value){
	// The field list is rebuilt on each call, and names must match exactly, case included.
	List<ESField> esFields=tableDimension.convertToFields();
	if(esFields==null){
		return false;
	}
	for(ESField esField:esFields){
		if(esField.getName().equals(value)){
			return true;
		}
	}
	return false;
}
// Accepts a single digit, or up to nine digits without a leading zero.
public static boolean checkIntegerType(String s){
	if(s==null||s.toCharArray().length==0){
		return false;
	}
	 // A single character is handled apart so that "0" passes, while longer strings with a leading
	 // zero do not.
	 if(s.toCharArray().length==1){
		 String reg = "\\d";    
		 Pattern p=Pattern.compile(reg);
		 Matcher m=null; 
		 m=p.matcher(s);
		 	if(m.matches()){
				return true;
			}else{
				return false;
			}
	 }else{
	    // "12" passes, "012" fails and "1234567890" fails, so accepted values stay at or below
	    // 999999999.
	    String reg = "\\b[1-9]\\d{0,8}"; 
	    Pattern p=Pattern.compile(reg);
		Matcher m=null; 
		m=p.matcher(s);
		if(m.matches()){
			return true;
		}else{
			return false;
		}
	 }

}
public static boolean containValue(String[] values,String value){
	for(int i=0;i<values.length;i++){
		// The value is the receiver of equals, so it must be non-null.
		if(value.equals(values[i])){
			return true;
		}
	}
	return false;
}
// True when the field is analyzed or no analyzer is given.
public static boolean judgeAnalyzer(Map<String,String> map){
    // Index "no" with analyzer "simple" gives false, while a missing analyzer gives true whatever
    // the index.
    if((map.get("index")!=null&&map.get("index").equals("analyzed"))||(map.get("analyzer")==null)){
    	return true;
    }
	return false;
}
public static void removeAnalyzer(Map<String,String> map){
    // The "index" key must be present, and any index other than "analyzed" drops the analyzer
    // entry.
    if(!map.get("index").equals("analyzed")){
    	map.remove("analyzer");
    }
}
public static  boolean isTypeValue(String type){
	String[] typeValues=FieldMapUtil.getFieldMap().get("type");
	for(String typeValue:typeValues){
		if(typeValue.equals(type)){
			return true;
		}
	}
	return false;
}
public static Map<String, String> getDefaultMap() {
	return defaultMap;
}
public static void setDefaultMap(Map<String, String> defaultMap) {
	FieldMapUtil.defaultMap = defaultMap;
}
public static Map<String, String[]> getFieldMap() {
	return fieldMap;
}
public static void setFieldMap(Map<String, String[]> fieldMap) {
	FieldMapUtil.fieldMap = fieldMap;
}
}
