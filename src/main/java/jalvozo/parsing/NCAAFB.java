/*
 * Builds the list of college football feed URLs to fetch, each from a base URL, a path and an API
 * key string. Game and team records are read from the "game" and "team" collections, picked by
 * their parent_api__id tag, and each game's embedded link list supplies its per-game paths.
 * getFeeds chooses a branch by the scheduled feed's name and returns one Feed per game, team,
 * season type, poll week or day, as that branch needs. The two history methods reuse that branch
 * logic with a wider game window or a range of past dates, and the refresh intervals in FEEDS go
 * to the Sport constructor.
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

public class NCAAFB extends Sport
{
    public static final String GAME_COLLECTION = "game";
    public static final String TEAM_COLLECTION = "team";
    /**
     * getSeasonYear adds this to the current date, so January to May fall in the previous year: in
     * May 2015 the shifted date is December 2014 and the season is "2014", while in June 2015 it
     * is January 2015 and the season is "2015".
     */
    private static final int SEASON_OFFSET_IN_MONTHS = -5; // go back 5 months
    
    public static final String SCHEDULE = "schedule";
    
    public static final String STATISTICS = "statistics";
    public static final String SUMMARY = "summary";
    public static final String PBP = "pbp";
    public static final String BOXSCORE = "boxscore";
    public static final String RANKINGS = "rankings";
    
    public static final String GAME_ROSTER = "game_roster";
    public static final String HIERARCHY = "hierarchy";
    public static final String TEAM_ROSTER = "team_roster";
    
    public static final String STANDINGS = "standings";
    public static final String SEASONAL_STATISTICS = "seasonal_statistics";
    
    public static final String IMAGES = "images";
    
    public static final String CONTENT_NEWS = "news";
    public static final String CONTENT_NEWS_INJURY = "news_injury";
    public static final String CONTENT_TRANSACTIONS = "transactions";
    public static final String CONTENT_RUMORS = "rumors";
       
    /**
     * The rankings branch crosses these with WEEKS, so one rankings run yields 3 × 20 = 60 feeds.
     */
    public static ArrayList<String> POLL_TYPES = new ArrayList<>();
    
    static 
    {
        POLL_TYPES.add("AP25");
        POLL_TYPES.add("EU25");
        POLL_TYPES.add("BCS25");
    }
    
    /**
     * Filled with 1 through 20 inclusive, one poll URL per week number.
     */
    public static ArrayList<Integer> WEEKS = new ArrayList<>();
    
    static 
    {
        for ( int i = 1; i <= 20; i++)
        {
            WEEKS.add( i );
        }
    }
    
    /**
     * Used as a URL path segment by the schedule, standings and seasonal statistics branches, so
     * each of those builds one URL per entry.
     */
    public static ArrayList<String> SEASON_TYPES = new ArrayList<>();
    
    static
    {
        SEASON_TYPES.add("PRE");
        SEASON_TYPES.add("REG");
        SEASON_TYPES.add("PST");
    }
    
    /**
     * Only FBS, so the hierarchy branch builds one feed and the standings branch builds 1 × 3 = 3.
     */
    public static ArrayList<String> DIVISION_TYPES = new ArrayList<>();
    
    static
    {
        DIVISION_TYPES.add("FBS");
    }  
    
    /**
     * Per-game feed names that getHistoricalFeeds replays over the history window; this list order
     * sets the order of the returned feeds, grouped by feed name.
     */
    public static ArrayList<String> HISTORY_FEEDS = new ArrayList<>();
    
    static 
    {
        HISTORY_FEEDS.add( STATISTICS );
        HISTORY_FEEDS.add( SUMMARY );
        HISTORY_FEEDS.add( PBP );
        HISTORY_FEEDS.add( BOXSCORE );
        HISTORY_FEEDS.add( GAME_ROSTER );
    }    
        
    
    /**
     * Date-based content feeds that getHistoricalContentFeeds requests once per past day.
     */
    public static ArrayList<String> CONTENT_FEEDS = new ArrayList<>();
    
    static 
    {
        CONTENT_FEEDS.add( CONTENT_NEWS );
        CONTENT_FEEDS.add( CONTENT_NEWS_INJURY );
    }
    
    /**
     * Keys are feed names matched in getFeeds, and values are refresh intervals in seconds;
     * transactions and rumors have no entry here.
     */
    public static HashMap<String, Integer> FEEDS = new HashMap<>();
    
    static 
    {
        FEEDS.put( SCHEDULE, 28800 ); // every 8 hrs
        FEEDS.put( STATISTICS, 60 ); // every 1 min
        FEEDS.put( SUMMARY, 1200 ); // every 20 mins
        FEEDS.put( PBP, 300 ); // every 5 mins
        FEEDS.put( BOXSCORE, 300 ); // every 5 mins
        FEEDS.put( RANKINGS, 28800 ); // every 8 hours
        FEEDS.put( GAME_ROSTER, 1800 ); // every 30 mins
        FEEDS.put( HIERARCHY, 28800 ); // every 8 hours
        FEEDS.put( TEAM_ROSTER, 28800 ); // every 8 hours
        FEEDS.put( STANDINGS, 28800 ); // every 8 hours
        FEEDS.put( SEASONAL_STATISTICS, 14400 ); // every 4 hours
        FEEDS.put( IMAGES, 604800 ); // every week
        FEEDS.put( CONTENT_NEWS, 86400 ); // every 24 hours
        FEEDS.put( CONTENT_NEWS_INJURY, 86400 ); // every 24 hours
    }    
    
    public NCAAFB()
    {
        super( Config.Sport.NCAAFB, FEEDS );
    }
    
    /** ncaafb game object */
    public class NCAAFBGame extends Game
    {
        // links
        public static final String LINKS = "links__list";
        
        /**
         * Each value is compared with a link's rel field by getHref; the first link whose rel
         * matches supplies the path.
         */
        public static final String LINK_STATISTICS = "statistics";
        public static final String LINK_SUMMARY = "summary";
        public static final String LINK_PBP = "pbp";        
        public static final String LINK_BOXSCORE = "boxscore";        
        public static final String LINK_ROSTER = "roster";
                
        public NCAAFBGame( DBObject dbo )
        {
            super( dbo );
        }
              
        /**
         * The five href methods differ only in the rel they pass to getHref, so a game without
         * that rel gives the error text instead of a path.
         */
        public String hrefStatistics()
        {
            return this.getHref( LINK_STATISTICS );
        }
        
        public String hrefSummary()
        {
            return this.getHref( LINK_SUMMARY );
        }
        
        public String hrefPBP()
        {
            return this.getHref( LINK_PBP );
        }
        
        public String hrefBoxscore()
        {
            return this.getHref( LINK_BOXSCORE );
        }
        
        public String hrefRoster()
        {
            return this.getHref( LINK_ROSTER );
        }
             
        /**
         * Builds a fresh list through links() on every call and scans it in order, so with
         * duplicate rels the first one wins; a link with a null rel throws, since compareTo is
         * called on it.
         */
        private String getHref( String relType )
        {
            String defaultHref = "getHref() ERR";
            
            for ( Link l : this.links() ) 
                if ( l.rel().compareTo(relType) == 0 ) 
                    return l.href();
            
            return defaultHref;
        }

        /**
         * Reads the record's links__list array; if the key is absent the cast gives null and
         * toArray throws, and any element that is not a DBObject makes toArray throw
         * ArrayStoreException.
         */
        public ArrayList<Link> links() 
        {
            ArrayList<Link> list = new ArrayList<Link>();
            
            BasicDBList links =
                (BasicDBList) dbo.get( LINKS );
            
            for ( DBObject link_dbo : links.toArray(new DBObject[0]) )
            {
                list.add( new Link( link_dbo ) );
            }
            return list;
        }
        
        /**
         * Wraps one element of links__list, whose fields sit one level down under a nested "link"
         * object holding rel and href.
         */
        public class Link
        {
            private static final String LINK = "link";
            private static final String REL = "rel";
            private static final String HREF = "href";

            private DBObject dbo = null;

            public Link( DBObject dbo)
            {
                this.dbo = dbo;
            }

            /**
             * Returns null when the element has no "link" key, and then rel() and href() throw on
             * the call to get.
             */
            private DBObject link()
            {
                return (DBObject) dbo.get( LINK );
            }

            public String rel()
            {
                return (String) link().get( REL );
            }

            public String href()
            {
                return (String) link().get( HREF );
            }

           @Override
            public String toString()
            {
               return String.format( "AssetLink: %s", href() );
            }            
        }
    }
    
    /**
     * Passes activeOnly as false, so this returns every game scheduled in the last
     * GAMES_LAST_X_HOURS hours, whatever its status.
     */
    public ArrayList<NCAAFBGame> getActiveGames()
    {
        return getGames( GAMES_LAST_X_HOURS, false );
    }
    
    /**
     * Queries for schedule-tagged games whose scheduled value lies in the window from now minus
     * lastXHours up to now, wraps each one, and keeps only active games when activeOnly is true; a
     * null lastXHours throws when it is unboxed.
     */
    public ArrayList<NCAAFBGame> getGames( Integer lastXHours, boolean activeOnly )
    {
        ArrayList<NCAAFBGame> games = new ArrayList<NCAAFBGame>();
        DBCollection coll = getCollection( GAME_COLLECTION );
                        
        Date now = new Date();
        // The hour product is int arithmetic until it meets 1000L; for 48 hours the offset is 48 ×
        // -1 × 3600 = -172800 seconds, then -172,800,000 ms, putting start two days back.
        Date start = new Date( now.getTime() + (lastXHours * -1) * 60 * 60 * 1000L );
        // The factor 1 * 0 is zero, so end equals now; because the range uses $lt, a game
        // scheduled at exactly this instant is excluded, while start is inclusive through $gte.
        Date end = new Date( now.getTime() + (1 * 0) * 60 * 60 * 1000L );

        // get games scheduled in last X hours
        BasicDBObject range = new BasicDBObject()
             .append("$gte", Scheduler.isoDate(start) )
             .append("$lt", Scheduler.isoDate(end) );
        
        // Restricts results to documents tagged with the schedule feed name, so game records from
        // other feeds never enter the list.
        BasicDBObject scheduled = 
                new BasicDBObject().append("parent_api__id", SCHEDULE).append("scheduled",range);

            DBCursor cursor = coll.find( scheduled );
            // cursor.count() is a separate server call, made only when debug output is on.
            if ( Parser.GLOBAL_DEBUG ) DDError.out( 
                String.format( 
                        "%s games in last [%s] hours ... range %s --> %s", 
                        
                        cursor.count(), lastXHours,
                        Scheduler.isoDate( start ), Scheduler.isoDate( end ) 
                ) 
            );

            DBObject o = null;
            NCAAFBGame g = null;

            try
            {
                while ( cursor.hasNext()) 
                {
                    o = cursor.next();
                    g = new NCAAFBGame( o );
                    // With activeOnly true, non-active games are dropped here, so the tally below
                    // can only show active games.
                    if ( activeOnly )
                    {
                        if ( g.isActive() ) games.add( g );
                    }
                    else
                    {
                        games.add( g );
                    }
                }
            }
            finally 
            {
                // count status values
                int pregame = 0;
                int active = 0;
                int closed = 0;
                int unknown = 0;  
                String unknownStatuses = "";

                // The tally runs in the finally block, so it also runs if iteration throws; checks
                // go pregame, active, closed in that order, so a game is counted once under the
                // first status that matches, and each unknown status is appended with a trailing
                // comma.
                for ( Game gm : games )
                {
                    if ( gm.isPregame() ) 
                    {
                        pregame++;
                    }
                    else if ( gm.isActive() )
                    {
                        active++;
                    }
                    else if ( gm.isClosed() ) 
                    {
                        closed++;
                    }
                    else 
                    {
                        unknown++;
                        unknownStatuses += gm.status() + ", ";
                    }
                } 

                if ( Parser.GLOBAL_DEBUG ) DDError.out( 
                    String.format( "   %s scheduled, %s active, %s closed, %s unknown    %s", 
                            pregame, active, closed, unknown, unknownStatuses 
                    ) 
                );

                // Closed last, after the tally, so the cursor is released on both normal and
                // failing paths.
                cursor.close();
           }
        
        return games;
    }
    
    /** ncaafb team object */
    public class NCAAFBTeam extends Team
    {
        public NCAAFBTeam( DBObject dbo )
        {
            super( dbo );
        }
    }
 
    /**
     * Loads every hierarchy-tagged team record into memory with no limit; each call is a new
     * query, and the seasonal statistics branch calls it once per season type.
     */
    public ArrayList<NCAAFBTeam> getTeams()
    {            
        ArrayList<NCAAFBTeam> teams = new ArrayList<NCAAFBTeam>();
        DBCollection coll = getCollection( TEAM_COLLECTION );
        
        // teams from hierarchy call
        BasicDBObject target = new BasicDBObject( "parent_api__id", HIERARCHY );
                
        DBCursor cursor = coll.find( target );
        DBObject o = null;
        NCAAFBTeam t = null;
           
        try
        {
            while (cursor.hasNext()) 
            {
                o = cursor.next();
                t = new NCAAFBTeam( o );
                teams.add( t );
            }
        } 
        finally 
        {
           cursor.close();
        }
        
        return teams;
    }
     
    /**
     * The scheduled path always works from the recent game window that getActiveGames returns.
     */
    @Override
    public ArrayList<Feed> getFeeds( ScheduledFeed scheduledFeed )
    {
        return getFeeds( scheduledFeed, getActiveGames() );
    }
    
    /**
     * Dispatches on an exact match of the feed name, since compareTo returning 0 means equal
     * strings; game-based branches put the game's href straight after the base URL, then "?" and
     * the API key string, and an unmatched name is logged and gives an empty list.
     */
    public ArrayList<Feed> getFeeds( ScheduledFeed scheduledFeed, ArrayList<NCAAFBGame> games )
    { 
        ArrayList<Feed> feeds = new ArrayList<Feed>();

        //
        // schedule
        //
        if ( scheduledFeed.name().compareTo( SCHEDULE ) == 0)
        {            
            // One schedule URL per season type, three in all; getSeasonYear is called again on
            // each pass.
            for ( String seasonType : SEASON_TYPES )
            {
                feeds.add( new Feed( 
                    scheduledFeed, 
                    String.format( "%s/%s/%s/schedule.xml?%s", 
                            baseUrlAccessAndVersion(), 
                            getSeasonYear(), seasonType, apiKey() ) 
                ));
            }
        }
        
        //
        // statistics
        //
        else if ( scheduledFeed.name().compareTo( STATISTICS ) == 0)
        {
            // One statistics URL per game in the list, so an empty game list yields no feeds.
            for ( NCAAFBGame g : games )
            {
                feeds.add( new Feed( 
                     scheduledFeed, 
                     String.format("%s%s?%s", 
                             baseUrlAccessAndVersion(), 
                             g.hrefStatistics(), apiKey()
                     ) 
                ));
            }
            
        }
        
        //
        // summary
        //
        else if ( scheduledFeed.name().compareTo( SUMMARY ) == 0)
        {
            for ( NCAAFBGame g : games )
            {
                feeds.add( new Feed( 
                     scheduledFeed, 
                     String.format("%s%s?%s", baseUrlAccessAndVersion(), g.hrefSummary(), apiKey() ) 
                ));
            }
        }
       
        //
        // pbp
        //         
        else if ( scheduledFeed.name().compareTo( PBP ) == 0)
        {   
            for ( NCAAFBGame g : games )
            {
                feeds.add( new Feed( 
                    scheduledFeed, 
                    String.format("%s%s?%s", baseUrlAccessAndVersion(), g.hrefPBP(), apiKey() ) 
                ));
            }
        }
        
        //
        // boxscore
        //        
        else if ( scheduledFeed.name().compareTo( BOXSCORE ) == 0)
        {
            for ( NCAAFBGame g : games )
            {   
                feeds.add( new Feed( 
                    scheduledFeed, 
                    String.format( "%s%s?%s", baseUrlAccessAndVersion(), g.hrefBoxscore(), apiKey() ) 
                ));
            }
        }
        
        //
        // ranking
        //         
        else if ( scheduledFeed.name().compareTo( RANKINGS ) == 0)
        {
            // The season year is taken once, so every one of the 60 rankings URLs in this run uses
            // the same year.
            String seasonYear = getSeasonYear();

            for ( String pollType : POLL_TYPES )
            {
                for ( Integer week : WEEKS)
                {
                    feeds.add( new Feed( 
                        scheduledFeed, 
                        String.format( "%s/polls/%s/%s/%s/rankings.xml?%s", 
                                baseUrlAccessAndVersion(), pollType, seasonYear, week, apiKey() 
                        )
                    ));
                }
            }            
        }
        
        //
        // game_roster
        //
        else if ( scheduledFeed.name().compareTo( GAME_ROSTER ) == 0)
        {
            for ( NCAAFBGame g : games )
            {
                feeds.add( new Feed( 
                    scheduledFeed, 
                    String.format( "%s%s?%s", baseUrlAccessAndVersion(), g.hrefRoster(), apiKey() ) 
                ));
            }
        }
        
        //
        // hierarchy
        //
        else if ( scheduledFeed.name().compareTo( HIERARCHY ) == 0)
        {
            // One hierarchy URL per division; the team records this returns are what getTeams
            // later reads.
            for ( String division : DIVISION_TYPES )
            {
                feeds.add( new Feed( 
                    scheduledFeed, 
                    String.format( "%s/teams/%s/hierarchy.xml?%s", baseUrlAccessAndVersion(), division, apiKey() ) 
                ));
            }
        }
        
        //
        // team_roster
        //
        else if ( scheduledFeed.name().compareTo( TEAM_ROSTER ) == 0)
        {
            // One roster URL per team, built from each team record's id.
            for ( NCAAFBTeam team : getTeams() )
            {
                feeds.add( new Feed( 
                    scheduledFeed, 
                    String.format( "%s/teams/%s/roster.xml?%s", baseUrlAccessAndVersion(), team.id(), apiKey() ) 
                ));
            }
        }
        
        //
        // standings/division
        //
        else if ( scheduledFeed.name().compareTo( STANDINGS ) == 0)
        {
            // The division and season type loops give 1 × 3 = 3 standings URLs for the current
            // season year.
            for ( String division : DIVISION_TYPES )
            {
                for ( String seasonType : SEASON_TYPES )
                {
                    feeds.add( new Feed( 
                        scheduledFeed, 
                        String.format( "%s/teams/%s/%s/%s/standings.xml?%s", 
                                baseUrlAccessAndVersion(), division, getSeasonYear(), seasonType, apiKey() 
                        )
                    ));
                }
            }
        }
        
        //
        // team stats
        //
        else if ( scheduledFeed.name().compareTo( SEASONAL_STATISTICS ) == 0)
        {   
            // Gives 3 × number of teams URLs; with 120 teams that is 360 feeds, and getTeams runs
            // three times.
            String seasonYear = getSeasonYear();

            for ( String seasonType : SEASON_TYPES )
            {
                for ( NCAAFBTeam team: getTeams() )
                {
                    feeds.add( new Feed( 
                        scheduledFeed, 
                        String.format( "%s/teams/%s/%s/%s/statistics.xml?%s", 
                                baseUrlAccessAndVersion(), team.id(), seasonYear, seasonType, apiKey() 
                        )
                    ));
                }
            }
        }

        //
        // images
        //
        else if ( scheduledFeed.name().compareTo( IMAGES ) == 0)
        {
            // A single headshot manifest request, built from the image base URL, the "usat" path
            // segment and the image API key.
            feeds.add( new Feed( 
                scheduledFeed,
                String.format( "%s/%s/players/headshots/manifests/all_assets.xml?%s",
                        baseUrlImagesAndVersion(), "usat", apiKeyImages() 
                )
            ));
        }
        
        //
        // news 
        //
        else if ( scheduledFeed.name().compareTo( CONTENT_NEWS ) == 0 )
        {
            // Asks for today's news only; past days are covered by getHistoricalContentFeeds.
            feeds.add( new Feed( scheduledFeed, getContentUrl( CONTENT_NEWS, todayForContent() ) ) );
        }

        //
        // news_injury 
        //
        else if ( scheduledFeed.name().compareTo( CONTENT_NEWS_INJURY ) == 0 )
        {
            feeds.add( new Feed( scheduledFeed, getContentUrl( CONTENT_NEWS_INJURY, todayForContent() ) ) );
        }
        
        //
        // transactions - not fetched
        //
        else if ( scheduledFeed.name().compareTo( CONTENT_TRANSACTIONS ) == 0 ) 
        {
        }
        
        //
        // rumors - not fetched
        //
        else if ( scheduledFeed.name().compareTo( CONTENT_RUMORS ) == 0 ) 
        {
        }
        
        //
        // unknown feed
        //
        else
        {
            // Unrecognized names are logged, and the method still returns the empty list.
            DDError.out( String.format("%-15s --> unimplemented scheduled feed!", scheduledFeed.name() ) );
        }

        return feeds;
    }
    
    /**
     * Only the two news names give a URL, with the date as a query parameter and the content key
     * after "&"; any other name returns plain text in place of a URL.
     */
    protected String getContentUrl( String feedName, String date )
    {
        if ( feedName.equals( CONTENT_NEWS ) ) 
        {
            return String.format( "%s/news?date=%s&%s", baseUrlContentAccessAndVersion(), date, apiKeyContent() );
        }
        else if ( feedName.equals( CONTENT_NEWS_INJURY ) )
        {
            return String.format( "%s/news/injury?date=%s&%s", baseUrlContentAccessAndVersion(), date, apiKeyContent() );
        }
        return "getContentUrl - unknown feedName";
    }
    
    /**
     * Loads the game list once, then, for each history feed name, looks up its scheduled feed,
     * wraps it in a ScheduledFeedCustom and runs getFeeds over the same games, so the result holds
     * up to 5 URLs per game.
     */
    @Override
    public ArrayList<Feed> getHistoricalFeeds( int numDaysOfHistory )
    {
        ArrayList<Feed> feeds = new ArrayList<Feed>();
        
        ArrayList<NCAAFBGame> games = null;
        
        // zero days means the default history window
        if ( numDaysOfHistory == 0 )
        {
            // Zero days takes the HOURS_OF_HISTORY window; otherwise days become hours, so 300
            // days gives 7200 hours, and a negative count puts start after now and matches no
            // games.
            games = getGames( HOURS_OF_HISTORY, false );
        }
        else
        {
            games = getGames( numDaysOfHistory * 24, false );
        }
  
        for ( String feedName : HISTORY_FEEDS )
        {
            ScheduledFeed scheduledFeed = null;
            ScheduledFeedCustom sfc = null;
            try
            {
                scheduledFeed = Scheduler.getScheduledFeed( name(), feedName );
                sfc = new ScheduledFeedCustom( scheduledFeed, feedName );
            }
            catch ( Exception e )
            {
                DDError.out( String.format("Error - Could not parse historical feeds!") );
                DDError.out( String.format("Is this sport (%s) enabled via your JalvoZo settings ???", name() ) );
                // Any failed lookup stops the whole method and returns only the feeds built for
                // earlier names.
                return feeds;
            }

            feeds.addAll( getFeeds( sfc, games ) );
        }
        
        // Reports the count on standard error whether or not debug output is on.
        System.err.println(  String.format( "%s feeds in parseScheduledFeed()", feeds.size() ) );
        return feeds;
    }    
    
    /**
     * Builds one URL per content feed per day, from today back to numDaysOfHistory days ago
     * inclusive, so 0 days gives 2 feeds and 7 days gives 16; a negative count gives none.
     */
    @Override
    public ArrayList<Feed> getHistoricalContentFeeds( int numDaysOfHistory )
    {
        ArrayList<Feed> feeds = new ArrayList<Feed>();

        for ( String feedName : CONTENT_FEEDS )
        {
            for ( int daysInPast = 0; daysInPast <= numDaysOfHistory; daysInPast++ )
            {            
                ScheduledFeed scheduledFeed = null;
                ScheduledFeedCustom sfc = null;
                try
                {
                    // The lookup is repeated for every day inside the inner loop, and a failure
                    // returns at once with only the feeds built so far.
                    scheduledFeed = Scheduler.getScheduledFeed( name(), feedName );
                    sfc = new ScheduledFeedCustom( scheduledFeed, feedName );
                }
                catch ( Exception e )
                {
                    DDError.out( String.format("Error - Could not parse historical feeds!") );
                    DDError.out( String.format("Is this sport (%s) enabled via your JalvoZo settings ???", name() ) );
                    return feeds;
                }            
                // The negated day count goes to todayForContent, so daysInPast 3 asks for the date
                // three days before today.
                feeds.add( new Feed( sfc, getContentUrl( feedName, todayForContent( -1 * daysInPast ) ) ) );
            }
        }


        System.err.println( String.format( "%s feeds in parseScheduledFeed()", feeds.size() ) );
        return feeds;
    }    
   
    /*
     * season year = calendar year of the date shifted back by SEASON_OFFSET_IN_MONTHS
     */
    @Override
    protected String getSeasonYear()
    {
        // Calendar.add rolls the year back when the month goes below January, which is what moves
        // January to May into the previous season.
        Calendar c = Calendar.getInstance();
        c.add( Calendar.MONTH, SEASON_OFFSET_IN_MONTHS );
        
        return Integer.toString( c.get( Calendar.YEAR ) );
    }    
    
    /**
     * Builds the 300-day game history, a 7200-hour window, and prints each URL and the total; it
     * needs the game collection to be reachable through getCollection.
     */
    public static void main( String[] args )
    {
        NCAAFB fb = new NCAAFB();
        ArrayList<Feed> history = fb.getHistoricalFeeds(300);
       
        for ( Feed f : history )
        {
            System.out.println(f.getUrl());
        }
        
        System.out.println( history.size() + " history feeds");
    }
}
