/*
 * Checks the schedule urls built by sports that reuse another sport's feed layout, and by MMA.
 */
package jalvozo.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jalvozo.StandIns;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

public class AddedSportsTest {

    private static String scheduleUrl(String name) throws Exception {
        Sport sport = SportFactory.getSportByName(name);
        sport.init();
        ArrayList<Feed> feeds = sport.getFeeds(Scheduler.getScheduledFeed(name, "schedule"));
        // When a sport returns several schedule feeds the second one is compared, otherwise the
        // only one.
        return feeds.get(feeds.size() > 1 ? 1 : 0).getUrl();
    }

    @Test
    public void theAddedSportsBuildTheirFeedUrls() throws Exception {
        Config.updateCachedSettings(StandIns.settings());
        String year = new NBA().getSeasonYear();
        assertEquals(StandIns.API + "nhl-t3/games/" + year + "/REG/schedule.xml?api_key=nhlkey", scheduleUrl("nhl"));
        assertEquals(StandIns.API + "ncaamb-t3/games/" + year + "/REG/schedule.xml?api_key=ncaambkey", scheduleUrl("ncaamb"));
        assertEquals(StandIns.API + "ncaawb-t3/games/" + year + "/REG/schedule.xml?api_key=ncaawbkey", scheduleUrl("ncaawb"));
        // na takes the soccer-us settings, so its url carries soccer-uskey while the path segment
        // is soccer.
        assertEquals(StandIns.API + "soccer-t3/na/matches/schedule.xml?api_key=soccer-uskey", scheduleUrl("na"));
        assertEquals(StandIns.API + "mma-t3/schedule.xml?api_key=mmakey", scheduleUrl("mma"));
    }
}
