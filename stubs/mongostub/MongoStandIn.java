/*
 * Stand-in for a MongoDB server, for the tests and for trying the library by hand: the in-memory
 * backend of mongo-java-server, plus the "group" command that it lacks and MongoDBUtil.group sends.
 * Its $reduce and finalize JavaScript run in Nashorn; every other command goes on to the memory backend.
 */
package mongostub;

import com.mongodb.BasicDBObject;
import com.ralsatra.utils.MongoDBUtil;
import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import javax.script.ScriptEngine;
import javax.script.ScriptException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MongoStandIn extends MemoryBackend {

    private final ScriptEngine js = new NashornScriptEngineFactory().getScriptEngine();

    /** Starts the stand-in on the first host of mongo_ip and on mongo_port of special.properties. */
    public static MongoServer start() {
        MongoServer server = new MongoServer(new MongoStandIn());
        server.bind(MongoDBUtil.MONGO_IP.split(",")[0], MongoDBUtil.MONGO_PORT);
        return server;
    }

    /** Runs until stopped, with one sample document in tb_traffic for MongoDBUtil's main to print. */
    public static void main(String[] args) throws InterruptedException {
        MongoServer server = start();
        MongoDBUtil.insertDocument("tb_traffic", new BasicDBObject("road", "sample").append("vehicles", 1));
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
        Thread.currentThread().join();
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        if (!"group".equals(command)) {
            return super.handleCommand(channel, database, command, query);
        }
        Document spec = (Document) query.get("group");
        Document cond = spec.get("cond") == null ? new Document() : (Document) spec.get("cond");
        // Only key is read. MongoDB's group command also accepts a $keyf function, which this stub
        // does not handle.
        Document key = (Document) spec.get("key");
        Map<Document, Document> groups = new LinkedHashMap<>();
        int count = 0;
        try {
            ScriptObjectMirror reduce = function(spec.get("$reduce"));
            ScriptObjectMirror finalize = spec.get("finalize") == null ? null : function(spec.get("finalize"));
            MongoCollection<?> collection = resolveDatabase(database).resolveCollection((String) spec.get("ns"), false);
            for (Document doc : collection == null ? new ArrayList<Document>() : collection.handleQuery(cond)) {
                Document keyValues = new Document();
                for (String field : key.keySet()) {
                    keyValues.put(field, doc.get(field));
                }
                Document out = groups.computeIfAbsent(keyValues,
                        k -> k.clone().appendAll(((Document) spec.get("initial")).cloneDeeply()));
                reduce.call(null, doc, out);
                count++;
            }
            ArrayList<Object> retval = new ArrayList<>();
            for (Document out : groups.values()) {
                Object replaced = finalize == null ? null : finalize.call(null, out);
                retval.add(replaced instanceof Map ? new Document((Map<String, ?>) replaced) : out);
            }
            return new Document("retval", retval).append("count", count).append("keys", groups.size()).append("ok", 1.0);
        } catch (ScriptException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private ScriptObjectMirror function(Object code) throws ScriptException {
        return (ScriptObjectMirror) js.eval("(" + ((BsonJavaScript) code).getCode() + ")");
    }
}
