/*
 * port() starts everything lazily on its first call and keeps the port, so every test class shares
 * one server whichever class runs first. client() opens a new connection to it on each call.
 * document() and count() read Elasticsearch directly, past the server, so tests can check what a
 * write stored.
 */
package org.norrenia;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.norrenia.common.ESHelper;

import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.common.log.NorreNiaLogger;
import org.norrenia.common.util.JarTool;
import org.norrenia.date.DateSearcher;
import org.norrenia.ddl.util.TableUtil;
import org.norrenia.netty.client.PreparedStatement;
import org.norrenia.netty.server.NorreNiaServer;
import org.norrenia.stubs.EsNode;
import org.norrenia.stubs.Java17Shim;
import org.norrenia.threadpool.AdThreadPool;

/**
 * One Elasticsearch node and one NorreNia server for the whole test run, on free ports with their
 * own cluster name. The server starts as Bootstrap starts it, after the program's config is loaded
 * and pointed at those ports.
 */
public class TestServer {

    /**
     * Zero means not started. It is set only after a connection to the server succeeds.
     */
    private static int port;

    /**
     * Synchronized so that two callers arriving at once do not start two servers.
     */
    public static synchronized int port() throws Exception {
        if (port == 0) {
            start();
        }
        return port;
    }

    public static PreparedStatement client() throws Exception {
        PreparedStatement statement = new PreparedStatement("127.0.0.1", port());
        // Every client the tests receive has refresh switched on.
        statement.setRefresh(true);
        return statement;
    }

    /**
     * The config is loaded first, then its addresses, ports and cluster name are overwritten, so
     * the node and the server use only this run's ports. The cluster name carries the
     * Elasticsearch port, so separate runs do not join one cluster.
     */
    private static void start() throws Exception {
        Java17Shim.install();
        NorreNiaLogger.logInitial();
        NorreNiaConfig.loadConfig();
        int esPort = freePort();
        NorreNiaConfig.clusterName = "norrenia-test-" + esPort;
        NorreNiaConfig.ipPortMap = new HashMap<String, Integer>();
        NorreNiaConfig.ipPortMap.put("127.0.0.1", esPort);
        NorreNiaConfig.ipList = new String[]{"127.0.0.1:" + esPort};
        NorreNiaConfig.ip = "127.0.0.1";
        NorreNiaConfig.port = freePort();
        // Each run keeps its node data in its own folder under the jar directory, named by the
        // port.
        EsNode.start(NorreNiaConfig.clusterName, esPort, new File(JarTool.getJarDir(), "test-es-" + esPort).getPath());
        // The date index, the table definitions and the thread pool are set up before the server
        // thread starts.
        DateSearcher.getInstance();
        TableUtil.reload();
        AdThreadPool.getInstance();
        Thread server = new Thread(() -> {
            try {
                new NorreNiaServer().run();
            } catch (Exception e) {
                NorreNiaLogger.error(e);
            }
        });
        // A daemon thread, so the JVM can exit when the tests end without stopping the server.
        server.setDaemon(true);
        server.start();
        // Up to 100 connection attempts, 100 ms apart, or about ten seconds. On timeout port stays
        // 0, so a later port() call runs start again.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", NorreNiaConfig.port)) {
                port = NorreNiaConfig.port;
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not start on " + NorreNiaConfig.port);
    }

    /** The stored source of one document, or null. */
    public static Map<String, Object> document(String index, String type, String id) {
        Client client = ESHelper.getClient(NorreNiaConfig.ipList);
        try {
            return client.prepareGet(index, type, id).get().getSource();
        } finally {
            client.close();
        }
    }

    public static long count(String index) {
        Client client = ESHelper.getClient(NorreNiaConfig.ipList);
        try {
            // Refreshes first, so the count includes documents written just before.
            client.admin().indices().prepareRefresh(index).get();
            return client.prepareCount(index).get().getCount();
        } finally {
            client.close();
        }
    }

    /**
     * Binding port 0 lets the system pick a free port, which is released again for the caller to
     * use.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
