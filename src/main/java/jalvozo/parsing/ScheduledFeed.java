/*
 * Wraps one document from the schedule collection, which holds a sport, a feed name, last and next
 * parse times and an interval in seconds. getFeeds hands the feed to its Sport to build URLs, and
 * updateLastParseDate writes new parse times back to the collection. The static helpers rebuild
 * the schedule: one removes entries for every sport not listed, the other replaces one sport's
 * entries with a document per feed from an interval table.
 */
package jalvozo.parsing;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import jalvozo.error.DDError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ScheduledFeed {
    public static final String SPORT             = "sport";
    public static final String NAME              = "name";
    public static final String LAST_PARSE        = "last_parse";
    public static final String NEXT_PARSE        = "next_parse";
    public static final String INTERVAL_SEC      = "interval_sec";

    protected DBObject dbo = null;

    public ScheduledFeed(DBObject dbo) {
        this.dbo = dbo;
    }

    public String sport()           { return ((String)dbo.get(SPORT)); }
    public String name()            { return ((String)dbo.get(NAME)); }
    /**
     * The interval must be stored as an Integer; it comes from the schedule map given to
     * initFullSchedule.
     */
    public Integer intervalSeconds()  { return ((Integer)dbo.get(INTERVAL_SEC)); }

    public String toString()        { return String.format("%s : %s", sport(), name()) ;}

    public ArrayList<Feed> getFeeds() {
        Sport s = SportFactory.getSportByName(this.sport());
        return(s.getFeeds(this));
    }

    public void updateLastParseDate() {
        Date now = new Date();
        // Multiplying by 1000L does the arithmetic in long so large intervals cannot overflow int;
        // e.g. 28800 seconds puts the next parse 28,800,000 ms after now.
        Date nextParse = new Date(now.getTime() + (intervalSeconds() * 1000L));
        String isoNow = Scheduler.isoDate(now);
        dbo.put(LAST_PARSE, isoNow);
        dbo.put(NEXT_PARSE, Scheduler.isoDate(nextParse));
        // Writes the whole modified document back to the schedule collection.
        MongoData.schedule().save(dbo);
    }

    /**
     * Deletes each schedule entry whose sport is not in excludeList; an empty list clears every
     * entry.
     */
    public static void  clearScheduleWithExcludes(ArrayList<String> excludeList) throws IOException {
        DBCollection coll = MongoData.schedule();

        DBCursor cursor = coll.find();
        DBObject o = null;
        ScheduledFeed sf = null;
        try {
            while (cursor.hasNext()) {
                o = cursor.next();
                sf = new ScheduledFeed(o);
                if (!excludeList.contains(sf.sport()) ) {
                    coll.remove(o);
                }
            }
        } finally {
            cursor.close();
        }
    }

    // remove all feeds for this sport and insert a complete set
    public static void initFullSchedule(String sportName, HashMap<String, Integer> schedule) {
        // remove
        DBCollection sched = MongoData.schedule();

        // Removes this sport's entries first, so feeds dropped from the table leave no entry
        // behind.
        DBCursor cursor = sched.find();
        DBObject o = null;
        ScheduledFeed sf = null;
        try {
            while (cursor.hasNext()) {
                o = cursor.next();
                sf = new ScheduledFeed(o);
                if (sf.sport().equals(sportName)) {
                    sched.remove(o);
                }
            }
        } finally {
            cursor.close();
        }

        // insert
        LinkedHashMap<String, Object> ids = new LinkedHashMap<String, Object>();
        // The match keys are reused across iterations: sport stays fixed while id (sport-feedName)
        // and name are replaced for each feed.
        ids.put("sport", sportName);

        for (final String scheduledFeedName : schedule.keySet()) {
            ids.put("id", String.format("%s-%s", sportName, scheduledFeedName));
            ids.put("name", scheduledFeedName);

            // Last and next parse are both set to the current time.
            BasicDBObject scheduledFeed = new BasicDBObject().
                    append(SPORT, sportName).
                    append(NAME, scheduledFeedName).
                    append(LAST_PARSE, Scheduler.isoDate(new Date())).
                    append(NEXT_PARSE, Scheduler.isoDate(new Date())).
                    append(INTERVAL_SEC, schedule.get(scheduledFeedName));

            MongoHelper mh = new MongoHelper(sched);
            try {
                mh.update(ids, scheduledFeed, true);
            } catch (Exception e) {
                DDError.out("scheduledfeed could not be updated -- could not connect to mongo!");
                e.printStackTrace();
            }
        }
    }
}
