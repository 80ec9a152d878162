/*
 * Wraps writing an already parsed feed's objects to the database as a Callable. call passes the
 * list to the parser's updateParsedFeedObjects, prints the returned count and returns the same
 * parser.
 */
package jalvozo;

import com.mongodb.MongoInterruptedException;

import jalvozo.error.DDError;
import jalvozo.parsing.DDParser;
import jalvozo.parsing.ParsedFeedObject;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Handles updating database objects
 *  
 *
 */
public class UpdateWorker implements Callable<DDParser> {
	
	/**
	 * logging labels
	 */
	public static String LOG = "Worker";
	public static String CATEGORY = "Update";
	public static String OBJECTS = "Objects";

	protected DDParser ddp = null;
	protected List<ParsedFeedObject> parsedFeedObjects;
	
	/**
	 * Holds the count returned by updateParsedFeedObjects and stays 0 if that call is interrupted.
	 */
	protected Integer updatedObjects = 0;
	protected Long updateTimeMs = 0L;
	
	
	public UpdateWorker(DDParser downloadedDDParser, List<ParsedFeedObject> parsedFeedObjects) {
		this.ddp = downloadedDDParser;
		this.parsedFeedObjects = parsedFeedObjects;
	}


	@Override
	public DDParser call() throws Exception {
		try{

			Date start = new Date();
			
			
			/** Copy parsed feed objects to db **/
			this.updatedObjects = this.ddp.updateParsedFeedObjects(this.parsedFeedObjects);
			System.err.println(String.format("%s updatedObjects", this.updatedObjects));

		}
		catch (MongoInterruptedException e){
			
			// On interruption the same parser is still returned; any other exception propagates to
			// whoever runs the task.
			DDError.out(String.format("Mongo operation was interrupted (Because of UpdateWorker timeout) [%s]", ddp.getRootUrl()));
		}
		
		/** No retrying for updating DB objects **/
		
		return this.ddp;
	}
}
