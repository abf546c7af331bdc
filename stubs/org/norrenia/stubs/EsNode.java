/*
 * Stand-in, not part of NorreNia: starts the Elasticsearch 1.3.9 host that NorreNia talks to, a
 * real node from the org.elasticsearch:elasticsearch jar, bound to 127.0.0.1 with its data under
 * target/.
 */
package org.norrenia.stubs;

import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

public class EsNode {

    public static Node start(String clusterName, int transportPort, String dataDir) {
        Java17Shim.install();
        Node node = NodeBuilder.nodeBuilder()
                .clusterName(clusterName)
                .settings(ImmutableSettings.settingsBuilder()
                        .put("network.host", "127.0.0.1")
                        .put("transport.tcp.port", transportPort)
                        .put("http.enabled", false)
                        .put("discovery.zen.ping.multicast.enabled", false)
                        .put("script.disable_dynamic", false)
                        .put("path.data", dataDir)
                        .put("path.logs", dataDir + "/logs"))
                .node();
        node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();
        return node;
    }
}
