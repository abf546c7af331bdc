/*
 * Carries one call from client to server: the operation kind, the SQL text, and whichever argument
 * shape that operation reads. executeNonQuery reads parameters, executeBatch reads parameterList,
 * executeForChild reads parameterData and executeBatchForChild reads parameterDataList, both with
 * updateTypeForChild, while the query, table-info and DDL kinds read only sql. The server handler
 * clones each incoming request before queuing it for a worker thread.
 */
package org.norrenia.netty.message;

import java.io.Serializable;
import java.util.List;

import org.norrenia.datasource.model.ParameterData;
import org.norrenia.exception.NorreNiaExceptionsHelper;
import org.norrenia.netty.client.UpdateTypeForChild;

public class NorreNiaRequest implements Serializable,Cloneable {


    /**
     * Selects the Execute method and, unless the SQL looks like an aggregate, the worker pool.
     */
    private CallImp callImpl;
    private String sql;
    private Object[] parameters;
    private List<Object[]> parameterList;
    private List<ParameterData> parameterDataList;
    private ParameterData parameterData;
    /**
     * Defaults to true; when false the worker calls clearRowData on a returned result set before
     * sending it.
     */
    private boolean returnRowData=true;
    private boolean refresh=false;

    public UpdateTypeForChild getUpdateTypeForChild() {
        return updateTypeForChild;
    }

    public void setUpdateTypeForChild(UpdateTypeForChild updateTypeForChild) {
        this.updateTypeForChild = updateTypeForChild;
    }

    /**
     * Read only for the two ForChild operations, and passed straight through to Execute.
     */
    private UpdateTypeForChild updateTypeForChild;

    public NorreNiaRequest(){}
    public NorreNiaRequest(CallImp callImpl){
        this.callImpl = callImpl;
    }

    public CallImp getCallImpl() {
        return callImpl;
    }

    public void setCallImpl(CallImp callImpl) {
        this.callImpl = callImpl;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    public List<Object[]> getParameterList() {
        return parameterList;
    }

    public void setParameterList(List<Object[]> parameterList) {
        this.parameterList = parameterList;
    }

    public boolean getReturnRowData() {
        return returnRowData;
    }

    public void setReturnRowData(boolean returnRowData) {
        this.returnRowData = returnRowData;
    }

    public boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public List<ParameterData> getParameterDataList() {
        return parameterDataList;
    }

    public void setParameterDataList(List<ParameterData> parameterDataList) {
        this.parameterDataList = parameterDataList;
    }

    public ParameterData getParameterData() {
        return parameterData;
    }

    public void setParameterData(ParameterData parameterData) {
        this.parameterData = parameterData;
    }

    /**
     * Shallow copy: Object.clone copies field references, so the copy shares the parameter array
     * and lists with the original.
     */
    @Override
    public NorreNiaRequest clone() {
        try {
            return (NorreNiaRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw NorreNiaExceptionsHelper.convertToNorreNia(e);
        }
    }
}
