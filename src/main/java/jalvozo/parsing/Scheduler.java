/*
 * Finds the schedule documents whose next parse time has passed and collects the feeds each one
 * produces. Times are stored and compared as strings in one fixed UTC form, so string order
 * matches time order. getScheduledFeed looks a single entry up by sport and name and throws when
 * there is none.
 */
package jalvozo.parsing;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import jalvozo.Parser;
import jalvozo.error.DDError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 *  Hands out the feeds of the scheduled feeds that are due
 */
public class Scheduler {

    public ArrayList<Feed> getFeedsToParse() {
        ArrayList<Feed> feeds = new ArrayList<Feed>();
        // $lte on the formatted string selects entries due now or earlier; for example, at the
        // epoch only entries whose string is 1970-01-01T00:00:00+00:00 or smaller match.
        BasicDBObject due = new BasicDBObject(ScheduledFeed.NEXT_PARSE, new BasicDBObject("$lte", isoDate(new Date())));

        DBCursor cursor = MongoData.schedule().find(due);
        ScheduledFeed sf = null;
        try {
            while (cursor.hasNext()) {
                sf = new ScheduledFeed(cursor.next());
                // An entry that fails to build its feeds is logged and skipped, so the other due
                // entries still come back.
                try {
                    feeds.addAll(sf.getFeeds());
                } catch (Exception e) {
                    DDError.out(String.format("%s --> could not build its feeds: %s", sf, e));
                }
            }
        } finally {
            // The cursor is closed even when iteration throws.
            cursor.close();
        }
        return feeds;
    }

    // UTC, in the form of the feeds' scheduled values
    public static String isoDate(Date date) {
        // The offset is literal text, which is correct only because the zone is set to UTC on the
        // next line.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static ScheduledFeed getScheduledFeed(String sport, String name) {
        return getScheduledFeed(sport, name, Parser.GLOBAL_DEBUG);
    }

    public static ScheduledFeed getScheduledFeed(String sport, String name, boolean verbose) {
        DBObject o = MongoData.schedule().findOne(new BasicDBObject(ScheduledFeed.SPORT, sport).append(ScheduledFeed.NAME, name));
        if (o == null) {
            throw new IllegalStateException(String.format("no scheduled feed %s : %s", sport, name));
        }
        if (verbose) DDError.out(String.format("scheduled feed: %s", o));
        return new ScheduledFeed(o);
    }
}
