/*
 * Routes each server request to one of four worker pools (ddl, bulk, search, agg) and sends back
 * its response. getInstance lazily builds the singleton and fills the static pool map, so execute
 * calls it before reading the map. execute picks agg for SQL that looks aggregating and otherwise
 * maps the operation to a pool; a worker then runs the matching Execute method through newCallable
 * and writes the response, closing the channel after the write. Thread counts and queue bounds
 * come from NorreNiaConfig.
 */
package org.norrenia.threadpool;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.norrenia.api.Execute;
import org.norrenia.calculate.set.ResultSet;
import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.common.log.NorreNiaLogger;
import org.norrenia.ddl.model.TableInfoResultSet;
import org.norrenia.exception.NorreNiaExceptionsHelper;
import org.norrenia.netty.message.NorreNiaRequest;
import org.norrenia.netty.message.NorreNiaResponse;
import org.norrenia.netty.message.CallImp;
import org.elasticsearch.common.util.concurrent.ConcurrentCollections;
import org.elasticsearch.common.util.concurrent.SizeBlockingQueue;

public class AdThreadPool {

    /**
     * Null until the first getInstance call, which fills it once with all four named pools.
     */
    private static HashMap<String, Executor> executorMap;

    private static AdThreadPool threadPool;

    public static class Names {
        public static final String DDL = "ddl";
        public static final String BULK = "bulk";
        public static final String SEARCH = "search";
        public static final String AGG = "agg";
    }
    /**
     * Synchronized so only the first caller builds the executors; later calls return the same
     * instance.
     */
    public static synchronized AdThreadPool getInstance(){
        if (threadPool == null){
            threadPool = new AdThreadPool();
            executorMap = new HashMap<>();
            executorMap.put(Names.DDL,createExecutor(Names.DDL));
            executorMap.put(Names.BULK,createExecutor(Names.BULK));
            executorMap.put(Names.SEARCH,createExecutor(Names.SEARCH));
            executorMap.put(Names.AGG,createExecutor(Names.AGG));
        }
        return threadPool;
    }


    /**
     * Returns null if getInstance has never run.
     */
    public static HashMap<String, Executor> getExecutorMap(){
        return executorMap;
    }

    private static Executor createExecutor(String poolName){
        Executor executor;
        Integer queueSize = NorreNiaConfig.queueSize;
        // Base thread count is the processor count capped at 32; e.g. 8 cores gives 8 threads for
        // ddl and bulk and 40 for search.
        int useProcessors = Math.min(32, Runtime.getRuntime().availableProcessors());
        if (poolName.equalsIgnoreCase(Names.SEARCH)){
            useProcessors = useProcessors * 5;
        } else if (poolName.equalsIgnoreCase(Names.AGG)){
            // The agg pool takes its own thread count and queue size only when aggQueueSize is not
            // -1; otherwise it keeps the base values.
            if (NorreNiaConfig.aggQueueSize != -1){
                useProcessors = NorreNiaConfig.aggThreadQueueSize;
                queueSize = NorreNiaConfig.aggQueueSize;
            }

        }

        // a negative queue size means an unbounded queue
        BlockingQueue<Runnable> queue;
        if (queueSize < 0) {
            queue = ConcurrentCollections.newBlockingQueue();
        } else {
            // The bounded queue accepts at most queueSize pending tasks.
            queue = new SizeBlockingQueue<>(ConcurrentCollections.<Runnable>newBlockingQueue(), queueSize);
        }

        executor = new AdThreadPoolExecutor(useProcessors, useProcessors, 0L, TimeUnit.MILLISECONDS, queue, new AdThreadFactory("norrenia_" + poolName));
        return executor;
    }

