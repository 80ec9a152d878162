/*
 * Stores schedule and boxscore feeds for nba, mlb and nfl and checks which games each sport
 * reports as active. The helpers build game xml with a status and a scheduled time some hours
 * back, and wrap games in a league, season-schedule and games tree that is served and parsed under
 * the feed's name.
 */
package jalvozo.parsing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvozo.StandIns;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ActiveGamesTest {

    @BeforeAll
    public static void cacheSettings() throws Exception {
        Config.updateCachedSettings(StandIns.settings());
    }

    /**
     * hoursAgo becomes milliseconds before now, so 3 gives a time 10800000 ms earlier, formatted
     * by Scheduler.isoDate like the stored schedule dates.
     */
    public static String game(String id, String status, int hoursAgo) {
        return String.format("<game id=\"%s\" status=\"%s\" scheduled=\"%s\"><venue id=\"v1\" name=\"Arena\"/>"
                + "<home id=\"h1\" name=\"Home\"/><away id=\"a1\" name=\"Away\"/></game>",
                id, status, Scheduler.isoDate(new Date(System.currentTimeMillis() - hoursAgo * 3600 * 1000L)));
    }

    // a schedule feed (league > season-schedule > games > game) parsed under the feed name
    public static void parseSchedule(String sport, String name, String games) throws Exception {
        // The feed name is both the served file's name and the parent_api__id of every object
        // stored from it.
        new DDParser(sport, StandIns.serve(sport + "-t3/test/" + name + ".xml",
                "<league id=\"" + sport + "\"><season-schedule id=\"s1\"><games>" + games + "</games></season-schedule></league>"), name);
    }

    private static List<String> ids(ArrayList<? extends Game> games) {
        List<String> ids = new ArrayList<String>();
        for (Game g : games) ids.add(g.id());
        return ids;
    }

    @Test
    public void activeGamesFromStoredSchedules() throws Exception {
        // Four cases: in progress an hour ago, closed, in progress here but closed in the
        // boxscores feed, and in progress thirty hours ago; only the first may come back.
        parseSchedule("nba", NBA.SCHEDULE, game("g-active", "inprogress", 1) + game("g-closed", "closed", 2)
                + game("g-boxclosed", "inprogress", 3) + game("g-old", "inprogress", 30));
        // The boxscores feed reuses id g-boxclosed with status closed, stored under a different
        // feed name.
        parseSchedule("nba", NBA.BOXSCORES, game("g-boxclosed", "closed", 3));
        List<String> nba = ids(new NBA().getActiveGames());
        assertTrue(nba.contains("g-active"), nba.toString());
        assertFalse(nba.contains("g-closed") || nba.contains("g-boxclosed") || nba.contains("g-old"), nba.toString());

        parseSchedule("mlb", MLB.SCHEDULE_REG, game("m-active", "inprogress", 1) + game("m-closed", "closed", 2));
        List<String> mlb = ids(new MLB().getActiveGames());
        assertTrue(mlb.contains("m-active") && !mlb.contains("m-closed"), mlb.toString());

        // The nfl case repeats the boxscore override: n-boxclosed is in progress in the schedule
        // but closed in the boxscores feed.
        parseSchedule("nfl", NFL.SCHEDULE, game("n-active", "inprogress", 1) + game("n-boxclosed", "inprogress", 2));
        parseSchedule("nfl", NFL.BOXSCORES, game("n-boxclosed", "closed", 2));
        List<String> nfl = ids(new NFL().getActiveGames());
        assertTrue(nfl.contains("n-active") && !nfl.contains("n-boxclosed"), nfl.toString());
    }
}
