/*
 * Command-line entry point that reads flags, fetches account settings with the license key, then
 * runs one mode: version, help or active games; list recordings; fetch images for one sport; parse
 * a span of past feeds on a timer thread; or loop forever over scheduled feeds. In the looping
 * mode each round asks the Scheduler for feeds and submits one DownloadWorker per feed to a fixed
 * pool. It then waits on each future and splits every parsed result into batches of 250 for
 * UpdateWorker tasks. Static fields set by flags are read later by the loop, and Mongo is
 * reconnected after every round.
 */
package jalvozo;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;

import jalvozo.error.DDError;
import jalvozo.parsing.Config;
import jalvozo.parsing.DDParser;
import jalvozo.parsing.EU;
import jalvozo.parsing.Feed;
import jalvozo.parsing.MLB;
import jalvozo.parsing.MMA;
import jalvozo.parsing.MongoData;
import jalvozo.parsing.NA;
import jalvozo.parsing.NASCAR;
import jalvozo.parsing.NBA;
import jalvozo.parsing.NCAAFB;
import jalvozo.parsing.NCAAMB;
import jalvozo.parsing.NCAAWB;
import jalvozo.parsing.NFL;
import jalvozo.parsing.NFLO;
import jalvozo.parsing.NHL;
import jalvozo.parsing.PGA;
import jalvozo.parsing.ParsedFeedObject;
import jalvozo.parsing.SA;
import jalvozo.parsing.ScheduledFeed;
import jalvozo.parsing.Scheduler;
import jalvozo.parsing.Sport;
import jalvozo.parsing.SportFactory;
import jalvozo.record.Record;
import jalvozo.record.RecordingDb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Holds the process-wide settings that main fills in from flags and the round loop reads; an
 * instance is created only to build the two inner timer tasks, which are non-static inner classes.
 */
public class Parser
{
    public static final String NAME = "JalvoZo";
    /**
     * Printed by the -v and -version flags before anything else runs.
     */
    public static final Double VERSION = 1.521;
    public static final String JALVOZO_SERVER_DOWN_MESSAGE = "JalvoZo server must be down momentarily. Until its back up you are using your current config!";

    /**
     * Turned on by -debug or -activeGames; the shutdown hook reads it to decide whether to print
     * its extra line.
     */
    public static boolean GLOBAL_DEBUG = false;

    public static final boolean LIVE_CONFIG = true;
    public static final boolean FRESH_START = true;
    /**
     * Set by -defrag; when true the round loop runs a repairDatabase command on each enabled
     * sport's database on the first round and then after each 24-hour gap.
     */
    public static boolean DEFRAG = false;

    /**
     * Feed schedule event names used with DDError.log
     */
    public static final String LOG = "DDFeedSchedule";
    /**
     * Event names passed with LOG to DDError.log at the start and end of every round of the main
     * loop.
     */
    public static final String LOG_ROUND_START = "RoundStart";
    public static final String LOG_ROUND_COMPLETE = "RoundComplete";
    
    /**
     * Lowercase sport names accepted by -record, -h, -history and -h10; arguments are matched with
     * contains, so a name typed in another case is rejected.
     */
    public static ArrayList<String> SUPPORTED_HISTORY_SPORTS_LIST = new ArrayList<String>();

    /**
     * Name of the Timer thread that runs a history task; Timer(String) makes a non-daemon thread,
     * so the JVM stays alive after main returns until the task calls System.exit.
     */
    private static final String GET_WORK_TIMER_NAME = "GetWorkTimer";
    /**
     * Shortest round length in ms: a round that took 4000 ms is followed by a 5000 ms sleep, one
     * taking 9000 ms or more starts the next round at once; it is also the pause after a failed
     * round.
     */
    private static final int GET_WORK_INTERVAL = 9000; // default
    /**
     * Worker count for the fixed pool; -t replaces it, and a trial account forces it to 1, which
     * also makes main give the history tasks their longer delays.
     */
    private static int THREAD_POOL_SIZE = 3;
    /**
     * Upper bound for each single future.get in both the download and update phases; the waits run
     * one after another, so a round can wait far longer than this in total.
     */
    private static final long FEED_WORKER_TIMEOUT_MS = 60000;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the minimum spacing between repairDatabase passes when
     * DEFRAG is on.
     */
    private static final long REPAIR_DB_INTERVAL_MS = 24 * 60 * 60 * 1000;
    private static final long PING_INTERVAL_MS = 5 * 60 * 1000;

    private static long SLEEP_BETWEEN_API_CALL_MILLIS = 150;

    /**
     * Cleared by -r; when true, the scheduler's feed list is shuffled in place before downloads
     * are submitted, so submission order changes from round to round.
     */
    private static boolean RANDOMIZE_FEED_ORDER = true; // randomize order of feeds on each round

