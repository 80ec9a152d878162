/*
 * Builds the lists of URLs to fetch for each NFL feed, and reads game, team and play documents
 * stored in MongoDB to work out which games, teams and plays need a URL. getGames is the main data
 * path: it selects schedule records in a time window, lets any boxscores record with the same id
 * override their status, and optionally drops closed games. getFeeds turns a feed name plus a list
 * of games into Feed objects, mostly by joining a base URL, an href taken from the game's stored
 * links and the API key. Play summaries take a longer route: getPlaySummariesHrefsToParse compares
 * each stored play's updated value with its stored summary's, so only plays without a summary or
 * newer than it are requested again. getHistoricalFeeds runs getFeeds once for each entry of
 * HISTORY_FEEDS over a wider window of past games.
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
import java.util.Date;
import java.util.HashMap;

/**
 * Class representing the NFL.
 */
public class NFL extends Sport {

    //
    // CONSTANTS
    //

    public static final String  GAME_COLLECTION = "game";
    /**
     * Collection names for getCollection; play summaries are read from the play collection and
     * told apart from plays by their parent_api__id value.
     */
    public static final String  TEAM_COLLECTION = "team";
    public static final String  PLAY_COLLECTION = "play";
    public static final String  PLAY_SUMMARY_COLLECTION = "playsummary";

    /**
     * Feed names matched by getFeeds against the ScheduledFeed name; pbp and playsummary also
     * serve as the parent_api__id values queried for plays and play summaries.
     */
    public static final String  SCHEDULE = "schedule";
    public static final String  STATS = "stats";
    public static final String  SUMMARY = "summary";
    public static final String  PBP = "pbp";
    public static final String  PLAY_SUMMARY = "playsummary";
    public static final String  BOXSCORES = "boxscores";
    
    /**
     * These two have update intervals in FEEDS but no branch in getFeeds, so they fall through to
     * the final else and yield an empty list.
     */
    public static final String EXT_BOXSCORES = "extboxscores";
    public static final String WK_BOXSCORES = "wkboxscores";
    
    /**
     * gameroster and gamedepthchart are built per game, while rosters and depthchart are built per
     * team from the hierarchy documents.
     */
    public static final String GAME_ROSTERS = "gameroster";
    public static final String HIERARCHY = "hierarchy";
    public static final String ROSTERS = "rosters";
    public static final String INJURIES = "injuries";
    public static final String GAME_DEPTHCHART = "gamedepthchart";
    public static final String DEPTHCHART = "depthchart";
    public static final String LEADERS = "leaders";
    public static final String STANDINGS = "standings";
    public static final String RANKINGS = "rankings";
    public static final String SEASON_STATS = "seasonstats";

    /** Number of (negative) months to offset current date in order to return the 
     * correct season year. "-5" will adjust November, for example, to June (and
     * adjust the year accordingly). */
    public static final int SEASON_OFFSET_IN_MONTHS = -5;
    
    /** The feeds that should be used when parsing historical data. */
    public static ArrayList<String> HISTORY_FEEDS = new ArrayList<String>();
    static {
        // getHistoricalFeeds walks this list in this order. If looking up one feed fails, the
        // entries after it get no URLs. The list is static, so removing an entry affects every NFL
        // instance.
        HISTORY_FEEDS.add(GAME_DEPTHCHART);
        HISTORY_FEEDS.add(GAME_ROSTERS);
        HISTORY_FEEDS.add(BOXSCORES);
        HISTORY_FEEDS.add(STATS);
        HISTORY_FEEDS.add(PBP);
        HISTORY_FEEDS.add(PLAY_SUMMARY);
    }
    
    /** The different seasons types, required for feed creation. */
    public static ArrayList<String> SEASON_TYPES = new ArrayList<String>();
    static { SEASON_TYPES.add("PRE"); SEASON_TYPES.add("REG"); SEASON_TYPES.add("PST");  }
    
