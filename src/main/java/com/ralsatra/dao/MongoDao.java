/*
 * Declares the data-access operations the rest of the program uses against MongoDB: an
 * Aggregate-driven query entry point plus collection-level find, insert, update, delete, group,
 * distinct and count calls. Every operation except aggregate and select names its target
 * collection explicitly and takes driver DBObject values as filters, projections or sort
 * specifications.
 */
package com.ralsatra.dao;

import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import com.ralsatra.mongo.Aggregate;

import java.util.List;

public interface MongoDao {

    /**
     * 聚合
     * @param aggregate
     * @return
     */
    Object aggregate(Aggregate aggregate);

    /**
     * 不分组查询
     * @param aggregate
     * @return
     */
    Object select(Aggregate aggregate);

    /**
     * 指定集合指定条件下文档是否存在
     *
     * @param collectionName
     *            :集合名称
     * @param query
     *            :查询条件
     * @return
     */
    boolean isDocumentExsit(String collectionName, DBObject query);

    /**
     * 查询指定集合下符合条件的文档
     *
     * @param collectionName
     *            :集合名称
     * @param query
     *            :查询条件
     * @return
     */
    List<DBObject> selectDocument(String collectionName, DBObject query);

    /**
     * 查询所有结果中的第一个结果
     *
     * @param collectionName
     *            :集合名称
     * @return
     */
    DBObject findOne(String collectionName);

    /**
     * 查询指定集合下的所有文档
     *
     * @param collectionName
     *            :集合名称
     * @return
     */
    List<DBObject> selectAll(String collectionName);

    /**
     * Returns the driver's WriteResult, so callers inspect the write outcome themselves rather
     * than getting a boolean.
     */
    WriteResult insertDocument(String collectionName, DBObject newDocument);

    WriteResult insertDocument(String collectionName, List<DBObject> documentList);

    boolean updateDocument(String collectionName, DBObject query, DBObject updatedDocument);

    /**
     * upsert and multi are passed straight through; the three-argument overload leaves both
     * choices to the implementation.
     */
    boolean updateDocument(String collectionName, DBObject query, DBObject updatedDocument, boolean upsert, boolean multi);

    boolean deleteDocument(String collectionName, DBObject query);

    /**
     * reduce and fn are passed as strings to the group operation, and the grouped output comes
     * back as one DBObject.
     */
    DBObject group(String collectionName, DBObject key, DBObject cond, DBObject initial, String reduce, String fn);

    /**
     * keys selects the returned fields and sorter the order; the overload below omits the
     * projection.
     */
    List<DBObject> selectDocument(String collectionName, DBObject query, DBObject keys, DBObject sorter);

    List<DBObject> selectDocument(String collectionName, DBObject query, DBObject sorter);

    /**
     * The two-argument overload below takes no filter, so distinct values are drawn from the whole
     * collection.
     */
    List<Object> distinct(String collectionName, String key, DBObject query);

    List<Object> distinct(String collectionName, String key);

    long count(String collectionName, DBObject query);
}
