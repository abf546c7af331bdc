/*
 * Declares the SQL entry points: single and batch writes, each in a plain and a child-aware form
 * returning an int, plus a query returning a ResultSet, a DDL call returning a boolean and a
 * table-info query.
 */
package org.norrenia.api;

import java.util.List;

import org.norrenia.calculate.set.ResultSet;
import org.norrenia.datasource.model.ParameterData;
import org.norrenia.ddl.model.TableInfoResultSet;
import org.norrenia.netty.client.UpdateTypeForChild;

public interface IExecute {
    int executeNonQuery(String sql, Object[] parameter);
    int executeBatch(String sql, List<Object[]> parameters);
    int executeForChild(String sql, ParameterData parameterData, UpdateTypeForChild updateTypeForChild);
    int executeBatchForChild(String sql, List<ParameterData> parameterDatas, UpdateTypeForChild updateTypeForChild);
    ResultSet executeQuery(String sql);
    boolean executeDDL(String sql);
    TableInfoResultSet executeQueryTableInfo(String sql);
}
