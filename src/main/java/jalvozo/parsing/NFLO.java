/*
 * Builds the remote XML feed requests for one sport from game, team and season records stored in
 * MongoDB collections. The static FEEDS map pairs each feed name with an update frequency and is
 * handed to the superclass by the constructor. getFeeds turns one scheduled feed into concrete
 * Feed URLs, using getGames for per-game feeds and getTeams for per-team feeds. getGames selects
 * games whose scheduled time falls in a window, lets a matching boxscore record's status replace
 * the schedule record's, and can drop closed games. getHistoricalFeeds reuses that same path for
 * the history feeds over a wider window of past games.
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

public class NFLO extends Sport {

	/**
	 * Placed between the host and the access level in baseUrlAccessAndVersion, giving a path
	 * segment of the form nfl-<access level and version>.
	 */
	public final static String SPORT_NAME_FOR_BASE_URL_ACCESS = "nfl";

	//db collections for convenience

	public final static String GAME_COLLECTION = "game";
	public final static String TEAM_COLLECTION = "team";
	public final static String SEASON_COLLECTION = "season";

	//feeds
	public final static String HIERARCHY = "hierarchy";
	public final static String SCHEDULE = "schedule";
	public final static String DAILY_CHANGE_LOG = "dailychangelog";
	public final static String BOXSCORES = "boxscores";
	public final static String GAME_ROSTERS = "gameroster";
	public final static String ROSTERS = "rosters";
	public final static String STATS = "stats";
	public final static String PBP = "pbp";
	public final static String PLAYER_PROFILE = "playerprofile";
	public final static String SEASON_STATS = "seasonstats";
	public final static String STANDINGS = "standings";

	
	/**
	 * Added to the current month in getSeasonYear, so January through May still map to the
	 * previous year's season; e.g. March minus five months is October of the year before.
	 */
	public final static int SEASON_OFFSET_IN_MONTHS = -5; //offset to change year season from for postseason games

	/**
	 * Order in which season types are emitted; the schedule feed makes one URL per entry and the
	 * season stats feed one per entry per team, so adding a type adds requests to both.
	 */
	public static ArrayList<String> SEASON_TYPES = new ArrayList<String>();
	static{
		SEASON_TYPES.add("PRE");
		SEASON_TYPES.add("REG");
		SEASON_TYPES.add("PST");
	}

	/**
	 * getHistoricalFeeds builds each of these, in this order, for every game in its history
	 * window; the stats entry can also add one schedule feed.
	 */
	public static ArrayList<String> HISTORY_FEEDS = new ArrayList<String>();
	static{
		HISTORY_FEEDS.add(STATS);
		HISTORY_FEEDS.add(GAME_ROSTERS);
		HISTORY_FEEDS.add(BOXSCORES);
		HISTORY_FEEDS.add(PBP);
	}

	//feeds and their desired update frequencies
	public static HashMap<String, Integer> FEEDS = new HashMap<String, Integer>(); 
	static {
		FEEDS.put(SCHEDULE, 3600);
		FEEDS.put(HIERARCHY, 43200);
		FEEDS.put(DAILY_CHANGE_LOG, 14400);
		// The three real-time feeds take their frequency from the same Config parameter so they
		// scale together; boxscores sit three units above stats and play-by-play.
		FEEDS.put(BOXSCORES, Config.realTimeScalingParameter() + 3);
		FEEDS.put(GAME_ROSTERS, 3600);
		FEEDS.put(ROSTERS, 10800);
		FEEDS.put(STATS, Config.realTimeScalingParameter());
		FEEDS.put(PBP, Config.realTimeScalingParameter());
		FEEDS.put(PLAYER_PROFILE, 86400);
		FEEDS.put(SEASON_STATS, 14400);
		FEEDS.put(STANDINGS, 14400);
	}

	/**
	 * Wraps one stored game record and lets getGames replace its status with the status of a
	 * boxscore record for the same game; as an inner class it is created from within an NFLO
	 * instance.
	 */
	public class NFLOGame extends Game {
		/*

		  <game id="8e49e256-e2b7-4e38-a346-91d96cf8d379" 
		  coverage="full" 
		  scheduled="2013-09-10T03:35:00Z" 
		  attendance="46258" 
		  entry_mode="S" 
		  start_date_time="2013-09-10T03:35:00+00:00">

		*/

		public final static String PARENT_API_ID = "parent_api__id";
		public final static String FIELD_SEASON_ID = "season__id";
		public final static String FIELD_SEASON_TYPE = "type";
		
		/**
		 * Null means no override; once set, status() returns it instead of the stored value.
		 */
		private String mOverrideStatus = null;

		public NFLOGame(DBObject dbo) {
			super(dbo);
		}
		
		public String parentApi(){
			// Name of the feed that produced this record, the same field getGames, getTeams and
			// getSeason filter on.
			return (String)dbo.get(PARENT_API_ID);
		}
		
		public void overrideStatus(String status){
			mOverrideStatus = status;
		}
		
		public String getSeasonId(){
			return (String)dbo.get(FIELD_SEASON_ID);
		}
		
		/**
		 * Reads the type from the season record passed in, not from this game; getFeeds pairs it
		 * with getSeason(getSeasonId()).
		 */
		public String getSeasonType(DBObject season){
			return (String)season.get(FIELD_SEASON_TYPE);
		}
		
		@Override
		public String status(){
			if(mOverrideStatus == null)
				return super.status();
			else
				return mOverrideStatus;
		}
		
	}
	
	public class NFLOTeam extends Team {
		/*
		 * <team id="7a7d35c1-fc38-4d82-98d9-cc0d278667ac" 
		 * name="Patriots" 
		 * market="New England" 
		 * alias="NE">
		 * */
		public NFLOTeam(DBObject dbo) {
			super(dbo);
		}
	}
	
	/**
	 * Looks up a season by id among season records that came from the schedule feed and returns
	 * the first match, or null when none is stored; the cursor is closed in finally so it is
	 * released even if reading throws.
	 */
	public DBObject getSeason(String srid){
		DBCollection coll = getCollection(SEASON_COLLECTION);
		BasicDBObject target = new BasicDBObject("id", srid).append(NFLOGame.PARENT_API_ID, SCHEDULE);
		DBCursor cursor = coll.find(target);
		try{
			return cursor.hasNext() ? cursor.next() : null;
		}finally{
			cursor.close();
		}
	}

	/**
	 * Loads every team record that came from the hierarchy feed, in cursor order; the list is
	 * empty until hierarchy data is stored, and then the season stats and roster feeds produce no
	 * URLs.
	 */
	public ArrayList<NFLOTeam> getTeams(){
		
		ArrayList<NFLOTeam> teams = new ArrayList<NFLOTeam>();
		DBCollection coll = getCollection(TEAM_COLLECTION);
		BasicDBObject target = new BasicDBObject(NFLOGame.PARENT_API_ID, HIERARCHY);
		DBCursor cursor = coll.find(target);
		DBObject o = null;
		NFLOTeam t = null;
		try{
			while(cursor.hasNext())
			{
				o = cursor.next();
				t = new NFLOTeam(o);
				teams.add(t);
			}
		}finally{
			cursor.close();
		}
		
		return teams;
	}

	
	/**
	 * FEEDS is filled by the static blocks before any instance exists, so the superclass receives
	 * the complete frequency map.
	 */
	public NFLO(){
		super(Config.Sport.NFLO, FEEDS);
	}

	@Override
	public String baseUrlAccessAndVersion() {
		// Joins the host, the sport segment and the access level and version from settings, with
		// no trailing slash; every feed URL appends its own path after it.
		return String.format("%s/%s-%s", "http://api.sportsdatallc.org", SPORT_NAME_FOR_BASE_URL_ACCESS, settings.get("access_level_and_api_version")); 
	}

	/**
	 * Zero future hours selects the look-back window rather than the look-ahead one.
	 */
	public ArrayList<NFLOGame> getGames(Integer lastXHours, boolean activeOnly){
		return getGames(lastXHours, activeOnly, 0);
	}

	/**
	 * With hoursInFuture zero the window runs from lastXHours ago to GAMES_PARSE_MIN_EARLY minutes
	 * ahead; otherwise from now to hoursInFuture hours ahead, ignoring lastXHours. E.g. lastXHours
	 * 6 at noon covers 06:00 up to noon plus that many minutes.
	 */
	public ArrayList<NFLOGame> getGames(Integer lastXHours, boolean activeOnly, Integer hoursInFuture){
		DBCollection coll = getCollection(GAME_COLLECTION);
		Date now = new Date();
		Date start = new Date(now.getTime() - lastXHours * 60 * 60 * 1000L);
		Date end = new Date(now.getTime() + GAMES_PARSE_MIN_EARLY * 60 * 1000L);

		if(hoursInFuture == 0){
			// Multiplying by 1000L makes the millisecond product a long before it is subtracted
			// from the current time.
			start = new Date(now.getTime() - lastXHours * 60 * 60 * 1000L);
			end = new Date(now.getTime() + GAMES_PARSE_MIN_EARLY * 60 * 1000L);
		}else{
			start = new Date(now.getTime());
			end = new Date(now.getTime() + hoursInFuture * 60 * 60 * 1000L);
		}

		// Bounds go through Scheduler.isoDate, so stored scheduled values must use the same format
		// to compare correctly; $gte makes the start inclusive and $lt the end exclusive.
		BasicDBObject range = new BasicDBObject().append("$gte", Scheduler.isoDate(start)).append("$lt", Scheduler.isoDate(end));
		BasicDBObject scheduled = new BasicDBObject().append(NFLOGame.PARENT_API_ID, SCHEDULE).append("scheduled", range);
		
		DBCursor cursor = coll.find(scheduled);
		
		//if a game is over, its status may not be updated in the schedule feed.  it will be updated in the boxscores thereby we fetch
		//both schedule and boxscores after parsing both and override the status for any games that appear in boxscores with only the
		//information (boxscores) providing the information for the game that it is over
		BasicDBObject boxscoreGamesDbo = new BasicDBObject().append(NFLOGame.PARENT_API_ID, BOXSCORES).append("scheduled", range);
		// Boxscore records over the same window are read so their status can replace the schedule
		// record's below.
		DBCursor boxscoresCursor = coll.find(boxscoreGamesDbo);
		ArrayList<NFLOGame> boxscoreGames = new ArrayList<NFLOGame>();
		NFLOGame bg = null;
		try{
			while(boxscoresCursor.hasNext()){
				bg = new NFLOGame(boxscoresCursor.next());
				boxscoreGames.add(bg);
			}
		}finally{
			boxscoresCursor.close();
		}
		


		DBObject o = null;
		NFLOGame g = null;
		ArrayList<NFLOGame> games = new ArrayList<NFLOGame>();
		try
		{
			while(cursor.hasNext())
			{
				o = cursor.next();
				g = new NFLOGame(o);
				games.add(g);
			}
		}finally{
			cursor.close();
		}
		
		//boxscores = anything which has happened in a game
		for(NFLOGame bxGame : boxscoreGames){
			for(NFLOGame schedGame : games){
				if(schedGame.id().equals(bxGame.id())){
					schedGame.overrideStatus(bxGame.status());
				}
			}
		}

		ArrayList<NFLOGame> filteredGames = new ArrayList<NFLOGame>();
		for(NFLOGame nflgame : games)
		{
			if(activeOnly)
			{
				// With activeOnly, only games whose status after any override is exactly "closed"
				// are dropped; pregame and unrecognised statuses stay in the list.
				if(!nflgame.status().equals("closed"))
				{
					filteredGames.add(nflgame);
				}
			}else{
				filteredGames.add(nflgame);
			}
		}

		// Debug-only tally: a game counts as unknown when none of the pregame, active or closed
		// checks pass, and its status is appended to the summary line.
		if(Parser.GLOBAL_DEBUG)
		{
			int pregame=0;
			int active=0;
			int closed=0;
			int unknown=0;
			String unknownStatuses ="";
			for(NFLOGame gm : filteredGames)
			{
				System.err.println(String.format("%s : %s : %s", gm.parentApi(), gm.status(), gm.id()));
				if(gm.isPregame())
					pregame+=1;
				else if(gm.isActive())
					active+=1;
				else if(gm.isClosed())
					closed+=1;
				else{
					unknown+=1;
					unknownStatuses += gm.status() + ", ";
				}
			}
			DDError.out(String.format("[%s]   %s scheduled, %s active, %s closed, %s unknown    %s", 
					new Date().toString(), pregame, active, closed, unknown, unknownStatuses));
		}

		return filteredGames;
	}
	
	/**
	 * Builds one schedule URL for the current season year and the given type, attached to the
	 * sport's registered schedule feed rather than to the caller's scheduled feed.
	 */
	public Feed getScheduleFeedFor(String seasonType) {
		
		return new Feed(Scheduler.getScheduledFeed(name(), SCHEDULE), String.format("%s/games/%s/%s/schedule.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), seasonType, apiKey()));
	}

	/**
	 * Looks back GAMES_LAST_X_HOURS with closed games removed; this is the default game list for
	 * the per-game feeds.
	 */
	public ArrayList<NFLOGame> getActiveGames(){
		return getGames(GAMES_LAST_X_HOURS, true);
	}

	@Override
	public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed) {
		return getFeeds(scheduledFeed, getActiveGames());
	}
	
	public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed, ArrayList<NFLOGame> games) {
		
		return getFeeds(scheduledFeed, games, false);
	}
	

	/**
	 * Dispatches on the scheduled feed's name: league-wide feeds yield one URL, schedule one per
	 * season type, per-game feeds one per game in the list, season stats one per team and season
	 * type, and rosters one per team. Player profile and unrecognised names yield an empty list.
	 */
	public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed, ArrayList<NFLOGame> games, boolean historical) {

		String scheduledFeedName = scheduledFeed.name(); 
		ArrayList<Feed> feeds = new ArrayList<Feed>();

		if(scheduledFeedName.equals(HIERARCHY)){
			feeds.add(new Feed(scheduledFeed, String.format("%s/league/hierarchy.xml?%s", baseUrlAccessAndVersion(), apiKey())));
		}else if(scheduledFeedName.equals(SCHEDULE)){
			for(String seasonType : SEASON_TYPES)
				feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/%s/schedule.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), seasonType, apiKey())));
		}else if(scheduledFeedName.equals(DAILY_CHANGE_LOG)){
			feeds.add(new Feed(scheduledFeed, String.format("%s/league/%s/changes.xml?%s", baseUrlAccessAndVersion(), todayForFeed("/", true, 0), apiKey())));
		}else if(scheduledFeedName.equals(BOXSCORES)){
			for(NFLOGame g : games){
				feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/boxscore.xml?%s", baseUrlAccessAndVersion(), g.id(), apiKey())));
			}
		}else if(scheduledFeedName.equals(GAME_ROSTERS)){
			for(NFLOGame g : games){
				feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/roster.xml?%s", baseUrlAccessAndVersion(), g.id(), apiKey())));
			}
		}else if(scheduledFeedName.equals(STATS)){
			for(NFLOGame g : games){
				feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/statistics.xml?%s", baseUrlAccessAndVersion(), g.id(), apiKey())));
			}
			
			// Besides the per-game URLs, stats adds one schedule feed for the season type of the
			// first game whose season record is found; any exception in that lookup is logged and
			// the per-game URLs are still returned.
			try{
				
				String seasonType = null;
				//loop until we find the season to get its type
				for(NFLOGame g : games){
					DBObject dboSeason = getSeason(g.getSeasonId());
					if(dboSeason == null){
						// A game whose season is not stored is skipped; if no game's season is
						// found, no schedule feed is added.
						DDError.out(String.format("dboSeason was null!"));
						continue;
					}
					seasonType = g.getSeasonType(dboSeason);
					if(seasonType != null)
						break;
				}
				
				//add schedule feed, once a season type is known
				if(seasonType != null)
					feeds.add(getScheduleFeedFor(seasonType));
				
			}catch(Exception e){
				DDError.out(String.format("Error - Could not parse custom/special schedule feed!"));
			}
			
		}else if(scheduledFeedName.equals(PBP)){
			for(NFLOGame g : games){
				feeds.add(new Feed(scheduledFeed, String.format("%s/games/%s/pbp.xml?%s", baseUrlAccessAndVersion(), g.id(), apiKey())));
			}
		}else if(scheduledFeedName.equals(PLAYER_PROFILE)){
			//player profiles are not fetched
		}else if(scheduledFeedName.equals(SEASON_STATS)){
			// Each stored team gets one URL per season type, so for example 10 teams give 30 URLs.
			for(NFLOTeam t : getTeams()){
				for(String seasonType : SEASON_TYPES)
					feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/%s/teams/%s/statistics.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), seasonType, t.id(), apiKey())));
			}
		}else if(scheduledFeedName.equals(STANDINGS)){
			feeds.add(new Feed(scheduledFeed, String.format("%s/seasontd/%s/standings.xml?%s", baseUrlAccessAndVersion(), getSeasonYear(), apiKey())));
		}else if(scheduledFeedName.equals(ROSTERS)){
			for(NFLOTeam t : getTeams()){
				feeds.add(new Feed(scheduledFeed, String.format("%s/teams/%s/profile.xml?%s", baseUrlAccessAndVersion(), t.id(), apiKey())));
			}
		}else{
			if(Parser.GLOBAL_DEBUG)
				DDError.out(String.format("%s ... %-15s --> unimplemented scheduled feed!" , name(), scheduledFeedName));
		}

		return feeds;
	}
	
	@Override
	public String getSeasonYear(){
		// Uses the current local date, so from June to December the result is the current year and
		// from January to May the previous one.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, SEASON_OFFSET_IN_MONTHS);
		return Integer.toString(c.get(Calendar.YEAR));
	}
	
	@Override
	public ArrayList<Feed> getHistoricalFeeds(int numDaysOfHistory){
		
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		
		ArrayList<NFLOGame> games = null;
		
		// Zero selects the default HOURS_OF_HISTORY window; otherwise days become hours, e.g. 3
		// days look back 72 hours. Closed games are kept because activeOnly is false.
		if(numDaysOfHistory == 0){
			games = getGames(HOURS_OF_HISTORY, false);
		}else{
			games = getGames(numDaysOfHistory*24, false);
		}
		
		for(String feedName : HISTORY_FEEDS){
			ScheduledFeed scheduledFeed = null;
			ScheduledFeedCustom sfc = null;
			// If a history feed is not registered with Scheduler, the exception ends the method
			// and returns only the feeds built for earlier entries.
			try{
				scheduledFeed = Scheduler.getScheduledFeed(name(), feedName);
				sfc = new ScheduledFeedCustom(scheduledFeed, feedName);
			}catch (Exception e){
				DDError.out(String.format("Error - Could not parse historical feeds!"));
				DDError.out(String.format("Is this sport (%s) enabled via your JalvoZo settings ???", name()));
				return feeds;
			}
			boolean forHistoricalParsing = true;
			feeds.addAll(getFeeds(sfc, games, forHistoricalParsing));
		}
		
		return feeds;
	}

	
	public static void main(String[] args){
	}
}
