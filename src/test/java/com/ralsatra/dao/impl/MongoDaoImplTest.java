/*
 * Tests MongoDaoImpl and some MongoDBUtil helpers against the in-memory MongoStandIn server, which
 * is started once before all tests and stopped after them. Each test first drops its own
 * collection, most of them refilling it through fill, so tests share no documents. Aggregate
 * queries are built as MongoParam objects of KVO items and wrapped in Aggregate; the other calls
 * take raw DBObjects built by doc.
 */
package com.ralsatra.dao.impl;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.ralsatra.mongo.Aggregate;
import com.ralsatra.mongo.KVO;
import com.ralsatra.mongo.MongoParam;
import com.ralsatra.utils.MongoDBUtil;
import com.ralsatra.utils.Page;
import de.bwaldvogel.mongo.MongoServer;
import mongostub.MongoStandIn;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

public class MongoDaoImplTest {
    private static MongoServer server;
    private final MongoDaoImpl dao = new MongoDaoImpl();

    @BeforeClass
    public static void startStandIn() {
        // MongoStandIn.start binds to the host and port that MongoDBUtil connects to, so every DAO
        // and MongoDBUtil call below reaches this in-memory server.
        server = MongoStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        server.shutdownNow();
    }

    static KVO kvo(String k, String v, String o, String t) {
        KVO kvo = new KVO();
        kvo.setK(k);
        kvo.setV(v);
        kvo.setO(o);
        kvo.setT(t);
        return kvo;
    }

