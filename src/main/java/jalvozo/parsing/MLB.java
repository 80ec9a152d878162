/*
 * Describes the MLB sport for the parser. It names the collections and feeds, maps each feed name
 * to a parse interval in seconds, and turns a scheduled feed into the request URLs to fetch. The
 * constructor hands the FEEDS map to Sport. getFeeds then reads the game collection, or the team
 * collection through getTeams, to expand feeds that need one URL per game or per team.
 * getHistoricalFeeds reuses the same URL building over a wider, closed-inclusive game window for
 * the feeds in HISTORY_FEEDS. The summary branch calls getFeeds again with a custom feed, so
 * schedule requests ride along with per-game summaries.
 */
package jalvozo.parsing;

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

public class MLB extends Sport {
	
	// collection and feed names
	public static final String GAME_COLLECTION 	= "game";
	public static final String TEAM_COLLECTION 	= "team";
	public static final String SCHEDULE_PRE 		= "schedule_pre";
	public static final String SCHEDULE_REG 		= "schedule_reg";
	public static final String SCHEDULE_PST 		= "schedule_pst";
	/**
	 * The three schedule feed names double as the allowed parent_api__id values in the game query,
	 * so only games stored under one of these schedules are ever returned.
	 */
	public final static ArrayList<String> SCHEDULES_PARENT_API_IDS = new ArrayList<String>();
	static {		
		SCHEDULES_PARENT_API_IDS.add(SCHEDULE_PRE);
		SCHEDULES_PARENT_API_IDS.add(SCHEDULE_REG);
		SCHEDULES_PARENT_API_IDS.add(SCHEDULE_PST);
	};
	public static final String DAILY_CHANGE_LOG		= "daily_change_log";
	public static final String VENUES 			= "venues";
	public static final String EVENTS 			= "events";
	public static final String DAILY_EVENTS 		= "dailyevents";
	public static final String STANDINGS_PRE 	= "standings_pre";
	public static final String STANDINGS_REG 	= "standings_reg";
	public static final String STANDINGS_PST 	= "standings_pst";
	public static final String RANKINGS_PRE 		= "rankings_pre";
	public static final String RANKINGS_REG 		= "rankings_reg";
	public static final String RANKINGS_PST 		= "rankings_pst";
	public static final String SPLITS_PRE 		= "splits_pre";
	public static final String SPLITS_REG 		= "splits_reg";
	public static final String SPLITS_PST 		= "splits_pst";
	public static final String SEASONSTATS_PRE 	= "seasonstats_pre";
	public static final String SEASONSTATS_REG 	= "seasonstats_reg";
	public static final String SEASONSTATS_PST 	= "seasonstats_pst";
	public static final String DAILY_SCHEDULE 	= "daily_schedule";
	public static final String PBP 				= "pbp";
	public static final String BOXSCORES 		= "boxscores";
	public static final String SUMMARY 			= "summary";
	public static final String DAILY_SUMMARY 	= "daily_summary";
	public static final String TEAM_PROFILE 		= "team_profile";
	public static final String ROSTERS_ACTIVE 	= "rostersactive";
	public static final String ROSTERS_FULL 		= "rostersfull";
	public static final String HIERARCHY 		= "hierarchy";
	public static final String DEPTHCHARTS 		= "depthcharts";
	public static final String GLOSSARY 			= "glossary";
	public static final String IMAGES 			= "images";
	/**
	 * Applied to the current month in getSeasonYear, so any January date still resolves to the
	 * previous calendar year's season.
	 */
	public static final int SEASON_OFFSET_IN_MONTHS = -1;
	/**
	 * These are all per-game feeds, so getHistoricalFeeds can expand them against a list of past
	 * games.
	 */
	public static ArrayList<String> HISTORY_FEEDS = new ArrayList<String>();
	static {		
		HISTORY_FEEDS.add(BOXSCORES);
		HISTORY_FEEDS.add(SUMMARY);
		HISTORY_FEEDS.add(PBP);
	};
	public static ArrayList<String> SEASON_TYPES = new ArrayList<String>();
	static {		
		SEASON_TYPES.add("PRE");
		SEASON_TYPES.add("REG");
		SEASON_TYPES.add("PST");
	};
	
