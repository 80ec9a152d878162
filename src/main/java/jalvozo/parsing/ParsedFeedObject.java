/*
 * Pairs one parsed document with the name of the collection it is meant for and the map of key
 * fields given with it. The constructor stores all three as given, and the getters return them.
 */
package jalvozo.parsing;

import com.mongodb.BasicDBObject;

import java.util.LinkedHashMap;

/**
 *  Holds a single parsed object
 */
public class ParsedFeedObject {
    protected String collectionName = null;
    protected LinkedHashMap<String, Object> dbMap = null;
    protected BasicDBObject parsedObject = null;

    public ParsedFeedObject(String collectionName, LinkedHashMap<String, Object> dbMap, BasicDBObject parsedObject) {
        this.collectionName = collectionName;
        this.dbMap = dbMap;
        this.parsedObject = parsedObject;
    }

    public String getCollectionName() { return collectionName; }
    public BasicDBObject getParsedObject() { return parsedObject; }
    public LinkedHashMap<String, Object> getKeys() { return dbMap; }

    /**
     * Prints only the collection and the document; the key map is left out.
     */
    public String toString() {
        return(String.format("collection:%s | object:%s", collectionName, parsedObject.toString()));
    };
}
