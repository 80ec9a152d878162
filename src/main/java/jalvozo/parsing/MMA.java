/*
 * Registers MMA with three scheduled feeds and their refresh intervals, and turns a scheduled
 * feed's name into the urls to fetch. getFeeds matches the name against the schedule, images and
 * content keys and returns one Feed on a match or an empty list otherwise. getHistoricalFeeds
 * reuses the schedule entry looked up through Scheduler, and the season year is the current
 * calendar year.
 */
package jalvozo.parsing;

import jalvozo.error.DDError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MMA extends Sport {
	
	public static final String SCHEDULE = "schedule";
	
	public static HashMap<String, Integer> FEEDS;
	static {
		FEEDS = new HashMap<String, Integer>();
		FEEDS.put(SCHEDULE, 28800); // 8 hours
		FEEDS.put(IMAGES, 604800);
		FEEDS.put(CONTENT, 10800); // 3 hours
	}
	
	public MMA() {
		super(Config.Sport.MMA, FEEDS);
	}
	
	@Override
	public ArrayList<Feed> getFeeds(ScheduledFeed scheduledFeed) {
		
		String scheduledFeedName = scheduledFeed.name();
		
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		
		// compareTo is zero only for an exact match, so a name that differs even in case falls
		// through every branch and leaves the list empty.
		if (scheduledFeedName.compareTo(SCHEDULE) == 0) {
			
			//http://api.sportsdatallc.org/mma-t1/schedule.xml
			feeds.add(new Feed(scheduledFeed, String.format("%s/schedule.xml?%s", 
				baseUrlAccessAndVersion(), apiKey())));
			
		} else if (scheduledFeedName.compareTo(IMAGES) == 0) {
			
			// Image urls use the images base, a fixed usat path segment and the separate image key
			// rather than the data api key.
			feeds.add(new Feed(scheduledFeed, String.format("%s/%s/players/headshots/manifests/all_assets.xml?%s", 
				baseUrlImagesAndVersion(), "usat", apiKeyImages()) ));
			
		} else if (scheduledFeedName.compareTo(CONTENT) == 0) {
			
			feeds.add(new Feed(scheduledFeed, getContentUrl(scheduledFeedName, 0)));
		}
		
		return feeds;
	} // getFeeds()
	
	@Override
	public ArrayList<Feed> getHistoricalFeeds(int numDaysOfHistory) {
		
		// the schedule holds every event of the year
		try {
			return getFeeds(Scheduler.getScheduledFeed(name(), SCHEDULE));
		} catch (Exception e) { 
			DDError.out(String.format("Error - Could not parse historical feeds!"));
			DDError.out(String.format("Is this sport (%s) enabled via your JalvoZo settings ???", name()));
			return new ArrayList<Feed>(); 
		}
	} // getHistoricalFeeds()
	
	@Override
	protected String getSeasonYear() {
		return Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
	}
}
