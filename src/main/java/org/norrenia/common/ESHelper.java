/*
 * Wraps the Elasticsearch transport client for the rest of the program. getClient builds a
 * TransportClient from static settings that NorreNiaConfig.loadConfig fills, so loadConfig must
 * run first. Each other method takes that Client and runs one blocking request through
 * execute().actionGet(). getESTableInfo turns cluster state into ESTableInfo rows, createMapping
 * creates an index with one type mapping, the search overloads and rangeGroup build and run
 * queries, and checkExist and deleteDocFromId act on single documents. No state is kept between
 * calls.
 */
package org.norrenia.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.ddl.model.ESTableInfo;
import org.norrenia.ddl.util.TableInfoUtil;
import org.norrenia.exception.AnyDillESException;
import org.norrenia.exception.NorreNiaErrorCode;
import org.norrenia.grammar.model.OrderByScript;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.UnmodifiableIterator;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.bucket.range.RangeBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class ESHelper {
	/**
	 * Uses the cluster name set by NorreNiaConfig.loadConfig.
	 */
	public static Client getClient(String[] ipAddresses){
		return getClient(ipAddresses, NorreNiaConfig.clusterName);
	}
	/**
	 * Builds the settings, registers every address and returns the client. Any exception on the
	 * way closes the partly built client and is rethrown as AnyDillESException carrying
	 * CONNECT_ELASTIC_SERVER_ERROR's message plus the cause's message.
	 */
	public static Client getClient(String[] ipAddresses,String clusterName){
		Client client=null;
		TransportClient tClient=null;
		try{
			Settings settings=null;
			// A ping timeout of 0 leaves both ping_timeout and nodes_sampler_interval unset, so
			// the client keeps its own defaults for them. ignore_cluster_name lets it connect to
			// nodes whose cluster name differs from clusterName.
			if(NorreNiaConfig.transportPingTimeout==0){
				 settings=ImmutableSettings.settingsBuilder().put("cluster.name", clusterName)
						.put("client.transport.ignore_cluster_name", true)
						.put("client.transport.sniff", NorreNiaConfig.isSniff)
						.build(); 
			}else{
				 settings=ImmutableSettings.settingsBuilder().put("cluster.name", clusterName)
							.put("client.transport.ignore_cluster_name", true)
							.put("client.transport.sniff", NorreNiaConfig.isSniff)
							.put("client.transport.ping_timeout", NorreNiaConfig.transportPingTimeout)
							.put("client.transport.nodes_sampler_interval", NorreNiaConfig.transportNodesInterval)
							.build();
			}		
			tClient= new TransportClient(settings);		
			for(String ipInfo:ipAddresses){
				// An entry such as "node1:9301" is split on the colon into host and port. A port
				// that does not parse as an int throws NumberFormatException, which ends in the
				// catch below.
				if(ipInfo.contains(":")){
	    				String ip=ipInfo.split(":")[0];
	    				int port=Integer.parseInt(ipInfo.split(":")[1]);
	    				tClient.addTransportAddress(new InetSocketTransportAddress(ip,port));
				}else{
					// no port given: use the one configured for this address
					String ip=ipInfo;
					// If the bare host is not a key of ipPortMap, get returns null and unboxing it
					// throws, which the catch turns into the connect error.
					tClient.addTransportAddress(new InetSocketTransportAddress(ip,NorreNiaConfig.ipPortMap.get(ip)));
				}
	    		} 
			client=tClient;	
		}catch(Exception ex){
			ex.printStackTrace();
			if(tClient!=null){
				tClient.close();
			}
			throw new AnyDillESException(NorreNiaErrorCode.CONNECT_ELASTIC_SERVER_ERROR.getMessage()+"exception info :"+ex.getMessage());
		}
    		return client;
	}
	/**
	 * Reads the full cluster state. Only indices with at least one mapping are added to the
	 * result, and for those the first mapping's "properties" map becomes both the mapping map and
	 * the input to TableInfoUtil.getChildFields.
	 */
	public static List<ESTableInfo> getESTableInfo(Client client) throws IOException{
		ClusterStateResponse response = client.admin().cluster().prepareState().execute().actionGet();   
	    ClusterState cs = response.getState();    
	    List<ESTableInfo> tableInfoList=new ArrayList<ESTableInfo>();
	    UnmodifiableIterator<IndexMetaData> ui =cs.getMetaData().iterator();
	    while(ui.hasNext()){
	    	ESTableInfo tableInfo=new ESTableInfo();
	    	IndexMetaData imd=ui.next();
	    	tableInfo.setDbName(imd.getIndex());
	    	tableInfo.setTypeName(TableInfoUtil.getTypeName(imd.getIndex()));
	    	tableInfo.setStat(imd.getState().name());
	    	tableInfo.setSettings(imd.getSettings());
	    	Object[] mds=imd.getMappings().values().toArray();
	    	if(mds!=null&&mds.length!=0){
	    		// Only mds[0] is read, so further types in the same index are not looked at. The
	    		// cast expects properties to map each field name to its definition map.
	    		LinkedHashMap<String, LinkedHashMap<String, Object>> sourceAsMap=(LinkedHashMap<String, LinkedHashMap<String, Object>>) ((MappingMetaData)mds[0]).sourceAsMap().get("properties");
	    		List<String> childList=TableInfoUtil.getChildFields(sourceAsMap);
	    		tableInfo.setChildList(childList);
	    		tableInfo.setMappingMap(sourceAsMap);
	    		tableInfoList.add(tableInfo);	        	       		        	   		
	    	}
	    }
	    return 	tableInfoList;
	}
	/**
	 * Blocks until the cluster answers and returns whether the index creation was acknowledged.
	 */
	public static boolean createMapping(Client client,String indexName,String tableName,Settings settings,XContentBuilder mapping) throws Exception{
		CreateIndexResponse indexResponse  = client.admin().indices().prepareCreate(indexName).setSettings(settings).addMapping(tableName, mapping).execute().actionGet();
		return indexResponse.isAcknowledged();
	}
	/**
	 * Runs one paged search. Null or empty indexNames give an empty index array, which
	 * Elasticsearch treats as all indices. includeFields, when given, limit the returned _source,
	 * and sorts are added in array order, so sorts[0] is the primary key.
	 */
	public static SearchResponse search(Client client,QueryBuilder queryBuilder,
			XContentBuilder aggBuilder,String[] indexNames, String[] tableName,String[] includeFields,int rowFrom,int pageSize, String[] sorts, boolean[] sortAsc) {
		SearchRequestBuilder  prepareSearch=null;
		if(indexNames!=null&&indexNames.length>0){
			prepareSearch=client.prepareSearch(indexNames).setTypes(tableName);
		}else{
			prepareSearch=client.prepareSearch(new String[0]).setTypes(tableName);
		}
		prepareSearch.setTypes(tableName);
		// A pageSize of Integer.MAX_VALUE is lowered to MAX_VALUE - 1 before use as the size; any
		// other value, including 0, passes through.
		if(pageSize==Integer.MAX_VALUE)
		{pageSize=Integer.MAX_VALUE-1;}
		if(rowFrom==0){
			prepareSearch.setFrom(0).setSize(pageSize); 
		}else{
			prepareSearch.setFrom(rowFrom).setSize(pageSize);
		}
		if(includeFields!=null&&includeFields.length>0){
			prepareSearch.setFetchSource(includeFields, null);
		}
		if(queryBuilder!=null){
			prepareSearch.setQuery(queryBuilder);   
		}
		if(aggBuilder!=null){
			prepareSearch.setAggregations(aggBuilder);
		}
	    if(sorts!=null&&sorts.length>0){
			// sortAsc[i] pairs with sorts[i], so a non-empty sortAsc must be at least as long as
			// sorts or the loop throws ArrayIndexOutOfBoundsException. With sorts {"age","name"}
			// and sortAsc {false,true}, hits sort by age descending, then by name ascending.
			if(sortAsc!=null&&sortAsc.length!=0){
				
				for (int i=0;i<sorts.length;i++) {  
					boolean isSortAsc = sortAsc[i];
			        prepareSearch.addSort(SortBuilders.fieldSort(sorts[i]) .order( isSortAsc ? SortOrder.ASC : SortOrder.DESC )); 
			    } 
			}else {
				for (int i=0;i<sorts.length;i++) {  
					prepareSearch.addSort(SortBuilders.fieldSort(sorts[i])
				        .order(SortOrder.ASC));  
			    }
			}
	    }  
		return prepareSearch.setExplain(false).execute().actionGet();
	}
	/**
	 * Builds the request the same way as the overload above, but ordering comes from OrderByScript
	 * items applied in list order.
	 */
	public static SearchResponse search(Client client,QueryBuilder queryBuilder,
			XContentBuilder aggBuilder,String[] indexNames, String[] tableName,String[] includeFields,int rowFrom,int pageSize, List<OrderByScript> ordScriptList) {
		SearchRequestBuilder  prepareSearch=null;
		if(indexNames!=null&&indexNames.length>0){
			prepareSearch=client.prepareSearch(indexNames).setTypes(tableName);
		}else{
			prepareSearch=client.prepareSearch(new String[0]).setTypes(tableName);
		}
		prepareSearch.setTypes(tableName);
		if(pageSize==Integer.MAX_VALUE)
		{pageSize=Integer.MAX_VALUE-1;}
		if(rowFrom==0){
			prepareSearch.setFrom(0).setSize(pageSize); 
		}else{
			prepareSearch.setFrom(rowFrom).setSize(pageSize);
		}
		if(includeFields!=null&&includeFields.length>0){
			prepareSearch.setFetchSource(includeFields, null);
		}
		if(queryBuilder!=null){
			prepareSearch.setQuery(queryBuilder);   
		}
		if(aggBuilder!=null){
			prepareSearch.setAggregations(aggBuilder);
		}
	    if(ordScriptList!=null&&ordScriptList.size()>0){
			for(OrderByScript orderItem:ordScriptList){
        		
        			SortOrder sortOrder = orderItem.isDesc() ? SortOrder.DESC : SortOrder.ASC;
        			// A script item sorts on the script's value, compared as a number or a string
        			// according to isNumber. A plain item uses getScript() as the field name.
        			if(orderItem.isScript()){
        				String sortType = orderItem.isNumber()? "number" : "string";
        				prepareSearch.addSort(SortBuilders.scriptSort(orderItem.getScript(), sortType)  
        				        .order(sortOrder)); 
        			}else{
        			prepareSearch.addSort(SortBuilders.fieldSort(orderItem.getScript())
        			    .order(sortOrder));
        			}
        		
        	}
			
	    }  
		return prepareSearch.setExplain(false).execute().actionGet();
	}
	/**
	 * Returns no hits (size 0) and one range aggregation named "result" over field. Each group is
	 * "from-to"; only the first may be "*-to" and only the last "from-*" for open ends. Groups
	 * {"*-10","10-20","20-*"} give the ranges below 10, 10 up to 20, and 20 upwards, with each
	 * from inclusive and each to exclusive. Exceptions are printed and rethrown.
	 */
	public static SearchResponse rangeGroup(Client client,QueryBuilder queryBuilder,
			String[] indexNames, String tableName,String field,String[] groups) throws Exception{
		try{
			SearchRequestBuilder    prepareSearch = client.prepareSearch(indexNames) .setTypes(tableName).setSize(0);
			 RangeBuilder rangeBuilder=  new RangeBuilder("result");
			 for(int i=0;i<groups.length;i++){
				 String[] temps=groups[i].split("-");
				 if(i==0){ //开头 to
					 // For "*-10", split gives {"*","10"} and only temps[1] is parsed, as the
					 // upper bound.
					 if(groups[i].contains("*")){
						 rangeBuilder.addUnboundedTo(Double.parseDouble(temps[1]));
					 }else
			    	  rangeBuilder.addRange(Double.parseDouble(temps[0]),Double.parseDouble(temps[1]));
			     }else if(i==groups.length-1){ //结尾 from
			    	// For "20-*", only temps[0] is parsed, as the lower bound.
			    	if(groups[i].endsWith("*")){
			    		rangeBuilder.addUnboundedFrom(Double.parseDouble(temps[0]));
			    	}else  	
			    	rangeBuilder.addRange(Double.parseDouble(temps[0]),Double.parseDouble(temps[1]));;
			     }else{
				  rangeBuilder.addRange(Double.parseDouble(temps[0]),Double.parseDouble(temps[1]));;}
			 }
			if(queryBuilder!=null){
				prepareSearch.setQuery(queryBuilder);   
			}
			prepareSearch.addAggregation(rangeBuilder.field(field)); 
			
			return prepareSearch.execute().actionGet();
		}catch(Exception ex){
			ex.printStackTrace();	
			throw ex;
		}
	}
	
	/**
	 * Blocking get of docId from index database under type table.
	 */
	public static boolean checkExist(Client client,String database,String table,String docId){
		GetResponse response = client.prepareGet(database,table, docId)
        .execute().actionGet();	
		return response.isExists();
	}
	/**
	 * Prints the response's found flag and returns true whether or not a document was deleted. A
	 * failure reaches the caller only as an exception from actionGet.
	 */
	public static boolean deleteDocFromId(Client client,String database,String table,String docId){
		DeleteResponse response = client.prepareDelete(database,table, docId).execute().actionGet();
		System.out.println(response.isFound());
		return true;
	}
}
