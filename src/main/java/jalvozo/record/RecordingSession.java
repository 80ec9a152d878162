/*
 * Wraps one session document holding a sport, start and end times in Unix seconds, and a feed
 * count. updateEnd adds to the count and moves the end time to now. The caller then writes the
 * document back using the filter from target.
 */
package jalvozo.record;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.net.UnknownHostException;
import java.util.Date;

public class RecordingSession {
	
	protected final static String OID = "_id";
	protected final static String SPORT = "sport";
	protected final static String START = "start";
	protected final static String END = "end";
	protected final static String FEEDS = "feeds";
	
	
	protected DBObject dbo = null;
	
	public RecordingSession(DBObject dbo) {
		this.dbo = dbo;
	}
	
	public RecordingSession(String sport) {
		
		long unixTimestamp = now();
		this.dbo = new BasicDBObject()
		.append(SPORT, sport)
		.append(START,  unixTimestamp)
		.append(END, unixTimestamp)
		.append(FEEDS, 0);
	}
	
	public DBObject target() {
		return oid();
	}
	
	public DBObject oid() {
		// The filter holds only the document's "_id", which is present only after the document has
		// been inserted or loaded.
		return new BasicDBObject(OID, dbo.get("_id"));
	}
	
	public DBObject getDbo() {
		return dbo;
	}
	
	public void updateEnd(int feedsParsed) {
		// The cast expects FEEDS to hold an Integer, as the constructor sets it; for example, a
		// count of 3 plus updateEnd() gives 4.
		int feeds = (Integer)dbo.get(FEEDS);
		dbo.put(FEEDS, feeds + feedsParsed);
		dbo.put(END, now());
	}
	
	public void updateEnd() {
		updateEnd(1);
	}

	protected long now() {
		return new Date().getTime() / 1000L ;
	}
	
	public String toString() {
		// Start and end are read as Long; for example, a start of 100 and an end of 102 give a
		// duration of 2 seconds.
		Long start = (Long)dbo.get(START);
		Long end = (Long)dbo.get(END);
		Long durationSeconds = end - start;
		
		return String.format("%-8s %-12d %-8d %-8d", dbo.get(SPORT), start, dbo.get(FEEDS), durationSeconds);
	}
	
	public static void  main(String[] args) throws UnknownHostException, InterruptedException  {
		
	   	MongoClient mongoClient = new MongoClient("localhost", 27017);
    	DB db = mongoClient.getDB("datadentest");
    	DBCollection c = db.getCollection("recordingsessions");
		
		RecordingSession rs = new RecordingSession("testsport");
		System.out.println(rs.getDbo().toString());
		c.insert(rs.getDbo());
		Thread.sleep(2000);
		rs.updateEnd();
		c.update(rs.target(), rs.getDbo());
		System.out.println(rs.getDbo().toString());
		
		
	}
}
