/*
 * Translates a SQL-like MongoParam into MongoDB aggregation stage documents: where entries become
 * a $match, select and groupBy entries a $project and a $group, having entries a second $match
 * applied after grouping, and sortBy, skip and limit their own stages. The constructor builds
 * every stage once, in a fixed order, then gathers the non-empty stages other than the first
 * $match into additionalOps. A groupBy flag records whether grouping or an aggregate function was
 * requested, which the DAO uses to choose between a pipeline and a plain find. Each stage field
 * starts as an empty document and stays empty when its input yields nothing.
 */
package com.ralsatra.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.ralsatra.utils.Arrays;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;

public class Aggregate implements Serializable{
    private static final long serialVersionUID = 1L;
    private String collectionName;
    /**
     * Becomes {$match: conditions} only once setMatch finds a condition; the DAO tests it by key
     * count.
     */
    private DBObject match = new BasicDBObject();
	/**
	 * Receives the post-group filter, also under a $match key, so it filters grouped output rather
	 * than source documents.
	 */
	private DBObject having = new BasicDBObject();
    private DBObject project = new BasicDBObject();
    private DBObject group = new BasicDBObject();
    private DBObject sorter = new BasicDBObject();
    private DBObject limit = new BasicDBObject();	
    private DBObject skip = new BasicDBObject();
    /**
     * Non-empty stages after the first $match, filled by setAdditionalOps as the constructor's
     * last step.
     */
    private DBObject additionalOps[] = null;
    /**
     * Turned on by setGroup when groupBy keys or count, sum, avg, max or min selects exist; stays
     * false otherwise.
     */
    private boolean groupBy = false;
    /**
     * Kept so the DAO's select can read the raw limit and skip for paging.
     */
    private MongoParam mongoParam;

    public boolean isGroupBy() {
        return groupBy;
    }

    public void setGroupBy(boolean groupBy) {
        this.groupBy = groupBy;
    }

    public MongoParam getMongoParam() {
        return mongoParam;
    }

    public void setMongoParam(MongoParam mongoParam) {
        this.mongoParam = mongoParam;
    }

    /**
     * A null param makes initialization throw a checked Exception.
     */
    public Aggregate(MongoParam param) throws Exception{
        this.mongoParam = param;
        initAggregateParam(param);
    }

