/*
 * Holds one SQL-like query request: the fields to return, the source collection, where, having,
 * group and sort entries as KVO lists, plus limit and skip. Aggregate reads it once in its
 * constructor to build the pipeline, and the DAO's select reads limit and skip again for paging.
 */
package com.ralsatra.mongo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MongoParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<KVO> select = new ArrayList<KVO>();// 规定要返回的字段
    /**
     * When null, the DAO falls back to MongoDBUtil.MONGO_COLLECTION.
     */
    private String from;
    /**
     * Lists default to empty because Aggregate calls size() on them and iterates them without null
     * checks; passing null to a setter makes Aggregate's constructor throw NullPointerException.
     */
    private List<KVO> where = new ArrayList<KVO>();
    private List<KVO> having = new ArrayList<KVO>();
    private List<KVO> groupBy = new ArrayList<KVO>();
    private List<KVO> sortBy = new ArrayList<KVO>();
    /**
     * Both default to 0, which adds no $limit or $skip stage and turns off paging in the DAO's
     * select.
     */
    private int limit;
    private int skip;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public List<KVO> getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(List<KVO> groupBy) {
        this.groupBy = groupBy;
    }

    public List<KVO> getSelect() {
        return select;
    }

    public void setSelect(List<KVO> select) {
        this.select = select;
    }

    public List<KVO> getWhere() {
        return where;
    }

    public void setWhere(List<KVO> where) {
        this.where = where;
    }

    public List<KVO> getHaving() {
        return having;
    }

    public void setHaving(List<KVO> having) {
        this.having = having;
    }

    public List<KVO> getSortBy() {
        return sortBy;
    }

    public void setSortBy(List<KVO> sortBy) {
        this.sortBy = sortBy;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

}
