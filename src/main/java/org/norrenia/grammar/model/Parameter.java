/*
 * Pairs a parameter's index with its expression text, with no checks on either value.
 */
package org.norrenia.grammar.model;

public class Parameter {
	
	private int paramIndex;
	private String paramExp;
	
	public int getParamIndex() {
		return paramIndex;
	}
	
	public void setParamIndex(int paramIndex){
		this.paramIndex = paramIndex;
	}
	
    public String getParamExp() {
        return paramExp;
    }
    
    public void setParamExp(String paramExp){
    	this.paramExp = paramExp;
    }
	
}
