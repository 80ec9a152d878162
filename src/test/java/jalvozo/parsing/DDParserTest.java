/*
 * Parses small feeds through DDParser and reads back what was stored: one object per element with
 * an id, the __id keys inherited from enclosing objects, folded child elements, numbers stored as
 * Double, and repeat parses that add nothing. It also checks that Scheduler.isoDate is UTC and
 * orders correctly as a string.
 */
package jalvozo.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import jalvozo.StandIns;

import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DDParserTest {

    @BeforeAll
    public static void cacheSettings() throws Exception {
        Config.updateCachedSettings(StandIns.settings());
    }

    /**
     * Sums documents carrying the feed name across the collections the nfl feeds fill, so a second
     * parse can be shown to add none.
     */
    private static long count(Sport sport, String parentApi) {
        long n = 0;
        for (String collection : new String[] {"season", "week", "game", "venue", "quarter", "drive", "play"}) {
            n += sport.getCollection(collection).count(new BasicDBObject("parent_api__id", parentApi));
        }
        return n;
    }

    @Test
    public void objectsFieldsAndAListOfSeveralLinks() throws Exception {
        String url = StandIns.serve("nfl-t3/test/schedule.xml", "<season id=\"2026\" type=\"REG\"><week id=\"7\">"
                + "<game id=\"ng1\" status=\"scheduled\" attendance=\"68000\"><venue id=\"nv1\" name=\"Field\"/>"
                + "<broadcast network=\"CBS\"/><period number=\"1\"/><period number=\"2\"/><summary>Kickoff</summary><links><link rel=\"boxscore\" href=\"/games/ng1/boxscore.xml\"/>"
                + "<link rel=\"pbp\" href=\"/games/ng1/pbp.xml\"/></links></game></week></season>");
        NFL nfl = new NFL();
        DDParser ddp = new DDParser("nfl", url, "schedule");
        // Four objects come out: season, week, game and venue; broadcast, period, summary and
        // links have no id and are folded into the game.
        assertEquals(4, ddp.getParsedFeedObjects().size());

        DBObject game = nfl.getCollection("game").findOne(new BasicDBObject("id", "ng1").append("parent_api__id", "schedule"));
        // attendance is not an id attribute, so it reads as a number and becomes 68000.0, while
        // season__id keeps the string 2026.
        assertEquals(68000.0, game.get("attendance"));
        assertEquals("2026", game.get("season__id"));
        assertEquals("7", game.get("week__id"));
        assertEquals("Kickoff", game.get("summary"));
        assertEquals("CBS", ((DBObject) game.get("broadcast")).get("network"));
        // Two period elements share a name, so they become a list of their attribute maps, with 1
        // and 2 stored as Double.
        assertEquals("[{\"number\": 1.0}, {\"number\": 2.0}]", game.get("period").toString());
        // links has two link children, so fold stores them under links__list as a list of {link:
        // {rel, href}} entries, and the boxscore href is found among them.
        assertEquals("/games/ng1/boxscore.xml", nfl.new NFLGame(game).hrefBoxscore());
        DBObject venue = nfl.getCollection("venue").findOne(new BasicDBObject("id", "nv1"));
        assertEquals("ng1", venue.get("game__id"));
        assertEquals("2026", venue.get("season__id"));

        long stored = count(nfl, "schedule");
        new DDParser("nfl", url, "schedule");
        // The upsert keys are the feed name, the enclosing ids and the id, so the second parse
        // replaces the same documents and the count stays equal.
        assertEquals(stored, count(nfl, "schedule"));
    }

    @Test
    public void aSingleLinkAndTheIdsOfEveryEnclosingObject() throws Exception {
        // pbp has no id, so fold parses the drive with the quarter's keys and no owner; the drive
        // and its play still carry quarter__id.
        new DDParser("nfl", StandIns.serve("nfl-t3/test/pbp.xml", "<game id=\"ng2\"><quarter id=\"q1\" number=\"1\"><pbp><drive id=\"dr1\">"
                + "<play id=\"pl1\"><links><link rel=\"summary\" href=\"/plays/pl1.xml\"/></links></play></drive></pbp></quarter></game>"), "pbp");
        NFL nfl = new NFL();
        ArrayList<NFL.NFLPlay> plays = nfl.new NFLGame(new BasicDBObject("id", "ng2")).getPlays();
        assertEquals(1, plays.size());
        // The single link folds to {link__list: {rel, href}}, stored on the play under
        // links__list.
        assertEquals("/plays/pl1.xml", plays.get(0).summaryHref());
        assertEquals("q1", plays.get(0).getXmlValue("quarter__id"));
        assertEquals("dr1", plays.get(0).getXmlValue("drive__id"));
    }

    @Test
    public void numbersAreDoublesForThePgaRounds() throws Exception {
        new DDParser("pga", StandIns.serve("golf-t3/test/summary.xml", "<tournament id=\"tr1\" name=\"Open\"><rounds>"
                + "<round id=\"1\" number=\"1\" status=\"closed\"/><round id=\"2\" number=\"2\" status=\"inprogress\"/></rounds></tournament>"), "summary");
        PGA pga = new PGA();
        PGA.Tournament t = pga.new Tournament(new BasicDBObject("id", "tr1"), pga.getCollection("round"));
        assertEquals(2, t.getRounds().size());
        // The number attributes become 1.0 and 2.0, which sum to 3.
        assertEquals(3, t.getRounds().get(0).getNumber() + t.getRounds().get(1).getNumber());
        // The round's id stays the string 2 although it reads as a number, while number is matched
        // as 2.0.
        assertEquals("2", pga.getCollection("round").findOne(new BasicDBObject("number", 2.0)).get("id"));
        assertTrue(t.aRoundIsInProgress());
    }

    @Test
    public void isoDatesAreUtcAndCompareAsStrings() {
        assertEquals("1970-01-01T00:00:00+00:00", Scheduler.isoDate(new Date(0)));
        // One second later formats to a larger string, so string order follows time order.
        assertTrue(Scheduler.isoDate(new Date(1000)).compareTo("1970-01-01T00:00:00+00:00") > 0);
    }
}