    /*
     * Initialize the list of special historical sports.
     */
    static
    {
        // Fourteen sports are registered, each Config.Sport constant name converted to lowercase
        // so the entries match the lowercase form given on the command line.
        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.MLB.toString().toLowerCase());
        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.NBA.toString().toLowerCase());
        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.NHL.toString().toLowerCase());
        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.NFL.toString().toLowerCase());
        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.NCAAFB.toString().toLowerCase());
        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.NCAAMB.toString().toLowerCase());

        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.PGA.toString().toLowerCase());
        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.NASCAR.toString().toLowerCase());
        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.EU.toString().toLowerCase());
        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.NA.toString().toLowerCase());
        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.WC.toString().toLowerCase());
        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.SA.toString().toLowerCase());

        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.MMA.toString().toLowerCase());
        
        SUPPORTED_HISTORY_SPORTS_LIST.add(Config.Sport.NCAAWB.toString().toLowerCase());
    }


    /**
     * Timer task for the -h, -h10 and numbered -h modes: it fetches the sport's historical feed
     * list for the given number of days, hands each feed to a new DDParser one at a time on the
     * timer thread, and ends the whole process once every feed has been tried.
     */
    public class ParseHistoricalDataTimerTask extends TimerTask
    {
        private String sportName = null;

        private ExecutorService es = null;

        private String licenseKey = null;

        private int numDaysOfHistory = 0;

        /**
         * Pause in ms after every feed, whether it failed or not; main raises it to 1000 when the
         * pool has a single worker.
         */
        private int delayBetweenApiCalls = 10;

        public ParseHistoricalDataTimerTask(final String sportName,
                final ExecutorService executorService,
                final String licenseKey, final int numDaysOfHistory)
        {
            this.sportName = sportName;

            this.es = executorService;

            this.licenseKey = licenseKey;

            this.numDaysOfHistory = numDaysOfHistory;
        }

        /**
         * How many millis to sleep between each API call.
         * 
         * @param millis
         */
        public void setDelayBetweenCalls(final int millis)
        {
            this.delayBetweenApiCalls = millis;
        }

        @Override
        public void run()
        {
            // The name comes straight from the command line; -h, -history and -h10 check it
            // against SUPPORTED_HISTORY_SPORTS_LIST before this task is scheduled.
            Sport theSport = SportFactory.getSportByName(sportName);

            // The number of days decides how far back the list reaches; main only gets here with a
            // day count from -h10 or a numbered -h flag, or zero for plain -h.
            ArrayList<Feed> feeds = theSport
                    .getHistoricalFeeds(numDaysOfHistory);


            int ctr = 0;
            for (Feed feed : feeds)
            {

                try
                {
                    // The DDParser is built and then discarded, so all of its work for this feed
                    // happens inside the constructor call with the feed's sport, URL and name.
                    new DDParser(feed.getSport(), feed.getUrl(), feed.getName());

                } catch (Exception e1)
                {
                    e1.printStackTrace();
                    // A failure on one feed is printed and tracked with the URL that has no API
                    // key, and the loop moves on to the next feed.
                    DDError.track(this.licenseKey, "error",
                            String.format(
                                    "error parsing historical data  -- feed [%s]",
                                    feed.getUrlNoApiKey()));
                } finally
                {
                    // Counted in finally so failed feeds still advance the progress count.
                    ctr++;
                }

                // Progress prints every 25 feeds and after the last one; with 60 feeds it prints
                // at 25, 50 and 60.
                if (ctr % 25 == 0 || ctr == feeds.size())
                {
                    DDError.out(String.format("%s of %s feeds parsed",
                            Integer.toString(ctr), Integer.toString(feeds
                                    .size())));
                }

                try
                {
                    // An interrupted sleep is ignored and the loop continues with the next feed.
                    Thread.sleep(this.delayBetweenApiCalls);
                } catch (InterruptedException x)
                {
                }

            }

            // Ends the JVM once every feed has been tried, which stops the non-daemon Timer thread
            // and the idle pool threads and runs the shutdown hook's exit tracking.
            System.exit(0);
        }
    }


    /**
     * Same flow as ParseHistoricalDataTimerTask, but the feed list comes from
     * getHistoricalContentFeeds and the default spacing is larger; main starts it for the numbered
     * -content flags.
     */
    public class ParseHistoricalContentTimerTask extends TimerTask
    {
        private String sportName = null;

        private ExecutorService es = null;

        private String licenseKey = null;

        private int numDaysOfHistory = 0;

        /**
         * Default gap in ms between content feeds; main sets 2500 when the pool has a single
         * worker.
         */
        private int delayBetweenApiCalls = 100;

        public ParseHistoricalContentTimerTask(final String sportName,
                final ExecutorService executorService,
                final String licenseKey, final int numDaysOfHistory)
        {
            this.sportName = sportName;

            this.es = executorService;

            this.licenseKey = licenseKey;

            this.numDaysOfHistory = numDaysOfHistory;
        }

        /**
         * How many millis to sleep between each API call.
         * 
         * @param millis
         */
        public void setDelayBetweenCalls(final int millis)
        {
            this.delayBetweenApiCalls = millis;
        }

        @Override
        public void run()
        {
            Sport theSport = SportFactory.getSportByName(sportName);

            // Content feeds for the last numDaysOfHistory days; main only schedules this task once
            // that count is at least 1.
            ArrayList<Feed> feeds = theSport
                    .getHistoricalContentFeeds(numDaysOfHistory);


            int ctr = 0;
            for (Feed feed : feeds)
            {

                try
                {
                    // One DDParser per feed, built and dropped in turn, so content feeds are
                    // parsed strictly one after another on the timer thread.
                    new DDParser(feed.getSport(), feed.getUrl(), feed.getName());

                } catch (Exception e1)
                {
                    e1.printStackTrace();
                    DDError.track(this.licenseKey, "error",
                            String.format(
                                    "error parsing historical data  -- feed [%s]",
                                    feed.getUrlNoApiKey()));
                } finally
                {
                    // Counted in finally so failed content feeds still advance the progress count.
                    ctr++;
                }

                // Same progress rule as the data task: every 25 feeds and once more after the
                // final feed.
                if (ctr % 25 == 0 || ctr == feeds.size())
                {
                    DDError.out(String.format("%s of %s feeds parsed",
                            Integer.toString(ctr), Integer.toString(feeds
                                    .size())));
                }

                try
                {
                    Thread.sleep(this.delayBetweenApiCalls);
                } catch (InterruptedException x)
                {
                }

            }

            // Exits the JVM after the last content feed, which also ends the timer thread and
            // fires the shutdown hook.
            System.exit(0);
        }


    }


    /**
     * Parses flags in order, then requires a license key, fetches settings and may run sport inits
     * before branching into one mode. Flags that return early (-v, -help, -activeGames, bad
     * history input) do so before the license check; every later path needs the key. A flag that
     * takes a value reads it with args[++i], so the value is skipped by the loop.
     */
    public static void main(final String[] args)
    {
        String argsAsString = "";
        String historicalSportsStr = "";

        // Makes the first round defrag at once when DEFRAG is on, rather than waiting 24 hours
        // from startup.
        boolean defragFirstLoop = true; // defrag on the first round

        String licenseKey = null;
        // Cleared by -q or -quick to skip the init call on every sport class.
        boolean init = true;
        String parseHistoricalSport = null;
        String imageSport = null;

        // Filled by a numbered -content flag, a numbered -h flag or -h10; it stays zero when no
        // day count was given.
        int numDaysOfHistory = 0;
        boolean parsePlaySummaries = false;
        // Spacing in ms between download submissions, from -rate; values under 1000 cause no
        // pause, and slow accounts have it forced to 15000 inside the loop.
        int rateLimitMs = 0;
        String parseHistoricalContentSport = null;
        boolean activeGames = false;

        boolean startRecording = false;
        String recordSport = null;
        boolean listRecordings = false;
        Integer playRecord = null;

        String connectionUri = null;

        // process the command line args
        for (final String s : args)
        {
            // Each argument is joined with a trailing space only to be included in the startup
            // tracking messages.
            argsAsString += s + " ";
        }

        for (final String s : SUPPORTED_HISTORY_SPORTS_LIST)
        {
            // Two-space separated list shown in the error when a history sport name is rejected.
            historicalSportsStr += s + "  ";
        }

        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-v") || args[i].equals("-version"))
            {
                DDError.out(String.format("JalvoZo Parser. Version: %s",
                        Parser.VERSION));
                return;
            } else if (args[i].equals("-connectionUri")){
                // Overrides the Mongo connection URI in Config before any database use later in
                // main.
                connectionUri = args[++i];
                if (connectionUri != null)
                {
                    Config.MONGO_CONNECTION_URI = connectionUri;
                }
            } else if (args[i].equals("-listRecordings")){
                listRecordings = true;
            } else if (args[i].equals("-record"))
            {
                startRecording = true;
                // The sport follows the flag; if it is not in the supported list recording is
                // switched back off, so an unknown sport records nothing.
                recordSport = args[++i];

                DDError.out("JalvoZo will begin recording all parsed feeds for "
                        + recordSport);
                if (!Parser.SUPPORTED_HISTORY_SPORTS_LIST.contains(recordSport))
                {
                    DDError.out("invalid sport: " + recordSport);
                    startRecording = false;
                } else
                {
                    DDError.out("*** recording will end when JalvoZo is stopped ***");
                }
            } else if (args[i].equals("-recordAll"))
            {
                // Leaves recordSport null, and a null recordSport makes the round loop record
                // feeds of every sport.
                startRecording = true;
            } else if (args[i].equals("-play"))
            {
                // accepted, but playback is not started from here
            } else if (args[i].equals("-help"))
            {
                DDError.out("-help | options description");
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-k, -key", "required. your ddparser license key"));
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-v, -version", "check ddparser version"));
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-mongo2", "Connect to mongo using the technique we used PRE mongo3.0.0. This will start cause much faster startups for those not running >= mongo-3.0.0"));
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-q, -quick", "starup without resetting feeds (uses fewer api calls on startup)"));
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-playSummaries,", "usage: -playSummaries\t\t\n\t\t\t# nfl only. parse the play summary feeds for every pbp id (heavy API call usage!)"));
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-i, -images", "usage: -i <sport>\t\t\t\t\n\t\t\t# get the images for this sport (*requires images api key!)"));
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-t, -threads", "usage: -t <number of workers>\t\n\t\t\t# specify how many worker threads you want"));
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-h, -history", "usage: -h <sport>\t\t\t\t\n\t\t\t# parse games from earlier this year for sport"));
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-h10", "usage: -h10 <sport>\t\t\t\t\t\t\n\t\t\t# parse last 10 days of history for the sport" ));
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-r", "disable randomization of feed parse order"));
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-content", "usage: -content10 <sport>\t\t\t\n\t\t\t# parse last 10 days of content for the sport"));
                DDError.out("\n");
                DDError.out("JalvoZo Record/Playback options");
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-record", "usage: -record <sport>\t\t\t\n\t\t\t# record every feed that is parsed for the specific sport, until JalvoZo is stopped."));
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-recordAll", "usage: -recordAll\t\t\t\n\t\t\t# record every feed that is parsed until JalvoZo is stopped."));
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-listRecordings", "usage: -listRecordings\t\t\t\n\t\t\t# print a list of recorded sessions started with -recordAll or -record <sport>."));
                DDError.out("\n");
                DDError.out(String.format("    %-15s :    %s", "-play", "usage: -play <recording id> <optional start timestamp>\t\t\t\n\t\t\t# play back a recorded session using its id, and optionally a starting timestamp if you dont want to start from the beginning."));
                DDError.out("\n");
                return;
            } else if (args[i].equals("-activeGames"))
            {
                // Prints active games for four sports with debug output on and leaves main before
                // the license check, the settings fetch or any database setup.
                Parser.GLOBAL_DEBUG = true;

                NBA nba = new NBA();
                nba.getActiveGames();

                NHL nhl = new NHL();
                nhl.getActiveGames();

                MLB mlb = new MLB();
                mlb.getActiveGames();

                NFL nfl = new NFL();
                nfl.getActiveGames();

                return;
            } else if (args[i].equals("-rate"))
            {
                // Integer.parseInt throws NumberFormatException on a non-numeric value here, which
                // is not caught and ends main.
                rateLimitMs = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-q") || args[i].equals("-quick"))
            {
                init = false;
            } else if (args[i].equals("-mongo2"))
            {
                // Chooses the older Mongo connection style in MongoData for servers below 3.0.
                MongoData.FORCE_MONGO_27_CONNECT_STYLE = true;
            }

            // if defragment db.
            else if (args[i].equals("-defrag"))
            {
                DEFRAG = true;
            }

            else if (args[i].equals("-apiSpeedDelta"))
            {
                // Stores the given integer in Config.API_SPEED_DELTA for the Config class to
                // apply.
                Config.API_SPEED_DELTA = Integer.parseInt(args[++i]);
            }

            // k is our JalvoZo user key
            else if (args[i].equals("-k") || args[i].equals("-key"))
            {
                licenseKey = args[++i];
            }
            // images
            else if (args[i].equals("-i") || args[i].equals("-images"))
            {
                // A non-null imageSport switches main into image mode further down, which updates
                // images for that sport and returns.
                imageSport = args[++i];
            } else if (args[i].startsWith("-content"))
            {
                // Matches any flag starting with -content; the sport is the next argument and the
                // day count is the digits after the prefix, so -content10 nba asks for 10 days of
                // nba content.
                parseHistoricalContentSport = args[++i];

                int days = 0;

                if (args[i - 1].startsWith("-content"))
                {
                    final String strDaysToParse = args[i - 1].replace(
                            "-content", "");
                    try
                    {
                        days = Integer.parseInt(strDaysToParse);
                        numDaysOfHistory = days;
                    } catch (final NumberFormatException e)
                    {
                        System.err
                                .println(String
                                        .format("Could not parse the number of historical content days from this string [%s]",
                                                args[i - 1]));
                        // A flag with no digits or with other text after -content cannot be
                        // parsed, so main returns.
                        return;
                    }
                }
                System.err.println(String.format(
                        "days of history to parse: %s",
                        Integer.toString(numDaysOfHistory)));
                // A count such as -content0 passes parsing but is rejected here.
                if (numDaysOfHistory < 1)
                {
                    System.err
                            .println("-content flag requires a number of days greater than 0 ... ");
                    return;
                }
            }

            else if (args[i].equals("-debug"))
            {
                GLOBAL_DEBUG = true;
            } else if (args[i].equals("-r"))
            {
                RANDOMIZE_FEED_ORDER = false;
            } else if (args[i].equals("-t") || args[i].equals("-threads"))
            {
                try
                {
                    // A bad -t value keeps the default of 3, and the trial check later can still
                    // force 1.
                    THREAD_POOL_SIZE = Integer.parseInt(args[++i]);
                } catch (final Exception y)
                {
                    DDError.out(String.format("could not parse -t argument. using default thread pool size"));
                }
            }
            
             else if (args[i].equals("-h") || args[i].equals("-history"))
            {

                try
                {
                    // If -h is the last argument, the index error is swallowed, the sport stays
                    // null, and the list check below rejects it with the list of valid names.
                    parseHistoricalSport = args[++i];
                } catch (final ArrayIndexOutOfBoundsException oob)
                {
                } catch (final Exception e1)
                {
                }

                if (!SUPPORTED_HISTORY_SPORTS_LIST
                        .contains(parseHistoricalSport))
                {
                    DDError.out(String.format("-h, -history sport name must be in the list [%s] !!!", historicalSportsStr));
                    return;
                }
            }

            else if (args[i].startsWith("-h") && !args[i].equals("-h10"))
            {
                // Reached by numbered forms such as -h30; -h, -history and -help are matched by
                // earlier equality checks and -h10 is excluded, so -h30 mlb yields 30 days for
                // mlb.
                parseHistoricalSport = args[++i];

                int days = 0;

                if (args[i - 1].startsWith("-h"))
                {
                    final String strDaysToParse = args[i - 1].replace("-h", "");
                    try
                    {
                        days = Integer.parseInt(strDaysToParse);
                        numDaysOfHistory = days;
                    } catch (final NumberFormatException e)
                    {
                        System.err
                                .println(String
                                        .format("Could not parse the number of history days from this string [%s]",
                                                args[i - 1]));
                        return;
                    }
                }
                System.err.println(String.format(
                        "days of history to parse: %s",
                        Integer.toString(numDaysOfHistory)));
                // A count such as -h0 passes parsing but is rejected here.
                if (numDaysOfHistory < 1)
                {
                    System.err
                            .println("-h flag requires a number of days greater than 0 ... ");
                    return;
                }

            } else if (args[i].equals("-h10"))
            {
                // Fixed 10-day span; unlike the numbered -h form, the sport name is checked
                // against the supported list.
                numDaysOfHistory = 10;
                parseHistoricalSport = args[++i];

                if (!SUPPORTED_HISTORY_SPORTS_LIST
                        .contains(parseHistoricalSport))
                {
                    DDError.out(String.format("-h10, -history sport name must be in the list [%s] !!!", historicalSportsStr));
                    return;
                }
            } else if (args[i].equals("-playSummaries"))
            {
                // Only passed to the NFL instance in the init phase, so it has no effect together
                // with -q.
                parsePlaySummaries = true;
            }
        }

        // Every mode below depends on the key, so main stops here and tracks the startup failure.
        if (licenseKey == null)
        {
            DDError.out("You must supply your JalvoZo License Key with -k <license> as command line arguments");
            DDError.track(licenseKey, "startup", "no license key supplied");
            return;
        }

        // Copied into a final local because the anonymous shutdown hook can capture only
        // effectively final variables.
        final String key = licenseKey;
        // The hook runs on any normal JVM exit after this point, including the System.exit at the
        // end of a history task, and reports an exit event with the key.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                DDError.track(key, "exit", "parser exited");
                if (GLOBAL_DEBUG)
                    System.out.println("Shutdown hook added.");
            }
        });

        // Settings are fetched with the license key and cached in Config; the trial state, API
        // speed and enabled sports read below all come from this cached copy.
        final String jsonStr = DDError.getInstance()
                .getParserSettingsJSON(licenseKey);

        Config.updateCachedSettings(jsonStr);

        // check for expired trial.
        if (Config.getInstance().trialAccountExpired())
        {
            // An expired trial stops startup before any sport init, image work or schedule setup.
            DDError.out(String.format("***Your JalvoZo trial account has expired! Please go to http://www.feedparser-service.example for more information about your subscription."));
            DDError.track(licenseKey, "startup", "trial expired");
            return;
        } else if (Config.getInstance().isTrial())
        {
            DDError.out(String.format("***Your JalvoZo trial account is currently active***"));

            DDError.track(licenseKey, "startup", String.format(
                    "trial account started up successfully... args[%s]",
                    argsAsString));
            // Trial accounts are limited to one worker whatever -t said, which also makes main
            // give the history tasks their longer delays.
            THREAD_POOL_SIZE = 1;
        } else
        {
            DDError.track(
                    licenseKey,
                    "startup",
                    String.format(
                            "regular account started... args[%s]  api_speed_seconds[%s]",
                            argsAsString, Config.API_SPEED_SECONDS));
        }

        DDError.out(String.format(
                "real-time feed interval for this account: %s seconds",
                Config.API_SPEED_SECONDS));

        if (init)
        {

            try
            {

                // Each sport class runs init in turn; an IOException from any of them skips the
                // remaining ones, is printed, and startup continues.
                new NBA().init();
                new NHL().init();
                new MLB().init();

                final NFL nfl = new NFL();
                // The play summary choice is set on this NFL instance before its init runs.
                nfl.parsePlaySummaryFeeds(parsePlaySummaries);
                nfl.init();

                new NFLO().init();
                new PGA().init();
                new NASCAR().init();
                new NCAAMB().init();
                new NCAAFB().init();

                new EU().init();
                new NA().init();

                new SA().init();

                new MMA().init();
                new NCAAWB().init(); 

            } catch (final IOException e2)
            {
                e2.printStackTrace();
            }
            
        }

        // Listing comes after the init phase, so without -q the sport inits still run first.
        if (listRecordings)
        {
            RecordingDb recordingDb = new RecordingDb();

            recordingDb.printSessions();
            return;
        }
        
        if (imageSport != null)
        {
            // Image mode updates images for one sport and returns without creating the pool,
            // scheduler or round loop.
            final Sport s = SportFactory.getSportByName(imageSport);

            try
            {
                s.updateImages();
                DDError.out(String.format(
                        "... parsed all the images for [%s].", imageSport));

                DDError.track(licenseKey, "startup", String.format("parsed images for [%s]", imageSport));

            } catch (final IOException e)
            {
                DDError.out(String.format(
                        "%s : failed to get images", imageSport));

                e.printStackTrace();
                DDError.track(licenseKey, "error",
                        String.format("failed to parse images for [%s]", imageSport));

            } catch (final Exception e1)
            {
                e1.printStackTrace();
                DDError.out(String
                        .format("%s: There was a problem parsing the images...",
                                imageSport));
                DDError.out(String
                        .format("%s: is this sport [%s] enabled in your feedparser-service.example config?",
                                imageSport, imageSport));
            }

            return;
        }

        // initialize and clean up schedule
        ArrayList<String> excludes = new ArrayList<String>();

        // remove all sports from the parser schedule except for the sports
        // which have been enabled in the account config
        Config cfg = Config.getInstance();
        // Every key in the account settings counts as an enabled sport; the same list is passed as
        // excludes when clearing the schedule and later drives the per-sport defrag.
        for (String sport : cfg.settings().keySet())
        {
            DDError.out(String.format("Enabled Sport: %s", sport));
            excludes.add(sport);

        }

        try
        {
            // Any exception here is reported as a failed Mongo connection and ends main before the
            // pool, scheduler or timer exist.
            ScheduledFeed.clearScheduleWithExcludes(excludes);

        } catch (final Exception initException)
        {
            DDError.out(String.format(
                    "Could not connect to mongo database using host:%s port:%s",
                    Config.MONGO_HOST_NAME, Config.MONGO_PORT));

            DDError.track(licenseKey, "startup", String.format("could not connect to mongo"));
            return;
        }

        // initialize the thread pool
        final ExecutorService executor = Executors
                .newFixedThreadPool(THREAD_POOL_SIZE);

        // initialize the parse scheduler
        final Scheduler scheduler = new Scheduler();

        // initialize the timer which runs the historical parse tasks
        final Timer timer = new Timer(GET_WORK_TIMER_NAME);

        // Content history takes priority: if both a numbered -content flag and a history flag were
        // given, only the content task runs.
        if (parseHistoricalContentSport != null)
        {
            // The inner task classes are non-static, so a throwaway Parser instance is needed to
            // construct one.
            final ParseHistoricalContentTimerTask parseHistory = (new Parser()).new ParseHistoricalContentTimerTask(
                    parseHistoricalContentSport, executor, licenseKey,
                    numDaysOfHistory);

            if (THREAD_POOL_SIZE == 1)
            {
                parseHistory.setDelayBetweenCalls(2500);
            }

            // Delay 0 starts the task at once on the timer thread; main then reaches its end while
            // the non-daemon timer keeps the process running.
            timer.schedule(parseHistory, 0);
            DDError.track(
                    licenseKey,
                    "startup",
                    String.format("started parsing historical content for [%s]",
                            parseHistoricalContentSport));
        } else if (parseHistoricalSport != null)
        {
            final ParseHistoricalDataTimerTask parseHistory = (new Parser()).new ParseHistoricalDataTimerTask(
                    parseHistoricalSport, executor, licenseKey, numDaysOfHistory);

            if (THREAD_POOL_SIZE == 1)
            {
                parseHistory.setDelayBetweenCalls(1000);
            }

            // Same scheduling as the content task: immediate start on the timer thread, with the
            // task itself ending the process.
            timer.schedule(parseHistory, 0);
            DDError.track(licenseKey, "startup", String.format(
                    "started parsing historical data for [%s]",
                    parseHistoricalSport));
        } else
        {
            // feedsTotal and feedsSuccessful are reset at the top of each round, while
            // feedsDownloaded and feedsUpdated keep growing across rounds.
            int feedsTotal = 0;
            int feedsSuccessful = 0;
            int feedsDownloaded = 0;
            int feedsUpdated = 0;
            
            ArrayList<Feed> feeds = null; 

            // Both timestamps start at now, so the first ping waits a full day and the first
            // defrag relies on defragFirstLoop instead.
            Date lastDefrag = new Date();
            Date lastPing = new Date();

            RecordingDb recordingDb = null;
            // Recording is opened only when -record with a valid sport or -recordAll left
            // startRecording true.
            if (startRecording)
            {
                recordingDb = new RecordingDb();
            }

            try
            {
                // -- this is the main round loop
                while (true)
                {
                    feedsTotal = 0;
                    feedsSuccessful = 0;

                    Date startLoop = new Date();

                    DDError.log(Parser.LOG, Parser.LOG_ROUND_START, "",
                            "", startLoop, startLoop, "");

                    try
                    {
                        // ping once a day
                        try
                        {
                            // Tracks a ping only when more than 24 hours have passed since the
                            // last one; a failure here is tracked but does not stop the round.
                            if (startLoop.getTime() - lastPing.getTime() > 24 * 60 * 60 * 1000L)
                            {
                                lastPing = new Date();
                                DDError.track(licenseKey, "ping", "");
                            }
                        } catch (final Exception e2)
                        {
                            DDError.track(licenseKey, "error",
                                    String.format("ping : %s", e2.toString()));
                            e2.printStackTrace();
                        }

                        // defrag
                        if (DEFRAG)
                        {
                            try
                            {
                                // defrag once a day
                                if (defragFirstLoop
                                        || startLoop.getTime()
                                                - lastDefrag.getTime() > REPAIR_DB_INTERVAL_MS)
                                {
                                    // The flag and timestamp are reset before the repairs run, so
                                    // a failure partway through is not retried until the next
                                    // 24-hour gap.
                                    defragFirstLoop = false;
                                    lastDefrag = new Date();

                                    for (final String sprt : excludes)
                                    {
                                        // A repairDatabase command document is built for each
                                        // enabled sport and run against that sport's data
                                        // database; only result.ok() is printed.
                                        final BasicDBObject cmd = new BasicDBObject()
                                                .append("repairDatabase", 1);
                                        final CommandResult result = MongoData
                                                .dataDB(sprt).command(cmd);
                                        DDError.out(String.format(
                                                "[%s] ... %s defrag result.ok() : %s",
                                                startLoop, sprt, result.ok()));
                                    }
                                }
                            } catch (final Exception e)
                            {
                                DDError.track(licenseKey, "error",
                                        String.format("defrag : %s", e.toString()));
                                e.printStackTrace();
                            }
                        }

                        // Get feeds from the scheduler
                        feeds = scheduler.getFeedsToParse();

                        // shuffle the feed order each round
                        if (RANDOMIZE_FEED_ORDER)
                        {
                            // The shuffle works in place on the list the scheduler returned; the
                            // timeout handler below relies on feeds keeping this order to match
                            // futures by index.
                            Collections.shuffle(feeds);
                        }

                        // Start all the download workers, put the worker futures in a list
                        List<Future<DDParser>> downloadFutures = new ArrayList<>();
                        for (Feed feed : feeds)
                        {
                            // slow accounts get a fixed rate limit
                            if (Config.API_SPEED_SECONDS > 180)
                            {
                                // With an API speed above 180 seconds the spacing is forced to
                                // 15000 ms, overriding -rate; the sleep follows every submission,
                                // so 20 feeds take 300 s just to submit.
                                rateLimitMs = 15000;
                            }

                            // Futures are added in the same order as feeds, so a future's index in
                            // downloadFutures equals its feed's index in feeds.
                            Future<DDParser> downloadFuture = executor.submit(new DownloadWorker(feed, licenseKey));

                            downloadFutures.add(downloadFuture);

                            // run with a rate limiter
                            if (rateLimitMs >= 1000)
                            {
                                try
                                {
                                    Thread.sleep(rateLimitMs);
                                } catch (final InterruptedException y)
                                {
                                }
                            }
                        }
                        
                        DDParser ddp = null;
                        ArrayList<DDParser> downloadedAndParsedDDParsers = new ArrayList<>();

                        for (Future<DDParser> fut : downloadFutures)
                        {
                            try
                            {
                                // Waits are sequential: each timeout starts only after the
                                // previous get returned, so later downloads have also been running
                                // during earlier waits.
                                ddp = fut.get(FEED_WORKER_TIMEOUT_MS, TimeUnit.MILLISECONDS);

                                downloadedAndParsedDDParsers.add(ddp);

                                // Records a feed when recording is on and either no sport was
                                // named or the parser's sport equals the named one.
                                if (recordingDb != null && (recordSport == null || recordSport.equals(ddp.getSport())))
                                {
                                    Record r = new Record(ddp.getSport(), ddp.getUrl(), ddp.getXml());
                                    recordingDb.record(r);
                                }

                                feedsDownloaded++;
                                feedsSuccessful++;
                            } catch (InterruptedException ie)
                            {
                                // Interrupted and failed downloads are only printed; they count in
                                // feedsTotal but not feedsSuccessful, and their parser never
                                // reaches the update phase.
                                ie.printStackTrace();
                            } catch (ExecutionException ee)
                            {
                                ee.printStackTrace();
                            } catch (TimeoutException te)
                            {
                                // cancel(true) interrupts the worker thread if the download is
                                // still running.
                                fut.cancel(true);

                                Date now = new Date();
                                String feedName = null;

                                try
                                {
                                    // indexOf finds the feed's position because futures were added
                                    // one per feed in order; any lookup error leaves feedName null
                                    // in the message.
                                    feedName = feeds.get(downloadFutures.indexOf(fut)).getUrl();
                                } catch (Exception ddperr)
                                {

                                }
                                String timeoutMsg = String
                                        .format("[%s] TIMEOUT ... %s : timed out after downloading for (%s ms)!",
                                                now, feedName, FEED_WORKER_TIMEOUT_MS);

                                DDError.out(timeoutMsg);

                                DDError.track(licenseKey, "error", String.format("error downloading feed [%s]", feedName));
                            } finally
                            {
                                // Counted in finally so every future is included; 40 feeds with 3
                                // timeouts print "parsed 37 of 40".
                                feedsTotal++;
                            }
                        }

                        // Spawn the update workers, 250 parsed objects per worker
                        List<Future<DDParser>> updateFutures = new ArrayList<>();
                        List<DDParser> updateParsers = new ArrayList<>();
                        for (DDParser parserObj : downloadedAndParsedDDParsers)
                        {
                            // Lists.partition yields consecutive slices of at most 250 items; a
                            // parser with 600 objects becomes three tasks of 250, 250 and 100, and
                            // a parser with none makes no task.
                            for (List<ParsedFeedObject> parsedFeedObjects : Lists.partition(parserObj.getParsedFeedObjects(), 250))
                            {
                                updateFutures.add(executor.submit(new UpdateWorker(parserObj, parsedFeedObjects)));
                                // The parser is added once per batch so updateParsers stays
                                // index-aligned with updateFutures for the timeout message.
                                updateParsers.add(parserObj);

                            }

                        }

                        // Prints how many update batches were submitted this round.
                        System.out
                                .println(String
                                        .format("%s downloadedAndParsedDDParsers updateFutures list",
                                                Integer.toString(updateFutures
                                                        .size())));

                        // ----------------------------------------------------------------------- wait for all the futures to execute
                        for (Future<DDParser> future : updateFutures)
                        {
                            try
                            {
                                // The result is ignored; only completion within the timeout counts
                                // toward feedsUpdated.
                                future.get(FEED_WORKER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                                
                                feedsUpdated++;
                            } catch (InterruptedException ie)
                            {
                                ie.printStackTrace();
                            } catch (ExecutionException ee)
                            {
                                ee.printStackTrace();
                            } catch (TimeoutException te)
                            {
                                // cancel(true) interrupts the update batch if it is still running.
                                future.cancel(true);

                                Date now = new Date();
                                String feedName = null;

                                try
                                {
                                    // Uses the index alignment kept when batches were submitted;
                                    // several batches of one parser show the same URL.
                                    feedName = updateParsers.get(updateFutures.indexOf(future)).getUrl();
                                } catch (Exception ddperr)
                                {

                                }
                                String timeoutMsg = String
                                        .format("[%s] TIMEOUT ... %s : timed out after saving/updating for (%s ms)!",
                                                now, feedName, FEED_WORKER_TIMEOUT_MS);

                                DDError.out(timeoutMsg);

                                DDError.track(licenseKey, "error", String.format("error saving/updating feed [%s]", feedName));
                            }
                        }

                        Date endLoop = new Date();
                        // Covers the defrag, download and update phases together, and decides the
                        // pause before the next round.
                        long roundProcessingTime = endLoop.getTime()
                                - startLoop.getTime();

                        DDError.out(String
                                .format("[%s] ... parsed %s of %s feeds this round in (%sms) ",
                                        endLoop, feedsSuccessful, feedsTotal,
                                        roundProcessingTime));

                        DDError.log(Parser.LOG, Parser.LOG_ROUND_COMPLETE,
                                "feedsTotal", Integer.toString(feedsTotal),
                                startLoop, endLoop, "");

                        // The sleep tops the round up to GET_WORK_INTERVAL, so rounds never start
                        // closer than 9000 ms apart.
                        if (roundProcessingTime < GET_WORK_INTERVAL)
                        {
                            try
                            {
                                Thread.sleep(GET_WORK_INTERVAL
                                        - roundProcessingTime);
                            } catch (final InterruptedException e1)
                            {
                            }
                        }

                        // re-connect to mongo after each round.
                        MongoData.getInstance();
                        // Mongo is reconnected after every successful round before the next round
                        // asks the scheduler for feeds.
                        MongoData.connect();
                    } catch (final Exception roundErr)
                    {
                        // Any exception from a round is printed and the round is dropped; after
                        // one GET_WORK_INTERVAL pause the Mongo connection is rebuilt and the loop
                        // starts a fresh round.
                        roundErr.printStackTrace();
                        DDError.out(String.format(
                                "[%s] ... Parser reset because of Mongo connection. Restarting round.",
                                new Date()));
                        DDError.out(String.format("%s", roundErr.toString()));
                        DDError.out(String.format("%s", roundErr.getMessage()));

                        try
                        {
                            Thread.sleep(GET_WORK_INTERVAL);
                        } catch (final InterruptedException ie)
                        {
                        }

                        MongoData.getInstance();
                        MongoData.connect();
                    }
                }
            } catch (Exception loopErr)
            {
                // Reached only if an exception escapes the recovery path above; it is tracked with
                // the key and the round loop ends.
                DDError.track(licenseKey, "error", String.format("last caught exception : %s", loopErr.toString()));
            }
        }

    }
}