    /** The intervals between updates of each feed. */
    public static HashMap<String, Integer> FEEDS = new HashMap<String, Integer>();
    static {
        // 60 * 240 is 14400, the same as SEASON_STATS; the live game feeds scale with
        // Config.realTimeScalingParameter(), summary and boxscores at twice that value.
        FEEDS.put(NFL.SCHEDULE, 60 * 240);
        FEEDS.put(NFL.STATS, Config.realTimeScalingParameter());
        FEEDS.put(NFL.SUMMARY, 2*Config.realTimeScalingParameter());
        FEEDS.put(NFL.PBP, Config.realTimeScalingParameter());
        FEEDS.put(NFL.PLAY_SUMMARY, Config.realTimeScalingParameter());
        FEEDS.put(NFL.BOXSCORES, 2*Config.realTimeScalingParameter());
        FEEDS.put(NFL.EXT_BOXSCORES, 6*60);
        FEEDS.put(NFL.WK_BOXSCORES, 6*60);
        FEEDS.put(NFL.GAME_ROSTERS, 3600);
        // 60*60*8 is 28800; the images value 604800 is seven times 86400.
        FEEDS.put(HIERARCHY, 60*60*8);
        FEEDS.put(NFL.STANDINGS, 60*60*8);
        FEEDS.put(ROSTERS, 60*60*8);
        FEEDS.put(INJURIES, 7200);
        FEEDS.put(GAME_DEPTHCHART, 7200);
        FEEDS.put(DEPTHCHART, 43200);
        FEEDS.put(LEADERS, 43200);
        FEEDS.put(RANKINGS, 43200);
        FEEDS.put(SEASON_STATS, 14400);

        // Keyed by bare literals that getFeeds compares against the same strings, not by
        // constants.
        FEEDS.put("images", 604800);
        FEEDS.put("content", 10800);
    }

    //
    // CONSTRUCTOR
    //

    public NFL() {
        // Passes the static FEEDS map to the base class together with the sport id.
        super(Config.Sport.NFL, FEEDS);
    }



    //
    // PUBLIC METHODS
    //

    public void parsePlaySummaryFeeds(boolean enable) {
        
        // Passing true changes nothing and does not put back entries removed by an earlier call;
        // passing false also removes playsummary from the static history list shared by all
        // instances.
        if (!enable) {
            intervals.remove(PLAY_SUMMARY);
            HISTORY_FEEDS.remove(PLAY_SUMMARY);
        }

    }


    
    /**
     * GAME OBJECT
     */
    public class NFLGame extends Game {

        /**
         * rel values of the entries under links__list; getHref matches them exactly.
         */
        public static final String
        LINKS = "links__list",
        LINK_STATISTICS = "statistics",
        LINK_SUMMARY = "summary",
        LINK_PBP = "pbp",
        LINK_BOXSCORE = "boxscore",
        LINK_ROSTER = "roster",
        LINK_INJURIES = "injuries",
        LINK_DEPTHCHART = "depthchart";
        
        /**
         * Stored field that tells schedule, boxscores, pbp and playsummary records apart within
         * one collection.
         */
        public static final String PARENT_API_ID = "parent_api__id";

        /**
         * Set by getGames from the matching boxscores record; while null, status() falls back to
         * the status stored in the document.
         */
        private String mOverrideStatus = null;
        /**
         * Filled on the first getPlaySummary call and then kept for the life of this object, so
         * summaries stored afterwards are not seen through it.
         */
        private HashMap<String, NFLPlaySummary> mPlaySummaryTable = null;

        //
        // CONSTRUCTORS
        //

        /**
         * Construct this object with the specified DBObject.
         * @param dbo object
         */
        public NFLGame(DBObject dbo) {
            super(dbo);

            // nothing; handled by base class!
        }

        public String parentApi(){
            return ( String ) dbo.get(PARENT_API_ID);
        }

        public void overrideStatus(String status) {
            mOverrideStatus = status;
        }

        @Override
        public String status() {

            if (mOverrideStatus == null) {
                return super.status();
            } else {
                return mOverrideStatus;
            }

        }

        public String hrefStatistics() {
            return getHref(LINK_STATISTICS);
        }

        public String hrefSummary() {
            return getHref(LINK_SUMMARY);
        }

        public String hrefPBP() {
            return getHref(LINK_PBP);
        }

        public String hrefBoxscore() {
            return getHref(LINK_BOXSCORE);
        }

        public String hrefRoster() {
            return getHref(LINK_ROSTER);
        }

        public String hrefInjuries() {
            return getHref(LINK_INJURIES);
        }

        public String hrefDepthchart() {
            return getHref(LINK_DEPTHCHART);
        }

        /**
         * Returns the href of the first link whose rel equals relType. When none matches it
         * returns the text "getHref() ERR", which getFeeds then puts into the URL as it is.
         */
        private String getHref(String relType) {
            String href = "getHref() ERR";

            for (Link l : links()) {
                if (l.rel().compareTo(relType) == 0) {
                    return l.href();
                }
            }

            return href;
        }


