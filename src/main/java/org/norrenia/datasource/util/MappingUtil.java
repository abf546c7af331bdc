/*
 * Builds Elasticsearch index mappings and settings from a TableDimension, then uses a Client to
 * check, create, reconfigure, open and close indices that serve as databases. Partitions are
 * separate indices named tableName_value. generateMapping turns the field list into a JSON type
 * mapping, and createDatabase joins that mapping with shard, replica and refresh settings.
 * createDatabases and createDB call createDatabase only after checkDatabaseExist reports the index
 * missing. Several paths call TableUtil.reload so the shared table registry sees new indices
 * before later lookups read it.
 */
package org.norrenia.datasource.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.norrenia.datasource.build.ESField;
import org.norrenia.datasource.build.TableDimension;
import org.norrenia.ddl.util.TableInfoUtil;
import org.norrenia.ddl.util.TableUtil;
import org.norrenia.exception.NorreNiaException;
import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.indices.close.CloseIndexResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.admin.indices.open.OpenIndexResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.indices.IndexAlreadyExistsException;
import org.elasticsearch.indices.IndexMissingException;

public class MappingUtil {
	/**
	 * Only createDatabase writes to this logger; the other methods print to standard output or
	 * throw.
	 */
	private static final Logger logger = Logger.getLogger("MappingProcess");
	
	/**
	 * Produces {tableName:{properties:{...}}}. A field named in the child list is skipped in the
	 * first pass and written under child_fields.properties in the second, so each field appears
	 * once. IOException is wrapped in a RuntimeException, while exceptions from
	 * createXContentBuilder pass through unchanged.
	 */
	private static XContentBuilder generateMapping(String tableName,List<ESField> fieldList, TableDimension tableDimension) throws Exception{
		try{
			XContentBuilder xcontentBuilder = null;
			List<String> childFieldList = tableDimension.getChildFieldList();
			xcontentBuilder = XContentFactory.jsonBuilder()
					.startObject().startObject(tableName).startObject("properties");
			for(ESField field:fieldList){
				String name = field.getName();
				// A null child list means every field goes at the top level.
				if(childFieldList != null && childFieldList.contains(name)){
					continue;
				}
				createXContentBuilder(field, xcontentBuilder);
			}
			
			// The nested object is only written for a non-empty child list, so an empty list gives
			// the same mapping as null.
			if(childFieldList!=null&&childFieldList.size()>0){
				XContentBuilder xContentBuilderChild = xcontentBuilder.startObject("child_fields");
				xContentBuilderChild.field("type", "nested");
				
				XContentBuilder xContentBuilderChildChild =xContentBuilderChild.startObject("properties");
				for(ESField field:fieldList){
					String name = field.getName();
					// The second pass drops names that StringUtil.check rejects before testing
					// membership in the child list.
					if(!StringUtil.check(name)){
						continue;
					}
					if(childFieldList.contains(name)){
						createXContentBuilder(field, xContentBuilderChildChild);
					}
				}
				 // The builder is one stream, so the closes must mirror the opens: first
				 // properties, then child_fields, before the outer three are closed below.
				 xContentBuilderChildChild.endObject();
				xContentBuilderChild.endObject();
			}
			 
			xcontentBuilder.endObject().endObject().endObject();
			
			return xcontentBuilder;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException("genrateMapping error. errorMsg:"+e.getMessage());
		}
	}
	
	/**
	 * Asks for at most one hit. Any search that returns gives true, even on an empty index, so the
	 * answer reflects whether the index exists rather than whether it holds data. A missing index
	 * gives false, and a client with no reachable node throws.
	 */
	public static boolean checkDatabaseExist(Client client, String dbName, String tableName){
		SearchResponse response =null;
		try{
			response = client.prepareSearch(dbName).setTypes(tableName).setFrom(0).setSize(1).execute().actionGet();
		}
		catch (IndexMissingException e){
			return false;
		}
		catch (NoNodeAvailableException e){
			throw new RuntimeException("client 连接信息错误，请检查参数！");
		}
		return response.getHits().totalHits()>=0?true:false;
	}
	
