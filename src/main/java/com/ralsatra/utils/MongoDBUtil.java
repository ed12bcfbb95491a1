/*
 * Wraps the legacy MongoDB driver in static helpers for paged queries, counts, inserts, updates,
 * deletes, grouping and distinct lookups. A static initializer reads hosts, port, database and
 * credentials from special.properties on the classpath, then builds the shared server address and
 * credential lists. Two clients are built lazily from those lists. getMongoClient sets
 * dbConnection, which getDBCollection reads, caching collections by name in a concurrent map.
 * getQueryDb keeps a separate client and DB, used by the selectByPage overload that takes group
 * fields and by selectByTotal.
 */
package com.ralsatra.utils;

import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class MongoDBUtil {

	/**
	 * Assigned only inside getMongoClient, so readers must call that method before using it.
	 */
	private static DB dbConnection = null;
	/**
	 * Comma-separated host list; each host is paired with MONGO_PORT when the address list is
	 * built.
	 */
	public static String MONGO_IP = "";
	public static  int MONGO_PORT;
	public static String MONGO_DBNAME = "";
	public static String MONGO_COLLECTION ="";
	public static String MONGO_COMPANY_COLLECTION = "";
	public static String MONGO_COLLECTION_COMPANY_ACCIDENT="";
	/**
	 * Only "false", in any case, makes clients connect without credentials; any other value,
	 * including null, uses credentialsList.
	 */
	public static String AUTH = "";
	public static String MONGO_USERNAME = "";
	public static String MONGO_PASSWORD = "";
	private static MongoClient mongoClient = null;
	private static DB queryDb = null;
	private static MongoClient queryMongoClient = null;

	/**
	 * Collection handles from dbConnection keyed by name, shared by getDBCollection and
	 * getQueryDBCollection.
	 */
	private static Map<String, DBCollection> dbCollectionMap = new ConcurrentHashMap<String, DBCollection>();
	static List<ServerAddress>addresses =  new ArrayList<ServerAddress>();
    static	List<MongoCredential> credentialsList = new ArrayList<MongoCredential>();
	static{
		try {
			Properties prop = new Properties();
			// Any exception in this block is only printed, so fields after the failing step keep
			// their defaults: empty strings, port 0, and possibly empty address and credential
			// lists.
			prop.load(MongoDBUtil.class.getClassLoader().getResourceAsStream("special.properties"));
			MONGO_IP = prop.getProperty("mongo_ip");
			MONGO_PORT = Integer.parseInt(prop.getProperty("mongo_port"));
			MONGO_DBNAME =prop.getProperty("mongo_dbname");
			MONGO_COLLECTION = prop.getProperty("mongo_collection");
			MONGO_COMPANY_COLLECTION = prop.getProperty("mongo_company_collection");
			MONGO_USERNAME = prop.getProperty("mongo_username");
			MONGO_PASSWORD = prop.getProperty("mongo_password");
			AUTH = prop.getProperty("auth");
			// For example mongo_ip "h1,h2" with port 27017 gives two addresses, h1:27017 and
			// h2:27017.
			String ips[] = MONGO_IP.split(",");
			for (String ip : ips) {
				addresses.add(new ServerAddress(ip,MONGO_PORT));
			}
			// Credentials are added only when both keys are present, and they authenticate against
			// MONGO_DBNAME with the MONGODB-CR mechanism.
			if (MONGO_USERNAME!=null&&MONGO_PASSWORD!=null) {
				credentialsList.add(MongoCredential.createMongoCRCredential(MONGO_USERNAME, MONGO_DBNAME, MONGO_PASSWORD.toCharArray()));
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("璇诲彇mongo.properties鍑洪敊");
		}
	}

	public static synchronized MongoClient getMongoClient() {
		// Lazy init under the class lock, so concurrent first calls build one client and see
		// dbConnection set.
		if (mongoClient == null) {
			if ("false".equalsIgnoreCase(AUTH)){
				mongoClient = new MongoClient(addresses);
			}else{
				mongoClient = new MongoClient(addresses,credentialsList);
			}
			if (mongoClient != null) {
				dbConnection = mongoClient.getDB(MONGO_DBNAME);
			}
		}

		return mongoClient;
	}

	/**
	 * Builds the query client and its DB handle at most once each, under the class lock, from the
	 * same address and credential lists as getMongoClient.
	 */
	private static synchronized DB getQueryDb(){
		if(queryMongoClient == null){
			if ("false".equalsIgnoreCase(AUTH)){
				queryMongoClient = new MongoClient(addresses);
			}else{
				queryMongoClient = new MongoClient(addresses,credentialsList);
			}
		}
		if(queryDb==null){
			queryDb = queryMongoClient.getDB(MONGO_DBNAME);
		}
		return queryDb;
	}
	/**
	 * Total comes from a $match then $group aggregation, while rows come from a separate find.
	 * offset is a raw document count, not a page number. Each group's "count" value must print as
	 * a whole number, because it is parsed with Long.parseLong.
	 */
	public static Page selectByPage(String collectionName,DBObject groupFields,DBObject query,DBObject keys,DBObject sorter,int offset,int limit){
		Page pageResult = new Page();
		List<DBObject> result =  new ArrayList<DBObject>();
		long total = 0;
		DBCursor dbCursor = null;
		DBCollection collection = getQueryDb().getCollection(collectionName);
		if (collection != null) {
			DBObject match = new BasicDBObject("$match", query);
			DBObject group = new BasicDBObject("$group", groupFields);
			AggregationOutput output = collection.aggregate(match,group);
			Iterable<DBObject> list = output.results();
			if(list == null){
				total = 0;
			}else{
				// total is the sum of the "count" field of every group
				Iterator iterator = list.iterator();
				while (iterator.hasNext()){
					DBObject dbObject = (DBObject) iterator.next();
					// Groups with counts 3 and 4 give a total of 7.
					total += Long.parseLong(String.valueOf(dbObject.get("count")));
				}
			}
			System.out.println("total:"+total);
			// Offset 20 with limit 10 returns matches 21 to 30 in sorter order.
			dbCursor = collection.find(query, keys).sort(sorter).skip(offset).limit(limit);
			try {
				while(dbCursor.hasNext()){
					result.add(dbCursor.next());
				}
			} finally {
				dbCursor.close();
			}
			System.out.println(result.size());
		}
		pageResult.setContent(result);
		pageResult.setTotal(total);
		return  pageResult;
	}
	/**
	 * page is 1-based here: page 3 with limit 10 skips 20 documents. total counts every match of
	 * query, regardless of paging.
	 */
	public static Page selectByPage(String collectionName,DBObject query,DBObject keys,DBObject sorter,int page,int limit){
		Page pageResult = new Page();
		List<DBObject> result =  new ArrayList<DBObject>();
		long total = 0;
		DBCursor dbCursor = null;
		DBCollection collection = getDBCollection(collectionName);
		if (collection != null) {
			dbCursor = collection.find(query, keys).skip((page - 1) * limit).limit(limit);
			if(sorter!=null){
				dbCursor =dbCursor.sort(sorter);
			}

			if(dbCursor!=null){
				result= dbCursor.toArray();
			}
			total = collection.count(query);
		}
		pageResult.setContent(result);
		pageResult.setTotal(total);
		return  pageResult;
	}

	/**
	 * Works like the group-fields selectByPage, but total is the number of matching documents. A
	 * null or empty query uses the collection's document count. Otherwise a $match plus a $group
	 * on _id yields one output per matching document.
	 */
	public static Page selectByTotal(String collectionName,DBObject query,DBObject keys,DBObject sorter,int offset,int limit){
		Page pageResult = new Page();
		List<DBObject> result =  new ArrayList<DBObject>();
		List<DBObject> pipeline = new ArrayList<DBObject>();
		long total = 0;
		DBCursor dbCursor = null;
		DBCollection collection = getQueryDb().getCollection(collectionName);
		if (collection != null) {
			if (query==null||query.keySet().isEmpty()){
				total = collection.getCount();
			}else {
				DBObject groupFields = new BasicDBObject();
				groupFields.put( "_id", "$_id");
				DBObject match = new BasicDBObject("$match", query);
				pipeline.add(match);
				DBObject group = new BasicDBObject("$group", groupFields);
				pipeline.add(group);
				AggregationOutput output = collection.aggregate(pipeline);
				Iterable<DBObject> list = output.results();
				if(list == null){
					total = 0;
				}else{
					// The output is cast to Collection so its size can be read directly; 5
					// matching documents give 5 groups and a total of 5.
					total = ((Collection) list).size();
				}
			}

			// As in the group-fields overload, paging uses a raw offset, with sorter applied
			// before skip and limit.
			dbCursor = collection.find(query, keys).sort(sorter).skip(offset).limit(limit);
			try {
				while(dbCursor.hasNext()){
					result.add(dbCursor.next());
				}
			} finally {
				dbCursor.close();
			}
		}
		pageResult.setContent(result);
		pageResult.setTotal(total);
		return  pageResult;
	}
	/**
	 * Passes null keys and a null sorter; the six-argument overload sorts only when sorter is
	 * non-null.
	 */
	public static Page selectByPage(String collectionName,DBObject query,int page,int limit){
		return selectByPage(collectionName,query,null,null,page,limit);
	}
	public static Page selectByPage(String collectionName,DBObject query,DBObject sorter,int page,int limit){
		return selectByPage(collectionName,query,null,sorter,page,limit);
	}
	/**
	 * getMongoClient is called first because it is what assigns dbConnection. A name is then
	 * served from the cache, or fetched once and stored when the handle is non-null.
	 */
	public static DBCollection getDBCollection(String collectionName) {
		getMongoClient();
		DBCollection collection = null;
		
		if (dbCollectionMap.containsKey(collectionName)) {
			collection = dbCollectionMap.get(collectionName);
		} else {
			collection = dbConnection.getCollection(collectionName);
			if (collection != null) {
				dbCollectionMap.put(collectionName, collection);
			}
		}
		
		return collection;
	}

	/**
	 * Uses the same cache and dbConnection as getDBCollection, not the separate query client.
	 */
	private static DBCollection getQueryDBCollection(String collectionName) {
		getMongoClient();
		DBCollection collection = null;

		if (dbCollectionMap.containsKey(collectionName)) {
			collection = dbCollectionMap.get(collectionName);
		} else {
			collection = dbConnection.getCollection(collectionName);
			if (collection != null) {
				dbCollectionMap.put(collectionName, collection);
			}
		}

		return collection;
	}

	/**
	 * True when at least one document matches; the cursor is closed after the check.
	 */
	public static boolean isDocumentExsit(String collectionName, DBObject query) {
		boolean result = false;
		DBCursor dbCursor = null;
		DBCollection collection = getDBCollection(collectionName);
		if (collection != null) {
			dbCursor = collection.find(query);
			if (dbCursor != null && dbCursor.hasNext()) {
				result = true;
			}
			dbCursor.close();
		}
		return result;
	}

	/**
	 * Delegates with null keys and a null sorter, so all fields come back in natural order.
	 */
	public static List<DBObject> selectDocument(String collectionName,DBObject query) {
		return selectDocument(collectionName,query,null,null);
	}

	/**
	 * An empty BasicDBObject comes back only when the collection handle is null; otherwise the
	 * driver's findOne result is returned.
	 */
	public static DBObject findOne(String collectionName){
		DBObject result = new BasicDBObject();
		DBCollection collection = getDBCollection(collectionName);
		if(collection != null) {
			result = collection.findOne();
		}
		return result;
	}

	/**
	 * Loads every document of the collection into memory through toArray.
	 */
	public static List<DBObject> selectAll(String collectionName) {
		List<DBObject> result = new ArrayList<DBObject>();
		DBCursor dbCursor = null;
		DBCollection collection = getDBCollection(collectionName);
		if (collection != null) {
			dbCursor = collection.find();
			if (dbCursor != null) {
				result = dbCursor.toArray();
			}
		}
		return result;
	}

	/**
	 * The new document doubles as the existence query. If any stored document matches all of its
	 * fields, the insert is skipped and null is returned, as it also is when the collection handle
	 * is null.
	 */
	public static WriteResult insertDocument(String collectionName,DBObject newDocument) {
		DBCollection collection = getDBCollection(collectionName);
		WriteResult result = null;
		if (collection != null) {
			if(!isDocumentExsit(collectionName,newDocument)){
				result = collection.insert(newDocument);
			}
		}
		return result;
	}

	/**
	 * Bulk insert with no existence check, unlike the single-document overload.
	 */
	public static WriteResult insertDocument(String collectionName,List<DBObject> documentList){
		DBCollection collection = getDBCollection(collectionName);
		WriteResult result = null;
		if (collection != null) {
			result = collection.insert(documentList);
		}
		return result;
	}

	/**
	 * The document is sent as given, so without update operators it replaces the first match.
	 * atomicUpdateDocument wraps it in $set instead.
	 */
	public static boolean updateDocument(String collectionName,DBObject query,DBObject updatedDocument){
		return updateDocument(collectionName,query,updatedDocument,false,false);
	}
	public static boolean atomicUpdateDocument(String collectionName,DBObject query,DBObject updatedDocument){
		DBObject atomicUpdateDocument = new BasicDBObject("$set", updatedDocument);
		return updateDocument(collectionName,query,atomicUpdateDocument,false,false);
	}
	public static boolean atomicUpdateDocument(String collectionName,DBObject query,DBObject updatedDocument,boolean upsert,boolean multi){
		DBObject atomicUpdateDocument = new BasicDBObject("$set", updatedDocument);
		return updateDocument(collectionName,query,atomicUpdateDocument,upsert,multi);
	}
	/**
	 * Returns true when getN reports at least one affected document, and false when the collection
	 * or write result is null.
	 */
	public static boolean updateDocument(String collectionName,DBObject query,DBObject updatedDocument,boolean upsert,boolean multi){
		boolean result = false;
		WriteResult writeResult = null;
		DBCollection collection = getDBCollection(collectionName);
		if (collection != null) {
			writeResult = collection.update(query, updatedDocument, upsert, multi);
			if (writeResult != null) {
				if (writeResult.getN() > 0) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Removes every document matching query and returns true when at least one was removed.
	 */
	public static boolean deleteDocument(String collectionName,DBObject query){
		boolean result = false;
		WriteResult writeResult = null;
		DBCollection collection = getDBCollection(collectionName);
		if (collection != null) {
			writeResult = collection.remove(query);
			if (writeResult != null) {
				if (writeResult.getN() > 0) {
					result = true;
				}
			}
		}
		return result;
	}
	/**
	 * Runs the server-side group command, passing reduce and fn through as JavaScript source
	 * strings. Returns null when the collection handle is null.
	 */
	public static DBObject group(String collectionName,DBObject key, DBObject cond, DBObject initial, String reduce, String fn){
		DBObject result =null;
		DBCollection collection = getDBCollection(collectionName);
		if (collection != null) {
			result = collection.group(key, cond, initial, reduce, fn);
		}
		return result;
	}

	/**
	 * A null sorter keeps natural order; all matches are loaded into memory.
	 */
	public static List<DBObject> selectDocument(String collectionName,DBObject query,DBObject keys,DBObject sorter) {
		List<DBObject> result = new ArrayList<DBObject>();
		DBCursor dbCursor = null;
		DBCollection collection = getDBCollection(collectionName);
		if (collection != null) {
			dbCursor = collection.find(query,keys);
			if(sorter!=null){
				dbCursor = dbCursor.sort(sorter);
			}
			if (dbCursor != null) {
				result = dbCursor.toArray();
			}
		}
		return result;
	}

	public static List<DBObject> selectDocument(String collectionName,DBObject query,DBObject sorter) {
		return selectDocument(collectionName,query,null,sorter);
	}

	/**
	 * Returns distinct values of key among documents matching query; the two-argument overload
	 * passes a null query.
	 */
	public static List<Object> distinct(String collectionName, String key, DBObject query) {
		List<Object> list = new ArrayList<Object>();
		DBCollection collection = getDBCollection(collectionName);
		if(collection != null) {
			list = collection.distinct(key, query);
		}
		return list;
	}
	
	public static List<Object> distinct(String collectionName, String key) {
		return distinct(collectionName,key,null);
	}
	
	/**
	 * Returns 0 when the collection handle is null, otherwise the server's count for query.
	 */
	public static long count(String collectionName, DBObject query) {
		long total = 0;
		DBCollection collection = getDBCollection(collectionName);
		if(collection != null) {
			total = collection.count(query);
		}
		return total;
		
	}

	/**
	 * Prints whether the literal starts and ends with a slash, then fetches one tb_traffic
	 * document using the loaded connection settings.
	 */
	public static void main(String[] args) {
		String str = "/\u934f\u590e\u7de3/";
		System.out.println(str.matches("^/.*/$"));

		DBObject tb_traffic = findOne("tb_traffic");
		System.out.println(tb_traffic.toString());
	}
	
}
