/*
 * Client-side IExecute implementation. Each execute method builds a NorreNiaRequest for its
 * CallImp operation, copies the matching settings, and sends it through a new NorreNiaClient with
 * this object's timeout. It then throws the exception carried in the response or returns that
 * operation's result field. execute parses generic SQL to choose which of these methods to call.
 */
package org.norrenia.netty.client;

import java.io.StringReader;
import java.util.List;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.TokenMgrError;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

import org.norrenia.api.IExecute;
import org.norrenia.calculate.set.ResultSet;
import org.norrenia.datasource.model.ParameterData;
import org.norrenia.datasource.util.StringUtil;
import org.norrenia.ddl.model.TableInfoResultSet;
import org.norrenia.ddl.util.GrammarCheck;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.netty.message.NorreNiaRequest;
import org.norrenia.netty.message.NorreNiaResponse;
import org.norrenia.netty.message.CallImp;

public class PreparedStatement implements IExecute{
	
	/**
	 * Order tries the URLs in the order given; Random picks the first URL to try at random.
	 */
	public enum ConnectType {
		Order, Random
	}

	private String[] connectUrls = null;
	/**
	 * Passed to every NorreNiaClient, overriding the client's own 600000 ms default.
	 */
	private int timeOut = 300000;
	private boolean returnRowData = true;
	/**
	 * Sent only with write requests: executeNonQuery, executeBatch and the two child variants.
	 */
	private boolean refresh = false;
	private ConnectType connectType = ConnectType.Random;

	public PreparedStatement() {

	}

	/**
	 * Each URL must have the form ip:port, which NorreNiaClient checks when it sends.
	 */
	public PreparedStatement(String[] connectUrls) {
		if (connectUrls == null || connectUrls.length == 0) {
			throw new NorreNiaException(
					"param error , connectUrls is null or empty.");
		}
		this.connectUrls = connectUrls;
	}

	/**
	 * Uses the default port 9800.
	 */
	public PreparedStatement(String ip) {
		connectUrls = new String[] { ip + ":9800" };
	}

	public PreparedStatement(String ip, int port) {
		connectUrls = new String[] { ip + ":" + port };
	}

	public PreparedStatement(String ip, int port, int timeOut) {
		connectUrls = new String[] { ip + ":" + port };
		this.timeOut = timeOut;
	}

	public int executeNonQuery(String sql, Object[] parameters) {
		NorreNiaRequest request = new NorreNiaRequest(CallImp.executeNonQuery);
		request.setSql(sql);
		request.setRefresh(refresh);
		request.setParameters(parameters);
		NorreNiaResponse response = new NorreNiaClient(timeOut).sendMessage(
				request, connectUrls, connectType);
		if (response.getException() != null) {
			// A server-side failure arrives inside the response and is thrown here as is.
			throw response.getException();
		} else
			return response.getAffectCount();
	}

	public int executeBatch(String sql, List<Object[]> parameterList) {
		NorreNiaRequest request = new NorreNiaRequest(CallImp.executeBatch);
		request.setSql(sql);
		request.setRefresh(refresh);
		request.setParameterList(parameterList);
		NorreNiaResponse response = new NorreNiaClient(timeOut).sendMessage(
				request, connectUrls, connectType);
		if (response.getException() != null)
			throw response.getException();
		else
			return response.getAffectCount();

	}

	public int executeForChild(String sql, ParameterData parameterData,
			UpdateTypeForChild updateTypeForChild) {
		NorreNiaRequest request = new NorreNiaRequest(CallImp.executeForChild);
		request.setSql(sql);
		request.setRefresh(refresh);
		request.setParameterData(parameterData);
		// Checked after the other request fields are set but before any connection is opened.
		if (updateTypeForChild == null)
			throw new NorreNiaException("UpdateTypeForChild cannot be [null]!");
		request.setUpdateTypeForChild(updateTypeForChild);
		NorreNiaResponse response = new NorreNiaClient(timeOut).sendMessage(
				request, connectUrls, connectType);
		if (response.getException() != null) {
			throw response.getException();
		} else
			return response.getAffectCount();
	}

