/*
 * Checks that a game stored as closed in the NBA schedule yields historical feeds that parse into
 * one team document per feed, that historical content feeds are listed, and that a sport with no
 * parsed schedule yields no history.
 */
package jalvozo.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;

import jalvozo.StandIns;

import java.util.ArrayList;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

public class HistoryTest {

    @Test
    public void historicalFeedsOfStoredGamesAreParsed() throws Exception {
        Config.updateCachedSettings(StandIns.settings());
        NBA nba = new NBA();
        nba.init();
        // Stores game h1 with status closed through the schedule parser, so getHistoricalFeeds has
        // a game to list feeds for.
        ActiveGamesTest.parseSchedule("nba", NBA.SCHEDULE, ActiveGamesTest.game("h1", "closed", 30));
        for (String feed : new String[] {"boxscore", "summary", "pbp"}) {
            StandIns.serve("nba-t3/games/h1/" + feed + ".xml", "<game id=\"h1\" status=\"closed\"><team id=\"tm1\" points=\"101\"/></game>");
        }

        int parsed = 0;
        // Only URLs of game h1 are counted, so any other feeds the call returns cannot change the
        // expected 3.
        for (Feed f : nba.getHistoricalFeeds(2)) {
            if (f.getUrl().contains("/h1/")) {
                new DDParser(f.getSport(), f.getUrl(), f.getName());
                parsed++;
            }
        }
        assertEquals(3, parsed);
        for (String name : NBA.HISTORY_FEEDS) {
            BasicDBObject team = new BasicDBObject("id", "tm1").append("game__id", "h1").append("parent_api__id", name);
            // Exactly one match per feed name shows that the three parses kept separate team
            // documents, told apart by parent_api__id, with none merged or doubled.
            assertEquals(1, nba.getCollection("team").count(team), name);
        }

        ArrayList<Feed> content = nba.getHistoricalContentFeeds(2);
        HashSet<String> urls = new HashSet<String>();
        for (Feed f : content) {
            assertTrue(f.getUrl().startsWith(StandIns.API + "content-nba-t3/tsx/news/") && f.getName().equals("content"), f.getUrl());
            urls.add(f.getUrl());
        }
        assertEquals(3, urls.size());
    }

    @Test
    public void noHistoryForASportThatIsNotScheduled() throws Exception {
        Config.updateCachedSettings(StandIns.settings());
        assertTrue(new NFLO().getHistoricalFeeds(1).isEmpty());
    }
}
