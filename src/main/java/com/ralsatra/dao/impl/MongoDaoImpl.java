/*
 * Implements the data-access contract by handing each collection-level call straight to the static
 * MongoDBUtil method with the same arguments, keeping no state of its own. Only the two Aggregate
 * methods hold logic: aggregate runs a pipeline when the Aggregate is flagged as grouping and
 * otherwise falls back to select, which unwraps the Aggregate's stage documents into plain find
 * arguments. In both paths a null collection name falls back to MongoDBUtil.MONGO_COLLECTION.
 */
package com.ralsatra.dao.impl;

import com.mongodb.AggregationOutput;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import com.ralsatra.dao.MongoDao;
import com.ralsatra.mongo.Aggregate;
import com.ralsatra.mongo.MongoParam;
import com.ralsatra.utils.MongoDBUtil;

import java.util.List;

public class MongoDaoImpl implements MongoDao {
    /**
     * Non-grouped requests go to select, so plain filtering, projection and paging use a find call
     * instead of a pipeline.
     */
    @Override
    public Object aggregate(Aggregate aggregate) {
        if (!aggregate.isGroupBy()) {
            return select(aggregate);
        } else {
            AggregationOutput output = null;
            String collectionName = aggregate.getCollectionName();
            DBCollection collection = MongoDBUtil.getDBCollection(collectionName == null ? MongoDBUtil.MONGO_COLLECTION : collectionName);
            // The $match stage goes first whenever the where entries produced a condition, so
            // filtering runs before any other stage; the rest come from getAdditionalOps in
            // project, group, having, sort, skip, limit order, with empty stages left out.
            if (aggregate.getMatch() != null && aggregate.getMatch().keySet().size() != 0) {
                output = collection.aggregate(aggregate.getMatch(), aggregate.getAdditionalOps());
            } else {
                output = collection.aggregate(aggregate.getProject(), aggregate.getAdditionalOps());
            }
            // The documents produced by the pipeline are returned as a plain Object, so callers
            // must cast.
            return output.results();
        }
    }

    /**
     * Each stage document is unwrapped to its inner value, e.g. a match of {$match: {age: {$gt:
     * 18}}} becomes the filter {age: {$gt: 18}}; a stage that was never filled yields null from
     * get. Limit and skip are read from the MongoParam, not from the built $limit and $skip
     * stages.
     */
    @Override
    public Object select(Aggregate aggregate) {
        String collectionName = aggregate.getCollectionName() == null ? MongoDBUtil.MONGO_COLLECTION : aggregate.getCollectionName();
        MongoParam mongoParam = aggregate.getMongoParam();
        int limit = mongoParam.getLimit();
        int skip = mongoParam.getSkip();
        // Paging is used only when the limit is positive; with limit 0 the unpaged call gets the
        // whole filtered result. For limit 10 and skip 20 the paged call receives skip 20 and
        // limit 10, the third page of ten.
        if (limit > 0 && skip >= 0) {
            return MongoDBUtil.selectByTotal(collectionName, (DBObject) aggregate.getMatch().get("$match"),
                    (DBObject) aggregate.getProject().get("$project"), (DBObject) aggregate.getSorter().get("$sort"), skip, limit);
        }
        return MongoDBUtil.selectDocument(collectionName, (DBObject) aggregate.getMatch().get("$match"),
                (DBObject) aggregate.getProject().get("$project"), (DBObject) aggregate.getSorter().get("$sort"));
    }

    @Override
    public boolean isDocumentExsit(String collectionName, DBObject query) {
        return MongoDBUtil.isDocumentExsit(collectionName, query);
    }

    @Override
    public List<DBObject> selectDocument(String collectionName, DBObject query) {
        return MongoDBUtil.selectDocument(collectionName, query);
    }

    @Override
    public DBObject findOne(String collectionName) {
        return MongoDBUtil.findOne(collectionName);
    }

    @Override
    public List<DBObject> selectAll(String collectionName) {
        return MongoDBUtil.selectAll(collectionName);
    }

    @Override
    public WriteResult insertDocument(String collectionName, DBObject newDocument) {
        return MongoDBUtil.insertDocument(collectionName, newDocument);
    }

    @Override
    public WriteResult insertDocument(String collectionName, List<DBObject> documentList) {
        return MongoDBUtil.insertDocument(collectionName, documentList);
    }

    @Override
    public boolean updateDocument(String collectionName, DBObject query, DBObject updatedDocument) {
        return MongoDBUtil.updateDocument(collectionName, query, updatedDocument);
    }

    @Override
    public boolean updateDocument(String collectionName, DBObject query, DBObject updatedDocument, boolean upsert, boolean multi) {
        return MongoDBUtil.updateDocument(collectionName, query, updatedDocument, upsert, multi);
    }

    @Override
    public boolean deleteDocument(String collectionName, DBObject query) {
        return MongoDBUtil.deleteDocument(collectionName, query);
    }

    @Override
    public DBObject group(String collectionName, DBObject key, DBObject cond, DBObject initial, String reduce, String fn) {
        return MongoDBUtil.group(collectionName, key, cond, initial, reduce, fn);
    }

    @Override
    public List<DBObject> selectDocument(String collectionName, DBObject query, DBObject keys, DBObject sorter) {
        return MongoDBUtil.selectDocument(collectionName, query, keys, sorter);
    }

    @Override
    public List<DBObject> selectDocument(String collectionName, DBObject query, DBObject sorter) {
        return MongoDBUtil.selectDocument(collectionName, query, sorter);
    }

    @Override
    public List<Object> distinct(String collectionName, String key, DBObject query) {
        return MongoDBUtil.distinct(collectionName, key, query);
    }

    @Override
    public List<Object> distinct(String collectionName, String key) {
        return MongoDBUtil.distinct(collectionName, key);
    }

    @Override
    public long count(String collectionName, DBObject query) {
        return MongoDBUtil.count(collectionName, query);
    }

}