    /**
     * Takes alternating keys and values; keys must be Strings, and an odd count fails with
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    private static BasicDBObject doc(Object... kv) {
        BasicDBObject doc = new BasicDBObject();
        for (int i = 0; i < kv.length; i += 2) {
            doc.put((String) kv[i], kv[i + 1]);
        }
        return doc;
    }

    /**
     * Dropping first removes documents left from an earlier run, so the counts and orders asserted
     * depend only on the documents passed here.
     */
    private static void fill(String collection, DBObject... docs) {
        MongoDBUtil.getDBCollection(collection).drop();
        MongoDBUtil.insertDocument(collection, new ArrayList<DBObject>(asList(docs)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aggregateGroupsFiltersAndSorts() throws Exception {
        // Where amount > 1 drops c's amount 1; grouping gives a = 30 (n 2, qty avg 2.0), b = 5, c
        // = 100; having amount >= 10 removes b, and desc puts c before a.
        fill("agg_sales", doc("city", "a", "amount", 10, "qty", 1), doc("city", "a", "amount", 20, "qty", 3),
                doc("city", "b", "amount", 5, "qty", 2), doc("city", "c", "amount", 100, "qty", 1),
                doc("city", "c", "amount", 1, "qty", 9));
        MongoParam param = new MongoParam();
        param.setFrom("agg_sales");
        param.setSelect(asList(kvo("amount", "sum", null, null), kvo("n", "count", null, null), kvo("qty", "avg", null, null)));
        param.setWhere(asList(kvo("amount", "1", ">", "int")));
        param.setGroupBy(asList(kvo("city", null, null, null)));
        param.setHaving(asList(kvo("amount", "10", ">=", null)));
        param.setSortBy(asList(kvo("amount", "desc", null, null)));

        // Without limit and skip the result is a plain list, and each row's _id holds the group
        // key as a document.
        List<DBObject> rows = (List<DBObject>) dao.aggregate(new Aggregate(param));

        assertEquals(2, rows.size());
        assertEquals(doc("city", "c"), rows.get(0).get("_id"));
        assertEquals(100, ((Number) rows.get(0).get("amount")).intValue());
        assertEquals(1, ((Number) rows.get(0).get("n")).intValue());
        assertEquals(doc("city", "a"), rows.get(1).get("_id"));
        assertEquals(30, ((Number) rows.get(1).get("amount")).intValue());
        assertEquals(2, ((Number) rows.get(1).get("n")).intValue());
        assertEquals(2.0, ((Number) rows.get(1).get("qty")).doubleValue(), 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aggregateWithoutGroupBySelectsAndPages() throws Exception {
        fill("sel_people", doc("name", "p1", "age", 10), doc("name", "p4", "age", 40), doc("name", "p2", "age", 20),
                doc("name", "p3", "age", 30), doc("name", "p5", "age", 50));
        MongoParam param = new MongoParam();
        param.setFrom("sel_people");
        param.setSelect(asList(kvo("name", null, null, null)));
        param.setWhere(asList(kvo("age", "20", ">=", "int")));
        // Age >= 20 keeps p2 to p5 in ascending order; the expected rows carry age beside the
        // selected name and no _id.
        param.setSortBy(asList(kvo("age", "asc", null, null)));

        List<DBObject> rows = (List<DBObject>) dao.aggregate(new Aggregate(param));
        assertEquals(asList(doc("age", 20, "name", "p2"), doc("age", 30, "name", "p3"),
                doc("age", 40, "name", "p4"), doc("age", 50, "name", "p5")), rows);
        // A sort item with no direction gives the same order as asc.
        param.setSortBy(asList(kvo("age", null, null, null)));
        assertEquals(rows, dao.aggregate(new Aggregate(param)));

        // With limit and skip set the result is a Page: skipping 2 of the 4 matches leaves p4 and
        // p5, and the total counts the 4 matches, not the 5 stored documents.
        param.setLimit(2);
        param.setSkip(2);
        Page page = (Page) dao.aggregate(new Aggregate(param));
        assertEquals(asList(doc("age", 40, "name", "p4"), doc("age", 50, "name", "p5")), page.getContent());
        assertEquals(4, page.getTotal());
    }

    @Test
    public void insertDocumentSkipsAnExistingDocument() {
        MongoDBUtil.getDBCollection("ins_docs").drop();
        assertNotNull(dao.insertDocument("ins_docs", doc("x", 1)));
        // Inserting an equal document again returns null and adds nothing, so the count is 1 plus
        // the 2 from the list insert.
        assertNull(dao.insertDocument("ins_docs", doc("x", 1)));
        dao.insertDocument("ins_docs", asList((DBObject) doc("x", 2), doc("x", 3)));
        assertEquals(3, dao.count("ins_docs", null));
    }

    @Test
    public void readsDocuments() {
        fill("read_docs", doc("x", 1, "y", "a"), doc("x", 2, "y", "b"), doc("x", 3, "y", "b"));
        assertEquals(2, dao.selectDocument("read_docs", doc("y", "b")).size());
        assertEquals(asList(doc("x", 3), doc("x", 2)),
                dao.selectDocument("read_docs", doc("y", "b"), doc("_id", 0, "x", 1), doc("x", -1)));
        assertEquals(3, dao.selectDocument("read_docs", null, doc("x", -1)).get(0).get("x"));
        assertEquals(1, dao.findOne("read_docs").get("x"));
        assertEquals(3, dao.selectAll("read_docs").size());
        assertTrue(dao.isDocumentExsit("read_docs", doc("y", "a")));
        assertFalse(dao.isDocumentExsit("read_docs", doc("y", "z")));
    }

    @Test
    public void updateDocumentReportsWhetherItMatched() {
        fill("upd_docs", doc("k", 1, "v", "a", "w", 1), doc("k", 2, "v", "a"));
        // The matched document is replaced as a whole, so w, absent from the new document, is
        // gone.
        assertTrue(dao.updateDocument("upd_docs", doc("k", 1), doc("k", 1, "v", "b")));
        assertFalse(dao.selectDocument("upd_docs", doc("k", 1)).get(0).containsField("w"));
        assertFalse(dao.updateDocument("upd_docs", doc("k", 9), doc("k", 9)));
        // With the flags true, false the unmatched k 9 document is inserted, so the call returns
        // true and k 9 then counts 1.
        assertTrue(dao.updateDocument("upd_docs", doc("k", 9), doc("k", 9), true, false));
        assertEquals(1, dao.count("upd_docs", doc("k", 9)));
        // An empty query with flags false, true changes every document, k 1, k 2 and the inserted
        // k 9, so 3 have v m.
        assertTrue(dao.updateDocument("upd_docs", doc(), doc("$set", doc("v", "m")), false, true));
        assertEquals(3, dao.count("upd_docs", doc("v", "m")));
        // The result keeps k 2, so the plain {v: c} changes only v instead of replacing the
        // document.
        assertTrue(MongoDBUtil.atomicUpdateDocument("upd_docs", doc("k", 2), doc("v", "c")));
        assertEquals(asList(doc("k", 2, "v", "c")), dao.selectDocument("upd_docs", doc("k", 2), doc("_id", 0), null));
    }

    @Test
    public void deleteDocumentReportsWhetherItRemoved() {
        fill("del_docs", doc("k", 1), doc("k", 2));
        assertTrue(dao.deleteDocument("del_docs", doc("k", 1)));
        assertFalse(dao.deleteDocument("del_docs", doc("k", 1)));
        assertEquals(1, dao.count("del_docs", null));
    }

    @Test
    public void groupReducesAndFinalizesEachKey() {
        fill("grp_sales", doc("city", "a", "amount", 10), doc("city", "b", "amount", 5),
                doc("city", "a", "amount", 20), doc("city", "b", "amount", 0));
        List<?> groups = (List<?>) dao.group("grp_sales", doc("city", 1), doc("amount", doc("$gt", 0)),
                doc("total", 0, "n", 0), "function(doc, out) { out.total += doc.amount; out.n++; }",
                "function(out) { out.avg = out.total / out.n; }");
        assertEquals(2, groups.size());
        DBObject a = (DBObject) groups.get(0);
        assertEquals("a", a.get("city"));
        assertEquals(30, ((Number) a.get("total")).intValue());
        assertEquals(2, ((Number) a.get("n")).intValue());
        assertEquals(15.0, ((Number) a.get("avg")).doubleValue(), 0);
        assertEquals(5, ((Number) ((DBObject) groups.get(1)).get("total")).intValue());
    }

    @Test
    public void distinctAndCount() {
        fill("dst_docs", doc("c", "x", "k", 1), doc("c", "y", "k", 1), doc("c", "x", "k", 2));
        assertEquals(2, dao.distinct("dst_docs", "c").size());
        // Limited to k 2, only the value x remains.
        assertEquals(asList((Object) "x"), dao.distinct("dst_docs", "c", doc("k", 2)));
        assertEquals(2, dao.count("dst_docs", doc("k", 1)));
    }

    @Test
    public void pagingThroughMongoDBUtil() {
        fill("page_docs", doc("k", 1, "g", "a"), doc("k", 2, "g", "a"), doc("k", 3, "g", "b"),
                doc("k", 4, "g", "b"), doc("k", 5, "g", "b"));
        // Sorted by k descending the documents are 5, 4, 3, 2, 1; the expected 3, 2 fits skipping
        // 2 and taking 2, and the total is all 5.
        Page page = MongoDBUtil.selectByPage("page_docs", null, doc("_id", 0), doc("k", -1), 2, 2);
        assertEquals(asList(doc("k", 3, "g", "b"), doc("k", 2, "g", "a")), page.getContent());
        assertEquals(5, page.getTotal());

        // Matches of k > 1 are 2 to 5 ascending; the expected 3, 4 fits skipping 1 and taking 2,
        // and the total 4 counts matching documents, not the 2 g groups.
        page = MongoDBUtil.selectByPage("page_docs", doc("_id", "$g", "count", doc("$sum", 1)),
                doc("k", doc("$gt", 1)), doc("_id", 0, "k", 1), doc("k", 1), 1, 2);
        assertEquals(asList(doc("k", 3), doc("k", 4)), page.getContent());
        assertEquals(4, page.getTotal());

        // G b matches k 3, 4 and 5; skipping 2 leaves only k 5 though 5 are allowed, and the total
        // is 3.
        page = MongoDBUtil.selectByTotal("page_docs", doc("g", "b"), doc("_id", 0, "k", 1), doc("k", 1), 2, 5);
        assertEquals(asList(doc("k", 5)), page.getContent());
        assertEquals(3, page.getTotal());
        assertEquals(5, MongoDBUtil.selectByTotal("page_docs", null, null, null, 0, 1).getTotal());
    }

    @SuppressWarnings("unchecked")
    private List<Object> names(KVO where) throws Exception {
        MongoParam param = new MongoParam();
        param.setFrom("where_docs");
        param.setSelect(asList(kvo("name", null, null, null)));
        param.setWhere(asList(where));
        param.setSortBy(asList(kvo("name", "asc", null, null)));
        List<Object> names = new ArrayList<Object>();
        for (DBObject row : (List<DBObject>) dao.aggregate(new Aggregate(param))) {
            names.add(row.get("name"));
        }
        return names;
    }

    @Test
    public void whereOperatorsAndTypes() throws Exception {
        ObjectId bobId = new ObjectId();
        fill("where_docs", doc("name", "Alice", "age", 20, "score", 1.5, "born", new Date(1000)),
                doc("_id", bobId, "name", "Bob", "age", 30, "score", 2.5, "born", new Date(2000)),
                doc("name", "Carol", "age", 40, "score", 3.5, "born", new Date(3000)));
        // Like matches Alice from AL, so the match ignores case.
        assertEquals(asList("Alice"), names(kvo("name", "AL", "like", null)));
        // In and nin split v on commas; with type int, 20 and 40 match the stored integers.
        assertEquals(asList("Alice", "Carol"), names(kvo("age", "20,40", "in", "int")));
        // A slash-delimited pattern and a plain value together exclude both Bob and Carol.
        assertEquals(asList("Alice"), names(kvo("name", "/bo/,Carol", "nin", null)));
        // An _id given as a hex string matches the stored ObjectId.
        assertEquals(asList("Bob"), names(kvo("_id", bobId.toHexString(), "=", null)));
        // A date value is read as milliseconds: born 1000 is not greater than 1000, so only 2000
        // and 3000 match.
        assertEquals(asList("Bob", "Carol"), names(kvo("born", "1000", ">", "date")));
        assertEquals(asList("Carol"), names(kvo("score", "2.5", ">", "double")));
        assertEquals(asList("Alice", "Bob"), names(kvo("age", "40", "<", "int")));
        assertEquals(asList("Alice", "Carol"), names(kvo("name", "Bob", "!=", "string")));
        // A null operator means equality, and the double 30 matches the stored integer age 30.
        assertEquals(asList("Bob"), names(kvo("age", "30", null, "double")));
        assertEquals(asList("Bob"), names(kvo("name", "Bob", null, null)));
        // A string that is not valid ObjectId hex makes aggregate throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> names(kvo("_id", "zz", "=", null)));
    }
}
