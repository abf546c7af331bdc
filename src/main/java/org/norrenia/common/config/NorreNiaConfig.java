/*
 * Reads norrenia.properties once into public static fields that other code, such as
 * ESHelper.getClient, reads directly, so nothing is set until loadConfig runs. Optional keys fall
 * back to defaults. The bulk, timeout, year, pool and thread keys go straight through
 * Integer.parseInt, so a missing or non-numeric value makes loading fail with
 * NumberFormatException. The es.connect.url list is parsed last into ipList and ipPortMap.
 */
package org.norrenia.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.norrenia.common.log.NorreNiaLogger;
import org.norrenia.common.util.JarTool;
import org.elasticsearch.common.network.NetworkUtils;
import org.norrenia.datasource.util.StringUtil;

public class NorreNiaConfig {
	private static final String TRANSPORT_SNIFF = "client.transport.sniff";
	private static final String PORT = "norrenia.server.port";
	private static final String BULK_SIZE = "bulk.size";
	private static final String TRANSPORT_TIME_OUT="client.transport.ping_timeout";
	private static final String THREAD_POOL_AGG_THREAD_SIZE="thread.pool.agg.thread.size";
	private static final String THREAD_POOL_QUEUE_SIZE="thread.pool.queue.size";
	private static final String THREAD_POOL_AGG_QUEUE_SIZE="thread.pool.agg.queue.size";
	private static final String ES_CONNECT_LIST="es.connect.url";

	private static final String ES_CLUSTER_NAME="es.cluster.name";
	private static final String DATE_DIM_FROMYEAR="date.dimension.fromyear";
	private static final String DATE_DIM_TOYEAR="date.dimension.toyear";
	private static final String NORRENIA_SERVER_IP="norrenia.server.ip";
	private static final String SQL_CACHE_COUNT="sql.cache.count";
	private static final String TRANSPORT_NODES_INTERVAL="client.transport.nodes_sampler_interval";
	private static final String CLIENT_POOL_SIZE="client.pool.size";
	private static final String CLIENT_POOL_MAXIDLE="client.pool.maxIdle";
	private static final String CLIENT_POOL_MINIDLE="client.pool.minIdle";
	private static final String CLIENT_POOL_MAXWAIT="client.pool.maxWait";
	
