package jalvozo;

import com.mongodb.MongoInterruptedException;

import jalvozo.error.DDError;
import jalvozo.parsing.DDParser;
import jalvozo.parsing.Feed;

import java.util.concurrent.Callable;

/**
 * Downloads and parses a feed
 * 
 */
public class DownloadWorker implements Callable<DDParser> {

	/** worker fields **/
	protected Feed feed = null;
	protected String licenseKey = null;
	protected DDParser ddp = null;
	
	
	public DownloadWorker(Feed feed, String licenseKey) {
		/** store constructor fields **/
		this.feed = feed;
		this.licenseKey = licenseKey;
	}
	
	
	/**
	 * Only a Mongo interruption is caught. Any other exception propagates out of call(), and the
	 * feed is then not marked parsed.
	 */
	@Override
	public DDParser call() throws Exception {
		try{
			
			/** Download and parse the web feed **/
			this.ddp = new DDParser(feed.getSport(), feed.getUrl(), feed.getName(), false);

		}
		catch (MongoInterruptedException e){
			DDError.out(String.format("Mongo operation was interrupted (Because of worker timeout) [%s]", feed.getUrlNoApiKey()));
			DDError.track(licenseKey, DDError.GA_CATEGORY_ERROR, String.format("timeout parsing feed [%s]", feed.getUrlNoApiKey()));
		}
		
		/** Mark the feed as parsed **/
		this.feed.parsed();

		// Null when the parse was interrupted before the parser was built.
		return this.ddp;
	}

	
}
