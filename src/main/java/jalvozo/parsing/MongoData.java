/*
 * Holds one process-wide MongoDB client and hands out databases from it, building the client
 * lazily from the cached Config settings. connect keeps an existing client when a ping to the
 * admin database succeeds; otherwise it closes that client and builds a new one from a connection
 * uri, or from host and port with optional credentials. dataDB connects on first use, and schedule
 * resolves the configured schedule collection through dataDB.
 */
package jalvozo.parsing;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

/**
 *  The MongoDB client, its databases and the feed schedule
 */
public class MongoData {
    /**
     * When true and a user is set, the credential uses the older MONGODB-CR mechanism instead of
     * the driver's default mechanism negotiation.
     */
    public static boolean FORCE_MONGO_27_CONNECT_STYLE = false;

    private static final String AUTH_DB = "admin";

    private static MongoData instance = null;
    private static MongoClient client = null;

    private MongoData() {
    }

    /**
     * The instance carries no state of its own, since every member it could reach is static.
     */
    public static MongoData getInstance() {
        if (instance == null) {
            instance = new MongoData();
        }
        return instance;
    }

    // keeps a client that still answers, else (re)makes it from the settings
    public static synchronized void connect() {
        if (client != null) {
            try {
                client.getDB(AUTH_DB).command(new BasicDBObject("ping", 1)).throwOnError();
                return;
            } catch (Exception e) {
                client.close();
            }
        }

        // A connection uri takes precedence over the host, port and user settings below.
        if (Config.getConnectionUri() != null) {
            client = new MongoClient(new MongoClientURI(Config.getConnectionUri()));
            return;
        }

        ServerAddress address = new ServerAddress(Config.MONGO_HOST_NAME, Config.MONGO_PORT);
        // A null or empty user means connecting without any credential.
        if (Config.MONGO_USER == null || Config.MONGO_USER.equals("")) {
            client = new MongoClient(address);
        } else {
            char[] pass = Config.MONGO_PASS.toCharArray();
            MongoCredential credential = FORCE_MONGO_27_CONNECT_STYLE
                    ? MongoCredential.createMongoCRCredential(Config.MONGO_USER, AUTH_DB, pass)
                    : MongoCredential.createCredential(Config.MONGO_USER, AUTH_DB, pass);
            client = new MongoClient(address, credential, MongoClientOptions.builder().build());
        }
    }

    public static synchronized DB dataDB(String name) {
        if (client == null) {
            connect();
        }
        return client.getDB(name);
    }

    public static DBCollection schedule() {
        return dataDB(Config.MONGO_DB_CONFIG).getCollection(Config.MONGO_COLL_SCHEDULE);
    }
}
