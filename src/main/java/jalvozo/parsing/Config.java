/*
 * Loads account and per-sport API settings from a JSON string kept base64-encoded in the user
 * Preferences, and publishes them through static fields. getInstance creates the singleton and
 * runs init once; init parses the cached JSON with Settings, copies the Mongo connection values,
 * account type, API speed and trial-expiry flag into statics, and rebuilds SETTINGS from the
 * enabled sport entries. updateCachedSettings only writes a new JSON string to Preferences after a
 * status check, so the statics change only when init runs again. Settings, JalvoZoSettings and
 * ExtraSettings are inner classes and need a Config instance to be created.
 */
package jalvozo.parsing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jalvozo.Parser;
import jalvozo.error.DDError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class Config {
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Encoding uses the basic alphabet without line breaks, while decoding uses the MIME decoder,
     * which also accepts line-wrapped input.
     */
    static Base64.Encoder enc = Base64.getEncoder();
    static Base64.Decoder dec = Base64.getMimeDecoder();
    
    static String PREF_KEY = "settings";

    public static String ACCOUNT_TYPE = "";
    /**
     * Holds 999 until init replaces it with api_speed_seconds; realTimeScalingParameter adds
     * API_SPEED_DELTA, so with the defaults it returns 999 + 0 = 999.
     */
    public static Integer API_SPEED_SECONDS = 999;
    public static Integer API_SPEED_DELTA = 0;
    private static boolean ACCOUNT_EXPIRED = false;

    public static final String SETTINGS_FILE_NAME = "datadenconfig.conf";

    public static HashMap<String, HashMap<String,String>> SETTINGS = null;

    public static final boolean SHOULD_AUTH = true;

    public static String MONGO_HOST_NAME;
    public static int MONGO_PORT;
    public static String MONGO_USER;
    public static String MONGO_PASS;
    /**
     * Returns MONGO_CONNECTION_URI as is; this class never assigns that field, so it stays null
     * unless it is set from outside.
     */
    public static String getConnectionUri() {
        if(MONGO_CONNECTION_URI == null) {
            return null;
        }

        return MONGO_CONNECTION_URI;
    }

    
    public static String MONGO_CONNECTION_URI;

    public static int realTimeScalingParameter() {
        return API_SPEED_SECONDS + API_SPEED_DELTA;
    }

    public static final String MONGO_DB_SPORTSDATA = "jalvozo";
    public static final String MONGO_DB_CONFIG = "ddconfig";
    public static final String MONGO_COLL_SETTINGS = "settings";
    public static final String MONGO_COLL_SCHEDULE = "schedule";
    public static final String MONGO_DB_IMAGES = "image";
    public static final String MONGO_COLL_IMAGE_ASSETS = "asset";

    public static enum Sport {
        NBA,
        MLB,
        NHL,
        NHLO,
        NFL,
        NFLO,
        PGA,
        NCAAMB,
        NCAAFB,
        NASCAR,
        EU, NA, WC, SA,
        MMA,
        NCAAWB
    }


    private Config() {
    }

    private static Config instance = null;

    /**
     * Lazy and unsynchronized. instance is assigned before init runs, so a runtime exception from
     * init propagates once and later calls return the partly initialized instance without
     * retrying; a FileNotFoundException is only logged.
     */
    public static Config getInstance() {
        if (instance == null)  {
            instance = new Config();
            try {
                instance.init();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                DDError.out("Could not init settings!");
            }
        }
        return instance;
    }

    /**
     * Returns the live map built by init, keyed by sport title; it is null before init.
     */
    public static HashMap<String, HashMap<String,String>> settings() {
        return SETTINGS;
    }

    /**
     * Parsed account configuration json.
     */
    public class Settings {

        public static final String DATA_DEN_SETTINGS = "data_den_settings";
        public static final String EXTRA_SETTINGS = "extra_settings";
        public static final String LICENSE_KEY = "license_key";
        public static final String ACCOUNT = "account";
        public static final String ACCOUNT_TYPE_ACTIVE = "";
        public static final String ACCOUNT_TYPE_TRIAL = "trial";

        // long unix time stamp
        public static final String EXPIRES_TS = "expires";

        private String creationJsonStr = null;

        private ArrayList<JalvoZoSettings> sports = null;
        private ExtraSettings extraSettings = null;

        private String accountType = null;

        private long expiresTs = 0;

        /**
         * account and expires are optional (accountType stays null, expiresTs stays 0), but
         * extra_settings and data_den_settings must be present or get returns null and the chained
         * call throws NullPointerException. Values are read through toString with quotes stripped,
         * so the JSON string "trial" becomes trial, and expires given as 100 or "100" parses to
         * 100.
         */
        public Settings(String jsonStr) {
            JsonParser parser = new JsonParser();
            JsonObject jsonObj = parser.parse(jsonStr).getAsJsonObject();

            JsonElement elem = jsonObj.get(ACCOUNT);

            if(elem == null) {
                DDError.out("could not determine the type of account. defaulting to standard account...");
            } else {
                this.accountType = elem.toString().replace("\"","");
            }

            elem = jsonObj.get(EXPIRES_TS);

            if(elem != null) {
                this.expiresTs = Long.parseLong(elem.toString().replace("\"",""));
            }

            // Constructing ExtraSettings logs the Mongo user, host and port at once, so if any of
            // those keys is missing, this constructor is aborted.
            extraSettings = new ExtraSettings(jsonObj.get(EXTRA_SETTINGS).getAsJsonObject());

            // populate array list
            sports = new ArrayList<JalvoZoSettings>();
            JsonArray jsonArr = (JsonArray) jsonObj.get(DATA_DEN_SETTINGS).getAsJsonArray();
            for (int i = 0; i < jsonArr.size(); ++i) {
                sports.add(new JalvoZoSettings(jsonArr.get(i).getAsJsonObject()));
            }

            creationJsonStr = jsonStr;
        }

        public long expiresTimestamp() {
            return this.expiresTs;
        }

        /**
         * Only a trial account can expire. expiresTs is in seconds and is scaled to milliseconds;
         * with no expires key it stays 0, the epoch, so a trial without an expiry counts as
         * expired.
         */
        public boolean trialAccountExpired() {
            if(!Settings.ACCOUNT_TYPE_TRIAL.equals(accountType)) {
                return false;
            } else {
                Date now = new Date();
                Date expire = new Date(this.expiresTs * 1000);

                return now.getTime() > expire.getTime();
            }

        }

        public ExtraSettings getExtraSettings() {
            return extraSettings;
        }

        public ArrayList<JalvoZoSettings> getJalvoZoSettings() {
            return sports;
        }

        public String getAccountType() {
            return accountType;
        }

        public Integer getApiSpeedSeconds() {
            return extraSettings.getApiSpeedSeconds();
        }
    }

    public class JsonHelper {
        protected JsonObject jsonObj = null;

        public JsonHelper(JsonObject jsonObj) {
            this.jsonObj = jsonObj;
        }

        /**
         * toString yields the JSON text of the value, so string values carry quotes that are
         * stripped here while numbers pass through, e.g. 1 becomes "1". A missing key makes get
         * return null, and this then throws NullPointerException.
         */
        public String getStringVal(String key) {
            return jsonObj.get(key).toString().replace("\"","");
        }

    }
    public class JalvoZoSettings extends JsonHelper {
        // keys for json keys
        public static final String TITLE = "title";
        public static final String API_KEY = "api_key";
        public static final String ACCESS_LEVEL = "api_level";
        public static final String API_VERSION = "api_version";
        public static final String IMAGE_KEY = "image_key";
        public static final String IMAGE_LEVEL = "image_level";
        public static final String IMAGE_VERSION = "image_version";
        public static final String CONTENT_KEY = "content_key";
        public static final String CONTENT_LEVEL = "content_level";
        public static final String CONTENT_VERSION = "content_version";
        public static final String ENABLED = "enabled";
        public static final String SIMULATION_ENABLED = "simulation_enabled";

        public JalvoZoSettings(JsonObject jsonObject) {
            super(jsonObject);
        }


        /**
         * Produces the key used in SETTINGS. Titles containing nfl-o or nhl-o in any case map
         * straight to nflo or nhlo; otherwise the part after the last dash is lowercased, e.g.
         * "Soccer-EU" gives eu and "NBA" gives nba, and a result of us is renamed na.
         */
        public String getTitle() {
            String sportName = getStringVal(TITLE);
            String[] arr = sportName.split("-");

            // handle this one case on its own
            if(sportName.toLowerCase().contains("nfl-o")) {
                return "nflo";
            }

            if(sportName.toLowerCase().contains("nhl-o")) {
                return "nhlo";
            }

            String finalName = "";

            if(arr.length > 1) {
                finalName = arr[arr.length-1];                         
            } else {
                 finalName = sportName;
            }

            finalName = finalName.toLowerCase();

            if(finalName.equals("us")) {
                finalName = "na";
            }

            return finalName;
        }

        /**
         * Case-sensitive substring test: "yes" gives true, while "Y" or "no" gives false.
         */
        public boolean simulationEnabled() {
            String simulation = getStringVal(SIMULATION_ENABLED);
            return simulation.contains("y");
        }


        public String getApiKey() {
            return getStringVal(API_KEY);
        }

        public String getAccessLevel() {
            return getStringVal(ACCESS_LEVEL);
        }

        public String getApiVersion() {
            return getStringVal(API_VERSION);
        }

        public String getImageKey() {
            return getStringVal(IMAGE_KEY);
        }

        public String getImageLevel() {
            return getStringVal(IMAGE_LEVEL);
        }

        public String getImageVersion() {
            return getStringVal(IMAGE_VERSION);
        }

        public String getContentKey() {
            return getStringVal(CONTENT_KEY);
        }

        public String getContentLevel() {
            return getStringVal(CONTENT_LEVEL);
        }

        public String getContentVersion() {
            return getStringVal(CONTENT_VERSION);
        }

        /**
         * Only the exact text 1 enables a sport; a JSON 1 and a JSON "1" both reduce to it, while
         * true or "yes" do not.
         */
        public boolean enabled() {
            String enabledStr = getStringVal(ENABLED);
            return (enabledStr.equals("1")) ? true : false;
        }

    }

    public class ExtraSettings extends JsonHelper {
        public static final String URL = "url";
        public static final String MONGO_HOST = "mongo_host";
        public static final String MONGO_PORT = "mongo_port";
        public static final String MONGO_USERNAME = "mongo_username";
        public static final String MONGO_PASSWORD = "mongo_password";
        public static final String API_SPEED_SECONDS = "api_speed_seconds";

        public ExtraSettings(JsonObject jsonObject) {
            super(jsonObject);
            DDError.out(String.format("mongo user: %s host: %s port: %s", getMongoUser(), getMongoHost(), getMongoPort()));
        }

        public String getUrl() {
            return getStringVal(URL);
        }

        public String getMongoHost() {
            return getStringVal(MONGO_HOST);
        }

        public String getMongoPort() {
            return getStringVal(MONGO_PORT);
        }

        public String getMongoUser() {
            return getStringVal(MONGO_USERNAME);
        }

        public String getMongoPass() {
            return getStringVal(MONGO_PASSWORD);
        }

        /**
         * Reads the raw JSON text without stripping quotes, so a number 30 parses but a string
         * "30" throws NumberFormatException.
         */
        public Integer getApiSpeedSeconds() {
            return new Integer(jsonObj.get(API_SPEED_SECONDS).toString());
        }
    }



    /**
     * Everything here derives from the cached settings string. Settings parsing, the integer parse
     * of mongo_port and the per-sport getters can each throw runtime exceptions, which leave the
     * statics assigned up to that point in place.
     */
    public void init() throws FileNotFoundException {
            // settings json cached in the user preferences by updateCachedSettings
            String cachedJsonStr = getSettings();

            Settings s = new Settings(cachedJsonStr);


            MONGO_HOST_NAME = s.getExtraSettings().getMongoHost();
            MONGO_PORT = Integer.parseInt(s.getExtraSettings().getMongoPort());
            MONGO_USER = s.getExtraSettings().getMongoUser();
            MONGO_PASS = s.getExtraSettings().getMongoPass();

            ACCOUNT_TYPE = s.getAccountType();

            API_SPEED_SECONDS = s.getApiSpeedSeconds();

            ACCOUNT_EXPIRED = s.trialAccountExpired();

            // Rebuilt from scratch on each run. Disabled sports are skipped, and when two enabled
            // entries produce the same getTitle result, only the later one remains.
            SETTINGS = new HashMap<String, HashMap<String, String>>();
            HashMap<String,String> table = null;

            ArrayList<JalvoZoSettings> allSports = s.getJalvoZoSettings();
            for(JalvoZoSettings dds : allSports) {
                if (!dds.enabled()) {
                    continue;
                }

                table = new HashMap<String,String>();

                // Each value is a plain concatenation, e.g. level trial with version 4 gives
                // trial4; the images_level_and_api_key entry holds the image level joined with the
                // image version.
                String accessLevelAndVersion = dds.getAccessLevel() + dds.getApiVersion();
                String imageLevelAndVersion = dds.getImageLevel() + dds.getImageVersion();
                String contentLevelAndVersion = dds.getContentLevel() + dds.getContentVersion();

                table.put("access_level_and_api_version", accessLevelAndVersion);
                table.put("api_key", dds.getApiKey());
                table.put("images_level_and_api_key", imageLevelAndVersion);
                table.put("images_api_key", dds.getImageKey());
                table.put("content_level_and_api_version", contentLevelAndVersion);
                table.put("content_api_key", dds.getContentKey());
                table.put("asset", "asset");

                SETTINGS.put(dds.getTitle(), table);
            }

    }

    // only updates cached settings on a succesful request / response.
    public static void updateCachedSettings(String jsonStr) {
        // Every early return leaves the Preferences cache untouched: empty input, no status field,
        // or a status other than success.
        if(jsonStr == null || jsonStr.equals("")) {
            DDError.out("Could not pull JalvoZo configuration from cloud!");
            return;
        }

        JsonParser parser = new JsonParser();
        JsonObject jsonObj = parser.parse(jsonStr).getAsJsonObject();

        JsonElement elem = jsonObj.get("status");

        if(elem == null) {
            DDError.out("Bad API response - No STATUS in json response from cloud.");
            return;
        }

        String status = elem.toString().replace("\"", "");

        if(status.equals("fail")) {
            DDError.out("Status(fail) in get-config");
            return;
        }

        if(!status.equals("success")) {
            DDError.out(String.format("Not modifying config -- /get-config json has unknown status[%s]", status));
            return;
        }

        Settings s = null;

        // The JSON is stored before it is parsed into Settings, so a success response whose body
        // Settings cannot parse still replaces the cache before the exception surfaces. If Config
        // was not yet created, getInstance here runs init on the newly stored JSON; otherwise the
        // statics keep their old values.
        updateSettings(jsonStr);

        s = getInstance().new Settings(jsonStr);

        return;
    }

    /**
     * Pairs with base64decode for the Preferences round trip; UTF-8 is a charset every Java
     * runtime must support, so the null branch is not reached in practice.
     */
    public static String base64encode(String text) {
        try {
            String rez = enc.encodeToString(text.getBytes(DEFAULT_ENCODING));
            rez = rez.replaceAll("\n","");
            return rez;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Only encoding errors are caught; malformed base64 makes the decoder throw
     * IllegalArgumentException to the caller.
     */
    public static String base64decode(String text) {
        try {
            return new String(dec.decode(text), DEFAULT_ENCODING);
        } catch (IOException e) {
            return null;
        }
    }

    // Mimics storing resource to the system, with a platform-specific file.
    private static void updateSettings(String jsonStr) {
        String encoded = base64encode(jsonStr);

        // The node is per user and keyed by this class's package. Preferences values are capped at
        // 8192 characters and base64 grows data by 4/3, so JSON over 6144 bytes makes put throw
        // IllegalArgumentException.
        Preferences root = Preferences.userNodeForPackage(Config.class);
        root.put(PREF_KEY, encoded);

        try {
            // Prints the node as Preferences XML to standard output, but only when the debug flag
            // is set.
            if (Parser.GLOBAL_DEBUG) {
                root.exportSubtree(System.out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }

    }

    private static String getSettings() {
        Preferences root = Preferences.userNodeForPackage(Config.class);
        String val = root.get(PREF_KEY, "");
        return base64decode(val);
    }

    public static void main(String[] args) {
        String encoded = base64encode("{}");
        System.out.println(String.format("encoded[%s]", encoded));
    }

    /**
     * Returns the flag captured by the last init, not a fresh clock check like
     * Settings.trialAccountExpired.
     */
    public boolean trialAccountExpired() {
        return ACCOUNT_EXPIRED;
    }

    /**
     * After init, ACCOUNT_TYPE is null when the JSON had no account key, and then this returns
     * false.
     */
    public boolean isTrial() {
        return Settings.ACCOUNT_TYPE_TRIAL.equals(ACCOUNT_TYPE);
    }
}
