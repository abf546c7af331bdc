/*
 * Pairs one row's top-level parameter array with its list of child parameter rows, so each entry
 * of a batch carries both together.
 */
package org.norrenia.datasource.model;

import java.io.Serializable;
import java.util.List;

public class ParameterData implements Serializable {
    private Object[] parameters;
    /**
     * Each Object[] is one child row; checks elsewhere compare these rows' lengths and require the
     * list to be non-empty when child columns exist.
     */
    private List<Object[]> childParameterList;

    public ParameterData() {
    }

    public ParameterData(Object[] parameters, List<Object[]> childParameterList) {
        this.parameters = parameters;
        this.childParameterList = childParameterList;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }


    public List<Object[]> getChildParameterList() {
        return childParameterList;
    }

    public void setChildParameterList(List<Object[]> childParameterList) {
        this.childParameterList = childParameterList;
    }
}
