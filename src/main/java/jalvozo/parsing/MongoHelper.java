package jalvozo.parsing;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.util.LinkedHashMap;

public class MongoHelper {
    protected DBCollection coll = null;

    public MongoHelper(DBCollection coll) {
        this.coll = coll;
    }

    // writes doc to the document matching keys, inserting it when upsert and there is none
    public void update(LinkedHashMap<String, Object> keys, BasicDBObject doc, boolean upsert) {
        // multi is false, so only the first matching document is written. A doc without operators
        // replaces it whole.
        coll.update(new BasicDBObject(keys), doc, upsert, false);
    }
}
