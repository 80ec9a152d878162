package jalvozo.parsing;

/**
 *  One url to download for a scheduled feed
 */
public class Feed {
    protected ScheduledFeed scheduledFeed = null;
    protected String url = null;

    public Feed(ScheduledFeed scheduledFeed, String url) {
        this.scheduledFeed = scheduledFeed;
        this.url = url;
    }

    public String getSport()        { return scheduledFeed.sport(); }
    public String getName()         { return scheduledFeed.name(); }
    public String getUrl()          { return url; }
    /**
     * Masks only the api_key value for printing, e.g. "?api_key=abc&x=1" becomes
     * "?api_key=***&x=1".
     */
    public String getUrlNoApiKey()  { return url.replaceAll("api_key=[^&]*", "api_key=***"); }

    // moves the scheduled feed's next parse date ahead
    public void parsed() {
        // All Feeds built from one ScheduledFeed share it, so each of them moves the same schedule
        // entry.
        scheduledFeed.updateLastParseDate();
    }
}
