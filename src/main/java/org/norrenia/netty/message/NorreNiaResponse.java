/*
 * Carries one result back to the client: an affected-row count, a DDL success flag, a table-info
 * result or a query result set, each set by its own constructor. An exception and a nullResponse
 * flag report failures or a missing result. The worker in AdThreadPool builds one per request,
 * attaches the exception on error, and writes it to the channel. Unset fields keep Java defaults
 * (0, false, null), so a reader must know the operation to know which field holds the answer.
 */
package org.norrenia.netty.message;

import java.io.Serializable;

import org.norrenia.calculate.set.ResultSet;
import org.norrenia.ddl.model.TableInfoResultSet;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaExceptionsHelper;

public class NorreNiaResponse implements Serializable,Cloneable{
    private int affectCount;
    private boolean operateResult;
    private NorreNiaException exception;
    /**
     * The worker sets this when the operation returned null, when call threw before any response
     * existed, or for an operation with no case.
     */
    private boolean nullResponse=false;
    private TableInfoResultSet tableInfoResultSet;
    private ResultSet resultSet;
    public NorreNiaResponse(){}
    public NorreNiaResponse(int affectCount){
        this.affectCount=affectCount;
    }
    public NorreNiaResponse(boolean operateResult){
        this.operateResult = operateResult;
    }
    public NorreNiaResponse(TableInfoResultSet tableInfoResultSet){
        this.tableInfoResultSet = tableInfoResultSet;
    }

    public NorreNiaResponse(ResultSet resultSet) {
        this.resultSet = resultSet;
    }


    public int getAffectCount() {
        return affectCount;
    }

    public void setAffectCount(int affectCount) {
        this.affectCount = affectCount;
    }

    public boolean getOperateResult() {
        return operateResult;
    }

    public void setOperateResult(boolean operateResult) {
        this.operateResult = operateResult;
    }

    public NorreNiaException getException() {
        return exception;
    }

    public void setException(NorreNiaException exception) {
        this.exception = exception;
    }

    public boolean getNullResponse() {
        return nullResponse;
    }

    public void setNullResponse(boolean nullResponse) {
        this.nullResponse = nullResponse;
    }

    public TableInfoResultSet getTableInfoResultSet() {
        return tableInfoResultSet;
    }

    public void setTableInfoResultSet(TableInfoResultSet tableInfoResultSet) {
        this.tableInfoResultSet = tableInfoResultSet;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }


    /**
     * Shallow copy: the clone shares the same result set, table info and exception objects.
     */
    @Override
    public NorreNiaResponse clone() {
        try {
            return (NorreNiaResponse) super.clone();
        } catch (CloneNotSupportedException e) {
            throw NorreNiaExceptionsHelper.convertToNorreNia(e);
        }
    }
}