	// parse interval per feed, in seconds
	public static HashMap<String,Integer> FEEDS = new HashMap<String,Integer>();
	static {
		// Values are seconds between parses, for example 24 * 60 * 60 = 86,400 and 8 * 60 * 60 =
		// 28,800.
		FEEDS.put(DAILY_CHANGE_LOG, 24 * 60 * 60	);
		FEEDS.put(SCHEDULE_PRE, 	24 * 60 * 60	); 	// 86 400
		FEEDS.put(SCHEDULE_REG, 	8 * 60 * 60	); 	// 28 800
		FEEDS.put(SCHEDULE_PST, 	8 * 60 * 60	);	// 28 800
		
		/************************************************************************
		 *    *   *   *   *   SCHEDULED FEEDS  - PARSED REGULARLY                			      
		 *  –––    – – – – 							                      
		 ***********************************************************************/
		FEEDS.put(BOXSCORES, 		Config.realTimeScalingParameter()								);
		FEEDS.put(SUMMARY, 			Config.realTimeScalingParameter()								);
		FEEDS.put(DAILY_SCHEDULE, 	2 * 60 * 60							);
		FEEDS.put(DAILY_SUMMARY,		2 * 60 * 60							);
		FEEDS.put(STANDINGS_PRE,		12 * 60 * 60			/* 2 x PARSE PER DAY */		);
		FEEDS.put(STANDINGS_REG,		12 * 60 * 60			/* 2 x PARSE PER DAY */		);	
		FEEDS.put(STANDINGS_PST,		12 * 60 * 60			/* 2 x PARSE PER DAY */		);
		// 84 * 60 * 60 = 302,400 seconds, about three and a half days between preseason ranking
		// parses.
		FEEDS.put(RANKINGS_PRE,		84 * 60 * 60 								);
		FEEDS.put(RANKINGS_REG,		12 * 60 * 60			/* 2 x PARSE PER DAY */		);
		FEEDS.put(RANKINGS_PST,		12 * 60 * 60			/* 2 x PARSE PER DAY */		);
		FEEDS.put(VENUES, 			7 * 24 * 60 * 60		/* 1 x PARSE PER WEEK */ 		);
		
		// Play-by-play uses the same real-time interval from Config as box scores and summaries.
		FEEDS.put(PBP, 		Config.realTimeScalingParameter()	);
		FEEDS.put(ROSTERS_FULL, 6 * 60 * 60		);
		FEEDS.put(HIERARCHY, 	7 * 24 * 60 * 60	);
		FEEDS.put(DEPTHCHARTS, 8 * 60 * 60	);
		FEEDS.put(TEAM_PROFILE,	24 * 60 * 60 	);
		FEEDS.put(SPLITS_PRE, 		7 * 24 * 60 * 60			);
		FEEDS.put(SPLITS_REG, 		1 * 24 * 60 * 60 			);
		FEEDS.put(SPLITS_PST, 		2 * 24 * 60 * 60 			);
		FEEDS.put(SEASONSTATS_PRE, 	7 * 24 * 60 * 60			);
		FEEDS.put(SEASONSTATS_REG, 	4 * 60 * 60			);
		FEEDS.put(SEASONSTATS_PST, 	5 * 60 * 60 			);
		FEEDS.put(GLOSSARY, 	7 * 24 * 60 * 60	);
		FEEDS.put(IMAGES, 	7 * 24 * 60 * 60	);
		// Keyed by a literal rather than a constant, and getFeeds matches the same literal, so
		// both spellings must change together.
		FEEDS.put("content", 3 * 3600);
	}
	
	public MLB()
	{
		// Sport receives the interval map built by the static blocks, which have already run by
		// the time any instance exists.
		super(Config.Sport.MLB, FEEDS);
	}
	
