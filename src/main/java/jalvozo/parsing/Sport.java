/*
 * Abstract per-sport base that loads this sport's settings map from Config under its lowercase
 * name, drops scheduling intervals whose API keys are blank, and passes the rest to
 * ScheduledFeed.initFullSchedule. URL builders join a versioned base path with an "api_key=..."
 * query fragment for schedule, content and image requests. Subclasses supply live feeds,
 * historical feeds and the season year. Construct, then call init() so the pruning runs before
 * scheduling. updateImages reads every asset record, keeps the tallest link per player, reports
 * how many are already stored, then fetches the missing ones with one retry and about a second
 * between requests.
 */
package jalvozo.parsing;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import jalvozo.Parser;
import jalvozo.error.DDError;
import jalvozo.image.Image;
import jalvozo.image.PlayerImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

// base class for a sport: feed urls, api keys, schedule output and player image downloads
public abstract class Sport {
    /**
     * Interval key for image downloads; init() removes it from the intervals map when
     * images_api_key is present but empty.
     */
    public final static String IMAGES = "images";

    public final static Integer GAMES_LAST_X_HOURS = 8;
    public final static Integer GAMES_PARSE_MIN_EARLY = 6;
    public final static String HISTORICAL_STATS = "historical_stats";

    public final static String IMAGE_PROVIDER = "usat";
    public final static String CONTENT_PROVIDER = "tsx";

    public final static String CONTENT = "content";
    /**
     * Mutable static list shared by every Sport; getHistoricalContentFeeds builds feeds for each
     * entry, and the static block seeds it with the single CONTENT key.
     */
    public static ArrayList<String> CONTENT_FEEDS = new ArrayList<String>();
    static {
        CONTENT_FEEDS.add(CONTENT);
    }

    /**
     * 8760 is 365 days times 24 hours, so this is 26280 hours, three years.
     */
    public static int HOURS_OF_HISTORY = 8760 * 3;

    private Config.Sport sport = null;
    /**
     * Null when Config has no entry for name(); init() checks for that, but the URL builders and
     * getPlayerImages read it directly, so they need an entry.
     */
    public HashMap<String, String> settings = null;
    /**
     * Held by reference, so the removals in init() also change the map the caller passed in.
     */
    public HashMap<String, Integer> intervals = null;

    // todo - add some inline comments accessible via javadoc so ppl know we support 'all' getFeeds()
    public Sport(Config.Sport sport, HashMap<String, Integer> intervalSettings) {
        this.sport = sport;
        // Return value discarded; called for its effect before Config.settings() is read.
        Config.getInstance();
        settings = Config.settings().get(name());
        this.intervals = intervalSettings;
    }

    // call unless you want to call init(HashMap) directly
    public void init() throws IOException {
        if (Parser.GLOBAL_DEBUG) {
            DDError.out(String.format("%s season year: %s", name(), getSeasonYear()));
        }
        // dont schedule the images or content API if its key is empty
        if (settings != null) {
            // Removes the interval only when the key exists and is exactly empty; a missing key
            // leaves the feed scheduled.
            if (settings.containsKey("images_api_key") && settings.get("images_api_key").equals("")) {
                intervals.remove(IMAGES);
            }
            if (settings.containsKey("content_api_key") && settings.get("content_api_key").equals("")) {
                intervals.remove(CONTENT);
            }
        }

        // Passes the pruned map, so blank-key feeds never reach the scheduler.
        init(intervals);
    }

    public void init(HashMap<String, Integer> intervals) throws IOException {
        ScheduledFeed.initFullSchedule(name(), intervals);
    }

    public DB db() {
        return MongoData.dataDB(name());
    }

    public Config.Sport getSport() {
        return sport;
    }

    public String name() {
        // Lowercased enum text; this is the key for settings, the database and URL path segments.
        return sport.toString().toLowerCase();
    }

    public void scheduleIntervals() {
        DDError.out(String.format("-- %s INTERVALS -- ", name()));
        for (String k : intervals.keySet()) {
            DDError.out(String.format("%-15s --> %s", k, intervals.get(k)));
        }
    }

    /**
     * Prints every document in the shared schedule collection, not just this sport's; the cursor
     * is closed in finally even if printing throws.
     */
    public void scheduleActive() {
        DBCollection coll = MongoData.schedule();
        DBCursor cursor = coll.find();
        DDError.out("printing scheduleActive results...");
        DBObject o = null;
        try {
            while (cursor.hasNext()) {
                o = cursor.next();
                DDError.out(o.toString());
            }
        } finally {
            cursor.close();
        }
        DDError.out("... done printing scheduleActive results");
        DDError.out("");
    }