	public static String clusterName;
	public static Boolean isSniff;
	public static int numberOfShards ;
	public static int numberOfReplicas ;
	/**
	 * Maps each host from es.connect.url to its port; an entry without a port maps to 9200.
	 */
	public static Map<String,Integer> ipPortMap=null;
	/**
	 * Holds the raw es.connect.url entries in file order, each either "host" or "host:port".
	 */
	public static String[] ipList=null;
	public static String ip;
	public static int port;
	public static int bulkSize;
	/**
	 * Boxed, so it stays null rather than 0 until loadConfig sets it.
	 */
	public static Integer transportPingTimeout;
	public static int queueSize ;
	public static int fromYear;
	public static int toYear;
	public static int sqlCacheCount;
	public static int transportNodesInterval;
	public static int aggThreadQueueSize;
	public static int aggQueueSize;
	public static int clientPoolSize ;
	public static int clientPoolMaxIdle ;
	public static int clientPoolMinIdle;
	public static int clientPoolMaxWait;
	public static void loadConfig() throws Exception{

		// The file sits in a config folder beside the directory JarTool.getJarDir returns. For
		// example, /opt/norrenia/lib gives /opt/norrenia/config/norrenia.properties.
		String path=new File(JarTool.getJarDir()).getParent()+File.separator+"config"+File.separator+"norrenia.properties";
		NorreNiaLogger.info("server config path："+path);
		// A missing file throws FileNotFoundException before any field is set. The finally block
		// closes the stream even when load fails.
		InputStream inputStream=new FileInputStream(path);
		Properties properties=new Properties();
		try{
			properties.load(inputStream);
		}finally{
			inputStream.close();
		}

		// parseBoolean returns true only for "true" in any case, so a missing or other value turns
		// sniffing off.
		isSniff=Boolean.parseBoolean(properties.getProperty(TRANSPORT_SNIFF));
		clusterName=properties.getProperty(ES_CLUSTER_NAME);
		if(StringUtils.IsNullOrEmpty(clusterName))
		{
			clusterName="norrenia";
		}
		NorreNiaLogger.info("es.cluster.name="+clusterName);
		String portStr=properties.getProperty(PORT);
		if(StringUtils.IsNullOrEmpty(portStr)){
			port=9800;
		}else
		{
			port=Integer.parseInt(portStr);
		}
		NorreNiaLogger.info("norrenia.server.port="+port);
		ip=properties.getProperty(NORRENIA_SERVER_IP);
		if(StringUtils.IsNullOrEmpty(ip))
		{
			// Without a configured address, the local host's address is used, and it also seeds
			// the default es.connect.url below.
			ip=NetworkUtils.getLocalAddress().getHostAddress();
		}
		
		NorreNiaLogger.info("norrenia.server.ip="+ip);
		bulkSize=Integer.parseInt(properties.getProperty(BULK_SIZE));
		transportPingTimeout=Integer.parseInt(properties.getProperty(TRANSPORT_TIME_OUT));
		transportNodesInterval=Integer.parseInt(properties.getProperty(TRANSPORT_NODES_INTERVAL));
		fromYear=Integer.parseInt(properties.getProperty(DATE_DIM_FROMYEAR));
		toYear=Integer.parseInt(properties.getProperty(DATE_DIM_TOYEAR));
		// 默认配置 3000
		String tempQueueSize=properties.getProperty(THREAD_POOL_QUEUE_SIZE);
		if(StringUtils.IsNullOrEmpty(tempQueueSize)){
			queueSize=3000;
		}else{
			queueSize=Integer.parseInt(tempQueueSize);
		}
		clientPoolSize=Integer.parseInt(properties.getProperty(CLIENT_POOL_SIZE));
		clientPoolMaxIdle=Integer.parseInt(properties.getProperty(CLIENT_POOL_MAXIDLE));
		clientPoolMinIdle=Integer.parseInt(properties.getProperty(CLIENT_POOL_MINIDLE));
		clientPoolMaxWait=Integer.parseInt(properties.getProperty(CLIENT_POOL_MAXWAIT));
		aggThreadQueueSize=Integer.parseInt(properties.getProperty(THREAD_POOL_AGG_THREAD_SIZE));
		aggQueueSize=Integer.parseInt(properties.getProperty(THREAD_POOL_AGG_QUEUE_SIZE));
		// 默认10000
		String	tempSqlCacheCount=properties.getProperty(SQL_CACHE_COUNT);
		if(StringUtils.IsNullOrEmpty(tempSqlCacheCount)){
			sqlCacheCount=10000;
		}else
		{
			sqlCacheCount=Integer.parseInt(tempSqlCacheCount);
		}
	
		String url = properties.getProperty(ES_CONNECT_LIST);
		if(StringUtils.IsNullOrEmpty(url)) {
			// With no list, the server's own ip on port 9300 becomes the only entry.
			url=ip+":9300";
		}
		NorreNiaLogger.info("es.connect.url="+url);
		ipPortMap=new HashMap<String, Integer>();
		// Entries are split on ';' and each on ':'. For "h1:9301;h2", ipList is {"h1:9301","h2"}
		// and ipPortMap is {h1=9301, h2=9200}, provided each host passes StringUtil.isIpString; a
		// failing host throws RuntimeException. A repeated host keeps its last port.
		String[] ipPorts= url.split(";");
		ipList=ipPorts;
		for (String ipPort : ipPorts) {
			String[] item=ipPort.split(":");
			if(item.length==2)
			{
				if(!StringUtil.isIpString(item[0]))
				{
					throw new RuntimeException("parse ip address error. ip:"+item[0]);
				}
				ipPortMap.put(item[0],Integer.parseInt(item[1]));
			}
			if(item.length==1)
			{
				if(!StringUtil.isIpString(item[0]))
				{
					throw new RuntimeException("parse ip address error. ip:"+item[0]);
				}
				ipPortMap.put(item[0],9200);
			}

		}

	}

}