        /**
         * Rebuilds the Link list from the links__list array on every call, so each href accessor
         * rescans the document; the field must be present and stored as a list.
         */
        public ArrayList<Link> links() {

            ArrayList<Link> list = new ArrayList<Link>();
            BasicDBList links = ( BasicDBList ) dbo.get( LINKS );
            for ( DBObject d : links.toArray( new DBObject[0] ) ) {
                list.add( new Link( d ) );
            }

            return list;

        }

        /**
         * Reads every play record whose parent_api__id is pbp and whose game__id equals this
         * game's id, closing the cursor even if reading throws.
         */
        public ArrayList<NFLPlay> getPlays() {

            ArrayList<NFLPlay> list = new ArrayList<NFLPlay>();
            DBCollection coll = NFL.this.getCollection( NFL.PLAY_COLLECTION );
            BasicDBObject scheduled = new BasicDBObject()
            .append( PARENT_API_ID, PBP )
            .append( "game__id", id() );

            DBCursor cursor = coll.find( scheduled );
            DBObject o = null;
            NFLPlay p = null;
            try {
                while( cursor.hasNext() ) {

                    o = cursor.next();
                    p = new NFLPlay( o );
                    list.add(p);

                }
            } finally {
                cursor.close();
            }

            return list;
        }
        
        /**
         * Queries the play collection for playsummary records by the field "game", not "game__id"
         * as getPlays does, and keys them by summary id; if two records share an id, the one read
         * later wins.
         */
        private void buildPlaySummaryList( String nflGameId ) {
            
            HashMap<String, NFLPlaySummary> table = new HashMap<String, NFLPlaySummary>();
            
            DBCollection coll = NFL.this.getCollection( NFL.PLAY_COLLECTION );
            BasicDBObject query = new BasicDBObject()
                .append( PARENT_API_ID, PLAY_SUMMARY )
                .append( "game", id() );
            
            DBCursor cursor = coll.find( query );
            DBObject o = null;
            NFLPlaySummary p = null;
            try {
                while( cursor.hasNext() ) {

                    o = cursor.next();
                    p = new NFLPlaySummary( o );
                    table.put( p.id(), p );
                    
                    // Diagnostic output to standard error for one fixed play id; it does not
                    // change the table.
                    if ( p.id().equals( "11122a2e-822b-4618-853e-84fe58286002" ) ) {
                        System.err.println("put the matt ryan play in the table of playsummaries (which we might want to parse)");
                    }

                }
            } finally {
                cursor.close();
                // Assigned in the finally block, so the cache is set even when iteration throws
                // partway; later calls then reuse that table instead of querying again.
                mPlaySummaryTable = table;
            }            
            
        }
        
        /**
         * A summary is paired with a play only when both carry the same id; returns null when no
         * stored summary has it.
         */
        public NFLPlaySummary getPlaySummary( NFLPlay play ) {
            
            if ( mPlaySummaryTable == null ) {
                buildPlaySummaryList( id() );
            }
           
            return mPlaySummaryTable.get( play.id() );
            
        }
        
