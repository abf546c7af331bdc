/*
 * Carries one field's mapping settings (type, index, store, analyzer, format and null value)
 * together with a value. equalsTo compares only the mapping settings and never the value. toString
 * renders every attribute, value included.
 */
package org.norrenia.datasource.build;

public class ESField {
	private  String name=null;
	private  String type=null;
	private  String index=null;
	private  String store=null;
	private  String analyzer=null;
	private  String format=null;
	private  Object value=null;
	private	 String nullValue=null;
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIndex() {
		return index;
	}
	public void setIndex(String index) {
		this.index = index;
	}
	public String getStore() {
		return store;
	}
	public void setStore(String store) {
		this.store = store;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public String getAnalyzer() {
		return analyzer;
	}
	public void setAnalyzer(String analyzer) {
		this.analyzer = analyzer;
	}
	public String getNullValue() {
		return nullValue;
	}
	public void setNullValue(String nullValue) {
		this.nullValue = nullValue;
	}
	public ESField(String name,String type,String index,String store,String analyzer,String format,Object value,String nullValue){
		this.name=name;
		this.type=type;
		this.index=index;
		this.store=store;
		this.analyzer = analyzer;
		this.format=format;
		this.value=value;
		this.nullValue=nullValue;
	}
	public boolean equalsTo(ESField esField){
		// Each check treats nulls like this: two nulls match, but a null against a non-null does
		// not. Name, type and store are compared for every field. A null argument throws
		// NullPointerException at its first getter call.
		if(name!=null&&!name.equals(esField.getName())||name==null&&esField.getName()!=null){
			return false;
		}
		if(type!=null&&!type.equals(esField.getType())||type==null&&esField.getType()!=null){
			return false;
		}
		if(store!=null&&!store.equals(esField.getStore())||store==null&&esField.getStore()!=null){
			return false;
		}
		// Index, analyzer, format and null_value count only when both types are "string". For
		// example, two "date" fields that differ only in format still compare equal.
		if(type!=null&&esField.getType()!=null&&type.equals("string")&&esField.getType().equals("string")){
			if(index!=null&&!index.equals(esField.getIndex())||index==null&&esField.getIndex()!=null){
				return false;
			}
			if(analyzer!=null&&!analyzer.equals(esField.getAnalyzer())||analyzer==null&&esField.getAnalyzer()!=null){
				return false;
			}
			if(format!=null&&!format.equals(esField.getFormat())||format==null&&esField.getFormat()!=null){
				return false;
			}
			if(nullValue!=null&&!nullValue.equals(esField.getNullValue())||nullValue==null&&esField.getNullValue()!=null){
				return false;
			}
		}
		return true;
	}
	@Override
	public String toString() {
		return "name="+name+"; type="+type+"; index="+index+"; store:"+store+"; analyzer="+analyzer
				+"; format="+format+"; value="+value+"; null_value="+nullValue;
	}
	
	
	
	

}