	/**
	 * Writes one field entry into the given builder. It throws only when both name and type are
	 * null; a field whose name fails StringUtil.check is skipped silently. For example, name
	 * "title", type "string", index "analyzed", analyzer "standard" and no store gives
	 * {"title":{"type":"string","index":"analyzed","store":"yes","analyzer":"standard"}}.
	 */
	public static void createXContentBuilder(ESField field, XContentBuilder xContentBuilder) throws Exception{
		String name = field.getName();
		String type = field.getType();
		String index =field.getIndex();
		String store = field.getStore();
		String analyzer = field.getAnalyzer();
		String format = field.getFormat();
		String nullValue = field.getNullValue();

		if(name==null&&type==null)
		{
			throw new Exception("genrateMapping() | name or type is null!");
		}
		
		XContentBuilder xcb = null;
		if(StringUtil.check(name)){
			xcb = xContentBuilder.startObject(name);
			if(StringUtil.check(type)){
				xcb.field("type", type);
			}
			// An index value that StringUtil.isNull treats as absent defaults to not_analyzed. The
			// value "yes" is left out of the mapping, and any other usable value is copied as is.
			if(StringUtil.isNull(index)){
				xcb.field("index","not_analyzed");
			}else if(StringUtil.check(index)&& index.compareTo("yes")!=0){
				xcb.field("index",index);
			}

			// When no usable store value is given, store is forced to "yes".
			if(StringUtil.check(store)){
				xcb.field("store", store); 
			}else{
				xcb.field("store", "yes"); 
			}
			
			// An analyzer is written only when index is exactly "analyzed"; otherwise it is
			// ignored.
			if(StringUtil.isNotNull(index) && index.compareTo("analyzed")==0 && StringUtil.check(analyzer)){
				xcb.field("analyzer", analyzer);
			}
			if(StringUtil.check(format) ){
				xcb.field("format", format);
			}
			if(StringUtil.check(nullValue) ){
				xcb.field("null_value", nullValue);
			} 
			xcb.endObject();
		}
	}
	
	/**
	 * Rebuilds the whole mapping from tableDimension and puts it on the existing index dbName. The
	 * result is the cluster's acknowledgement flag.
	 */
	public static boolean changeMapping(Client client, String dbName,
			String tableName, TableDimension tableDimension) throws Exception {
		boolean ret = false;
		if (client == null) {
			throw new RuntimeException("createDatabase params is null! client:"
					+ client);
		}
		XContentBuilder mapping = null;
		mapping = MappingUtil.generateMapping(tableName,
				tableDimension.convertToFields(), tableDimension);
		PutMappingResponse response = client.admin().indices()
				.preparePutMapping(dbName).setType(tableName).setSource(mapping)
				.execute().actionGet();

		ret = response.isAcknowledged();
		if (ret) {
			System.out.println("库：" + dbName + "表：" + tableName + "更新成功！");
		} else {
			System.out.println("库：" + dbName + "表：" + tableName + "更新失败！");
		}
		return ret;
	}
	
