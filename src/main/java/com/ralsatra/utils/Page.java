package com.ralsatra.utils;

import com.mongodb.DBObject;

import java.util.List;

/**
 * One page of documents and the total number of documents that match the query.
 */
public class Page {
    private List<DBObject> content;
    /**
     * Counts every matching document, not just those in content: a page may hold 2 documents of a
     * total of 4.
     */
    private long total;

    public List<DBObject> getContent() {
        return content;
    }

    public void setContent(List<DBObject> content) {
        this.content = content;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

}