    private void initAggregateParam(MongoParam param) throws Exception{
        if ( param == null ){
            throw new Exception("param must not be null");
        }
        List<KVO> select = param.getSelect();
        List<KVO> where = param.getWhere();
        List<KVO> groupBy = param.getGroupBy();
        List<KVO> sortBy = param.getSortBy();
        int limit = param.getLimit();
        int skip = param.getSkip();
        List<KVO> having = param.getHaving();

        this.setCollectionName(param.getFrom());
        this.setHaving(having);
        this.setLimit(limit);
        this.setSkip(skip);
        this.setProject(select, where, groupBy);
        this.setGroup(select, groupBy);
        this.setMatch(where);
        this.setSorter(sortBy);
        // Must run after every stage setter: it copies only stages that are non-empty at this
        // moment, so a stage filled afterwards would be left out of the pipeline.
        this.setAdditionalOps(this.project, this.group, this.having, this.sorter, this.skip, this.limit);
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    /**
     * Matching is case-insensitive, so "LIKE" and "In" work too; null or unrecognised symbols fall
     * back to "$eq", e.g. ">=" gives "$gte" and "between" gives "$eq". "$like" is not sent as an
     * operator; setMatch turns it into a regex.
     */
    private String getOperator(String o) {
        String operator = "$eq";
        if (o==null){
            return operator;
        }
        switch (o.toLowerCase()) {
            case "=":
                operator = "$eq";
                break;
            case ">":
                operator = "$gt";
                break;
            case "<":
                operator = "$lt";
                break;
            case ">=":
                operator = "$gte";
                break;
            case "<=":
                operator = "$lte";
                break;
            case "!=":
                operator = "$ne";
                break;
            case "like":
                operator = "$like";
                break;
            case "date":
                operator = "$date";
                break;
            case "in":
                operator = "$in";
                break;
            case "nin":
                operator = "$nin";
                break;
            

            default:
                break;
        }
        return operator;
    }

    public DBObject getProject() {
        return project;
    }

    /**
     * Includes groupBy, where and select keys so the fields needed for grouping and filtering
     * survive the projection; a key listed twice appears once. Nothing is set when select and
     * groupBy are both empty, even if where has entries.
     */
    public void setProject(List<KVO> select, List<KVO> where, List<KVO> groupBy) {
        if (select.size() == 0 && groupBy.size() == 0) {
            return;
        }
        BasicDBObject projectParam = new BasicDBObject();
        projectParam.put("_id", 0);

        for (KVO kvo : groupBy) {
            projectParam.put(kvo.getK(), 1);
        }
        for (KVO kvo : where) {
            projectParam.put(kvo.getK(), 1);
        }
        for (KVO kvo : select) {
            projectParam.put(kvo.getK(), 1);
        }
        this.project.put("$project", projectParam);
    }

    public DBObject getMatch() {
        return match;
    }

    /**
     * Builds one condition per field key; repeated keys merge into the same inner document, e.g.
     * age > 18 then age < 60 gives {age: {$gt: 18, $lt: 60}}. Any failure on an entry, such as a
     * failed number or date parse, is rethrown as IllegalArgumentException naming the key.
     */
    public void setMatch(List<KVO> where) {
        BasicDBObject matchParam = new BasicDBObject();
        for (KVO kvo : where) {
            try {
                String operator = getOperator(kvo.getO());
                String type = kvo.getT();
                // Merging works only when the stored value is a document; if a like entry stored a
                // Pattern for this key first, the cast fails and the condition is rejected.
                BasicDBObject conObj = (BasicDBObject) (matchParam.get(kvo.getK()) == null ? new BasicDBObject()
                    : matchParam.get(kvo.getK()));
                // The date type is checked before the operator, and its value is read as epoch
                // milliseconds, e.g. "0" compares against the epoch start with the chosen
                // operator.
                if ("date".equals(type)) {
                    Date date = new Date(Long.parseLong(kvo.getV()));
                    conObj.append(operator, date);
                    matchParam.put(kvo.getK(), conObj);
                }else if ("$like".equals(operator)) {
                	// Like becomes a case-insensitive contains-regex of the literal text, so "a.b"
                	// matches only a literal dot; it replaces any earlier condition stored for the
                	// key.
                	Pattern pattern = Pattern.compile("^.*"+Pattern.quote(kvo.getV())+".*$", Pattern.CASE_INSENSITIVE);
                	matchParam.put(kvo.getK(), pattern);
                }else 
                if ("$in".equals(operator)|| "$nin".equals(operator)){
                	// The value is a comma-separated list; with the int type the whole list goes
                	// through Arrays.stringToInt, otherwise "/ab/" elements become
                	// contains-regexes of "ab" and the rest stay strings.
                	String[] eles = kvo.getV().split(",");
                	if ("int".equalsIgnoreCase(type)){
                		conObj.append(operator, Arrays.stringToInt(eles));
                	}else {
	                	List<Object> vals = new ArrayList<>();
	                	for (String ele : eles) {
	                		if (ele.matches("^/.*/$")){
	                			Pattern pattern = Pattern.compile("^.*"+Pattern.quote(ele.replaceAll("^/|/$", ""))+".*$", Pattern.CASE_INSENSITIVE);
	                			vals.add(pattern);
	                		}else {
	                			vals.add(ele);
	                		}
						}
                	conObj.append(operator, vals);
                	}
                	matchParam.put(kvo.getK(), conObj);
                
                }else if ("_id".equals(kvo.getK())) {
                    String v = kvo.getV();
                    if (v != null) {
                        // One part is read as an ObjectId hex string; three or more parts supply a
                        // millisecond time and, from the third part, the inc used to build the
                        // ObjectId; exactly two parts add no condition.
                        String[] arr = v.split(",");
                        if (arr.length == 1) {
                            conObj.append(operator, new ObjectId(arr[0]));
                            matchParam.put(kvo.getK(), conObj);
                        } else if (arr.length >= 3) {
                            Long time = Long.parseLong(arr[0]);
                            int machine = Integer.parseInt(arr[1]);
                            int inc = Integer.parseInt(arr[2]);
                            conObj.append(operator, new ObjectId(new Date(time),  inc));
                            matchParam.put(kvo.getK(), conObj);
                        }
                    }
                }else {
                	
                    // Parse failures fall back to the raw string, e.g. the int type with "abc"
                    // stores "abc", and with a null value stores null, because
                    // Integer.parseInt(null) throws NumberFormatException.
                    try {
                		//double取double值
                        if ( kvo.getV()!=null && "double".equals(type)) {
    						conObj.append(operator, Double.parseDouble(kvo.getV()));
    					}else if ( "int".equalsIgnoreCase(type)) {
    						conObj.append(operator, Integer.parseInt(kvo.getV()));
    					}else {
    						// string及其他类型取string原值
    						conObj.append(operator, kvo.getV());
						}
					} catch (NumberFormatException e) {
						// 取不到类型值则取string原值
						conObj.append(operator, kvo.getV());
					}
                
                    matchParam.put(kvo.getK(), conObj);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("bad where condition on " + kvo.getK(), e);
            }
        }
        // Leaving match empty when no condition exists makes the DAO start the pipeline without a
        // $match.
        if (matchParam.keySet().size() > 0) {
            this.match.put("$match", matchParam);
        }
    }

    public DBObject getGroup() {
        return group;
    }

    /**
     * Select entries whose value names count, sum, avg, max or min, in any case, become
     * accumulator fields named by the key, e.g. key "price" with "avg" gives price: {$avg:
     * "$price"}, and count gives {$sum: 1}; other select entries stay out of the group.
     */
    public void setGroup(List<KVO> select, List<KVO> groupBy) {
        if (select.size() == 0 && groupBy.size() == 0) {
            return;
        }
        if(groupBy.size()>0){	//需要分组
        	setGroupBy(true);
        }
        DBObject groupParam = new BasicDBObject();
        DBObject _id = new BasicDBObject();
        for (KVO kvo : select) {
            String v = kvo.getV();
            // V 为 sum,avg,count,max,min 时生成对应的聚合字段
            if (v!=null && !v.equals("")){
                v = "$" + v.toLowerCase();
                if ("$count".equalsIgnoreCase(v)){
                	groupParam.put(kvo.getK(), new BasicDBObject("$sum",1));
                	setGroupBy(true);
                }else if ("$avg".equalsIgnoreCase(v) 
                		|| "$max".equalsIgnoreCase(v)
                		|| "$min".equalsIgnoreCase(v)
                		|| "$sum".equalsIgnoreCase(v)) {
                	groupParam.put(kvo.getK(), new BasicDBObject(v,"$"+kvo.getK()));
                	setGroupBy(true);
                }
            }
        }
        // Each groupBy entry adds an _id key named by its value when present and by its key
        // otherwise; a date-typed entry with an operator groups by date parts instead of the raw
        // field.
        for (KVO kvo : groupBy) {
            if (kvo.getO() != null && "date".equals(kvo.getT())) {
                _id.put(kvo.getV()==null?kvo.getK():kvo.getV(), getDateParam(kvo));
            } else {
                _id.put(kvo.getV()==null?kvo.getK():kvo.getV(), "$" + kvo.getK());
            }
        }
        // With no groupBy keys, _id is null, so all matched documents fold into one group, as for
        // a total count.
        if ( _id.keySet().size() == 0 ){
            groupParam.put("_id", null);
        }else {
            groupParam.put("_id", _id);
        }
        this.group.put("$group", groupParam);
    }

    /**
     * The fall-through starts at the requested granularity and adds every coarser part up to the
     * year, e.g. "dayofmonth" yields dayOfMonth, month and year. An unrecognised operator returns
     * an empty document, giving every document the same date key.
     */
    private DBObject getDateParam(KVO kvo) {
        DBObject obj = new BasicDBObject();
        String o = kvo.getO().toLowerCase();
        // 有意贯穿: 从指定的粒度起一直加到年份
        switch (o) {
        case "second":
            obj.put("second", new BasicDBObject("$second", "$"+kvo.getK()));
        case "minute":
            obj.put("minute", new BasicDBObject("$minute", "$"+kvo.getK()));
        case "hour":
            obj.put("hour", new BasicDBObject("$hour", "$"+kvo.getK()));
        case "dayofmonth":
            obj.put("dayOfMonth", new BasicDBObject("$dayOfMonth", "$"+kvo.getK()));
        case "month":
            obj.put("month", new BasicDBObject("$month", "$"+kvo.getK()));
        case "year":
            obj.put("year", new BasicDBObject("$year", "$"+kvo.getK()));

        default:
            break;
        }
        return obj;
    }

    public DBObject getSorter() {
        return sorter;
    }

    /**
     * BasicDBObject keeps insertion order, so the first sortBy entry becomes the primary sort key.
     */
    public void setSorter(List<KVO> sortBy) {
        BasicDBObject sorterParam = new BasicDBObject();
        for (KVO kvo : sortBy) {
            int sort = getSort(kvo);
            sorterParam.put(kvo.getK(), sort);
        }
        if (sorterParam.keySet().size() > 0) {
            this.sorter.put("$sort", sorterParam);
        }
    }

    /**
     * Only "desc" or "-1" sort descending; null, "asc", "1" and any other text, including "DESC",
     * sort ascending because the switch is case-sensitive.
     */
    private int getSort(KVO kvo) {
        int sort = 1;
        String value = kvo.getV() == null ? "asc" : kvo.getV();
        switch (value) {
        case "desc":
        case "-1":
            sort = -1;
            break;
        case "asc":
        case "1":
            sort = 1;
            break;
        
        }
        return sort;
    }

    public DBObject[] getAdditionalOps() {
        return additionalOps;
    }

    /**
     * Two passes: the first counts non-empty stages so the array is sized exactly, the second
     * copies them in argument order, skipping nulls. For an empty project, a filled group and a
     * filled sort, the result is [group, sort] with length 2.
     */
    public void setAdditionalOps(DBObject... objs) {
        int length = 0;
        int index = 0;
        for (DBObject obj : objs) {
            if ( obj != null && obj.keySet().size()>0 ){
                length++;
            }
        }
        
        this.additionalOps = new BasicDBObject[length];
        
        for (DBObject obj : objs) {
            if ( obj != null && obj.keySet().size()>0 ){
                this.additionalOps[index] = obj;
                index++;
            }
        }
    }

	public DBObject getHaving() {
		return having;
	}

	/**
	 * Keys refer to grouped output fields, such as an accumulator name. With no type, the value is
	 * compared as a double and falls back to the raw string when not numeric; the string type
	 * keeps it as text. Other exceptions are printed and the entry skipped, unlike setMatch, which
	 * throws.
	 */
	public void setHaving(List<KVO> having) {
        if (having.size() == 0) {
            return;
        }
        DBObject havingParam = new BasicDBObject();
        for (KVO kvo : having) {
            try {
                String operator = getOperator(kvo.getO());
                BasicDBObject conObj = (BasicDBObject) (havingParam.get(kvo.getK()) == null ? new BasicDBObject()
                    : havingParam.get(kvo.getK()));
                	try {
                	    if(kvo.getV() != null && kvo.getT() == null){
                	        conObj.append(operator, Double.parseDouble(kvo.getV()));
                	        }else if ("string".equalsIgnoreCase(kvo.getT())){
                	        conObj.append(operator, kvo.getV());
                	    }
					} catch (NumberFormatException e) {
						conObj.append(operator, kvo.getV());
					}
                havingParam.put(kvo.getK(), conObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (havingParam.keySet().size() > 0) {
            this.having.put("$match", havingParam);
        }
	}

	public DBObject getLimit() {
		return limit;
	}

	/**
	 * A zero or negative limit adds no stage, so 0 means no limit.
	 */
	public void setLimit(int limit) {
		if (limit > 0) {
			this.limit.put("$limit", limit);
		}
	}

	public DBObject getSkip() {
		return skip;
	}

	/**
	 * Likewise, a zero or negative skip adds no $skip stage.
	 */
	public void setSkip(int skip) {
		if (skip > 0) {
			this.skip.put("$skip", skip);
		}
	}

}
