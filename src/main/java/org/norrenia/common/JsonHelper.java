/*
 * Converts objects to JSON strings and back with Jackson's ObjectMapper, using a fresh mapper for
 * each call.
 */
package org.norrenia.common;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class JsonHelper {
	public static String JsonSerialize(Object value){
	    ObjectMapper objectMapper = new ObjectMapper();    
	    String json;
		try {
			json = objectMapper.writeValueAsString(value);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}    
		return json;
	}
	public static<T> T JsonDeserialize(String value,Class<?> tClass){	
		T t = null;
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			t=(T) objectMapper.readValue(value, tClass);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return t;
		
	}
	
}
