/*
 * Checks that Aggregate turns a MongoParam's groupBy into a $group stage and refuses a null
 * MongoParam.
 */
package com.ralsatra.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

public class AggregateTest {

    @Test
    public void dateGroupByFallsThroughToTheYear() throws Exception {
        KVO born = new KVO();
        born.setK("born");
        born.setO("month");
        born.setT("date");
        MongoParam param = new MongoParam();
        param.setGroupBy(asList(born));

        Aggregate aggregate = new Aggregate(param);

        // A date key with month granularity groups by the month and year of born together, so
        // equal months of different years stay apart.
        DBObject id = (DBObject) ((DBObject) aggregate.getGroup().get("$group")).get("_id");
        assertEquals(new BasicDBObject("month", new BasicDBObject("$month", "$born"))
                .append("year", new BasicDBObject("$year", "$born")), id.get("born"));
        assertTrue(aggregate.isGroupBy());
    }

    @Test(expected = Exception.class)
    public void nullParamIsRefused() throws Exception {
        new Aggregate(null);
    }
}