	/**
	 * Wraps a game document and reads its parent_api__id to tell the season type. The isSeason
	 * checks assume that field is present. Games from getGames always have one of the three
	 * schedule ids, because the query filters on them.
	 */
	public class MLBGame extends Game {
		/**
		 * Matches the literal "scheduled" field that getGames filters on.
		 */
		public static final String SCHEDULED_START = "scheduled";
		public MLBGame(DBObject dbo) { super(dbo); }
		public String getParentApiId() { return (String) dbo.get("parent_api__id"); }
		public boolean isSeasonPre() { return getParentApiId().equals(SCHEDULE_PRE); }
		public boolean isSeasonReg() { return getParentApiId().equals(SCHEDULE_REG); }
		public boolean isSeasonPst() { return getParentApiId().equals(SCHEDULE_PST); }
	}
	
	/**
	 * Returns the games whose scheduled start lies within the last lastXHours hours
	 * (up to GAMES_PARSE_MIN_EARLY minutes ahead). Closed games are skipped when
	 * activeOnly is set.
	 */
	public ArrayList<MLBGame> getGames(Integer lastXHours, boolean activeOnly) {
		// A zero for hoursInFuture selects the look-back window rather than the forward one.
		return getGames(lastXHours, activeOnly, 0);
	}
	
	/**
	 * hoursInFuture is unboxed when compared with 0, so passing null throws. Any non-zero value
	 * switches to a window from now to now plus that many hours, and then lastXHours only appears
	 * in the debug line.
	 */
	public ArrayList<MLBGame> getGames(Integer lastXHours, boolean activeOnly, Integer hoursInFuture) {
		ArrayList<MLBGame> games = new ArrayList<MLBGame>();		

		DBCollection coll = getCollection(GAME_COLLECTION);
		
		Date now = new Date();
		
		// lastXHours is multiplied in int before the 1000L widens it to long. For example, 6 hours
		// becomes 21,600 and then 21,600,000 ms.
		Date start = new Date(now.getTime() - (lastXHours * 60 * 60 * 1000L));
		
		// The look-back window also reaches GAMES_PARSE_MIN_EARLY minutes ahead, so games about to
		// start are picked up early.
		Date end = new Date(now.getTime() + (GAMES_PARSE_MIN_EARLY * 60 * 1000L));
		if(hoursInFuture == 0) {
			start = new Date(now.getTime() - (lastXHours * 60 * 60 * 1000L));
			end = new Date(now.getTime() + (GAMES_PARSE_MIN_EARLY * 60 * 1000L));
		} else {
			start = new Date(now.getTime());
			end = new Date(now.getTime() + (hoursInFuture * 60 * 60 * 1000L));
		}
		// Half-open range: a game scheduled exactly at the end instant is excluded, one exactly at
		// the start is included.
		BasicDBObject range = new BasicDBObject()
				.append("$gte", Scheduler.isoDate(start))
				.append("$lt", Scheduler.isoDate(end));
		
		BasicDBObject target = new BasicDBObject()
				 .append("parent_api__id", new BasicDBObject("$in", SCHEDULES_PARENT_API_IDS))
				.append("scheduled", range);

		DBCursor cursor = coll.find(target);
		if(Parser.GLOBAL_DEBUG) DDError.out(String.format("%s ... %s games in last [%s] hours ... range %s --> %s", 
				name(), cursor.count(), lastXHours, Scheduler.isoDate(start), Scheduler.isoDate(end)));

		DBObject o = null;
		MLBGame g = null;
		try {
			while(cursor.hasNext()) {
				o = cursor.next();
				g = new MLBGame(o);
				// With activeOnly false every game is kept. With it true, closed games are dropped
				// and pregame, active and unknown statuses all pass.
				boolean closed = g.isClosed();

				if(closed && !activeOnly)			
					games.add(g);
				else if(closed) 
					continue;		
				else
					games.add(g);
			}
		} finally {
			int pregame=0, active=0, closed=0, unknown=0;
			String unknownStatuses = "";
			for(Game gm : games) {
				if       (gm.isPregame()) { pregame++;
				} else if(gm.isActive()) { active++;
				} else if(gm.isClosed()) { closed++;
				} else { 
					unknown++;
					unknownStatuses += gm.status() + ", ";
				}
			}
			// Closing in finally releases the cursor even if reading a document or building a game
			// throws.
			cursor.close();
		}
		return games;
	}
	