	/**
	 * The index settings carry uniqueKey and partition as custom keys next to the shard and
	 * replica counts. A refresh interval of 5 becomes "5s", and any negative value becomes -1.
	 */
	public static boolean createDatabase(Client client, String dbName, String tableName, TableDimension tableDimension) throws Exception{
		if(client==null){
			throw new RuntimeException("createDatabase params is null! client:"+client);
		}
		Settings settings = null;
		XContentBuilder mapping = null;
		String databaseName = dbName;
		settings=ImmutableSettings.settingsBuilder()
				.put("number_of_shards",tableDimension.getShardNumber())
				.put("number_of_replicas",tableDimension.getReplicationNumber())
				.put("uniqueKey", tableDimension.getUniqueKey())
				.put("partition", tableDimension.getPartition())
				.put("refresh_interval",( tableDimension.getRefresh_interval()>=0)?tableDimension.getRefresh_interval()+"s":-1)
				.build();

		// The mapping is built outside the try below, so its exceptions reach the caller without
		// the createDatabase error wrapper.
		mapping = generateMapping(tableName,tableDimension.convertToFields(),tableDimension);
		
		try{
			CreateIndexResponse indexResponse = client.admin().indices().prepareCreate(databaseName)
				.setSettings(settings).addMapping(tableName,mapping)
				.execute().actionGet();
			if(!indexResponse.isAcknowledged()){
				logger.error("库："+databaseName+"  表："+tableName +"  创建失败！");
				return false;
			}
		}
		catch(IndexAlreadyExistsException e ){
		}catch (Exception e) {
			throw new RuntimeException("createDatabase error. errorMsg:"+e.getMessage());
		}
		
		// Returns only after the cluster reports green health for the index.
		return isCreated(client, dbName);
	}
	
