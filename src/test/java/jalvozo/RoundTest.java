/*
 * Drives a full round against the local MongoDB and feed server: init creates schedule entries,
 * Scheduler hands out due feeds, DownloadWorker parses without storing and UpdateWorker writes and
 * reschedules. It also checks that clearing the schedule keeps excluded sports, that an unknown
 * NFLO season type yields no url with a null path segment, and that a failed download leaves its
 * entry due.
 */
package jalvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import jalvozo.parsing.Config;
import jalvozo.parsing.DDParser;
import jalvozo.parsing.Feed;
import jalvozo.parsing.MongoData;
import jalvozo.parsing.NASCAR;
import jalvozo.parsing.NBA;
import jalvozo.parsing.NFLO;
import jalvozo.parsing.ScheduledFeed;
import jalvozo.parsing.Scheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class RoundTest {

    @BeforeAll
    public static void cacheSettings() throws Exception {
        Config.updateCachedSettings(StandIns.settings());
    }

    private static DBObject entry(String sport, String name) {
        return MongoData.schedule().findOne(new BasicDBObject("sport", sport).append("name", name));
    }

    @Test
    public void aRoundDownloadsUpdatesAndReschedules() throws Exception {
        StandIns.serve("nba-t3/league/hierarchy.xml", "<league id=\"l1\" name=\"NBA\"><conference id=\"c1\" name=\"EASTERN\">"
                + "<division id=\"d1\"><team id=\"t1\" name=\"Celtics\"/><team id=\"t2\" name=\"Nets\"/></division></conference></league>");
        new NBA().init();
        new NASCAR().init();

        Feed hierarchy = null;
        for (Feed f : new Scheduler().getFeedsToParse()) {
            // The hierarchy feed is picked out by its full url, which carries nbakey from the
            // cached settings.
            if (f.getUrl().equals(StandIns.API + "nba-t3/league/hierarchy.xml?api_key=nbakey")) hierarchy = f;
        }
        DDParser ddp = new DownloadWorker(hierarchy, "key").call();
        // No stored team at this point shows that the download step only parses; the update step
        // is what writes.
        assertEquals(0, MongoData.dataDB("nba").getCollection("team").count(new BasicDBObject("id", "t1")));
        new UpdateWorker(ddp, ddp.getParsedFeedObjects()).call();

        assertEquals(2, new NBA().getTeams().size());
        String nextParse = (String) entry("nba", "hierarchy").get(ScheduledFeed.NEXT_PARSE);
        // The next parse must now lie more than 28000 seconds ahead, and the following search must
        // not hand the nba hierarchy feed out again.
        assertTrue(nextParse.compareTo(Scheduler.isoDate(new Date(System.currentTimeMillis() + 28000 * 1000L))) > 0, nextParse);
        for (Feed f : new Scheduler().getFeedsToParse()) {
            assertFalse(f.getUrl().contains("hierarchy.xml") && f.getSport().equals("nba"));
        }

        // Clearing with nba excluded keeps nba's entries while others, such as nascar's schedule,
        // are removed.
        ScheduledFeed.clearScheduleWithExcludes(new ArrayList<String>(Arrays.asList("nba")));
        assertTrue(entry("nba", "hierarchy") != null);
        assertEquals(null, entry("nascar", "schedule"));
    }

    @Test
    public void noScheduleFeedForAnUnknownSeasonType() throws Exception {
        NFLO nflo = new NFLO();
        nflo.init();
        try {
            for (Feed f : nflo.getFeeds(Scheduler.getScheduledFeed("nflo", NFLO.STATS), new ArrayList<NFLO.NFLOGame>())) {
                assertFalse(f.getUrl().contains("/null/"), f.getUrl());
            }
        } finally {
            // The finally block reinitialises nflo's schedule with an empty feed map whatever the
            // loop does.
            ScheduledFeed.initFullSchedule("nflo", new HashMap<String, Integer>());
        }
    }

    @Test
    public void aFailedDownloadLeavesTheFeedDue() throws Exception {
        new NBA().init();
        Feed missing = new Feed(Scheduler.getScheduledFeed("nba", "injuries"), StandIns.API + "nba-t3/league/missing.xml");
        assertThrows(Exception.class, () -> new DownloadWorker(missing, "key").call());
        String nextParse = (String) entry("nba", "injuries").get(ScheduledFeed.NEXT_PARSE);
        // The entry's next parse is still at or before now, so the feed stays due for the next
        // round.
        assertTrue(nextParse.compareTo(Scheduler.isoDate(new Date())) <= 0);
    }
}