    /**
     * Chooses the pool from the SQL first and the operation second, then queues a task that runs
     * the operation and writes one response on every path.
     */
    public void execute(final NorreNiaRequest request , final ChannelHandlerContext channel){
        String poolName = null;
        // The SQL must be non-null, since isAggPool lowercases it; aggregate-looking SQL goes to
        // agg whatever the operation kind.
        if (isAggPool(request.getSql())){
            poolName = Names.AGG;
        } else {
            poolName = getPoolName(request.getCallImpl());
        }

        AdThreadPool.getInstance();
        HashMap<String, Executor> tmpExecutor = AdThreadPool.getExecutorMap();
        Executor executor = tmpExecutor.get(poolName);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                NorreNiaResponse response = null;
                try {
                    response = newCallable(request).call();

                    // A null result becomes an empty nullResponse; the return still passes through
                    // finally, which sends it.
                    if (response == null){
                        response = new NorreNiaResponse();
                        response.setNullResponse(true);
                        return;
                    }
                    // Only clearRowData is applied; the result set object itself still goes back
                    // to the client.
                    if (response != null &&  response.getResultSet()!=null && !request.getReturnRowData()){
                        response.getResultSet().clearRowData();
                    }
                } catch (Exception e) {
                    // Response is still null if call threw; if clearRowData threw, the exception
                    // is attached to the response already built.
                    if (response == null){
                        response = new NorreNiaResponse();
                        response.setNullResponse(true);
                    }
                    response.setException(NorreNiaExceptionsHelper.convertToNorreNia(e));
                    NorreNiaLogger.error(e);
                } finally {
                    // Runs on every path, including the early return and the catch.
                    sendResponse(response,channel);
                }
            }
        });
    }

    /**
     * Closes the channel once the write completes, whether or not it succeeded, so each connection
     * carries one response.
     */
    private void sendResponse(NorreNiaResponse response,ChannelHandlerContext channel) {
        if (response == null){
            response = new NorreNiaResponse();
            response.setNullResponse(true);
        }
        ChannelFuture future = channel.writeAndFlush(response);
        future.addListener(ChannelFutureListener.CLOSE);

    }

    /**
     * Builds a fresh Execute around the request for every call; each operation maps to one Execute
     * method and the response constructor matching its return type.
     */
    private Callable<NorreNiaResponse> newCallable(final NorreNiaRequest request){

        return new Callable<NorreNiaResponse>() {
            @Override
            public NorreNiaResponse call() throws Exception {
                Execute executeCom = new Execute(request);
                switch (request.getCallImpl()){
                    case executeNonQuery:{
                        int nonQueryAffectCount = executeCom.executeNonQuery(request.getSql(),request.getParameters());
                        return new NorreNiaResponse(nonQueryAffectCount);
                    }
                    case executeBatch:{
                        int batchAffectCount = executeCom.executeBatch(request.getSql(),request.getParameterList());
                        return new NorreNiaResponse(batchAffectCount);
                    }
                    case executeQuery:{
                        ResultSet resultSet = executeCom.executeQuery(request.getSql());
                        return new NorreNiaResponse(resultSet);
                    }
                    case executeQueryTableInfo:{
                        TableInfoResultSet tableInfoResultSet = executeCom.executeQueryTableInfo(request.getSql());
                        return new NorreNiaResponse(tableInfoResultSet);
                    }
                    case executeDDL:{
                        boolean operateResult = executeCom.executeDDL(request.getSql());
                        return new NorreNiaResponse(operateResult);
                    }
                    case executeForChild:{
                        int childAffectCount = executeCom.executeForChild(request.getSql(),request.getParameterData(),request.getUpdateTypeForChild());
                        return new NorreNiaResponse(childAffectCount);
                    }
                    case executeBatchForChild:{
                        int batchAffectCountForChild = executeCom.executeBatchForChild(request.getSql(),request.getParameterDataList(),request.getUpdateTypeForChild());
                        return new NorreNiaResponse(batchAffectCountForChild);
                    }
                    // No current CallImp value reaches this branch, since all seven have cases
                    // above.
                    default:{
                        NorreNiaResponse response = new NorreNiaResponse();
                        response.setNullResponse(true);
                        return response;
                    }
                }
            }
        };
    }

    /**
     * Writes, single-row child updates, table-info queries and DDL go to ddl; both batch kinds go
     * to bulk; plain queries go to search.
     */
    private String getPoolName(CallImp callImpl){
        switch (callImpl){
            case executeNonQuery:{
                return Names.DDL;
            }
            case executeBatch:{
                return Names.BULK;
            }
            case executeQuery:{
                return Names.SEARCH;
            }
            case executeQueryTableInfo:{
                return Names.DDL;
            }
            case executeDDL:{
                return Names.DDL;
            }
            case executeForChild:{
                return Names.DDL;
            }
            case executeBatchForChild:{
                return Names.BULK;
            }
            default: return null;
        }
    }

    // aggregate functions or grouping send the request to the agg pool
    private boolean isAggPool(String sql){
        // Spaces are stripped so "GROUP BY" matches "groupby"; e.g. "select SUM (x) from t"
        // becomes "selectsum(x)fromt", which contains "sum(".
        String lowerSql = sql.toLowerCase().replace(" ","");
        if (lowerSql.contains("count(") || lowerSql.contains("sum(") || lowerSql.contains("avg(") || lowerSql.contains("min(") || lowerSql.contains("max(") || lowerSql.contains("countdistinct(") || lowerSql.contains("range(") || lowerSql.contains("groupby")) {
            return true;
        }
        return false;
    }
}
