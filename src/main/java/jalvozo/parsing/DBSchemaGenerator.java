/*
 * Surveys a sport's Mongo database by reading every document of every collection in its
 * constructor, keeping one sample per new set of id-like keys along with a shell find() string
 * that selects it. getKeys picks the keys, keysExist decides whether a sample is new, and
 * makeQuery builds the query text; the collection count and the JSON of the collected map go to
 * standard error.
 */
package jalvozo.parsing;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class DBSchemaGenerator {
    // Class meant to gather information on jalvozo schema, forming a jsonobject of possible queries to run

    DB db;

    public DBSchemaGenerator(String sport) {
        this.db = MongoData.dataDB(sport);
        Set<String> colls = db.getCollectionNames();

        HashMap<String, ArrayList<HashMap<String,Object>>> examples = new HashMap<String,ArrayList<HashMap<String,Object>>>();

        for (String s : colls) {
            // Reset for each collection, so deduplication never spans collections.
            ArrayList<ArrayList<String>> keys = new ArrayList<ArrayList<String>>();
            ArrayList<HashMap<String,Object>> subExample = new ArrayList<HashMap<String,Object>>();

            DBCollection coll = this.db.getCollection(s);

            DBCursor cursor = coll.find();

            try {
                while(cursor.hasNext()) {
                    DBObject tmpObj = cursor.next();

                    ArrayList<String> tmpKeys = getKeys(tmpObj);

                    // A document is skipped when its id keys are a subset of an earlier recorded
                    // set, so the outcome depends on scan order: after [game_id, team_id], a
                    // document with [game_id] is skipped, but one with [player_id] is recorded.
                    if (!keysExist(tmpKeys, keys)) {
                        HashMap<String,Object> exampleMap = new HashMap<String,Object>();
                        exampleMap.put("example", tmpObj);
                        exampleMap.put("query", makeQuery(tmpObj, s));
                        subExample.add(exampleMap);

                        keys.add(tmpKeys);
                    }

                }
            } finally {
                cursor.close();
            }

            examples.put(s, subExample);
        }

        System.err.println(examples.size());

        System.err.println(JSON.serialize(examples));
    }

    public ArrayList<String> getKeys(DBObject obj) {
        // Get all "id" keys

        ArrayList<String> returnArr = new ArrayList<String>();

        for(String key : obj.keySet()) {
            // Matching is by substring, so keys such as _id or width are collected too.
            if(key.contains("__id") || key.contains("id")) {
                returnArr.add(key);
            }
        }

        return returnArr;
    }


    public boolean keysExist(ArrayList<String> tmpKeys, ArrayList<ArrayList<String>> keys) {
        // Loop through all arrays of strings, see if tmpKeys is included in any of them...
        for(ArrayList<String> tmp : keys) {
            if(tmp.containsAll(tmpKeys)) {
                return true;
            }
        }

        return false;

    }

    public String makeQuery(DBObject obj, String tableName) {
        // Given an object, return a "query" that will return that object from mongo

        String str = "db." + tableName + ".find({";

        for(String key : obj.keySet()) {
            // Narrower than getKeys: only keys containing __id or equal to id. For game__id 5 and
            // id 7 in games, the loop builds find({'game__id':'5' ,'id':'7' , and stripping the
            // trailing ' ,' gives db.games.find({'game__id':'5' ,'id':'7'});.
            if(key.contains("__id") || key.equals("id")) {
                str += "'" + key + "':'" + obj.get(key) + "' ,";
            }
        }

        // strip off last comma
        str = str.replaceAll(" ,$", "");
        str += "});";

        return str;
    }


    /**
     * Config is initialized first so its static Mongo fields are populated before the nfl scan
     * starts.
     */
    public static void main(String[] args) throws Exception {
        Config.getInstance();
        new DBSchemaGenerator("nfl");
    }

}