	/**
	 * The option name is matched case-insensitively. A negative refresh_interval becomes -1 and a
	 * negative replication count becomes 0. Any other option throws NorreNiaException, and a
	 * non-numeric value throws NumberFormatException from parseInt.
	 */
	public static boolean updateSetting(Client client,String typeName,String optionValue,String option, boolean allPartition){
		Settings settings = null;
		if(option.toLowerCase().equals("refresh_interval")){
			settings=ImmutableSettings.settingsBuilder()
			.put("refresh_interval",( Integer.parseInt(optionValue)>=0)?optionValue+"s":-1)
			.build();
		}
		else if(option.toLowerCase().equals("replication")){
			settings=ImmutableSettings.settingsBuilder()
			.put("number_of_replicas",( Integer.parseInt(optionValue)>=0)?optionValue:0)
			.build();
		}
		if(settings == null){
			throw new NorreNiaException("alter setting error,setting is null");
		}
		
		UpdateSettingsResponse ur = null;
		// For a table without partitions, typeName is used directly as the index name.
		if(!allPartition){//非分区表
			ur = client.admin().indices().prepareUpdateSettings()
	               .setIndices(typeName)
	               .setSettings(settings)
	               .execute().actionGet();
		}else{
			List<String> indices = new ArrayList<String>();
			List<TableDimension> tableDimensionList = TableInfoUtil.getAllPartition(client, typeName);
			for(TableDimension tableDimension:tableDimensionList){
				// Only registry entries whose dbName contains "_" are targeted, which matches the
				// tableName_value naming of partition indices.
				if(tableDimension.getDbName().contains("_")){
					indices.add(tableDimension.getDbName());
				}
			}
			// No index given would mean every index in the cluster.
			if(indices.isEmpty()){
				return true;
			}
		    ur = client.admin().indices().prepareUpdateSettings()
		               .setIndices(indices.toArray(new String[indices.size()]))
		               .setSettings(settings)
		               .execute().actionGet();
		}
		if(ur.isAcknowledged()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * flag 1 closes the indices and flag 2 opens them; any other flag, or a null tableDimension,
	 * does nothing and returns true.
	 */
	public static boolean lineTable(Client client,String[] indices,TableDimension tableDimension,int flag){
		if(tableDimension ==null){
			return true;
		}
		List<String> indiceList = new ArrayList<String>();
		
		// The registry is reloaded first so the partition lookup below sees current indices.
		TableUtil.reload();//更新
		for(String indice:indices){
			// For a partitioned base table (dbName equals typeName), the passed index names are
			// ignored. Every registered table whose typeName is this base is collected instead,
			// and the base name itself is then removed.
			if(tableDimension.getDbName().equals(tableDimension.getTypeName()) && tableDimension.hasPartition()){
				for (Map.Entry<String, TableDimension> entry : TableUtil.getTableDimensionMap().entrySet()) {   
					String tableName = entry.getKey();
		            TableDimension tableDimensionTemp = entry.getValue();  
		            if(!tableDimension.getDbName().equals(tableDimensionTemp.getTypeName())){
		            	continue;
		            }
		            indiceList.add(tableName);
		        } 
				indiceList.remove(tableDimension.getDbName());
			}else{
				indiceList.add(indice);
			}
			
		}
		// No index given would mean every index in the cluster.
		if(indiceList.isEmpty()){
			return true;
		}
		if(flag ==1 || flag==2){
			if(flag ==1){//关闭索引
				CloseIndexResponse cr = client.admin().indices().prepareClose().setIndices(indiceList.toArray(new String[indiceList.size()])).execute().actionGet();
				if(cr.isAcknowledged()){
					return true;
				}else{
					return false;
				}
			}else if(flag ==2){// 打开索引
				OpenIndexResponse or = client.admin().indices().prepareOpen()
		               .setIndices(indiceList.toArray(new String[indiceList.size()]))
		               .execute().actionGet();
				if(or.isAcknowledged()){
					return true;
				}else{
					return false;
				}
			}	
		}
		
		return true;
	}
	
	
	/**
	 * The caller's dbNames list is changed: the partition's default value is appended when the
	 * table defines one. Each value v becomes index tableName_v, so "orders" with "east" gives
	 * "orders_east". Indices that already exist are skipped.
	 */
	public static boolean createDatabases(Client client, List<String> dbNames, String tableName, TableDimension tableDimension, 
			List<String> failedList) throws Exception{
		
		//如果定义了默认分区，add default 分区
		if(tableDimension.hasPartition()&& tableDimension.hasDefaultValue(tableDimension.getPartition())){
			dbNames.add(tableDimension.getDefaultValue(tableDimension.getPartition()));
		}
		
		// When null is passed, failures go to a local list the caller never sees, and only the
		// return value reports them.
		if(failedList == null){
			failedList = new ArrayList<String>();
		}
		for(String dbName:dbNames){
			String partitionName =tableName+"_"+dbName;
			if(!checkDatabaseExist(client, partitionName, tableName)){
				if(createDatabase(client,partitionName,tableName, tableDimension)==false){
					failedList.add(partitionName);
				}else{
					// The registry is reloaded after each successful creation so later partitions
					// see it.
					TableUtil.reload();
				}
			}
		}
		
		// Entries already in a caller-supplied failedList also make the result false.
		if(failedList==null|| failedList.size()== 0){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * A null client gives false. Otherwise this blocks until the index's health is green and then
	 * returns true.
	 */
	public static boolean isCreated(Client client,String dbName){
		if(client==null){
			return false;
		}
		client.admin().cluster().prepareHealth(dbName)
		.setWaitForGreenStatus()
		.execute().actionGet();
		return true;
	}

	public static void createDB(Client client, String partitionDBName, String tableName, TableDimension tableDimension) {
		// Each argument must be non-null; otherwise a RuntimeException is thrown after the message
		// is printed.
		if(client==null|| partitionDBName==null || tableName ==null || tableDimension ==null ){
			System.out.println("createDB() param error!");
			throw new RuntimeException("createDB() param error!");
		}else{
			if(!checkDatabaseExist(client, partitionDBName, tableName)){
				Long startTime = System.currentTimeMillis();
				try {
					// The boolean result is not checked. Only exceptions are turned into a
					// RuntimeException, so an unacknowledged creation still reaches the success
					// message.
					createDatabase(client,partitionDBName,tableName, tableDimension);
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("创建库："+partitionDBName+"失败！errorMsg："+e.getMessage());
					throw new RuntimeException("创建库："+partitionDBName+"失败！errorMsg："+e.getMessage());
			}
			System.out.println("创建库："+partitionDBName+"成功！");
			}
		}
	}
}
