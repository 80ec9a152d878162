/*
 * Builds the request URLs for golf data feeds, reading tournament and round state from MongoDB to
 * decide which per-tournament and per-round URLs to emit. A scheduled feed enters getFeeds, which
 * finds the tournaments running now (or, in historical mode, those started within a look-back
 * window) and formats URLs per feed, tournament, round or playoff hole. Tournament loads its
 * rounds when constructed and, for round four, counts playoff holes from the leaderboard leader's
 * player record. Round exposes its number, status and that playoff count. The FEEDS table gives
 * the Sport base class each feed's reparse interval in seconds.
 */
package jalvozo.parsing;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import jalvozo.Parser;
import jalvozo.error.DDError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class PGA extends Sport {

    /**
     * Sport segment of the API path; baseUrlAccessAndVersion joins it with the access/version
     * setting as golf-<setting>.
     */
    public static  final  String FOR_API_PGA_IS_GOLF        = "golf";
    /**
     * getHistoricalFeeds uses this when called with zero days, so a zero request means one year of
     * tournaments rather than none.
     */
    public static  final  int    HISTORICAL_DAYS    = 365;  // default look-back for historical mode

    /**
     * GAME_COLLECTION holds the tournament documents, ROUND_COLLECTION the per-round summary
     * documents read by Tournament.buildRounds, and PLAYER_COLLECTION the records used to count
     * playoff holes.
     */
    public static final String PLAYER_COLLECTION         = "player";
    public static final String GAME_COLLECTION        = "tournament";
    public static final String ROUND_COLLECTION          = "round";
    public static final String LEADERBOARD_COLLECTION    = "leaderboard";

    /**
     * getSeasonYear moves the calendar back by this many months before reading the year, so the
     * first two months of a calendar year still belong to the previous season.
     */
    private static final int   SEASON_OFFSET_IN_MONTHS   = -2; // offset from current month, ie., -1 to start the season a month early, e.g.

    /**
     * getFeeds dispatches by comparing ScheduledFeed.name() against these values, so they must
     * match the name field of scheduled feed documents exactly; IMAGES is the only upper-case
     * value.
     */
    public static  final  String SCHEDULE               = "schedule";
    public static  final  String PROFILES               = "profiles";
    public static  final  String SUMMARY                = "summary";
    public static  final  String LEADERBOARD            = "leaderboard";
    public static  final  String HOLE_STATS             = "hole_stats";
    public static  final  String TEETIMES               = "teetimes";
    public static  final  String SCORECARDS             = "scorecards";
    public static  final  String STATISTICS             = "statistics";
    public static  final  String CHANGELOG              = "changelog";
    public static  final  String IMAGES                 = "IMAGES";

    /**
     * Feeds replayed by getHistoricalFeeds, in this order; schedule, profiles, changelog and
     * images are never fetched in historical mode.
     */
    public static ArrayList<String> HISTORY_FEEDS = new ArrayList<String>();
    static {
        HISTORY_FEEDS.add(SUMMARY);
        HISTORY_FEEDS.add(LEADERBOARD);
        HISTORY_FEEDS.add(HOLE_STATS);
        HISTORY_FEEDS.add(TEETIMES);
        HISTORY_FEEDS.add(SCORECARDS);
        HISTORY_FEEDS.add(STATISTICS);
    }

    // parse interval in seconds per feed
    public static HashMap<String, Integer> FEEDS = new HashMap<String, Integer>();
    static {
        // Values are seconds, e.g. 60 * 60 * 8 = 28800, every eight hours; the leaderboard alone
        // takes its interval from Config.realTimeScalingParameter() plus three seconds.
        FEEDS.put(SCHEDULE, 60 * 60 * 8);
        FEEDS.put(PROFILES, 60 * 60 * 8);
        FEEDS.put(SUMMARY, 60 * 60 * 8);
        FEEDS.put(LEADERBOARD, Config.realTimeScalingParameter() + 3);
        FEEDS.put(HOLE_STATS, 60 * 60 * 8);
        FEEDS.put(TEETIMES, 60 * 60 * 12);
        FEEDS.put(SCORECARDS, 60 * 60 * 12);
        FEEDS.put(STATISTICS, 60 * 60 * 4);

        FEEDS.put(CHANGELOG, 60 * 60 * 12);
        FEEDS.put(IMAGES, 60 * 60 * 24 * 7); // 1 week
    }


    public PGA() {
        // Passes the interval table to the Sport base class along with the sport id.
        super(Config.Sport.PGA, FEEDS);
    }

    /**
     * Every feed except IMAGES starts from this base: host, then
     * golf-<access_level_and_api_version setting>.
     */
    public String baseUrlAccessAndVersion() {
        return String.format("%s/%s-%s", "http://api.sportsdatallc.org", FOR_API_PGA_IS_GOLF, settings.get("access_level_and_api_version"));
    }
    /**
     * Image URLs use a separate images segment and the images_level_and_api_key setting instead of
     * the access/version one.
     */
    public String baseUrlImagesAndVersion() {
        return String.format("%s/%s-images-%s", "http://api.sportsdatallc.org", FOR_API_PGA_IS_GOLF, settings.get("images_level_and_api_key"));
    }

    public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed) {
        // Live path: URLs are built only for tournaments running today, or three days ahead when
        // none are.
        return(getFeeds(scheduledFeed, getActiveTournaments()));
    }

    /**
     * Dispatches on the scheduled feed's name. Schedule, profiles, statistics, changelog and
     * images yield exactly one URL each; summary and hole stats give one per tournament;
     * leaderboard gives one per tournament with live or finished rounds; tee times and scorecards
     * are built per round. An unknown name is logged and an empty list is returned.
     */
    public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed, ArrayList<Tournament> tournaments) {
        String scheduledFeedName = scheduledFeed.name();
        ArrayList<Feed> feeds = new ArrayList<Feed>();

        if (scheduledFeedName.compareTo(SCHEDULE) == 0) {
            // Shape: <base>/schedule/<name()>/<season year>/tournaments/schedule.xml?<api key>;
            // the other branches follow the same pattern with their own segments.
            feeds.add(new Feed(scheduledFeed, String.format("%s/%s/%s/%s/tournaments/schedule.xml?%s",
                            baseUrlAccessAndVersion(),
                            SCHEDULE,
                            name(),
                            getSeasonYear(),
                            apiKey()
            )
            ));
        }
        else if (scheduledFeedName.compareTo(PROFILES) == 0) {
            feeds.add(new Feed(scheduledFeed, String.format("%s/%s/%s/%s/players/profiles.xml?%s",
                            baseUrlAccessAndVersion(),
                            PROFILES,
                            name(),
                            getSeasonYear(),
                            apiKey()
            )
            ));
        }
        else if (scheduledFeedName.compareTo(SUMMARY) == 0) {
            for (Tournament t : tournaments) {
                feeds.add(new Feed(scheduledFeed, String.format("%s/%s/%s/%s/tournaments/%s/summary.xml?%s",
                                baseUrlAccessAndVersion(),
                                SUMMARY,
                                name(),
                                getSeasonYear(),
                                t.id(),
                                apiKey()
                )
                ));
            }
        }
        else if (scheduledFeedName.compareTo(LEADERBOARD) == 0) {
            for (Tournament t : tournaments) {
                // Skips a tournament that has no round in progress and at least one round not
                // closed; an empty round list counts as all closed, so such a tournament still
                // gets a URL.
                if (t.aRoundIsInProgress() || t.allRoundsClosed()) {
                    feeds.add(new Feed(scheduledFeed, String.format("%s/%s/%s/%s/tournaments/%s/leaderboard.xml?%s",
                                    baseUrlAccessAndVersion(),
                                    LEADERBOARD,
                                    name(),
                                    getSeasonYear(),
                                    t.id(),
                                    apiKey()
                    )
                    ));
                }
            }
        }
        else if (scheduledFeedName.compareTo(HOLE_STATS) == 0) {
            for (Tournament t : tournaments) {
                feeds.add(new Feed(scheduledFeed, String.format("%s/%s/%s/%s/tournaments/%s/hole-statistics.xml?%s",
                                baseUrlAccessAndVersion(),
                                HOLE_STATS,
                                name(),
                                getSeasonYear(),
                                t.id(),
                                apiKey()
                )
                ));
            }
        }
        else if (scheduledFeedName.compareTo(TEETIMES) == 0) {
            // Returns straight away because the round builder makes its own list; the last string
            // is the file name in the URL, teetimes.xml.
            return buildRoundBasedFeeds(scheduledFeed, TEETIMES, "teetimes", tournaments);
        }
        else if (scheduledFeedName.compareTo(SCORECARDS) == 0) {
            // Scorecards use the scorecards path segment but the scores.xml file name.
            return buildRoundBasedFeeds(scheduledFeed, SCORECARDS, "scores", tournaments);
        }
        else if (scheduledFeedName.compareTo(STATISTICS) == 0) {
            // Season statistics use the fixed seasontd segment rather than the feed name, and the
            // tournament list is not used.
            feeds.add(new Feed(scheduledFeed, String.format("%s/%s/%s/%s/players/statistics.xml?%s",
                            baseUrlAccessAndVersion(),
                            "seasontd",
                            name(),
                            getSeasonYear(),
                            apiKey()
            )
            ));
        }
        else if (scheduledFeedName.compareTo(CHANGELOG) == 0) {
            // The changelog is keyed by the current day from todayForFeed instead of by the season
            // year.
            feeds.add(new Feed(scheduledFeed, String.format("%s/%s/%s/%s/changes.xml?%s",
                            baseUrlAccessAndVersion(),
                            CHANGELOG,
                            name(),
                            todayForFeed(),
                            apiKey()
            )
            ));
        }
        else if (scheduledFeedName.compareTo(IMAGES) == 0) {
            // Built from the images base URL with the images API key and a fixed usat segment.
            feeds.add(new Feed(scheduledFeed, String.format("%s/%s/players/headshots/manifests/all_assets.xml?%s",
                            baseUrlImagesAndVersion(),
                            "usat",
                            apiKeyImages()
            )
            ));
        }
        else {
            // An unknown name leaves the list empty, so the caller gets no feeds rather than an
            // exception.
            DDError.out(String.format("%-15s --> unimplemented scheduled feed!", scheduledFeedName));
        }

        return feeds;
    }

    /**
     * Emits a regular-round URL for each round that is not closed, or for every round once the
     * whole tournament is closed. Each emitted round is followed by one playoff URL per playoff
     * hole. Example: a closed tournament with rounds 1 to 4, where round 4 has two playoff holes,
     * yields rounds/1 to rounds/4 plus playoff/1 and playoff/2.
     */
    private ArrayList<Feed> buildRoundBasedFeeds(ScheduledFeed scheduledFeed,
                                                 String api, String roundsOrPlayoff, // e.g. scorecards, scores
                                                 ArrayList<Tournament> tournaments)
    {
        ArrayList<Feed> feeds = new ArrayList<Feed>();
        for (Tournament t : tournaments) {
            for (Round r : t.getRounds()) {
                // Rounds that are not closed are refetched on every cycle; closed rounds are
                // skipped until every round is closed, after which all of them are fetched again.
                if (!r.isClosed() || t.allRoundsClosed()) {
                    feeds.add(new Feed(scheduledFeed, String.format("%s/%s/%s/%s/tournaments/%s/%s/%s/%s.xml?%s",
                                    baseUrlAccessAndVersion(),
                                    api,  // teetimes, scorecards, etc
                                    name(),
                                    getSeasonYear(),
                                    t.id(),
                                    Round.ROUND_TYPE_REG,  // rounds
                                    r.getNumber(),
                                roundsOrPlayoff, // teetimes, scores
                                    apiKey()
                    )
                    ));

                    // Only round four can have a nonzero count, set in buildRounds; the hole
                    // index, starting at 1, takes the place of the round number in the path.
                    for (int i = 0; i < r.getNumberPlayoffHoles(); i++) {
                        // one feed per playoff hole
                        feeds.add(new Feed(scheduledFeed, String.format("%s/%s/%s/%s/tournaments/%s/%s/%s/%s.xml?%s",
                                        baseUrlAccessAndVersion(),
                                        api,  // teetimes, scorecards, etc
                                        name(),
                                        getSeasonYear(),
                                        t.id(),
                                        Round.ROUND_TYPE_PLAYOFF, // playoff
                                        Integer.toString(i + 1), // playoff hole#
                                        roundsOrPlayoff, // teetimes, scores
                                        apiKey()
                        )
                        ));
                    }
                }
            }
        }

        return feeds;
    }

    /**
     * Example: with the -2 month offset, a run in February moves back to December of the previous
     * year and returns that year, while a run in March stays in the current year.
     */
    protected String getSeasonYear() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, SEASON_OFFSET_IN_MONTHS);  // shift back so the season year starts early
        return(Integer.toString(c.get(Calendar.YEAR)));
    }


    public ArrayList<Tournament> getActiveTournaments() {
        return getActiveTournaments(0);
    }

    /**
     * With daysOld > 0, matches tournaments whose start date falls in [today - daysOld, today),
     * whatever their end date. With daysOld == 0, matches start date <= today <= end date and, if
     * nothing matches, the tournaments spanning the day three days ahead. Only documents whose
     * parent_api__id is schedule are searched, and dates are compared as strings, so the stored
     * format must sort chronologically.
     */
    public ArrayList<Tournament> getActiveTournaments(int daysOld) {
        // With daysOld = 365 this is the date one year back, the lower bound of the historical
        // window.
        String today = todayForFeed("-", true, -1 * daysOld);  // (date, inUTC, offsetDays)
        String future = todayForFeed("-", true, 3);  // (date, inUTC, offsetDays) -- look ahead for upcoming tournaments

        ArrayList<Tournament> list = new ArrayList<Tournament>();
        DBCollection coll = getCollection(GAME_COLLECTION);

        DBCursor cursor;
        BasicDBObject lte = null;
        BasicDBObject gte = null;
        BasicDBObject active = null;

        if (daysOld > 0) {
            // The upper bound excludes today, so a tournament starting today is not returned in
            // historical mode.
            String now = todayForFeed("-", true, 0);
            // tournaments started within the look-back window, before today
            gte = new BasicDBObject().append("$gte", today).append("$lt", now);
            active = new BasicDBObject().
                    append("parent_api__id", SCHEDULE).
                    append("start_date", gte);
        }
        else {
            lte = new BasicDBObject().append("$lte", today);
            gte = new BasicDBObject().append("$gte", today);
            active = new BasicDBObject().
                    append("parent_api__id", SCHEDULE).
                    append("start_date", lte).
                    append("end_date", gte);
        }

        cursor = coll.find(active);

        String rangeStr = today;

        // nothing running today: look for a tournament a few days ahead
        if (cursor.size() == 0 && daysOld == 0) {
            BasicDBObject lteFuture = new BasicDBObject().append("$lte", future);
            BasicDBObject gteFuture = new BasicDBObject().append("$gte", future);
            BasicDBObject next = new BasicDBObject().
                    append("parent_api__id", SCHEDULE).
                    append("start_date", lteFuture).
                    append("end_date", gteFuture);

            cursor = coll.find(next);
            // Only feeds the debug message below.
            rangeStr += " thru " + future;
        }

        // size() asks the server for the match count separately from iterating the cursor.
        if (Parser.GLOBAL_DEBUG)  DDError.out(String.format("%s tournaments found for date %s", Integer.toString(cursor.size()) , rangeStr));

        DBObject o = null;
        PGA.Tournament t = null;
        try {
            while (cursor.hasNext()) {
                o = cursor.next();
                // Each tournament loads its rounds right away, which costs one round query per
                // tournament plus a player query when it has a round four.
                t = new Tournament(o, getCollection(ROUND_COLLECTION));
                list.add(t);
            }
        } finally {
            // Closed in finally so the server cursor is released even if building a Tournament
            // throws.
            cursor.close();
        }
        return(list);
    }

    /**
     * Returns the first schedule-sourced tournament with this id, with its rounds loaded, or null
     * when nothing matches.
     */
    public Tournament getTournamentById(String id) {
        DBCollection coll = getCollection(GAME_COLLECTION);
        BasicDBObject target = new BasicDBObject().
                append("parent_api__id", SCHEDULE).
                append("id", id);

        DBCursor cursor = coll.find(target);
        try {
            if (cursor.hasNext()) {
                return(new Tournament(cursor.next(), getCollection(ROUND_COLLECTION)));
            }
        }
        finally {
            cursor.close();
        }
        return(null);
    }

    // Game -----------------------------------------------------------
    public class Tournament extends  Game {
        /**
         * Field names in stored documents; TOURNAMENT__ID links round and player records back to
         * their tournament.
         */
        public static final String TOURNAMENT__ID = "tournament__id";
        public static final String NODE_LIST_PLAYOFF =  "playoff";
        public static final String START_DATE = "start_date";
        public static final String END_DATE = "end_date";

        /**
         * Filled by buildRounds only when the constructor receives a round collection, so the
         * round methods need a tournament built with one.
         */
        protected ArrayList<Round> rounds = null;

        public Tournament(DBObject dbo, DBCollection roundColl) {
            super(dbo);
            if (roundColl != null) {
                buildRounds(roundColl);
            }
        }

        public String toString() {
            String s = "";
            s += dbo.toString() + "\n";
            for (Round r : getRounds()) {
                s += "    " + r.toString() + "\n";
            }
            return(s);
        }

        /**
         * Returns the rounds of this tournament
         * @return list of rounds
         */
        public ArrayList<Round> getRounds() {
            return rounds;
        }

        // if any of the rounds are in yet inprogress, return true
        public boolean aRoundIsInProgress() {
            // Returns false for an empty round list and stops at the first round whose status is
            // inprogress.
            boolean inProgress = false;
            for (Round r : getRounds()) {
                if (r.inProgress()) {
                    inProgress = true;
                    break;
                }
            }
            return(inProgress);
        }

        // if all the rounds are closed, return true
        public boolean allRoundsClosed() {
            // Starts true, so an empty round list counts as all closed; isClosed is inherited from
            // Game.
            boolean closed = true;
            for (Round r : getRounds()) {
                if (!r.isClosed()) {
                    closed = false;
                    break;
                }
            }
            return(closed);
        }

        /**
         * Loads this tournament's round documents that come from the summary feed. For round four
         * it also reads the leaderboard leader's player record to count playoff holes, which
         * buildRoundBasedFeeds turns into one URL per hole.
         */
        private void buildRounds(DBCollection coll) {
            rounds = new ArrayList<Round>();
            BasicDBObject target = new BasicDBObject().
                    append(TOURNAMENT__ID, id()).
                    append("parent_api__id", SUMMARY);
            DBCursor cursor = coll.find(target);

            DBObject o = null;
            Round r = null;
        try {
            while (cursor.hasNext()) {
                o = cursor.next();
                r = new Round(o);
                    // Only round four is checked; the other rounds keep a playoff count of zero.
                    if (r.getNumber() == 4) {  // is there a playoff?
                        // Player documents come from the pga data database, not from the round
                        // collection passed in.
                        DBCollection playersColl = MongoData.dataDB(Round.SPORT).getCollection(PGA.PLAYER_COLLECTION);

                        BasicDBObject playoffLeader = new BasicDBObject().
                                append("parent_api__id", PGA.LEADERBOARD).
                                append("position", 1).    // position == 1, which is leader
                                append("tournament__id", id()).
                                append("parent_api__id", Round.ROUND_TYPE_PLAYOFF);
                        DBCursor c = playersColl.find(playoffLeader);

                        if (Parser.GLOBAL_DEBUG)  DDError.out(String.format("%s playoffLeaders found", Integer.toString(c.size())));

                        DBObject playerDbo=null;
                        try {
                            // When several leaders match, each one overwrites the count, so the
                            // last one read wins.
                            while (c.hasNext()) {
                                playerDbo = c.next();

                                BasicDBList roundList = null;
                                try {
                                    // A list of rounds gives one playoff hole per entry, e.g.
                                    // three entries set three holes; a non-list value raises
                                    // ClassCastException and is counted as one hole.
                                    roundList = (BasicDBList) playerDbo.get("rounds");
                                    r.setNumberPlayoffHoles(roundList.toArray(new DBObject[0]).length);
                                }
                                catch (ClassCastException e) {
                                    // on error, it's a single item
                                    r.setNumberPlayoffHoles(1);
                                }
                            }
                        }
                        finally {
                            // Closed in finally so the player cursor never outlives this round's
                            // check.
                            c.close();
                        }
                    }

                    // Every round is kept, with or without a playoff count.
                    rounds.add(r);
            }
        } finally {
            cursor.close();
        }
        }
    }

    // helper data model for round data
    public class Round extends Game {
        /**
         * Database name passed to MongoData.dataDB when buildRounds looks up playoff leaders.
         */
        public static final String SPORT = "pga";

        public static final String PARENT_API__ID = "summary";
        public static final String NUMBER = "number";
        public static final String STATUS = "status";
        public static final String STATUS_INPROGRESS  = "inprogress";

        /**
         * Path segments for buildRoundBasedFeeds: regular rounds are addressed by round number,
         * playoffs by hole number.
         */
        public static final String ROUND_TYPE_REG      = "rounds";
        public static final String ROUND_TYPE_PLAYOFF  = "playoff";

        /**
         * Stays zero until buildRounds finds a playoff leader, so a round without one adds no
         * playoff URLs.
         */
        private int playoffHoles = 0;

        public Round(DBObject dbo) {
            super(dbo);
        }

        public void setNumberPlayoffHoles(int holes) {
            playoffHoles = holes;
        }

        public int getNumberPlayoffHoles() {
            return(playoffHoles);
        }

        public int getNumber() {
            // The stored number is cast to Double and truncated, e.g. 4.0 becomes 4; a value
            // stored as an integer type would fail the cast.
            return ((Double)dbo.get(NUMBER)).intValue();
        }

        public boolean inProgress() {
            String status = (String)dbo.get(STATUS);
            // Surrounding whitespace is ignored, and any status other than inprogress counts as
            // not in progress.
            return(status.trim().equals(STATUS_INPROGRESS));
        }

        public String toString() {
            String s = "";
            s += dbo.toString() + "\n";
            s += String.format("        number:%s playoffHoles:%s \n", getNumber(), getNumberPlayoffHoles());
            return(s);
        }
    }


    //---------------------------------
    // get historical data from the sport
    //------------------------------------------------
    public ArrayList<Feed> getHistoricalFeeds(int numDaysOfHistory) {
        // Collects URLs for the six history feeds across tournaments started within the look-back
        // window; zero days falls back to HISTORICAL_DAYS.
        ArrayList<Feed> feeds = new ArrayList<Feed>();
        ArrayList<Tournament> tournaments = null;

        if (numDaysOfHistory == 0) {
            tournaments = getActiveTournaments(HISTORICAL_DAYS);
        }
        else {
            tournaments = getActiveTournaments(numDaysOfHistory);
        }

        // The tournament list is fetched once and reused for every feed name.
        for (String feedName : HISTORY_FEEDS) {
            ScheduledFeed scheduledFeed = null;
            ScheduledFeedCustom sfc=null;

            try {
                // Each feed name must already have a scheduled feed for this sport;
                // ScheduledFeedCustom wraps it under the history feed name before getFeeds
                // dispatches on it.
                scheduledFeed = Scheduler.getScheduledFeed(this.name(), feedName);
                sfc = new ScheduledFeedCustom(scheduledFeed, feedName);
            }
            catch (Exception e) {
                DDError.out(String.format("Error - Could not parse historical feeds!"));
                DDError.out(String.format("Is this sport (%s) enabled via your JalvoZo settings ???", this.name()));
                // A failed lookup stops the whole run and returns only the feeds gathered so far.
                return(feeds);
            }

            feeds.addAll(getFeeds(sfc, tournaments)); // append this feed
        }
        // Reports the total URL count on standard error.
        System.err.println(String.format("%s feeds in parseScheduledFeed()", feeds.size()));
        return(feeds);
    }



//-------------------------

    public static void main(String[] args) {
    }
}
