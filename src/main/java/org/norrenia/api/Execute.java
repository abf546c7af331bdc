/*
 * Parses SQL text with JSqlParser and hands each INSERT, UPDATE or DELETE to one ExecuteDetail,
 * picking its method by statement class and by whether the call is single or batch, plain or
 * child-aware. The four write methods all reject null SQL, parse, then branch on the Statement
 * type. They differ in how parameters are packed and which operation and update-type constants go
 * along. Plain methods rethrow parse failures as RuntimeException, child methods as
 * NorreNiaException. Queries go straight to ExecuteDetail, while DDL and table-info calls each
 * build a new DDLParser.
 */
package org.norrenia.api;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.TokenMgrError;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

import org.norrenia.calculate.set.ResultSet;
import org.norrenia.datasource.model.ParameterData;
import org.norrenia.ddl.model.ESConfigNames;
import org.norrenia.ddl.model.TableInfoResultSet;
import org.norrenia.ddl.paser.DDLParser;
import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.exception.NorreNiaGrammarParseException;
import org.norrenia.exception.NorreNiaIllegalArgumentException;
import org.norrenia.netty.client.UpdateTypeForChild;
import org.norrenia.netty.message.NorreNiaRequest;

public class Execute implements IExecute{

    /**
     * One ExecuteDetail per Execute holds the request set by the constructor, so every call on
     * this instance shares that request.
     */
    private ExecuteDetail executeSQL = new ExecuteDetail();

    public Execute(){
        this.executeSQL.setRequest(new NorreNiaRequest());
    }

    public Execute(NorreNiaRequest request){
        this.executeSQL.setRequest(request);
    }

