/*
 * Stand-in launcher, not part of NorreNia: installs the Java 17 shim, starts the Elasticsearch
 * node that config/norrenia.properties names (es.cluster.name, es.connect.url), then runs
 * org.norrenia.bootstrap.Bootstrap as the program would, and closes the node when Bootstrap ends.
 */
package org.norrenia.stubs;

import java.io.File;
import java.util.Map;

import org.elasticsearch.node.Node;
import org.norrenia.bootstrap.Bootstrap;
import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.common.log.NorreNiaLogger;
import org.norrenia.common.util.JarTool;

public class Start {

    public static void main(String[] args) throws Exception {
        Java17Shim.install();
        NorreNiaLogger.logInitial();
        NorreNiaConfig.loadConfig();
        Map.Entry<String, Integer> host = NorreNiaConfig.ipPortMap.entrySet().iterator().next();
        String dataDir = new File(JarTool.getJarDir(), "es-data").getPath();
        Node node = EsNode.start(NorreNiaConfig.clusterName, host.getValue(), dataDir);
        Bootstrap.main(args);
        // The node's own threads would keep the process up: close it once Bootstrap has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("NorreNia[keepAlive")) {
                thread.join();
            }
        }
        node.close();
    }
}
