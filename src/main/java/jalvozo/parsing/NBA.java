/*
 * Builds request URLs for NBA data feeds and reads games and teams back from MongoDB. getFeeds
 * picks a URL shape by feed name and repeats it per season type, per stored team or per recent
 * game, or uses it once. Recent games come from getGames, which queries schedule-feed games in a
 * time window and drops those whose boxscore copy is already closed while the schedule copy is
 * not. The season year comes from shifting the current date back seven months. The protected
 * constructors let the same feed table and URL logic serve other Sport values.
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

public class NBA extends Sport {
	
	public static final String GAME_COLLECTION = "game";
	public static final String TEAM_COLLECTION = "team";
		
	////
	//
	// Scheduled Feeds
	//
	////
	public static final String SCHEDULE = "schedule"; // parent_api: "schedule"
	public static final String BOXSCORES = "boxscores"; // parent_api: "boxscores"
	public static final String STANDINGS = "standings";
	public static final String HIERARCHY = "hierarchy"; // parent_api: "hierarchy"
	public static final String ROSTERS = "rosters";
	public static final String INJURIES = "injuries";
	public static final String STATS = "stats";
	public static final String SEASON_STATS = "season_stats";
	public static final String PBP = "pbp";
	public static final String CHANGES = "changes";
	public static final String TRANSFERS = "transfers";
	public static final String PROFILES = "profiles"; // unimplemented
	public static final String IMAGES = "images";
	/**
	 * Shifting back seven months makes a season that spans two calendar years report its starting
	 * year. In March the result is the previous year; from August onward it is the current year.
	 */
	private static final int SEASON_OFFSET_IN_MONTHS = -7;
	
	public static ArrayList<String> HISTORY_FEEDS = new ArrayList<String>();
	static {
		// Per-game feeds only, so a historical run yields three URLs per game.
		HISTORY_FEEDS.add(BOXSCORES);
		HISTORY_FEEDS.add(STATS);
		HISTORY_FEEDS.add(PBP);
	}
	
	// Season Types
	public static ArrayList<String> SEASON_TYPES;
	static {
		// Used as path segments. Schedule and standings build one URL per entry; season stats
		// build one per entry per team.
		SEASON_TYPES = new ArrayList<String>();
		SEASON_TYPES.add("PRE");
		SEASON_TYPES.add("REG");
		SEASON_TYPES.add("PST");
	}
	
	public static HashMap<String, Integer> FEEDS;
	static {
		// Refresh interval per feed name, in seconds going by the 8-hour comment on 28800. The
		// three live game feeds take their interval from Config when the class loads. The
		// "content" key has no constant and is matched by the same literal in getFeeds.
		FEEDS = new HashMap<String, Integer>();
		FEEDS.put(SCHEDULE, 28800); // 8 hours
		FEEDS.put(BOXSCORES, Config.realTimeScalingParameter());
		FEEDS.put(STANDINGS, 28800);
		FEEDS.put(HIERARCHY, 28800);
		FEEDS.put(ROSTERS, 14400);
		FEEDS.put(INJURIES, 3600);
		FEEDS.put(STATS, Config.realTimeScalingParameter());
		FEEDS.put(SEASON_STATS, 14400);
		FEEDS.put(PBP, Config.realTimeScalingParameter());
		FEEDS.put(CHANGES, 86400);
		FEEDS.put(TRANSFERS, 86400);
		FEEDS.put(IMAGES, 604800);
		FEEDS.put("content", 10800); // 3 hours
	}
	
	public NBA() {
		super(Config.Sport.NBA, FEEDS);
	}
	
	/**
	 * Registers the instance as Config.Sport.NHL while sharing the NBA feed table.
	 */
	protected NBA(boolean isNhl) {
		super(Config.Sport.NHL, FEEDS);
	}
	
	/**
	 * Lets a subclass pick its own Sport value but keep this feed table.
	 */
	protected NBA(Config.Sport sp) {
		super(sp, FEEDS);
	}
	
	/**
	 * Reads every team document stored from the hierarchy feed. It is called afresh on each
	 * rosters or season-stats build, so each such build costs one query.
	 */
	public ArrayList<NBATeam> getTeams() {
		ArrayList<NBATeam> teams = new ArrayList<NBATeam>();
		
		DBCollection coll = getCollection(TEAM_COLLECTION);
		
		BasicDBObject target = new BasicDBObject("parent_api__id", "hierarchy");
		
		DBCursor cursor = coll.find(target);
		DBObject o = null;
		NBATeam t = null;
		
		try { 
			while (cursor.hasNext()) {
				o = cursor.next();
				t = new NBATeam(o);
				teams.add(t);
			}
		} finally { 
			cursor.close();
		}
		
		return teams;
	} // getTeams()
	
	/**
	 * The range is half-open: gteDate is inclusive and ltDate exclusive, both formatted through
	 * Scheduler.isoDate.
	 */
	public BasicDBObject buildGetGamesQuery(String parentApi, Date gteDate, Date ltDate) {
		BasicDBObject range = new BasicDBObject().append("$gte", Scheduler.isoDate(gteDate)).append("$lt", Scheduler.isoDate(ltDate));
		return new BasicDBObject().append("parent_api__id", parentApi).append("scheduled", range);
	}
	
	/**
	 * Linear scan by id that returns the first match or null. With n schedule games and m boxscore
	 * games, getGames does up to n × m comparisons.
	 */
	public Game getGameById(String globalId, ArrayList<Game> games) {
		for (Game g : games) {
			if (g.id().equals(globalId)) {
				return g;
			}
		}
		return null;
	}
	
	/**
	 * Same time window as the schedule query, but against games stored from the boxscores feed;
	 * getGames uses these only to check closed status.
	 */
	public ArrayList<Game> getBoxscoreGames(Date start, Date end) {
		BasicDBObject scheduledFromBoxscores = buildGetGamesQuery(BOXSCORES, start, end);
		ArrayList<Game> boxscoreGames = new ArrayList<Game>();
		
		DBCollection coll = getCollection("game");
		DBCursor cursor = coll.find(scheduledFromBoxscores);
		DBObject o = null;
		Game g = null;
		
		try { 
			while (cursor.hasNext()) {
				o = cursor.next();
				g = new Game(o);
				boxscoreGames.add(g);
			}
		} finally { 
			
			int pregame = 0;
			int active = 0;
			int closed = 0;
			int unknown = 0;
			String unknownStatuses = "";
			for (Game gm : boxscoreGames) {
				if (gm.isPregame()) {
					pregame++;
				} else if (gm.isActive()) {
					active++;
				} else if (gm.isClosed()) {
					closed++;
				} else {
					unknown++;
					unknownStatuses += (gm.status() + ", ");
				}
			}
			
			// Runs in finally, so the cursor is closed even if building a Game throws.
			cursor.close();
		}
		
		return boxscoreGames;
	}

	/**
	 * The window runs from lastXHours back to GAMES_PARSE_MIN_EARLY minutes ahead, so games about
	 * to start are included. With 48 hours, start is now minus 172,800,000 ms.
	 */
	public ArrayList<Game> getGames(Integer lastXHours, boolean ignoreClosedGames) {
		ArrayList<Game> games = new ArrayList<Game>();
		
		DBCollection coll = getCollection("game");
		
		Date now = new java.util.Date();
		Date start = new Date(now.getTime()-(lastXHours*60*60*1000L));
		Date end = new Date(now.getTime()+(GAMES_PARSE_MIN_EARLY*60*1000L));
		
		BasicDBObject scheduled = buildGetGamesQuery(SCHEDULE, start, end);
		// Boxscore games are fetched once, before the schedule scan, so the per-game lookup below
		// works on an in-memory list.
		ArrayList<Game> boxscoreGames = getBoxscoreGames(start, end);
	
		DBCursor cursor = coll.find(scheduled);
		
		if (Parser.GLOBAL_DEBUG) {
			DDError.out(String.format("%s ... %s games in last [%s] hours ... range %s --> %s", 
				name(), cursor.count(), lastXHours, Scheduler.isoDate(start), Scheduler.isoDate(end)));
		}
		
		DBObject o = null;
		Game g = null;
		Game boxscoreGame = null;
		
		try { 
			while (cursor.hasNext()) {
				o = cursor.next();
				g = new Game(o);
				
				// Null when the game has no boxscore record in the window; such a game is then
				// kept or dropped by the closed check alone.
				boxscoreGame = getGameById(g.id(), boxscoreGames);
				// skip games closed in boxscores but not in the schedule,
				// and closed games when those are ignored
				if ( (boxscoreGame != null && boxscoreGame.isClosed() && !g.isClosed()) ||
					 (    g.isClosed() && ignoreClosedGames)) {
					continue; // ignore it
				}
				
				games.add(g);
			}
		} finally { 
			int pregame = 0;
			int active = 0;
			int closed = 0;
			int unknown = 0;
			String unknownStatuses = "";
			for (Game gm : games) {
				if (gm.isPregame()) {
					pregame++;
				} else if (gm.isActive()) {
					active++;
				} else if (gm.isClosed()) {
					closed++;
				} else {
					unknown++;
					unknownStatuses += (gm.status() + ", ");
				}
			}
			
			cursor.close();
		}
		
		return games;
	} // getGames
	
	public ArrayList<Game> getActiveGames() {
		// Closed games are left out here, while the historical path keeps them.
		return getGames(GAMES_LAST_X_HOURS, true);
	}
	
	////
	//
	// Sub Class
	//
	////
	
	public class NBATeam extends Team {
		public NBATeam(DBObject dbo) {
			super(dbo);
		}
	}
	
	@Override
	public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed) {
		// Builds from games in the last GAMES_LAST_X_HOURS hours, closed ones excluded.
		return getFeeds(scheduledFeed, getActiveGames());
	}
	
	/**
	 * Protected so subclasses can call it with their own game lists. An unknown feed name returns
	 * an empty list and logs only under GLOBAL_DEBUG.
	 */
	protected ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed, ArrayList<Game> games) {
		
		String scheduledFeedName = scheduledFeed.name();
		
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		
		if (scheduledFeedName.compareTo(SCHEDULE) == 0) {
			
			for (String seasonType : SEASON_TYPES) {
				//http://api.sportsdatallc.org/nba-t3/games/{year}/{seasontype}/schedule.xml
				feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/%s/schedule.xml?%s", 
					baseUrlAccessAndVersion(), getSeasonYear(), seasonType, apiKey())));
			}
			
		} else if (scheduledFeedName.compareTo(BOXSCORES) == 0) {
			
			for (Game game : games) {
				//http://api.sportsdatallc.org/nba-t3/games/{gameid}/boxscore.xml
				feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/boxscore.xml?%s", 
					baseUrlAccessAndVersion(), game.id(), apiKey())));
			}
			
		} else if (scheduledFeedName.compareTo(STANDINGS) == 0) {
			
			for (String seasonType : SEASON_TYPES) {
				
				//http://api.sportsdatallc.org/nba-t3/seasontd/{year}/{seasontype}/standings.xml
				feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/%s/standings.xml?%s", 
					baseUrlAccessAndVersion(), getSeasonYear(), seasonType, apiKey())));
				
			}
			
		} else if (scheduledFeedName.compareTo(HIERARCHY) == 0) {
			
			//http://api.sportsdatallc.org/nba-t3/league/hierarchy.xml
			feeds.add(new Feed(scheduledFeed, String.format("%s/league/hierarchy.xml?%s", 
				baseUrlAccessAndVersion(), apiKey())));
				
		} else if (scheduledFeedName.compareTo(ROSTERS) == 0) {
			
			//http://api.sportsdatallc.org/nba-t3/teams/{teamid}/profile.xml
			for (NBATeam team : getTeams()) {
				feeds.add(new Feed(scheduledFeed, String.format("%s/teams/%s/profile.xml?%s", 
					baseUrlAccessAndVersion(), team.id(), apiKey())));
			}
				
		} else if (scheduledFeedName.compareTo(INJURIES) == 0) {
			
			//http://api.sportsdatallc.org/nba-t3/league/injuries.xml
			feeds.add(new Feed(scheduledFeed, String.format("%s/league/injuries.xml?%s", 
				baseUrlAccessAndVersion(), apiKey())));
				
		} else if (scheduledFeedName.compareTo(STATS) == 0) {
			
			//http://api.sportsdatallc.org/nba-t3/games/{gameid}/summary.xml
			for (Game game : games) {
				feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/summary.xml?%s", 
					baseUrlAccessAndVersion(), game.id(), apiKey())));
			}
				
		} else if (scheduledFeedName.compareTo(SEASON_STATS) == 0) {
			
			// The nested loops build teams × 3 URLs, e.g. 30 teams give 90.
			for (NBATeam team : getTeams()) {
				for (String seasonType : SEASON_TYPES) {
					//http://api.sportsdatallc.org/nba-t3/seasontd/{year}/{seasontype}/teams/{teamid}/statistics.xml
					feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/%s/teams/%s/statistics.xml?%s", 
						baseUrlAccessAndVersion(), getSeasonYear(), seasonType, team.id(), apiKey())));
				}
			}
				
		} else if (scheduledFeedName.compareTo(PBP) == 0) {
			
			//http://api.sportsdatallc.org/nba-t3/games/{gameid}/pbp.xml
			for (Game game : games) {
				feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/pbp.xml?%s", 
					baseUrlAccessAndVersion(), game.id(), apiKey())));
			}
				
		} else if (scheduledFeedName.compareTo(CHANGES) == 0) {
			
			//http://api.sportsdatallc.org/nba-t3/league/2013/04/05/changes.xml
			feeds.add(new Feed(scheduledFeed, String.format("%s/league/%s/changes.xml?%s", 
				baseUrlAccessAndVersion(), todayForFeed(), apiKey() )));
				
		} else if (scheduledFeedName.compareTo(TRANSFERS) == 0) {
			
			//http://api.sportsdatallc.org/nba-t3/league/2013/04/05/transfers.xml
			feeds.add(new Feed(scheduledFeed, String.format("%s/league/%s/transfers.xml?%s", 
				baseUrlAccessAndVersion(), todayForFeed(), apiKey() )));
									
		} else if (scheduledFeedName.compareTo(IMAGES) == 0) {
			
			// http://api.sportsdatallc.org/usat-player-t3/images-t3/headshots/manifests/all_assets.xml
			feeds.add(new Feed(scheduledFeed, String.format("%s/%s/players/headshots/manifests/all_assets.xml?%s", 
				baseUrlImagesAndVersion(), "usat", apiKeyImages()) ));
			
		} else if (scheduledFeedName.compareTo("content") == 0) {
			
			// The URL comes from the inherited getContentUrl with index 0, not from a format
			// string built here.
			feeds.add(new Feed(scheduledFeed, getContentUrl(scheduledFeedName, 0)));
		} else {
			if (Parser.GLOBAL_DEBUG) DDError.out(String.format("%s ... %-15s --> unimplemented scheduled feed!", name(), scheduledFeedName));
		}
		
		return feeds;
	} // getFeeds()
	
	@Override
	public ArrayList<Feed> getHistoricalFeeds(int numDaysOfHistory) {
		
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		ArrayList<Game> games = null;
		
		if (numDaysOfHistory == 0) {
			// Zero days falls back to the inherited HOURS_OF_HISTORY; otherwise days become hours,
			// e.g. 2 days give 48. Closed games are kept.
			games = getGames(HOURS_OF_HISTORY, false);
		} else {
			games = getGames(numDaysOfHistory * 24, false);
		}
		
		for (String feedName : HISTORY_FEEDS) {
			
			ScheduledFeed scheduledFeed = null;
			ScheduledFeedCustom sfc = null;
			
			try {
				// If the lookup fails for any feed name, the method ends at once and returns only
				// the feeds built for earlier names.
				scheduledFeed = Scheduler.getScheduledFeed(name(), feedName);
				sfc = new ScheduledFeedCustom(scheduledFeed, feedName);
			} catch (Exception e) { 
				DDError.out(String.format("Error - Could not parse historical feeds!"));
				DDError.out(String.format("Is this sport (%s) enabled via your JalvoZo settings ???", name()));
				return feeds; 
			}
			
			// Each feed name reuses the single game list fetched above, so the game queries run
			// once per historical run.
			feeds.addAll(getFeeds(sfc, games));
			
		}
		
		// Reports the total to standard error whatever the debug setting.
		System.err.println(String.format("%s feeds in parseScheduledFeed()", feeds.size()));
		
		return feeds;
	} // getHistoricalFeeds()
	
	@Override
	protected String getSeasonYear() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, SEASON_OFFSET_IN_MONTHS);
		return Integer.toString(c.get(Calendar.YEAR));
	}

	public static void main(String[] args) {
		// Prints every stored schedule game from the last 48 hours, closed ones included.
		NBA nba = new NBA();
		
		ArrayList<Game> games = nba.getGames(48, false);
		for (Game game : games)
			System.err.println(game);
	}
}