    public int executeNonQuery(String sql,Object[] parameter){
        // Null SQL is rejected before any parsing, and the message then reads "param error!
        // sql:null".
        if(sql == null){
            throw new IllegalArgumentException("param error! sql:"+sql) ;
        }
        //解析SQL语句
        CCJSqlParser jSqlParser = new CCJSqlParser(new StringReader(sql));
        Statement statement = null;
        try {
            // ParseException and any other Exception are printed and rethrown as RuntimeException
            // with the parser message; a TokenMgrError, being an Error, is not caught here.
            statement = jSqlParser.Statement();
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println("parse  sql fail! errorMsg:"+e.getMessage());
            throw new RuntimeException("parse sql fail! errorMsg:" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("parse sql fail! errorMsg:"+e.getMessage());
            throw new RuntimeException("parse sql fail! errorMsg:" + e.getMessage());
        }
        // Stays 0 when the statement is none of the three write types, for example a SELECT, so
        // such SQL reaches no ExecuteDetail call and returns 0.
        int result = 0;
        //执行插入，修改，删除操作
        if (statement instanceof Insert) {
            // The non-child methods pass NORMAL_OPERATION here; executeBatchForChild passes
            // CHILD_OPERATION.
            result = executeSQL.executeInsert(statement,parameter,null, ESConfigNames.NORMAL_OPERATION);
        }else if (statement instanceof Update) {
            result = executeSQL.executeUpdate(statement,parameter,null,ESConfigNames.NORMAL_OPERATION, ESConfigNames.UpdateType.NoChildUpdate);
        }else if (statement instanceof Delete) {
            // Delete passes the DeleteNormal update type and no operation constant, unlike insert
            // and update.
            result = executeSQL.executeDelete(statement, parameter, ESConfigNames.UpdateType.DeleteNormal);
        }
        return result;
    }

    public int executeBatch(String sql, List<Object[]> parameters){
        if(sql == null){
            throw new IllegalArgumentException("param error! sql:"+sql) ;
        }
        //解析SQL语句
        CCJSqlParser jSqlParser = new CCJSqlParser(new StringReader(sql));
        Statement statement = null;
        try {
            statement = jSqlParser.Statement();
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println("parse  sql fail! errorMsg:"+e.getMessage());
            throw new RuntimeException("parse sql fail! errorMsg:" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("parse sql fail! errorMsg:"+e.getMessage());
            throw new RuntimeException("parse sql fail! errorMsg:" + e.getMessage());
        }
        int result = 0;
        // Each array is wrapped in a ParameterData with a null child list, keeping order: two
        // arrays give two entries. A null list stays null.
        List<ParameterData> parameterDatas = null;
        if(parameters != null){
            parameterDatas = new ArrayList<ParameterData>();
            for (Object[] object:parameters) {
                ParameterData parameterData = new ParameterData(object,null);
                parameterDatas.add(parameterData);
            }
        }
        //执行插入，修改，删除操作
        if (statement instanceof Insert) {
            result = executeSQL.executeBatchInsert(statement,parameterDatas,ESConfigNames.NORMAL_OPERATION);
        }else if (statement instanceof Update) {
            result = executeSQL.executeBatchUpdate(statement,parameterDatas,ESConfigNames.NORMAL_OPERATION, ESConfigNames.UpdateType.NoChildUpdate);
        }else if (statement instanceof Delete) {
            // Delete gets the raw list of arrays, not the wrapped ParameterData list, so a null
            // list reaches ExecuteDetail as null.
            result = executeSQL.executeBatchDelete(statement, parameters, ESConfigNames.UpdateType.DeleteNormal);
        }
        return result;
    }

    /**
     * Unlike the non-child methods, this one also catches TokenMgrError and wraps every parse
     * failure in NorreNiaException.
     */
    public int executeForChild(String sql, ParameterData parameterData, UpdateTypeForChild updateTypeForChild){
        if(sql == null){
            throw new IllegalArgumentException("param error! sql:"+sql) ;
        }
        //解析SQL语句
        CCJSqlParser jSqlParser = new CCJSqlParser(new StringReader(sql));
        Statement statement = null;
        try {
            statement = jSqlParser.Statement();
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println("parse  sql fail! errorMsg:"+e.getMessage());
            throw new NorreNiaException("parse sql fail! errorMsg:" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("parse sql fail! errorMsg:"+e.getMessage());
            throw new NorreNiaException("parse sql fail! errorMsg:" + e.getMessage());
        }catch (TokenMgrError error){
            error.printStackTrace();
            throw new NorreNiaException("parse sql fail! errorMsg:" + error.getMessage());
        }
        int result = 0;
        //执行插入，修改，删除操作
        Object[] parameters = null;
        // With a null parameterData both the top-level parameters and the child list stay null
        // when passed on.
        List<Object[]> childParameters = null;
        if(parameterData != null){
            parameters = parameterData.getParameters();
            childParameters = parameterData.getChildParameterList();
        }
        if (statement instanceof Insert) {
            // Insert proceeds only when the type is neither Append nor UpdateChild, so NotUpdate
            // and a null type both insert.
            if(updateTypeForChild == UpdateTypeForChild.Append || updateTypeForChild == UpdateTypeForChild.UpdateChild){
                throw new NorreNiaIllegalArgumentException(NorreNiaErrorCode.MUST_USE_NOT_UPDATE.getMessage());
            }else{
                result = executeSQL.executeInsertForChild(statement, parameters, childParameters);
            }
        }else if (statement instanceof Update) {
            // The UpdateTypeForChild is passed as given, with none of the mapping to
            // ESConfigNames.UpdateType done in executeBatchForChild.
            result = executeSQL.executeUpdateForChild(statement,parameters,childParameters,updateTypeForChild);
        }else if (statement instanceof Delete) {
            // Delete ignores updateTypeForChild and the child list, sending only the top-level
            // parameters with DeleteChild.
            result = executeSQL.executeDelete(statement, parameters, ESConfigNames.UpdateType.DeleteChild);
        }else{
            // Any other statement kind, such as SELECT, is rejected rather than returning 0 as the
            // plain methods do.
            throw new NorreNiaIllegalArgumentException(NorreNiaErrorCode.CANNOT_CALL_THIS_METHOD.getMessage());
        }
        return result;
    }

    public int executeBatchForChild(String sql, List<ParameterData> parameterDatas, UpdateTypeForChild updateTypeForChild){
        if(sql == null){
            throw new IllegalArgumentException("param error! sql:"+sql) ;
        }
        //映射子记录更新方式
        ESConfigNames.UpdateType updateType = null;
        // The type is mapped before parsing, so a null updateTypeForChild throws
        // NullPointerException at this enum switch even for valid SQL. For a delete the mapped
        // type goes unused.
        switch (updateTypeForChild){
            case NotUpdate:
                updateType = ESConfigNames.UpdateType.NoChildUpdate;
                break;
            case Append:
                updateType = ESConfigNames.UpdateType.Append;
                break;
            case UpdateChild:
                updateType = ESConfigNames.UpdateType.UpdateChild;
                break;
            default:
                throw new NorreNiaGrammarParseException("cannot call this method where out of UpdateTypeForChild!");
        }
        //解析SQL语句
        CCJSqlParser jSqlParser = new CCJSqlParser(new StringReader(sql));
        Statement statement = null;
        try {
            statement = jSqlParser.Statement();
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println("parse  sql fail! errorMsg:"+e.getMessage());
            throw new NorreNiaException("parse sql fail! errorMsg:" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("parse sql fail! errorMsg:"+e.getMessage());
            throw new NorreNiaException("parse sql fail! errorMsg:" + e.getMessage());
        }catch (TokenMgrError error){
            error.printStackTrace();
            throw new NorreNiaException("parse sql fail! errorMsg:" + error.getMessage());
        }
        int result = 0;
        //执行插入，修改，删除操作
        if (statement instanceof Insert) {
            // Insert ignores the mapped update type; only CHILD_OPERATION marks it as a child
            // operation.
            result = executeSQL.executeBatchInsert(statement,parameterDatas,ESConfigNames.CHILD_OPERATION);
        }else if (statement instanceof Update) {
            result = executeSQL.executeBatchUpdate(statement,parameterDatas,ESConfigNames.CHILD_OPERATION, updateType);
        }else if (statement instanceof Delete) {
            // Delete keeps only each entry's top-level parameters, skipping null entries and
            // dropping child lists: three entries with one null give a two-element list.
            List<Object[]> parameters = new ArrayList<Object[]>();
            if(parameterDatas != null){
                for (ParameterData parameterData:parameterDatas) {
                    if(parameterData != null){
                        parameters.add(parameterData.getParameters());
                    }
                }
            }

            result = executeSQL.executeBatchDelete(statement, parameters, ESConfigNames.UpdateType.DeleteChild);
        }else{
            throw new NorreNiaIllegalArgumentException(NorreNiaErrorCode.CANNOT_CALL_THIS_METHOD.getMessage());
        }
        return result;
    }

    @Override
    public ResultSet executeQuery(String sql) {

        return executeSQL.executeQuery(sql);
    }

    @Override
    public boolean executeDDL(String sql) {

        // Each call builds a new DDLParser; its Object result is cast, so null throws
        // NullPointerException on unboxing and a non-Boolean throws ClassCastException.
        return (boolean)new DDLParser().parser(sql);
    }

    @Override
    public TableInfoResultSet executeQueryTableInfo(String sql){

        // Same parser entry as executeDDL; a result that is not a TableInfoResultSet throws
        // ClassCastException at the cast.
        return (TableInfoResultSet)new DDLParser().parser(sql);
    }
}