	public int executeBatchForChild(String sql,
			List<ParameterData> parameterDataList,
			UpdateTypeForChild updateTypeForChild) {
		NorreNiaRequest request = new NorreNiaRequest(
				CallImp.executeBatchForChild);
		request.setSql(sql);
		request.setRefresh(refresh);
		request.setParameterDataList(parameterDataList);
		request.setUpdateTypeForChild(updateTypeForChild);
		NorreNiaResponse response = new NorreNiaClient(timeOut).sendMessage(
				request, connectUrls, connectType);
		if (response.getException() != null) {
			throw response.getException();
		} else
			return response.getAffectCount();

	}

	public ResultSet executeQuery(String sql) {
		NorreNiaRequest request = new NorreNiaRequest(CallImp.executeQuery);
		// Sent only with executeQuery requests.
		request.setReturnRowData(returnRowData);
		request.setSql(sql);
		NorreNiaResponse response = new NorreNiaClient(timeOut).sendMessage(
				request, connectUrls, connectType);
		if (response.getException() != null) {
			throw response.getException();
		} else
			return response.getResultSet();
	}

	public boolean executeDDL(String sql) {
		NorreNiaRequest request = new NorreNiaRequest(CallImp.executeDDL);
		request.setSql(sql);
		NorreNiaResponse response = new NorreNiaClient(timeOut).sendMessage(
				request, connectUrls, connectType);
		if (response.getException() != null) {
			throw response.getException();
		} else
			return response.getOperateResult();
	}

	public TableInfoResultSet executeQueryTableInfo(String sql) {
		NorreNiaRequest request = new NorreNiaRequest(
				CallImp.executeQueryTableInfo);
		request.setSql(sql);
		NorreNiaResponse response = new NorreNiaClient(timeOut).sendMessage(
				request, connectUrls, connectType);
		if (response.getException() != null) {
			throw response.getException();
		} else
			return response.getTableInfoResultSet();
	}

	/**
	 * Routes SQL by type. ALTER and CREATE TABLE are detected by text and sent as DDL without
	 * parsing. Otherwise, after the ">>" rewrite, the parsed statement decides the route: a SELECT
	 * from TABLE_INFO goes to executeQueryTableInfo, and TABLE_INFO as a join target is rejected.
	 * Other SELECTs and set operations go to executeQuery, DROP goes to executeDDL, and INSERT,
	 * UPDATE and DELETE go to executeNonQuery. Any other statement returns null. Only the last
	 * group uses parameters.
	 */
	public Object execute(String sql, Object[] parameters) {
		if (StringUtil.isAlter(sql))
			return this.executeDDL(sql);
		else if (StringUtil.isCreateTable(sql)) {
			return this.executeDDL(sql);
		} else {
			// The rewritten text, with "__" in place of ">>", is the SQL actually sent to the
			// server.
			sql = sql.replaceAll(">>", "__");
			Statement statement = null;
			CCJSqlParser parser = new CCJSqlParser(new StringReader(sql));
			try {
				statement = parser.Statement();
			} catch (ParseException e) {
				e.printStackTrace();
				throw new NorreNiaException("SQL syntax error");
			} catch (TokenMgrError tm) {
				throw new NorreNiaException("SQL syntax error");
			}
			if (statement instanceof Select) {
				// a set operation such as a union goes to the server as a query
				if (!(((Select) statement).getSelectBody() instanceof PlainSelect))
					return this.executeQuery(sql);
				PlainSelect select = (PlainSelect) ((Select) statement)
						.getSelectBody();
				String tableName = select.getFromItem().toString();
				List<Join> joinList = select.getJoins();
				if (joinList != null)
					for (Join join : joinList) {
						if (join.getRightItem().toString().equals(
								"TABLE_INFO"))
							GrammarCheck.throwJoin();
					}
				// An exact, case-sensitive text comparison with the FROM item's string form.
				if (tableName
						.equals("TABLE_INFO")) {
					return this.executeQueryTableInfo(sql);
				} else
					return this.executeQuery(sql);
			} else if (statement instanceof Drop) {
				return this.executeDDL(sql);
			}else if (statement instanceof Insert || statement instanceof Update || statement instanceof Delete) {
	            return this.executeNonQuery(sql, parameters);
	        } else
				return null;
		}
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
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

	public ConnectType getConnectType() {
		return connectType;
	}

	public void setConnectType(ConnectType connectType) {
		this.connectType = connectType;
	}

}