        /**
         * Returns the summary hrefs of this game's plays that need fetching. Plays are counted as
         * having no summary (noPs), as up to date (matched), or as newer than their summary (dnm),
         * so the three counts add up to the number of plays.
         */
        public ArrayList<String> getPlaySummariesHrefsToParse() {
            
            long   timeNow = ( new java.util.Date() ).getTime();
            int    noPs    = 0, 
                   matched = 0, 
                   dnm     = 0;
            ArrayList<String> list = new ArrayList<String>();
            NFLPlaySummary ps = null;
            for ( NFLPlay p : getPlays() ) {
                
                // Diagnostic block for one fixed play id; the summary is looked up again just
                // below, so this block only prints.
                if ( p.id().equals( "11122a2e-822b-4618-853e-84fe58286002"  ) ) {
                    System.err.println("GOT THE MATT RYAN PLAY");
                    ps = getPlaySummary( p );
                    if ( ps == null ) {
                        System.err.println("AND THE PLAYSUMMARY DOES NOT EXIST!");
                    }
                }
                
                
                ps = getPlaySummary( p );
                String 
                    pbpUpdated = p.getXmlValue( NFLPlay.XML_KEY_UPDATED ),
                    psUpdated  = null;
                    
                
                if ( ps != null ) {
                    
                    psUpdated = ps.getXmlValue( NFLPlaySummary.XML_KEY_UPDATED );
                    
                    // Identical updated values mean the stored summary already reflects this
                    // version of the play, so it is skipped.
                    if ( pbpUpdated.equals( psUpdated ) ) { // matched the playsummary, so let's not pull it again...
                       
                        if ( ps.id().equals( "11122a2e-822b-4618-853e-84fe58286002" ) ) {
                            System.err.println(String.format("pbpUpdated.equals( psUpdated ) || %s equals %s", pbpUpdated, psUpdated));
                        }
                        
                        matched++;
                        continue;
                        
                    } else if ( pbpUpdated.compareTo( psUpdated ) < 0 ) { // pbpfeed version pre-dates the playsummary, so let's not pull it again...
                       
                        // Reached when the play's updated value sorts before the summary's. The
                        // order is by characters, so it follows time only for timestamps of the
                        // same format and width; for example "10:05" against "10:07" compares
                        // negative, so the summary counts as current.
                        if ( ps.id().equals( "11122a2e-822b-4618-853e-84fe58286002" ) ) {
                            System.err.println(String.format("pbpUpdated.compareTo(psUpdated) < 0 || %s compareTo %s < 0", pbpUpdated, psUpdated));
                        }
                        
                        matched++;
                        continue;
                        
                    } else {
                        
                        if ( ps.id().equals( "11122a2e-822b-4618-853e-84fe58286002" ) ) {
                            System.err.println(String.format("else || %s compareTo %s < 0", pbpUpdated, psUpdated));
                        }
                        
                        // The play was updated after its summary was stored, for example "10:09"
                        // against "10:07", so its summary link is queued again.
                        list.add( p.summaryHref() );
                        dnm++;
                        continue;
                        
                    }
                    
                } else {

                    // No summary with this play's id is stored yet, so its link is always queued.
                    noPs++;
                    list.add( p.summaryHref() );

                }
                
            }
            
            // Logs the per-game counts using the summary href as the game's label.
            DDError.out( String.format("game: %s, noPs: %s, matched: %s, dnm: %s", hrefSummary(), noPs, matched, dnm ) );
            
            return list;
           
        }


        /**
         * Represents a link to an asset: a rel and an href.
         */
        public class Link {

            /**
             * In game link entries the rel and href sit under the key "link".
             */
            private static final String LINK = "link";
            private static final String REL = "rel";
            private static final String HREF = "href";

            private DBObject dbo = null;

            public Link(DBObject dbo) {
                this.dbo = dbo;
            }

            private DBObject link() {
                return ( DBObject ) dbo.get( LINK );
            }

            public String rel() {
                return ( String ) link().get( REL );
            }

            public String href() {
                return ( String ) link().get( HREF );
            }

            @Override
            public String toString() {
                return String.format( "AssetLink: %s", href() );
            }

        }

    }

    
    public class NFLPlay extends jalvozo.parsing.ObjectWithID {

        public static final String
            XML_KEY_UPDATED = "updated";
    
        public static final String
            LINKS_LIST = "links__list";

        /**
         * Represents a link to an asset.
         */
        public class Link {

            /**
             * In play documents the rel and href sit under "link__list", not "link" as in
             * NFLGame.Link.
             */
            private static final String LINK = "link__list";
            private static final String REL = "rel";
            private static final String HREF = "href";

            private DBObject dbo = null;

            public Link(DBObject dbo) {
                this.dbo = dbo;
            }

            private DBObject link() {
                return ( DBObject ) dbo.get( LINK );
            }

            public String rel() {
                return ( String ) link().get( REL );
            }

            public String href() {
                return ( String ) link().get( HREF );
            }

            @Override
            public String toString() {
                return String.format( "AssetLink: %s", href() );
            }

        }



        //
        // CONSTRUCTORS
        //

        /**
         * Construct an object with the DBObject that is passed in.
         * @param dbo DBObject
         */
        public NFLPlay( DBObject dbo ) {
            super(dbo);

            // nothing; handled by base class!
        }

        
        public Link getLink() {
          
            // links__list is read here as a single sub-document, unlike NFLGame.links, which reads
            // the same key as a list; a stored list value makes this cast throw
            // ClassCastException.
            BasicDBObject links = ( BasicDBObject ) dbo.get( LINKS_LIST );
            return new Link( links );
           
        }
        
        /**
         * Yields the href found at links__list.link__list.href in the play document;
         * getPlaySummariesHrefsToParse adds it to its result.
         */
        public String summaryHref() {
            
            Link link = getLink();
            if ( link == null ) {
                return null;
            }
            
            return link.href();
            
        }
        
        @Override
        protected String id() {
            
            // Play ids come straight from the document's "id" field; getPlaySummary matches on
            // this value.
            return ( String ) dbo.get( "id" );
            
        }

    }

