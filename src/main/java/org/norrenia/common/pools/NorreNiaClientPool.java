/*
 * Keeps one process-wide pool of Elasticsearch clients, made by NorreniaClientPoolFactory and
 * sized from NorreNiaConfig. The no-argument getInstance takes node addresses from the keys of
 * NorreNiaConfig.ipPortMap and hands them to getInstance(String[]). Both getInstance methods lock
 * on the class. Callers borrow with borrowClient and give each client back with returnClient, so
 * the active limit is not used up.
 */
package org.norrenia.common.pools;

import org.norrenia.common.config.NorreNiaConfig;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.elasticsearch.client.Client;

public class NorreNiaClientPool {
    private  String[] nodeIPs;
    private static  NorreNiaClientPool clientPool=null;
    private  ObjectPool objectPool=null;
    private static  NorreniaClientPoolFactory factory=null;
    private NorreNiaClientPool(ObjectPool objectPool){
        this.objectPool=objectPool;

    }
    /**
     * Only the first call builds the pool, with limits from NorreNiaConfig. Later calls return it
     * unchanged and ignore nodeIPs.
     */
    public static synchronized NorreNiaClientPool getInstance(String[] nodeIPs){
        if (null==clientPool){

            NorreniaClientPoolFactory factory=new NorreniaClientPoolFactory(nodeIPs);
            GenericObjectPool.Config config=new GenericObjectPool.Config();
            // maxActive caps how many clients are out at once. When that cap is reached, a borrow
            // waits up to maxWait before it fails.
            config.maxActive= NorreNiaConfig.clientPoolSize;
            config.maxIdle=NorreNiaConfig.clientPoolMaxIdle;
            config.minIdle=NorreNiaConfig.clientPoolMinIdle;
            config.maxWait=NorreNiaConfig.clientPoolMaxWait;
            clientPool=new NorreNiaClientPool(new GenericObjectPool(factory,config));
        }
        return  clientPool;

    }

    public static synchronized NorreNiaClientPool getInstance(){
        if (null==clientPool){

            // The address order follows the map's key iteration order.
            String []nodeIPs=NorreNiaConfig.ipPortMap.keySet().toArray(new String[NorreNiaConfig.ipPortMap.keySet().size()]);
            getInstance(nodeIPs);

        }
        return  clientPool;

    }



    public Client borrowClient(){

        try {
            // A failed borrow, such as a wait timeout or a factory error, prints the trace and
            // returns null instead of throwing.
            return  (Client)objectPool.borrowObject();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void returnClient(Client client){
        try {
            // Any error the pool raises on return is printed and swallowed, so the caller never
            // sees it.
            objectPool.returnObject(client);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

}