    public String baseUrlAccessAndVersion() {
        // Yields the base path ending in "/<name>-<access_level_and_api_version>"; callers append
        // the resource path and apiKey().
        return String.format("%s/%s-%s", "http://api.sportsdatallc.org", name(), settings.get("access_level_and_api_version"));
    }

    public String baseUrlImagesAndVersion() {
        return String.format("%s/%s-images-%s", "http://api.sportsdatallc.org", name(), settings.get("images_level_and_api_key"));
    }

    public String baseUrlContentAccessAndVersion() {
        return String.format("%s/content-%s-%s", "http://api.sportsdatallc.org", name(), settings.get("content_level_and_api_version"));
    }

    public String apiKey() {
        // Returns "api_key=<value>", meant to follow the "?" in a request URL.
        return String.format("%s=%s", "api_key", settings.get("api_key"));
    }

    public String apiKeyImages() {
        return String.format("%s=%s", "api_key", settings.get("images_api_key"));
    }

    public String apiKeyContent() {
        return String.format("%s=%s", "api_key", settings.get("content_api_key"));
    }

    abstract public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed);

    abstract public ArrayList<Feed> getHistoricalFeeds(int numDaysOfHistory);

    protected String getContentUrl(String feedName, Integer daysOffset) {
        String strDate = todayForFeed(daysOffset.intValue());
        // The date comes from todayForFeed(daysOffset), unpadded year/month/day, so single-digit
        // months and days stay one digit.
        return String.format("%s/%s/news/%s/all.xml?%s", baseUrlContentAccessAndVersion(), CONTENT_PROVIDER, strDate, apiKeyContent());
    }

    public ArrayList<Feed> getHistoricalContentFeeds(int numDaysOfHistory) {
        ArrayList<Feed> feeds = new ArrayList<Feed>();
        for (String feedName : CONTENT_FEEDS) {
            // Inclusive bound: numDaysOfHistory 2 gives offsets 0, -1 and -2, three feeds per
            // content key.
            for (int daysInPast = 0; daysInPast <= numDaysOfHistory; daysInPast++) {
                ScheduledFeed scheduledFeed = null;
                ScheduledFeedCustom sfc = null;
                try {
                    // A failed lookup returns the feeds built so far, possibly none, instead of
                    // throwing.
                    scheduledFeed = Scheduler.getScheduledFeed(name(), feedName);
                    sfc = new ScheduledFeedCustom(scheduledFeed, feedName);
                } catch (Exception e) {
                    DDError.out(String.format("Error - Could not parse historical feeds!"));
                    DDError.out(String.format("Is this sport (%s) enabled via your JalvoZo settings ???", name()));
                    return feeds;
                }
                // Negated so the offset counts back into past days.
                feeds.add(new Feed(sfc, getContentUrl(feedName, -1 * daysInPast)));
            }
        }
        System.err.println(String.format("%s feeds in parseScheduledFeed()", feeds.size()));
        return feeds;
    }

    abstract protected String getSeasonYear();

    public DBCollection getCollection(String name) {
        return db().getCollection(name);
    }

    public ArrayList<PlayerImage> getPlayerImages() {
        // todo - handle game images too
        ArrayList<PlayerImage> list = new ArrayList<PlayerImage>();
        DDError.out(String.format("%s - getPlayerImages() from table[%s]", name(), settings.get("asset")));
        // The collection name comes from the "asset" setting.
        DBCollection coll = getCollection(settings.get("asset"));
        DBCursor cursor = coll.find();
        DBObject o = null;
        PlayerImage pi = null;
        try {
            while (cursor.hasNext()) {
                o = cursor.next();
                pi = new PlayerImage(o);
                list.add(pi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Keeps the link with the greatest height; ties keep the earlier link, and an empty list
     * returns null.
     */
    public PlayerImage.AssetLink getLargestAssetLink(List<PlayerImage.AssetLink> links) {
        Double maxHeight = null;
        PlayerImage.AssetLink asset = null;
        for (PlayerImage.AssetLink al : links) {
            if (maxHeight == null || al.height() > maxHeight) {
                maxHeight = al.height();
                asset = al;
            }
        }
        return asset;
    }

    public void updateImages() throws IOException {
        ArrayList<PlayerImage> playerImages = getPlayerImages();
        System.err.println("size playerImages list: " + Integer.toString(playerImages.size()));
        // we only want to download the max image per player, since there can be several images per player.
        //  - go through the collection and find the links with the max height; create an Image object for each
        //  - then check db for image existence, and download only those max images we don't already have.
        int totalImages = 0;
        int imagesAlreadyDownloaded = 0;
        // First pass only counts how many tallest images are already stored, for the summary
        // below.
        for (PlayerImage pi : playerImages) {
            PlayerImage.AssetLink asset = getLargestAssetLink(pi.links());
            if (asset == null) continue;
            totalImages++;
            Image i = new Image(db(), asset.href());
            if (i.exists()) {
                imagesAlreadyDownloaded++;
            }
        }
        int imagesLeftForDownload = totalImages - imagesAlreadyDownloaded;
        DDError.out(".");
        DDError.out("**********************************************************************");
        DDError.out(String.format("%s of %s images have been downloaded. now getting the remaining %s ...", imagesAlreadyDownloaded, totalImages, imagesLeftForDownload));
        DDError.out("**********************************************************************");
        DDError.out("* most players have 5+ images. only download the largest image per player. *");
        DDError.out("**********************************************************************");

        try {
            // Pauses five seconds after the summary before downloads begin.
            Thread.sleep(5 * 1000);
        } catch (InterruptedException e){
            DDError.out("Thread sleep in updateImages() interrupted");
            e.printStackTrace();
        }

        int dneImages = 0;
        // Second pass recomputes each tallest link and downloads only those not yet stored.
        for (PlayerImage pi : playerImages) {
            PlayerImage.AssetLink asset = getLargestAssetLink(pi.links());
            if (asset == null) continue;
            Image i = new Image(db(), asset.href());
            if (!i.exists()) {
                dneImages++;
                DDError.out(String.format("GET %s %s", pi.getPlayerId(), asset.href()));
                String downloadUrl = playerImageDownloadUrl(asset.href());
                // Reset so that if both attempts fail, i stays null and the toString below throws
                // into its empty catch.
                i = null;
                try {
                    i = new Image(db(), downloadUrl, asset.href());
                } catch (Exception e) {
                    try {
                        // One retry after about a second; a second failure is only logged and the
                        // loop moves on.
                        Thread.sleep(1050); // try again, once
                    } catch (InterruptedException ie) { ie.printStackTrace(); }
                    try {
                        i = new Image(db(), downloadUrl, asset.href());
                    } catch (Exception e2) {
                        if (e2 instanceof IOException) {
                            DDError.out(String.format("cant download (not found?): %s", downloadUrl));
                        } else {
                            System.out.println("failed to parse img: " + downloadUrl);
                        }
                    }
                }
                try {
                    DDError.out(i.toString());
                } catch(Exception e){}
                try {
                    // Spaces requests about a second apart; it runs only for missing images, so
                    // stored ones add no delay.
                    Thread.sleep(1050);
                } catch (InterruptedException e){
                    DDError.out("Thread sleep in updateImages() interrupted");
                    e.printStackTrace();
                }
            }
        }
        // Counts images found missing, whether or not their download succeeded.
        DDError.out(String.format("%s images need to be downloaded!", Integer.toString(dneImages)));
    }

    public String playerImageDownloadUrl(String href) {
        // The href follows the provider segment with no separator, so its own leading character
        // forms the path boundary.
        return String.format("%s/%s%s?%s", baseUrlImagesAndVersion(), IMAGE_PROVIDER, href, apiKeyImages());
    }

    protected String todayForFeed() {
        return todayForFeed("/", false, 0);
    }

    protected String yesterdayForFeed() {
        return todayForFeed("/", false, -1);
    }

    protected String todayForFeed(int daysInFuture) {
        return todayForFeed("/", false, daysInFuture);
    }

    protected String todayForFeed(String separator, boolean padZeros, int daysInFuture) {
        Calendar c = Calendar.getInstance();
        // Calendar.add on DAY_OF_WEEK shifts by whole days and rolls month and year, so -1 can
        // land in the previous month or year.
        c.add(Calendar.DAY_OF_WEEK, daysInFuture);
        if (padZeros) {
            // MONTH is zero-based, hence +1; padding makes month and day two digits, for example
            // month 3 day 5 becomes "03" and "05".
            return String.format("%s%s%02d%s%02d", c.get(Calendar.YEAR), separator, c.get(Calendar.MONTH) + 1, separator, c.get(Calendar.DATE));
        }
        return String.format("%s%s%s%s%s", c.get(Calendar.YEAR), separator, c.get(Calendar.MONTH) + 1, separator, c.get(Calendar.DATE));
    }

    protected String todayForContent() {
        return todayForContent(0);
    }

    protected String todayForContent(int daysInFuture) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_WEEK, daysInFuture);
        // Month and day padded, then the full year, giving eight digits such as "0305" followed by
        // the year.
        return String.format("%02d%02d%d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.YEAR));
    }

    protected Feed getDailySchedule(ScheduledFeed scheduledFeed) {
        // Uses the zero-padded form, so the path reads "/games/YYYY/MM/DD/schedule.xml" before the
        // key.
        return new Feed(scheduledFeed, String.format("%s/games/%s/schedule.xml?%s", baseUrlAccessAndVersion(), todayForFeed("/", true, 0), apiKey()));
    }

    public static void main(String[] args) throws Exception {
    }

}
