/*
 * Builds the request URLs for this sport's soccer data feeds and reads its teams and matches back
 * from MongoDB. The scheduler hands getFeeds a ScheduledFeed, and the feed's name picks which URL
 * or URLs to build. The daily summary and boxscore feeds are requested only when the match
 * collection holds matches scheduled in the recent window. getHistoricalFeeds builds one summary
 * and one boxscore feed for each past day. The static FEEDS table of default frequencies is shared
 * by every instance and passed to the Sport superclass.
 */
package jalvozo.parsing;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import jalvozo.Parser;
import jalvozo.error.DDError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class EU extends Sport {
    /**
     * Used by getHistoricalFeeds when it is given zero days.
     */
    public static int DAYS_OF_HISTORY = 20;     // parse this many days of history if parse-history command line parameter not specified
    /**
     * Arguments in order: the base URL, the date segment from todayForFeed or yesterdayForFeed,
     * and the API key query string.
     */
    public static String URLPART_SUMMARY = "%s/matches/%s/summary.xml?%s";
    public static String URLPART_BOXSCORE = "%s/matches/%s/boxscore.xml?%s";       
    
    // collection names used for MongoDB
    public static final String MATCH_COLLECTION = "match";
    public static final String TEAM_COLLECTION = "team";
    
    // convenience
    public static final String SCHEDULE = "schedule";
    public static final String DAILY_SCHEDULE = "daily_schedule";
    public static final String SUMMARY = "summary";
    public static final String DAILY_SUMMARY = "daily_summary";
    public static final String BOXSCORE = "boxscore";
    public static final String DAILY_BOXSCORE = "daily_boxscore";
    public static final String HIERARCHY = "hierarchy";
    public static final String TEAM_PROFILE = "team_profile";
    public static final String PLAYER_PROFILE = "player_profile";
    public static final String PLAYER_RANKINGS = "player_rankings";
    public static final String STANDINGS = "standings";
    
    // names of scheduled feeds that carry history
    public static ArrayList<String> HISTORY_FEEDS = new ArrayList<String>();
    static {
    	HISTORY_FEEDS.add(DAILY_SUMMARY);
    	HISTORY_FEEDS.add(DAILY_BOXSCORE);    	
    }
    // key = name of scheduled feed, value = default frequency in seconds
    public static HashMap<String,Integer> FEEDS = new HashMap<String,Integer>();
    static {
    	// Frequencies are in seconds, so 60 * 60 * 8 = 28800 seconds, which is eight hours.
    	FEEDS.put(SCHEDULE, 60 * 60 * 8);
    	// The two daily feeds take their interval from Config.realTimeScalingParameter() instead
    	// of a fixed number.
    	FEEDS.put(DAILY_SUMMARY, Config.realTimeScalingParameter());    	
    	FEEDS.put(DAILY_BOXSCORE, Config.realTimeScalingParameter());    	
    	FEEDS.put(HIERARCHY, 60 * 60 * 24);
    	FEEDS.put(TEAM_PROFILE, 60 * 60 * 24);
    	FEEDS.put(PLAYER_RANKINGS, 60 * 60 * 4);
    	FEEDS.put(STANDINGS, 60 * 60 * 8);
    	FEEDS.put("images", 60 * 60 * 7);    	
    }    
    
    public EU() {
        super(Config.Sport.EU, FEEDS);
    }
    
    /**
     * Lets a subclass reuse this feed table under a different Config.Sport value.
     */
    protected EU(Config.Sport sp) {
    	super(sp, FEEDS);
    }
    
    @Override public String baseUrlAccessAndVersion() {
	    // Joins the host, "soccer-" plus the access_level_and_api_version setting, and name() with
	    // slashes; this prefix starts every URL except the images one.
	    return String.format("%s/%s-%s/%s", 
	    		"http://api.sportsdatallc.org", 
	    		"soccer",
	    		this.settings.get("access_level_and_api_version"),	    		
	    		name());
    }    
    
    @Override public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed) {
    	// The recent matches are fetched on every call, and the daily feeds use them only to check
    	// that the list is not empty.
    	return getFeeds(scheduledFeed, getActiveGames());
    }   
    
    /**
     * Dispatches on the feed name with compareTo equality, returning an empty list for names that
     * map to no request.
     */
    public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed, ArrayList<Match> matches) {
    	ArrayList<Feed> feeds = new ArrayList<Feed>();
    	if(scheduledFeed.name().compareTo(SCHEDULE) == 0) {
    		feeds.add(new Feed(scheduledFeed, String.format("%s/matches/schedule.xml?%s", baseUrlAccessAndVersion(), apiKey())));
    	}
    	else if(scheduledFeed.name().compareTo(DAILY_SCHEDULE) == 0 || scheduledFeed.name().compareTo(SUMMARY) == 0) {
    		// nothing to fetch for these feeds
    	}    	
    	else if(scheduledFeed.name().compareTo(DAILY_SUMMARY) == 0) {
    		// When at least one recent match exists, two feeds are built, one dated today and one
    		// dated yesterday.
    		if(matches.size() > 0) {    		
	    		feeds.add(new Feed(scheduledFeed, String.format(URLPART_SUMMARY, baseUrlAccessAndVersion(), todayForFeed(), apiKey())));
	    		feeds.add(new Feed(scheduledFeed, String.format(URLPART_SUMMARY, baseUrlAccessAndVersion(), yesterdayForFeed(), apiKey())));
    		}
    	}
    	else if(scheduledFeed.name().compareTo(BOXSCORE) == 0) {
    	}    	
    	else if(scheduledFeed.name().compareTo(DAILY_BOXSCORE) == 0) {
    		if(matches.size() > 0) {    		
	    		feeds.add(new Feed(scheduledFeed, String.format(URLPART_BOXSCORE, baseUrlAccessAndVersion(), todayForFeed(), apiKey())));
	    		feeds.add(new Feed(scheduledFeed, String.format(URLPART_BOXSCORE, baseUrlAccessAndVersion(), yesterdayForFeed(), apiKey())));
    		}
    	}
    	else if(scheduledFeed.name().compareTo(HIERARCHY) == 0) {
    		feeds.add(new Feed(scheduledFeed, String.format("%s/teams/hierarchy.xml?%s", baseUrlAccessAndVersion(), apiKey())));
    	}
    	else if(scheduledFeed.name().compareTo(TEAM_PROFILE) == 0) {
    	}         	
    	else if(scheduledFeed.name().compareTo(PLAYER_PROFILE) == 0) {
    	}     	
    	else if(scheduledFeed.name().compareTo(PLAYER_RANKINGS) == 0) {
    		feeds.add(new Feed(scheduledFeed, String.format("%s/players/leader.xml?%s", baseUrlAccessAndVersion(), apiKey())));
    	}     	
    	else if(scheduledFeed.name().compareTo(STANDINGS) == 0) {
    		feeds.add(new Feed(scheduledFeed, String.format("%s/teams/standing.xml?%s", baseUrlAccessAndVersion(), apiKey())));
    	}    	
    	else if(scheduledFeed.name().compareTo("images") == 0) {
    		// Uses the separate images base URL and images key, with a fixed path segment before
    		// the manifest path.
    		feeds.add(new Feed(scheduledFeed, String.format("%s/%s/players/headshots/manifests/all_assets.xml?%s", 
        			baseUrlImagesAndVersion(), 
        			"usat", 
        			apiKeyImages())
        	));        	
    	}    		    			
    	else {
    		// An unknown feed name is only logged and produces an empty list; no exception reaches
    		// the caller.
    		DDError.out(String.format("%-15s --> unimplemented scheduled feed!", scheduledFeed.name()));	
    	}
    	return feeds;
    }
         
    public class EUTeam extends Team {
    	public EUTeam(DBObject dbo) {
    		super(dbo);
	    }
    }
    
    /**
     * Returns one EUTeam for each team document whose parent_api__id is "hierarchy".
     */
    public ArrayList<EUTeam> getTeams() {
    	ArrayList<EUTeam> teams = new ArrayList<EUTeam>();
    	DBCollection coll = getCollection(TEAM_COLLECTION);
    	BasicDBObject target = new BasicDBObject("parent_api__id", HIERARCHY);
    	DBCursor cursor = coll.find(target);
    	DBObject o = null;
    	EUTeam t = null;
    	try {
    		while(cursor.hasNext()) {
    			o = cursor.next();
    			t = new EUTeam(o);
    			teams.add(t);
    		}
    	} finally {
    		// Closing in finally releases the cursor even if building an EUTeam throws.
    		cursor.close();
    	}
    	return teams;
    }       
    
    public class Match extends Game {
	    public Match(DBObject dbo) {
	      super(dbo);
	    }
    }  
	  
    public ArrayList<Match> getActiveGames() {
    	// activeOnly is false, so this returns every match scheduled in the window, whatever its
    	// status.
    	return getGames(GAMES_LAST_X_HOURS, false);
    }    
    
    /**
     * Selects schedule-feed matches whose scheduled value falls in the half-open range [now -
     * lastXHours, now). The bounds are compared as Scheduler.isoDate strings.
     */
    public ArrayList<Match> getGames(Integer lastXHours, boolean activeOnly) {    	    	
		ArrayList<Match> games = new ArrayList<Match>();
    	DBCollection coll = getCollection(MATCH_COLLECTION);
    	Date now = new Date();
    	// The 1000L literal forces long arithmetic. For 24 hours this is 24 * 60 * 60 * 1000 =
    	// 86,400,000 ms. A null lastXHours throws NullPointerException on unboxing.
    	Date start = new Date(now.getTime() - (lastXHours * 60 * 60 * 1000L));	// convert hours to mills
    	Date end = new Date(now.getTime());
		BasicDBObject range = new BasicDBObject().append("$gte", Scheduler.isoDate(start)).append("$lt", Scheduler.isoDate(end));
		BasicDBObject target = new BasicDBObject().append("parent_api__id", "schedule").append("scheduled", range);    	        	    	    	    	    
    	DBCursor cursor = coll.find(target);
    	// cursor.count() runs a separate count query, and only when debugging is on.
    	if(Parser.GLOBAL_DEBUG)DDError.out(String.format("%s ... %s games in last [%s] hours ... range %s --> %s",name(),cursor.count(), lastXHours, Scheduler.isoDate(start), Scheduler.isoDate(end)));
    	DBObject o = null;
    	Match m = null;
    	try {
    		while(cursor.hasNext()) {
    			o = cursor.next();
    			m = new Match(o);
    			// With activeOnly set, only documents whose status is "inprogress" are kept.
    			if(activeOnly) { if(m.isActive()) games.add(m); }
    			else {
    				games.add(m);
    			}
    		}
    	} finally {
    		int pregame = 0;
    		int active = 0;
    		int closed = 0;
    		int unknown = 0;
    		String unknownStatuses = "";
    		for(Game gm : games) {
    			if(gm.isPregame()) { pregame++; }
    			else if(gm.isActive()) { active++; }
    			else if(gm.isClosed()) { closed++; }
    			else { unknown++; unknownStatuses += gm.status() + ", "; }
    		}
    		// Closing in finally releases the cursor even when building a Match throws.
    		cursor.close();
    	}
    	return games;
    }    
    
    @Override protected String getSeasonYear() {
    	return null;
    }
    
    @Override public  ArrayList<Feed> getHistoricalFeeds(int numDaysOfHistory) {
        ArrayList<Feed> feeds = new ArrayList<Feed>();
        int daysOfHistoryToParse = 0;
        // Zero means "use the default", so 0 becomes DAYS_OF_HISTORY (20), and any other value is
        // used as given.
        if(numDaysOfHistory == 0) daysOfHistoryToParse = this.DAYS_OF_HISTORY;
        else daysOfHistoryToParse = numDaysOfHistory;
        
        // Day offsets run 0, -1, -2 and so on through todayForFeed(-day). With 3 days this gives
        // offsets 0, -1 and -2, which is six feeds.
        for(int day = 0; day < daysOfHistoryToParse; day++) {
           ScheduledFeed scheduledFeed = null;
           ScheduledFeedCustom sfc = null;
           	// The scheduled feed is looked up again on each day. If the lookup fails, the feeds
           	// gathered so far are returned.
           	try { scheduledFeed = Scheduler.getScheduledFeed(this.name(), DAILY_SUMMARY, false); sfc = new ScheduledFeedCustom(scheduledFeed, EU.DAILY_SUMMARY); } 
	    		catch(Exception e) { 
	    			DDError.out(String.format("Error - Could not parse historical feeds!")); 
	    			DDError.out(String.format("Is this sport (%s) enabled via your JalvoZo settings ???",name())); 
	    			return feeds;  
	    		}
        	feeds.add(new Feed(scheduledFeed, String.format(URLPART_SUMMARY, baseUrlAccessAndVersion(), todayForFeed(-day), apiKey())));
        	// If this lookup fails, the current day's summary feed has already been added, so the
        	// returned list ends with an unmatched summary.
        	try { scheduledFeed = Scheduler.getScheduledFeed(this.name(), DAILY_BOXSCORE, false); sfc = new ScheduledFeedCustom(scheduledFeed, EU.DAILY_BOXSCORE); } 
				catch(Exception e) { 
					DDError.out(String.format("Error - Could not parse historical feeds!")); 
					DDError.out(String.format("Is this sport (%s) enabled via your JalvoZo settings ???",name())); 
					return feeds;  
				}
           		feeds.add(new Feed(scheduledFeed, String.format(URLPART_BOXSCORE, baseUrlAccessAndVersion(), todayForFeed(-day), apiKey())));
        }
        // The count goes to standard error whether or not debugging is on.
        System.err.println(String.format("%s feeds in parseScheduledFeed()", feeds.size()));
        return feeds;
    }  
    
    public static void main(String args[]) {
    }    
    
}
