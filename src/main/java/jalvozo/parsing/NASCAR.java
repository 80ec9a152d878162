/*
 * Builds request URLs for NASCAR data feeds and reads races and series back from MongoDB
 * collections. A caller asks getFeeds for one named feed. The name picks a URL shape, which is
 * repeated per series type, per standings type or per recent race, or used once. Recent races come
 * from getGames, which queries the race collection by scheduled time. Each Race looks up its
 * Series so the alias can be turned into the short series code used in race URLs.
 * getHistoricalFeeds reuses the same URL builder over a wider time window, for the per-race feeds
 * only.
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

public class NASCAR extends Sport {
	
	// NASCAR Root Collections
	public static final String RACE_COLLECTION = "race";
	public static final String SERIES_COLLECTION = "series";
	
	/**
	 * Added to the current month before the year is read; zero means the season year is simply the
	 * current calendar year.
	 */
	public static final int    SEASON_OFFSET_IN_MONTHS = 0; // January of next year is same as this year :)
	
	// Get Stats for Last X hrs
	public static final Integer RACES_LAST_X_HOURS = 8;
	
	// Feed Names
	public static final String SCHEDULE = "schedule"; // parent_api: "schedule"
	public static final String LIVE_LEADERBOARD = "live_leaderboard";
	public static final String QUALIFYING_LEADERBOARD = "qualifying_leaderboard";
	public static final String STANDINGS = "standings";
	public static final String DRIVERS = "drivers";
	public static final String ENTRY_LIST = "entry_list";
	public static final String STARTING_GRID = "starting_grid";
	public static final String TRACKS = "tracks";
	public static final String CHANGES = "changes";
	public static final String IMAGES = "images";
	
	// Use Historical Stat Feeds Via getHistoricalFeeds()
	public static ArrayList<String> HISTORY_FEEDS = new ArrayList<String>();
	static {
		// Only feeds whose URLs are built per race are listed, so a historical run yields one URL
		// per race for each of these four names, e.g. 5 races give 20 feeds.
		HISTORY_FEEDS.add(LIVE_LEADERBOARD);
		HISTORY_FEEDS.add(QUALIFYING_LEADERBOARD);
		HISTORY_FEEDS.add(ENTRY_LIST);
		HISTORY_FEEDS.add(STARTING_GRID);
	}
	
	
	// Series Types
	public static final String SERIES_TYPE_SC = "sc"; // "Cup"
	public static final String SERIES_TYPE_NW = "nw"; // "Nationwide"
	public static final String SERIES_TYPE_CW = "cw"; // "Truck Series"
	public static final String SERIES_TYPE_ALIAS_SC = "CUP";
	public static final String SERIES_TYPE_ALIAS_NW = "NATIONWIDE";
	public static final String SERIES_TYPE_ALIAS_CW = "TRUCK";
	/**
	 * The values are lower-case path segments, not the upper-case aliases, and their order sets
	 * the order of the series-level URLs getFeeds returns.
	 */
	public static ArrayList<String> SERIES_TYPES;
	static {
		SERIES_TYPES = new ArrayList<String>();
		SERIES_TYPES.add(SERIES_TYPE_SC);
		SERIES_TYPES.add(SERIES_TYPE_NW);
		SERIES_TYPES.add(SERIES_TYPE_CW);
	}  
	
	// Standings Types
	public static ArrayList<String> STANDING_TYPES;
	static {
		// Each series type is crossed with each of these four, so one standings run builds 3 × 4 =
		// 12 URLs.
		STANDING_TYPES = new ArrayList<String>();
		STANDING_TYPES.add("drivers");
		STANDING_TYPES.add("rookies");
		STANDING_TYPES.add("owners");
		STANDING_TYPES.add("manufacturers");
	}  
	
	/**
	 * Matches the alias exactly and case-sensitively. Anything else, including a lower-case "cup",
	 * yields a placeholder string rather than null or an exception, and that string then lands in
	 * the race URL path. A null alias throws NullPointerException from equals.
	 */
	public static String abbrev(String seriesTypeAlias) {
		if (seriesTypeAlias.equals(SERIES_TYPE_ALIAS_SC))
			return SERIES_TYPE_SC;
		else if (seriesTypeAlias.equals(SERIES_TYPE_ALIAS_NW))
			return SERIES_TYPE_NW;
		else if (seriesTypeAlias.equals(SERIES_TYPE_ALIAS_CW))
			return SERIES_TYPE_CW;
		else
			return "SERIES_TYPE_ALIAS_UNKONWN";
	}

	public static HashMap<String, Integer> FEEDS;
		static {
			// Interval per feed name, in seconds going by the arithmetic: 28800 is 8 hours and
			// 604800 one week. The live leaderboard takes its interval from Config when the class
			// loads.
			FEEDS = new HashMap<String, Integer>();
			FEEDS.put(SCHEDULE, 28800); // 8 hr
			FEEDS.put(LIVE_LEADERBOARD, Config.realTimeScalingParameter());
			FEEDS.put(QUALIFYING_LEADERBOARD, 28800);
			FEEDS.put(STANDINGS, 14400);
			FEEDS.put(DRIVERS, 86400);
			FEEDS.put(ENTRY_LIST, 86400);
			FEEDS.put(STARTING_GRID, 86400);
			FEEDS.put(TRACKS, 86400);
			FEEDS.put(CHANGES, 86400);
			FEEDS.put(IMAGES, 604800); // 1 week
		}
		
	public NASCAR() {
		// Hands the sport identity and the interval table to Sport.
		super(Config.Sport.NASCAR, FEEDS);
	}
	
	@Override
	public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed) {
		// Uses races from the last RACES_LAST_X_HOURS hours, closed ones included.
		return getFeeds(scheduledFeed, getActiveGames());
	}
	
	public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed, ArrayList<Race> races) {
		
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		
		// compareTo(...) == 0 is plain string equality. The first matching branch wins, and a name
		// that matches no branch produces an empty list after an error message.
		if (scheduledFeed.name().compareTo(SCHEDULE) == 0) {
			
			for (String seriesType : SERIES_TYPES) {
				//http://api.sportsdatallc.org/nascar-t3/nw/2013/races/schedule.xml
				feeds.add(new Feed(scheduledFeed, String.format("%s/%s/%s/races/schedule.xml?%s", baseUrlAccessAndVersion(), seriesType, getSeasonYear(), apiKey())));
			}
			
		} else if (scheduledFeed.name().compareTo(LIVE_LEADERBOARD) == 0) {
			
			// One URL per race, with the series code taken from the race's Series lookup and the
			// race id from its stored document.
			for (Race r : races) {
				//http://api.sportsdatallc.org/nascar-t3/{seriestype}/races/{raceid}/results.xml
				feeds.add(new Feed(scheduledFeed, String.format("%s/%s/races/%s/results.xml?%s", baseUrlAccessAndVersion(), r.seriesType(), r.id(), apiKey())));
			}
			
		} else if (scheduledFeed.name().compareTo(QUALIFYING_LEADERBOARD) == 0) {
			
			for (Race r : races) {
				//http://api.sportsdatallc.org/nascar-t3/{seriestype}/races/{raceid}/qualifying.xml
				feeds.add(new Feed(scheduledFeed, String.format("%s/%s/races/%s/qualifying.xml?%s", baseUrlAccessAndVersion(), r.seriesType(), r.id(), apiKey())));
			}
				
		} else if (scheduledFeed.name().compareTo(STANDINGS) == 0) {
			
			for ( String seriesType : SERIES_TYPES ) {
				for ( String standingsType : STANDING_TYPES) {
					//http://api.sportsdatallc.org/nascar-t3/{seriestype}/{year}/standings/{points}.xml
					feeds.add(new Feed(scheduledFeed, String.format("%s/%s/%s/standings/%s.xml?%s", baseUrlAccessAndVersion(), seriesType, getSeasonYear(), standingsType, apiKey())));
				}
			}
				
		} else if (scheduledFeed.name().compareTo(DRIVERS) == 0) {
			
			for ( String seriesType : SERIES_TYPES ) {
				//http://api.sportsdatallc.org/nascar-t3/{series}/{year}/drivers/list.xml
				feeds.add(new Feed(scheduledFeed, String.format("%s/%s/%s/drivers/list.xml?%s", baseUrlAccessAndVersion(), seriesType, getSeasonYear(), apiKey())));
			}
				
		} else if (scheduledFeed.name().compareTo(ENTRY_LIST) == 0) {
			
			for (Race r : races) {
				//http://api.sportsdatallc.org/nascar-t3/{seriestype}/races/{raceid}/entry_list.xml
				feeds.add(new Feed(scheduledFeed, String.format("%s/%s/races/%s/entry_list.xml?%s", baseUrlAccessAndVersion(), r.seriesType(), r.id(), apiKey())));
			}
			
		} else if (scheduledFeed.name().compareTo(STARTING_GRID) == 0) {
			
			for (Race r : races) {
				//http://api.sportsdatallc.org/nascar-t3/{seriestype}/races/{raceid}/starting_grid.xml
				feeds.add(new Feed(scheduledFeed, String.format("%s/%s/races/%s/starting_grid.xml?%s", baseUrlAccessAndVersion(), r.seriesType(), r.id(), apiKey())));
			}
				
		} else if (scheduledFeed.name().compareTo(TRACKS) == 0) {
			
			//http://api.sportsdatallc.org/nascar-t3/tracks/list.xml
			feeds.add(new Feed(scheduledFeed, String.format("%s/tracks/list.xml?%s", baseUrlAccessAndVersion(), apiKey() )));

		} else if (scheduledFeed.name().compareTo(CHANGES) == 0) {
			
			//http://api.sportsdatallc.org/nascar-t3/2013/04/05/changes.xml
			feeds.add(new Feed(scheduledFeed, String.format("%s/%s/changes.xml?%s", baseUrlAccessAndVersion(), todayForFeed(), apiKey() )));
			
		} else if (scheduledFeed.name().compareTo(IMAGES) == 0) {
			// this one is different
			
			// http://api.sportsdatallc.org/usat-player-t3/images-t3/headshots/manifests/all_assets.xml
			feeds.add(new Feed(scheduledFeed, String.format("%s/%s/players/headshots/manifests/all_assets.xml?%s", baseUrlImagesAndVersion(), "usat", apiKeyImages()) ));
			
			
		} else {
			DDError.out(String.format("%-15s --> unimplemented scheduled feed!", scheduledFeed.name()));
		}
		
		return feeds;
	} // getFeeds()
	

	/**
	 * Inner, non-static class, so instances are created through a NASCAR object. Its constructor
	 * runs one series-collection query per race to attach the Series named by series__id.
	 */
	public class Race extends Game {
		public static final String SCHEDULED = "scheduled";
		
		private Series series = null;
		
		public Race(DBObject dbo) {
			super(dbo);
			series = getSeriesById((String)dbo.get("series__id"));
		}

		public String seriesType() {
			return abbrev(series.alias());
		}
	}
	
	public ArrayList<Race> getActiveGames() {
		return getGames(RACES_LAST_X_HOURS, false);
	}
	
	/**
	 * Returns races from the schedule feed whose scheduled value falls in [now − lastXHours, now),
	 * with the lower bound inclusive. With lastXHours 8, start is now minus 8 × 60 × 60 × 1000 =
	 * 28,800,000 ms; the 1000L widens the final multiply to long.
	 */
	public ArrayList<Race> getGames(Integer lastXHours, boolean ignoreClosedGames) {
		
		ArrayList<Race> games = new ArrayList<Race>();
		
		DBCollection coll = getCollection(RACE_COLLECTION);
		
		Date now = new java.util.Date();
		Date start = new Date(now.getTime()-(lastXHours*60*60*1000L));
		// The upper bound equals now, so races scheduled later than this moment are left out.
		Date end = new Date(now.getTime()+(0*60*1000));
		
		BasicDBObject range = new BasicDBObject().append("$gte", Scheduler.isoDate(start)).append("$lt", Scheduler.isoDate(end));
		BasicDBObject scheduled = new BasicDBObject().append("parent_api__id", SCHEDULE).append(Race.SCHEDULED, range);
		
		DBCursor cursor = coll.find(scheduled);
		
		if (Parser.GLOBAL_DEBUG) {
			DDError.out(String.format("%s ... %s games in last [%s] hours ... range %s --> %s", 
				name(), cursor.count(), lastXHours, Scheduler.isoDate(start), Scheduler.isoDate(end)));
		}
		
		DBObject o = null;
		Race r = null;
		
		try { 
			while (cursor.hasNext()) {
				o = cursor.next();
				r = new Race(o);
				// Closed races are dropped only when the caller asks; getActiveGames and
				// getHistoricalFeeds both pass false and keep them.
				if (r.isClosed() && ignoreClosedGames) {
					continue;
				}
				games.add(r);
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
			
			// Runs in finally, so the cursor is closed even when building a Race throws.
			cursor.close();
		}
		
		return games;
	} // getGames

	
	////
	//
	// Sub Class
	//
	////
	
	public class Series extends Game {
		public static final String ALIAS = "alias";
		
		public Series (DBObject dbo) {
			super(dbo);
		}
		
		public String alias() {
			// Reads the alias field from the stored document that Game holds.
			return (String)dbo.get(Series.ALIAS);
		}
	}
	
	/**
	 * Takes the first series document from the schedule feed with this id, or returns null if
	 * there is none. The return inside the loop still runs the finally block, so the cursor is
	 * closed either way.
	 */
	public Series getSeriesById(String id) {
		
		DBCollection coll = getCollection(SERIES_COLLECTION);
		
		BasicDBObject target = new BasicDBObject().append("parent_api__id", SCHEDULE).append("id", id);
		
		DBCursor cursor = coll.find(target);
		
		try { 
			while (cursor.hasNext()) {
				return new Series(cursor.next());
			}
		} finally { 
			cursor.close();
		}
		
		return null;
		
	} // getSeriesById()

	
	@Override
	protected String getSeasonYear() {
		// Adding zero months keeps the current month, so the result is always the current calendar
		// year as a string.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, SEASON_OFFSET_IN_MONTHS);
		return Integer.toString(c.get(Calendar.YEAR));
	}
	
	@Override
	public ArrayList<Feed> getHistoricalFeeds(int numDaysOfHistory) {
		
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		ArrayList<Race> games = null;
		
		// Zero days falls back to the inherited HOURS_OF_HISTORY; otherwise days become hours,
		// e.g. 3 days give 72 hours. Closed races are kept.
		if (numDaysOfHistory == 0) {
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
			
			// Every feed name reuses the one race list fetched above, so the race collection is
			// queried once per historical run.
			feeds.addAll(getFeeds(sfc, games));
		}
		
		System.err.println(String.format("%s feeds in parseScheduledFeed()", feeds.size()));
		
		return feeds;
	} // getHistoricalFeeds()
	
	
	public static void main(String[] args) {
	}

}
