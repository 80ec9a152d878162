/*
 * Wraps one feed's download-and-parse as a Callable task. call builds a parser from the feed's
 * sport, URL and name, logs the elapsed milliseconds, marks the feed parsed and returns the
 * parser.
 */
package jalvozo;

import com.mongodb.MongoInterruptedException;

import jalvozo.error.DDError;
import jalvozo.parsing.DDParser;
import jalvozo.parsing.Feed;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Parses a feed and logs how long the parsing took
 *
 */
public class RecordableWorker implements Callable<DDParser> {

	/** worker fields **/
	protected Feed feed = null;

	protected String licenseKey = null;
	protected boolean record = false;
	protected String recordSport = null;
	protected DDParser ddp = null;
	
	
	public RecordableWorker(Feed feed, String licenseKey, boolean startRecording, String recordSport) {
		/** store constructor fields **/
		this.feed = feed;
		
		this.licenseKey = licenseKey;
		
		record = startRecording;
		this.recordSport = recordSport;
	}
	
	
	@Override
	public DDParser call() throws Exception {
		try{
			
			// Elapsed time is end minus start in epoch milliseconds; for example, a start of 1000
			// and an end of 1250 log 250 ms.
			Date start = new Date();
			{
				/** Download and parse the web feed **/
				this.ddp = new DDParser(feed.getSport(), feed.getUrl(), feed.getName());
			}
			Date end = new Date();
			
			DDError.out(String.format(
					"[%s] ... %s : done parsing in (%s ms)!", end, feed.getUrlNoApiKey(), (end.getTime() - start.getTime())
					));
		}
		catch (MongoInterruptedException e){
			// On interruption no timing line is logged, but the feed is still marked parsed and
			// call returns ddp, which is null if the constructor did not finish.
			DDError.out(String.format("Mongo operation was interrupted (Because of worker timeout) [%s]", feed.getUrlNoApiKey()));
			DDError.track(licenseKey, DDError.GA_CATEGORY_ERROR, String.format("timeout parsing feed [%s]", feed.getUrlNoApiKey()));
		}
		
		/** Mark the feed as parsed **/
		this.feed.parsed();

		return this.ddp;
	}

	
}