    public class NFLPlaySummary extends jalvozo.parsing.ObjectWithID {

        public static final String
        XML_KEY_UPDATED = "updated";

    
        //
        // CONSTRUCTORS
        //

        /**
         * Construct an object with the DBObject that is passed in.
         * @param dbo DBObject
         */
        public NFLPlaySummary( DBObject dbo ) {
            super(dbo);

            // nothing; handled by base class!
        }
        
        @Override
        protected String id() {
            
            // Summary ids use the same "id" field as plays, which is what lets getPlaySummary pair
            // them.
            return ( String ) dbo.get( "id" );
            
        }

    }
    
    /**
     * Returns a list of games that are active now, or are scheduled to be
     * active.
     *
     * The lastXHours param is used to check all games that are in the past
     * OR within GAMES_PARSE_MIN_EARLY.
     *
     * We might return ALL games for a given day, regardless of status.
     */
    public ArrayList<NFLGame> getGames( Integer lastXHours, boolean activeOnly) {
        // A future span of zero selects the configured look-back window in the three-argument
        // overload.
        return getGames(lastXHours, activeOnly, Integer.valueOf(0));
    }        
            
    /**
     * Reads schedule records in a time window, applies any boxscores status for the same game,
     * then filters. The two window modes are chosen by hoursInFuture, which must not be null
     * because it is unboxed for the comparison.
     */
    public ArrayList<NFLGame> getGames( Integer lastXHours, boolean activeOnly, Integer hoursInFuture ) {

        DBCollection coll = getCollection( NFL.GAME_COLLECTION );

        Date  now      = new Date(),
              start    = null,
              end      = null;
        
        // Window runs from lastXHours before now to GAMES_PARSE_MIN_EARLY minutes after now; with
        // lastXHours 24 it starts 86,400,000 ms back. lastXHours * 60 * 60 is computed in int
        // before widening at 1000L, so the hour count must stay below about 596,000.
        if (hoursInFuture == 0) { // i.e. use the configured parameters about how far back/ahead to check
            start    = new Date( now.getTime() - lastXHours * 60 * 60 * 1000L );
            end      = new Date( now.getTime() + GAMES_PARSE_MIN_EARLY * 60 * 1000L );
        }
        else { // look hoursInFuture ahead
            // Here lastXHours is ignored: getGames(1, false, 48) covers now up to 48 hours ahead,
            // so games scheduled before now are excluded.
            start    = new Date( now.getTime() );
            end      = new Date( now.getTime() + hoursInFuture * 60 * 60 * 1000L );
        }
        
        // Both bounds are the strings from Scheduler.isoDate, giving a range that includes start
        // and excludes end.
        BasicDBObject range = new BasicDBObject()
                            .append( "$gte", Scheduler.isoDate( start ) )
                            .append( "$lt",  Scheduler.isoDate( end ) );

        BasicDBObject scheduled = new BasicDBObject()
                                .append( "parent_api__id", "schedule" )
                                .append( "scheduled", range );

        DBCursor cursor = coll.find( scheduled );

            // Boxscores records for the same window are read in full into a list before the
            // schedule cursor is walked.
            BasicDBObject boxscoreGamesDbo = new BasicDBObject()
                                .append( "parent_api__id", "boxscores" )
                                .append( "scheduled", range );

            DBCursor boxscoresCursor = coll.find( boxscoreGamesDbo );

            ArrayList<NFLGame> boxscoreGames = new ArrayList<NFLGame>();
            NFLGame bg = null;
            try {
                while( boxscoresCursor.hasNext() ) {

                    bg = new NFLGame( boxscoresCursor.next() );
                    boxscoreGames.add( bg );

                }

            }
            finally {
                boxscoresCursor.close();
            }
        
        DBObject o = null;
        NFLGame g = null;
        ArrayList<NFLGame> games = new ArrayList<NFLGame>();
        try {
            while( cursor.hasNext() ) {

                o = cursor.next();
                g = new NFLGame( o );
                games.add( g );

            }
        }

        finally {
            cursor.close();
        }

            // the boxscores status takes precedence over the schedule status
            for (NFLGame bxGame : boxscoreGames) {
                for (NFLGame schedGame : games) {

                    if (schedGame.id().equals(bxGame.id())) {
                        schedGame.overrideStatus(bxGame.status());
                    }

                }
            }

        ArrayList<NFLGame> filteredGames = new ArrayList<NFLGame>();
        for(NFLGame nflgame : games) {
            // Only the exact status "closed" is dropped, and only when activeOnly is set; the
            // status must be non-null here. With activeOnly false every game in the window is
            // returned.
            if (activeOnly && nflgame.status().equals("closed")) {
                continue; // do not add
            }
            filteredGames.add(nflgame);
        }
        
        // Debug tally by the base class predicates; the checks are made in order, so a game
        // counted as pregame is not checked against active or closed, and unrecognised statuses
        // are collected into one comma-separated string.
        if ( Parser.GLOBAL_DEBUG ) {
            
            int pregame = 0; 
            int active = 0; 
            int closed = 0;
            int unknown = 0;
            String unknownStatuses = "";
            for (NFLGame gm : filteredGames) { 
                
                
                System.err.println( String.format( "%s : %s : %s", gm.parentApi(), gm.status(), gm.id() ) );
                
                if ( gm.isPregame()     ) {
                    pregame ++; 
                } else if ( gm.isActive() ) {
                    active ++;
                } else if ( gm.isClosed() ) {
                    closed ++;
                } else {
                    unknown ++;
                    unknownStatuses += gm.status() + ", ";
                }

            }
            
            DDError.out( String.format( "[%s]   %s scheduled, %s active, %s closed, %s unknown    %s", (new Date()).toString(), pregame, active, closed, unknown, unknownStatuses ) );
            
        }

        return filteredGames;

    }
    