	/**
	 * Returns the games that are not closed and were scheduled within the last
	 * GAMES_LAST_X_HOURS hours.
	 */
	public ArrayList<MLBGame> getActiveGames() {
		return getGames(GAMES_LAST_X_HOURS, true);
	}
	
	/**
	 * Queries the game collection on every call, even for feeds whose branch never uses the game
	 * list.
	 */
	@Override
	public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed) {
		return getFeeds(scheduledFeed, getActiveGames());
	}
	
	/**
	 * Dispatches on the feed's name and returns the URLs to fetch. An empty game list yields no
	 * per-game feeds. A name with no branch yields an empty list, reported only when GLOBAL_DEBUG
	 * is on.
	 */
	public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed, ArrayList<MLBGame> games) {
		String scheduledFeedName = scheduledFeed.name();
		
		ArrayList<Feed> feeds = new ArrayList<Feed>();
				
		if(scheduledFeedName.equals(SCHEDULE_PRE)) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/PRE/schedule.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), apiKey())));	
		} else if(scheduledFeedName.equals(SCHEDULE_REG)) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/REG/schedule.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), apiKey())));	
		} else if(scheduledFeedName.equals(SCHEDULE_PST)) {
			feeds.add(new Feed(scheduledFeed, 	String.format("%s/games/%s/PST/schedule.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), apiKey())));	
		} else if(scheduledFeedName.equals(DAILY_CHANGE_LOG)) {
			// A zero offset asks todayForFeed for the current day with "/" separators, giving one
			// change-log request.
			feeds.add(new Feed(scheduledFeed, String.format("%s/league/%s/changes.xml?%s", baseUrlAccessAndVersion(), todayForFeed("/", true, 0), apiKey())));	
		} else if(scheduledFeedName.compareTo(VENUES) == 0) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/league/venues.xml?%s", baseUrlAccessAndVersion(), apiKey())));	
		} else if (scheduledFeedName.equals("content")) {
			feeds.add(new Feed(scheduledFeed, getContentUrl(scheduledFeedName, 0)));	
			
		} else if(scheduledFeedName.equals(DAILY_SCHEDULE)) {
			feeds.add(getDailySchedule(scheduledFeed));	
		} else if(scheduledFeedName.equals(DAILY_SUMMARY)) {
			// Builds six daily summary requests, one per todayForFeed offset from 0 through 5.
			for(int i=0; i<6; i++) {
				feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/summary.xml?%s", 
						baseUrlAccessAndVersion(), todayForFeed("/",true,i), apiKey())));
			}
		} else if(scheduledFeedName.equals(STANDINGS_PRE)) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/PRE/standings.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), apiKey())));	
		} else if(scheduledFeedName.equals(STANDINGS_REG)) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/REG/standings.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), apiKey())));	
		} else if(scheduledFeedName.equals(STANDINGS_PST)) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/PST/standings.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), apiKey())));
		} else if(scheduledFeedName.equals(RANKINGS_PRE)) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/PRE/rankings.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), apiKey())));	
		} else if(scheduledFeedName.equals(RANKINGS_REG)) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/REG/rankings.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), apiKey())));	
		} else if(scheduledFeedName.equals(RANKINGS_PST)) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/PST/rankings.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), apiKey())));

		} else if(scheduledFeedName.equals(SPLITS_PRE)) {
			// Each per-team branch queries the team collection afresh. An empty collection
			// produces no requests.
			for(MLBTeam mlbTeam : getTeams()) {
				feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/PRE/teams/%s/splits.xml?%s", 
						baseUrlAccessAndVersion(), getSeasonYear(), mlbTeam.id(), apiKey())));	
			}
		} else if(scheduledFeedName.equals(SPLITS_REG)) {
			for(MLBTeam mlbTeam : getTeams()) {
				feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/REG/teams/%s/splits.xml?%s", 
						baseUrlAccessAndVersion(), getSeasonYear(), mlbTeam.id(), apiKey())));
			}
		} else if(scheduledFeedName.equals(SPLITS_PST)) {
			for(MLBTeam mlbTeam : getTeams()) {
				feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/PST/teams/%s/splits.xml?%s", 
						baseUrlAccessAndVersion(), getSeasonYear(), mlbTeam.id(), apiKey())));
			}
			
		} else if(scheduledFeedName.equals(SEASONSTATS_PRE)) {
			for(MLBTeam mlbTeam : getTeams()) {
				feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/PRE/teams/%s/statistics.xml?%s", 
						baseUrlAccessAndVersion(), getSeasonYear(), mlbTeam.id(), apiKey())));
			}
		} else if(scheduledFeedName.equals(SEASONSTATS_REG)) {
			for(MLBTeam mlbTeam : getTeams()) {
				feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/REG/teams/%s/statistics.xml?%s", 
						baseUrlAccessAndVersion(), getSeasonYear(), mlbTeam.id(), apiKey())));
			}
		} else if(scheduledFeedName.equals(SEASONSTATS_PST)) {
			for(MLBTeam mlbTeam : getTeams()) {
				feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/PST/teams/%s/statistics.xml?%s", 
						baseUrlAccessAndVersion(), getSeasonYear(), mlbTeam.id(), apiKey())));
			}

		} else if(scheduledFeedName.equals(SUMMARY)) {
			// Summary feeds for games in the query window
			for(MLBGame g : games)
				feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/summary.xml?%s", baseUrlAccessAndVersion(), g.id(), apiKey())));

			// Gather Schedule feeds, too ... for games in the query window.
			try {
				// The recursive call below dispatches on the custom feed's name, so what
				// ScheduledFeedCustom reports as its name decides which branch runs.
				ScheduledFeed schedFeed = null;
				ScheduledFeedCustom sfc = null;
				String scheduleSeasonType = null;
				
				// decide which schedule parent api_id to hit
				for(MLBGame gameX : games) {
					if(gameX.isSeasonPre()) { scheduleSeasonType = SCHEDULE_PRE;
					} else if(gameX.isSeasonReg()) { scheduleSeasonType = SCHEDULE_REG;
					} else { scheduleSeasonType = SCHEDULE_PST; }
				}
				
				// Stays null only when there are no games, in which case no schedule feeds are
				// added.
				if(scheduleSeasonType != null) {
					schedFeed = Scheduler.getScheduledFeed(name(), DAILY_SUMMARY);
					sfc = new ScheduledFeedCustom(schedFeed, scheduleSeasonType);
					feeds.addAll(getFeeds(sfc, games));
				}
			} catch(Exception e) {
				DDError.out(String.format("Error - Could not parse custom/special schedule feed!"));
			}
			
		} else if(scheduledFeedName.compareTo(PBP) == 0) {
			for(MLBGame g : games)
				feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/pbp.xml?%s", baseUrlAccessAndVersion(), g.id(), apiKey())));
		} else if(scheduledFeedName.compareTo(BOXSCORES) == 0) {
			for(MLBGame g : games)
				feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/boxscore.xml?%s", baseUrlAccessAndVersion(),g.id(), apiKey())));
		} else if(scheduledFeedName.compareTo(ROSTERS_ACTIVE) == 0) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/league/active_rosters.xml?%s", baseUrlAccessAndVersion(),apiKey())));
		} else if(scheduledFeedName.compareTo(ROSTERS_FULL) == 0) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/league/full_rosters.xml?%s", baseUrlAccessAndVersion(),apiKey())));
		} else if(scheduledFeedName.equals(TEAM_PROFILE)) {
			for(MLBTeam mlbTeam : getTeams()) {
				feeds.add(new Feed(scheduledFeed, String.format("%s/teams/%s/profile.xml?%s", 
						baseUrlAccessAndVersion(), mlbTeam.id(), apiKey())));	
			}
			
		} else if(scheduledFeedName.compareTo(HIERARCHY) == 0) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/league/hierarchy.xml?%s", baseUrlAccessAndVersion(),apiKey())));
		} else if(scheduledFeedName.compareTo(DEPTHCHARTS) == 0) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/league/depth_charts.xml?%s", baseUrlAccessAndVersion(),apiKey())));

		} else if(scheduledFeedName.compareTo(GLOSSARY) == 0) {
			feeds.add(new Feed(scheduledFeed, String.format("%s/league/glossary.xml?%s", baseUrlAccessAndVersion(),apiKey())));
			
		} else if(scheduledFeedName.compareTo(IMAGES) == 0) {
			// Headshot manifests use the separate images base URL and images key rather than the
			// data API's.
			feeds.add(new Feed(scheduledFeed, String.format("%s/%s/players/headshots/manifests/all_assets.xml?%s", 
					baseUrlImagesAndVersion(), "usat",apiKeyImages())));
			
		} else if(Parser.GLOBAL_DEBUG) {
			DDError.out(String.format("%s ... %-15s --> unimplemented scheduled feed!", name(), scheduledFeedName));
		}
				
		return feeds;
	}
	
	/**
	 * Thin wrapper over a team document. Its id fills the per-team URLs in getFeeds.
	 */
	public class MLBTeam extends Team {
		public MLBTeam(DBObject dbo) { super(dbo); }
	}

	
	/**
	 * Loads only team documents whose parent_api__id is "hierarchy". Each call runs a new query
	 * and closes the cursor even on error.
	 */
	public ArrayList<MLBTeam> getTeams() {
		ArrayList<MLBTeam> teams = new ArrayList<MLBTeam>();		
		DBCollection coll = getCollection(TEAM_COLLECTION);
		BasicDBObject target = new BasicDBObject("parent_api__id", "hierarchy");
		DBCursor cursor = coll.find(target);
		
		DBObject o = null;
		MLBTeam t = null;
		try {
			while(cursor.hasNext()) {
				o = cursor.next();
				t = new MLBTeam(o);
				teams.add(t);
			}
		} finally {
			cursor.close();
		}
		return teams;
	}
	
	/**
	 * Derives the season year from the clock shifted by SEASON_OFFSET_IN_MONTHS. For example,
	 * mid-January of year Y becomes mid-December of Y-1 and returns Y-1, while February 1 becomes
	 * January 1 and keeps Y.
	 */
	@Override
	protected String getSeasonYear() {	
		// shift back a month so that a date early in January still maps to the previous season
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, SEASON_OFFSET_IN_MONTHS);
		return Integer.toString(c.get(Calendar.YEAR));
		
	}

	/**
	 * Builds per-game feeds for past games. A zero argument uses HOURS_OF_HISTORY as the window;
	 * otherwise it is 24 hours per day, so 3 gives 72 hours. Closed games are included because
	 * activeOnly is false.
	 */
	@Override
	public ArrayList<Feed> getHistoricalFeeds(int numDaysOfHistory) {
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		
		ArrayList<MLBGame> games = null;
		if(numDaysOfHistory == 0) { 
			games = getGames(HOURS_OF_HISTORY, false);
		} else {
			games = getGames(24 * numDaysOfHistory, false);
		}
		
		for(String feedName : HISTORY_FEEDS) {
			ScheduledFeed scheduledFeed = null;
			ScheduledFeedCustom sfc = null;
			try {
				// If a history feed cannot be looked up, the method returns early with only the
				// feeds built for earlier names in HISTORY_FEEDS.
				scheduledFeed = Scheduler.getScheduledFeed(name(), feedName);
				sfc = new ScheduledFeedCustom(scheduledFeed, feedName);
			} catch(Exception e) {
				DDError.out(String.format("Error - Could not parse historical feeds!"));
				DDError.out(String.format("Is this sport (%s) enabled via your JalvoZo settings ???", name()));
				return feeds; 
			}
			// Reuses the same game list for every feed name, so the database is queried once for
			// the whole history pass.
			feeds.addAll(getFeeds(sfc, games));
		}
		
		 // Reports the total count on standard error, including any schedule feeds the summary
		 // branch added.
		 System.err.println(String.format("%s feeds in parseScheduledFeed()", feeds.size()));
		return feeds;
	}
	
	
	/**
	 * Manual entry point that prints the active games from the configured database.
	 */
	public static void main(String[] args) {	
		MLB mlb = new MLB();

		System.out.println("getGames() active games");
		ArrayList<MLBGame> games = mlb.getActiveGames();
		for(MLBGame g : games)
			System.out.println(g);
		System.out.println(String.format("%s : active games", games.size()));
		
	}
}
