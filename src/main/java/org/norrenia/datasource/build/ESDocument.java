/*
 * Holds an ordered list of ESField entries that are looked up by name with linear scans. get and
 * contain stop at the first match, while del removes every field with that name.
 */
package org.norrenia.datasource.build;

import java.util.LinkedList;
import java.util.List;

public class ESDocument {
	private List<ESField> fields=new LinkedList<ESField>();
	
	public void add(ESField field){
		this.fields.add(field);
	}
	public ESField get(String name){
		for (ESField field:fields) {
			// A null argument, or a stored field with a null name, throws NullPointerException
			// here.
			if (field.getName().compareTo(name)==0){
				return  field;
			}
		}
		return null;
	}

	public boolean del(String name){
		for (int i = 0; i <fields.size() ; i++) {
			 if (fields.get(i).getName().equals(name)){
			 	fields.remove(i);
			 	// the next field now stands at i
			 	i--;
			 }
		}
		// Returns true whether or not any field was removed.
		return true;
	}

	public List<ESField> getFields() {
		return fields;
	}
	
	public boolean contain(String name){
		for (ESField field:fields) {
			if (field.getName().compareTo(name)==0){
				return  true;
			}
		}
		return false;
		
	} 
}