    /**
     * Prints the size of the season collection, then every schedule record with the given id, to
     * standard output; nothing is returned.
     */
    public void seasons(String id) {
        String seasonColl = "season";
        DBCollection coll = getCollection( seasonColl );
        DDError.out(String.format("seasonColl items: %s", coll.count()));
        
        BasicDBObject target = new BasicDBObject()
        .append( "parent_api__id", "schedule" )
        .append( "id", id );
        
        DBCursor cursor = coll.find( target );
        DBObject o = null;
        try {
            while ( cursor.hasNext() ) {

                o = cursor.next();
                System.out.println(o);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Uses the configured look-back window and excludes closed games.
     */
    public ArrayList<NFLGame> getActiveGames() {
        return getGames( GAMES_LAST_X_HOURS, true );
    }

    public class NFLTeam extends Team {

        public NFLTeam(DBObject dbo) {
            super(dbo);
        }

    }

    /**
     * Every team record whose parent_api__id is hierarchy becomes an NFLTeam; the per-team
     * branches of getFeeds build one URL for each.
     */
    public ArrayList<NFLTeam> getTeams() {

        ArrayList<NFLTeam> teams = new ArrayList<NFLTeam>();
        DBCollection coll = getCollection( NFL.TEAM_COLLECTION );

        BasicDBObject target = new BasicDBObject("parent_api__id", "hierarchy");

        DBCursor cursor = coll.find( target );
        DBObject o = null;
        NFLTeam t = null;
        try {
            while( cursor.hasNext() ) {

                o = cursor.next();
                t = new NFLTeam(o);
                teams.add(t);
            }
        } finally {
            cursor.close();
        }

        return teams;

    }

    /**
     * Returns a listing of feed URLs for the current games, and for the
     * passed-in ScheduledFeed.
     *
     * @param scheduledFeed
     * @return a list of feed urls, ready for parsing.
     */
    @Override
    public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed) {

        // Without an explicit list, per-game feeds cover the games getActiveGames returns.
        ArrayList<NFLGame> activeGames = getActiveGames();
        return getFeeds( scheduledFeed, activeGames );

    }

    public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed, ArrayList<NFLGame> games) {
        return getFeeds( scheduledFeed, games, false);
    }

    /**
     * Builds the feed URLs for the passed-in ScheduledFeed. When historical is
     * set, game rosters and game depth charts use the passed-in games instead
     * of the upcoming ones.
     */
    public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed, ArrayList<NFLGame> games, boolean historical) {
        // Dispatches on the feed name with compareTo equal to zero. Per-game branches produce one
        // URL per game in the form base URL, game href, "?" and API key.
        String  scheduledFeedName = scheduledFeed.name();
        ArrayList<Feed > feeds = new ArrayList<Feed>();


        if (scheduledFeedName.compareTo(SCHEDULE) == 0) {

            // One schedule URL per season type, so three URLs, each built with the season year
            // from getSeasonYear.
            for ( String sType : SEASON_TYPES ) {
                feeds.add( new Feed( scheduledFeed, String.format( "%s/%s/%s/schedule.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), sType, apiKey() ) ) );
            }

        } else if (scheduledFeedName.compareTo(STATS) == 0) {

            for (NFLGame g : games) {
                feeds.add( new Feed( scheduledFeed, String.format( "%s%s?%s", baseUrlAccessAndVersion(), g.hrefStatistics(), apiKey() ) ) );
            }

        } else if (scheduledFeedName.compareTo(SUMMARY) == 0) {

            for (NFLGame g : games) {
                feeds.add( new Feed( scheduledFeed, String.format( "%s%s?%s", baseUrlAccessAndVersion(), g.hrefSummary(), apiKey() ) ) );
            }

        } else if (scheduledFeedName.compareTo(PBP) == 0) {

            for (NFLGame g : games) {
                feeds.add( new Feed( scheduledFeed, String.format( "%s%s?%s", baseUrlAccessAndVersion(), g.hrefPBP(), apiKey() ) ) );
            }

        } else if (scheduledFeedName.compareTo(PLAY_SUMMARY) == 0) {

            for (NFLGame g : games) {
                
                // getPlays is called again for the count in the log line, so each game's plays are
                // read from the database twice.
                ArrayList<String> hrefs = g.getPlaySummariesHrefsToParse();
                System.err.println(String.format("game: %s, plays: %s, playsummaries to parse: %s", g.id(), g.getPlays().size(), hrefs.size() ) );
                
                for ( String href : hrefs ) {
                    feeds.add( new Feed( scheduledFeed, String.format( "%s%s?%s", baseUrlAccessAndVersion(), href, apiKey() ) ) );
                }
                
            }

        } else if (scheduledFeedName.compareTo(BOXSCORES) == 0) {

            for (NFLGame g : games) {
                feeds.add( new Feed( scheduledFeed, String.format( "%s%s?%s", baseUrlAccessAndVersion(), g.hrefBoxscore(), apiKey() ) ) );
            }

        } else if (scheduledFeedName.compareTo(GAME_ROSTERS) == 0) {

            // Outside historical mode the passed games are ignored: rosters cover games scheduled
            // in the next 48 hours, whatever their status.
            ArrayList<NFLGame> glist = new ArrayList<NFLGame>();
            if (historical) {
                glist = games;
            } else {
                glist = getGames( 1, false, 48  );
            }

            for (NFLGame g : glist ) {
                feeds.add( new Feed( scheduledFeed, String.format( "%s%s?%s", baseUrlAccessAndVersion(), g.hrefRoster(), apiKey() ) ) );
            }

        } else if (scheduledFeedName.compareTo(HIERARCHY) == 0) {
            // A single URL, independent of games and teams.
            feeds.add( new Feed( scheduledFeed, String.format( "%s/teams/%s.xml?%s", baseUrlAccessAndVersion(), "hierarchy", apiKey() ) ) );
        } else if (scheduledFeedName.compareTo(ROSTERS) == 0) {

            for (NFLTeam t : getTeams()) {
                feeds.add( new Feed( scheduledFeed, String.format( "%s/teams/%s/roster.xml?%s", baseUrlAccessAndVersion(), t.id(), apiKey() ) ) );
            }

        } else if (scheduledFeedName.compareTo(INJURIES) == 0) {
            // no injuries feeds are built

        } else if (scheduledFeedName.compareTo(GAME_DEPTHCHART) == 0) {

            ArrayList<NFLGame> glist = new ArrayList<NFLGame>();
            if (historical) {
                glist = games;
            } else {
                // Same 48-hour forward window as the game rosters branch when not historical.
                glist = getGames( 1, false, 48  );
            }

            for (NFLGame g : glist ) {
                feeds.add( new Feed( scheduledFeed, String.format( "%s%s?%s", baseUrlAccessAndVersion(), g.hrefDepthchart(), apiKey() ) ) );
            }

        } else if (scheduledFeedName.compareTo(DEPTHCHART) == 0) {

            for (NFLTeam t : getTeams()) {
                feeds.add( new Feed( scheduledFeed, String.format( "%s/teams/%s/depthchart.xml?%s", baseUrlAccessAndVersion(), t.id(), apiKey() ) ) );
            }

        } else if (scheduledFeedName.compareTo(LEADERS) == 0) {
            // no leaders feeds are built
        } else if (scheduledFeedName.compareTo(STANDINGS) == 0) {

            // One standings URL per season type, all for the same season year.
            for ( String sType : SEASON_TYPES ) {
                feeds.add( new Feed( scheduledFeed, String.format( "%s/teams/%s/%s/standings.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), sType, apiKey() ) ) );
            }

        } else if (scheduledFeedName.compareTo(RANKINGS) == 0) {
            feeds.add( new Feed( scheduledFeed, String.format( "%s/teams/%s/rankings.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), apiKey() ) ) );
        } else if ( scheduledFeedName.compareTo( "content" ) == 0 ) {

            // getContentUrl is called with page 0, which the trailing note marks as no page
            // parameter.
            feeds.add( new Feed( scheduledFeed, getContentUrl( scheduledFeedName, 0 ) ) ); // no page parameter

        }
        else if ( scheduledFeedName.compareTo( SEASON_STATS ) == 0 ) {

            // One URL per season type per team; with 32 teams in the hierarchy that is 3 × 32 = 96
            // URLs.
            ArrayList<NFLTeam> teams = getTeams();
            for ( String sType : SEASON_TYPES ) {
                for (NFLTeam t : teams) {
                    feeds.add( new Feed( scheduledFeed, String.format( "%s/teams/%s/%s/%s/statistics.xml?%s", baseUrlAccessAndVersion(), t.id(), getSeasonYear(), sType, apiKey() ) ) );
                }
            }


        }
        else if ( scheduledFeedName.compareTo( "images" ) == 0 ) {
            // Uses the image base URL and image key, not the regular ones.
            feeds.add( new Feed( scheduledFeed, String.format( "%s/%s/players/headshots/manifests/all_assets.xml?%s", baseUrlImagesAndVersion(), "usat", apiKeyImages() ) ) );

        }
        else {
            // Names with no branch, such as extboxscores and wkboxscores, return an empty list and
            // are only reported when debugging is on.
            if ( Parser.GLOBAL_DEBUG ) {
                DDError.out(String.format("%s ... %-15s --> unimplemented scheduled feed!", name(), scheduledFeedName));
            }
        }

        return feeds;

    }

    /**
     * Returns the current season, offset by SEASON_OFFSET_IN_MONTHS.
     */
    @Override
    protected String getSeasonYear() {
        // Shifting the current time back five months before reading the year makes January through
        // May report the previous year; a call in February lands in the prior September, while
        // June through December report the current year. The default time zone and locale are
        // used.
        Calendar c = Calendar.getInstance();
        c.add( Calendar.MONTH, SEASON_OFFSET_IN_MONTHS );
        return Integer.toString( c.get( Calendar.YEAR ) );
    }

    /**
     * Returns a listing of feed URLs for the current games, and for the
     * global HISTORY_FEEDS specified in this sport (NFL).
     */
    @Override
    public ArrayList<Feed> getHistoricalFeeds(int numDaysOfHistory) {
        
        ArrayList<Feed> feeds = new ArrayList<Feed>();
        
        // games
        ArrayList<NFLGame> games = null;
        // Zero selects HOURS_OF_HISTORY; otherwise days become hours, so 175 gives 4200. Closed
        // games are kept because activeOnly is false.
        if(numDaysOfHistory == 0) {
            games = getGames( HOURS_OF_HISTORY, false );
        } else {
            games = getGames( numDaysOfHistory * 24, false );       // num days of history converted to hours and used
        }

        for ( String feedName : HISTORY_FEEDS ) {

            ScheduledFeed scheduledFeed = null;
            ScheduledFeedCustom sfc = null;
            try {
                // Any failure to find the scheduled feed stops the loop and returns the feeds
                // built for earlier entries.
                scheduledFeed = Scheduler.getScheduledFeed(name(), feedName);
                sfc = new ScheduledFeedCustom(scheduledFeed, feedName);
            } catch (Exception e) {
                // sport is not enabled
                DDError.out( String.format( "Error - Could not parse historical feeds!" ) );
                DDError.out( String.format( "Is this sport (%s) enabled via your JalvoZo settings ???", name() ) );
                return feeds;
            }

            boolean forHistoricalParsing = true;
            // The historical flag makes the roster and depth chart branches use these past games
            // instead of the 48-hour forward window.
            feeds.addAll( getFeeds( sfc, games, forHistoricalParsing ) );

        }

        return feeds;

    }

    /**
     * Standalone main method, for testing.
     * @param args args
     */
    public static void main( String[] args ) {

        // Turns on debug output, then builds 175 days of historical feeds and prints how many
        // there are.
        Parser.GLOBAL_DEBUG = true;

        NFL nfl = new NFL();
        
        ArrayList<Feed> history = nfl.getHistoricalFeeds(175);
        System.out.println("number history feeds: " + history.size());
        for (Feed f : history) {
        }
        System.out.println("number history feeds: " + history.size());

    }

}
