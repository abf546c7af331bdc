/*
 * Supplies the pool with clients. makeObject asks ESHelper for a client bound to the given nodes,
 * and destroyObject closes it. validateObject counts a client as alive when a cluster-state
 * request completes without an exception. activateObject and passivateObject do nothing, so a
 * client is handed out in the state it was returned in.
 */
package org.norrenia.common.pools;

import java.util.concurrent.atomic.AtomicInteger;

import org.norrenia.common.ESHelper;
import org.apache.commons.pool.PoolableObjectFactory;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.client.Client;

public class NorreniaClientPoolFactory implements PoolableObjectFactory{
    private static  AtomicInteger counter=new AtomicInteger(0);
    private  String []nodeIPs;
    public NorreniaClientPoolFactory(String []nodeIPs){

        this.nodeIPs=nodeIPs;
    }

    @Override
    public Object makeObject() throws Exception {

        return ESHelper.getClient(nodeIPs);
    }

    @Override
    public void destroyObject(Object o) throws Exception {
        ((Client)o).close();

    }

    @Override
    public boolean validateObject(Object o) {
        try {
            Client client=(Client)o;
            // actionGet blocks until the cluster answers. Any failure here, including the cast of
            // a non-Client object, marks the object invalid.
            ClusterStateResponse clusterStateResponse =  client.admin().cluster().prepareState().execute().actionGet();
            clusterStateResponse.getState();

        }catch (Exception e){

            return  false;
        }
        return true;
    }

    @Override
    public void activateObject(Object o) throws Exception {

    }

    @Override
    public void passivateObject(Object o) throws Exception {

    }
}
