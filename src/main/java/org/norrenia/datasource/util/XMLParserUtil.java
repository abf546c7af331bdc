/*
 * Loads a configuration XML file into memory: the year range, a map of host IP to port, a cluster
 * (database) name, and one TableDimension per table under the schema element. The constructor only
 * stores the path, so parse() must run before any getter, since every field stays null until then
 * and getTableDimension dereferences the table map. Parsing stops at the first problem: a bad IP,
 * an unknown key or partition field, or a repeated field or table name throws. JDOM and IO
 * failures are rethrown as RuntimeException with the path in the message.
 */
package org.norrenia.datasource.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norrenia.datasource.build.TableDimension;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class XMLParserUtil {

	private String path=null;
	private String fromYear=null;
	private String toYear=null;
	private Map<String,TableDimension> tableDimensionMap=null;
	private Map<String,Integer> ipPortMap=null;
	private String cluster=null;
	
	/**
	 * Port given to a url entry that names an IP without ":port".
	 */
	private static final  int CONSTANT_PORT=9300;
	
	public XMLParserUtil(String path) {
		if(null == path) {
			System.out.println("XMLParserUtil path is null!");
			throw new IllegalArgumentException("XMLParserUtil path is null!");
		}
		//init
		this.path = path;
	}
	
	/**
	 * Each call assigns new table and host maps, so maps returned after an earlier call keep their
	 * old contents.
	 */
	public void parse()throws Exception {
		File file = new File(path);
		if(!file.exists()) {
			System.out.println("file:"+path+"is not exist!");
			throw new IllegalArgumentException("config file:"+path+"is not exist!");
		}
		tableDimensionMap = new HashMap<String, TableDimension>();
		String uniqueKey ;
		String partition ;
		boolean isUniqueKeyExist = false;
		boolean isPartitionKeyExist = false;
		
		SAXBuilder builder = new SAXBuilder();
		//do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setExpandEntities(false);
		try {
			Document document = builder.build(path);
			// JDOM getChild returns null when the element is absent, so a missing from_year,
			// to_year, connection, url, database or schema element ends in a NullPointerException
			// rather than a message; the years are kept as strings with no numeric check.
			fromYear = document.getRootElement().getChild("from_year").getValue().trim();
			toYear = document.getRootElement().getChild("to_year").getValue().trim();
			System.out.println("from_year:"+fromYear);
			System.out.println("to_year:"+toYear);
			
			//parse ipport
			String url = 
					document.getRootElement().getChild("connection").getChild("url").getValue().trim();
			ipPortMap = new HashMap<String,Integer>();
			String[] ipPorts = url.split(";");
			for(String ipPort : ipPorts ) {
				String[] item = ipPort.split(":");
				if(item.length == 2) {
					if(!StringUtil.isIpString(item[0])){
						throw new RuntimeException("parse ip address error. ip:"+item[0]);
					}
					ipPortMap.put(item[0], Integer.parseInt(item[1]));
				}
				if(item.length == 1) {
					if(!StringUtil.isIpString(item[0])){
						throw new RuntimeException("parse ip address error. ip:"+item[0]);
					}
					ipPortMap.put(item[0], CONSTANT_PORT);
				}
			}
			//parse cluster
			cluster = document.getRootElement().getChild("connection").getChild("database").getValue().trim();
			System.out.println("cluster[database]:"+cluster);
			//parse table
			List<Element> tables = 
					document.getRootElement().getChild("schema").getChildren();
			//build dimension by table
			for(Element table: tables){
				// Reset for each table so that a key found in one table cannot satisfy the check
				// for the next.
				isUniqueKeyExist = false;
				isPartitionKeyExist = false;
				TableDimension tableDimension = new TableDimension();
				//get tablename from attribute of 'name'
				tableDimension.setDbName(table.getAttributeValue("name"));
				//get partition
				partition = table.getChild("partition").getValue().trim();
				tableDimension.setPartition(partition);
				//get uniqueKey
				uniqueKey = table.getChild("uniqueKey").getValue().trim();
				tableDimension.setUniqueKey(uniqueKey);
				//get shard
				String shard = table.getChild("shard").getValue().trim();
				// Shard and replication counts are set only when StringUtil.check accepts the
				// text; otherwise they are left unset here.
				if(StringUtil.check(shard)){
					tableDimension.setShardNumber(Integer.parseInt(shard));
				}
				//get replication
				String replication = table.getChild("replication").getValue().trim();
				if(StringUtil.check(replication)){
					tableDimension.setReplicationNumber(Integer.parseInt(replication));
				}
				//get fields
				List<Element> fields = 
						table.getChild("fields").getChildren();
				//fields include all properties of every field
				Map<String, Map<String,String>> itemFieldMap = 
						new HashMap<String, Map<String,String>>();
				//check if uniqueKey & partition is exist 
				for(Element field:fields){
					//corresponding by 'field' node
					if(field.hasAttributes()){
						//key is field->name
						String fieldKey = null;
						Map<String,String> map = new HashMap<String,String>();
						for(Attribute attribute:field.getAttributes()){
							String attrName = attribute.getName();
							String attrValue = attribute.getValue();
							map.put(attrName, attrValue);
							//check uniquekey and partition
							if(partition.length() > 0 && partition.compareTo(attrValue) ==0){
								isPartitionKeyExist = true;
							}
							if(uniqueKey.length() > 0 && uniqueKey.compareTo(attrValue) ==0){
								isUniqueKeyExist = true;
							}
							if(attrName.compareTo("name") ==0){
								fieldKey = attrValue;
							}
								
						}
						// Each field is keyed by its name attribute and holds all of its
						// attributes as a name-to-value map; a field without a usable name, or
						// with a name already seen, aborts the whole parse.
						if(StringUtil.check(fieldKey)){
							if(itemFieldMap.containsKey(fieldKey)){
								throw new RuntimeException("field is duplicate exist! field:"+fieldKey);
							}
							itemFieldMap.put(fieldKey, map);
						}else{
							throw new RuntimeException("field must have name field. map:"+map);
						}
					}//if
				}//for
				// Checked only after all fields of the table are read, since the matching field
				// may appear anywhere in the list.
				if(uniqueKey.length() > 0 && !isUniqueKeyExist){
					throw new Exception("unique key field:["+uniqueKey+"] is not exist!");
				}
				if(partition.length() > 0 && !isPartitionKeyExist){
					throw new Exception("partition field:["+partition+"] is not exist!");
				}
				tableDimension.setFieldMap(itemFieldMap);
				//add to map
				if(tableDimensionMap.containsKey(tableDimension.getDbName())){
					throw new Exception("table is duplicate exist. table:"+tableDimension.getDbName());
				}
				tableDimensionMap.put(tableDimension.getDbName(), tableDimension);
				System.out.println(tableDimension);
			}
		} catch (JDOMException e) {
			e.printStackTrace();
			System.out.println("parse file "+path+"fail! errorMsg:"+e.getMessage());
			throw new RuntimeException("parse file "+path+"fail! errorMsg:"+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("parse file "+path+"fail! errorMsg:"+e.getMessage());
			throw new RuntimeException("parse file "+path+"fail! errorMsg:"+e.getMessage());
		}
	}
	
	/**
	 * Returns null for an unknown name; calling this before parse() throws NullPointerException
	 * because the map is still null.
	 */
	public TableDimension getTableDimension(String dbName){
		if(tableDimensionMap.keySet().contains(dbName)){
			return tableDimensionMap.get(dbName);
		}else{
			return null;
		}
	}
	/**
	 * Returns the live map rather than a copy, so changes made by callers are seen by
	 * getTableDimension.
	 */
	public Map<String, TableDimension> getTableDimensionMap() {
		return tableDimensionMap;
	}
	public Map<String, Integer> getIpPortMap() {
		return ipPortMap;
	}
	public String getCluster() {
		return cluster;
	}

	public String getFromYear() {
		return fromYear;
	}

	public String getToYear() {
		return toYear;
	}
	

	
}
