package jalvozo.parsing;

/**
 *  The same scheduled feed (same schedule document) under another name
 */
public class ScheduledFeedCustom extends ScheduledFeed {
    protected String customName = null;

    public ScheduledFeedCustom(ScheduledFeed scheduledFeed, String name) {
        // Shares the same schedule document, so updates move the same entry; only name() differs.
        super(scheduledFeed.dbo);
        this.customName = name;
    }

    @Override
    public String name()            { return customName; }
}
