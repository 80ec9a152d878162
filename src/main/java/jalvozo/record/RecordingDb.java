/*
 * Records XML feeds into MongoDB. Each record call first updates the per-sport session through the
 * session table, then stores the XML in a GridFS bucket named after the sport, linked to that
 * session's id. Sessions can be read back from the session collection and printed as a table. The
 * constructor picks the database and builds the session table that every other method uses.
 */
package jalvozo.record;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;

import jalvozo.parsing.MongoData;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecordingDb {
	
	public final static String RECORDING_DB = "recording";
	protected SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
	
	protected String LOCAL_HOST = "localhost";
	protected int LOCAL_PORT = 27017;
	protected String LOCAL_USER = "";
	protected String LOCAL_PASS = "";
	protected DB db = null;

	
	protected RecordingSessionCollectionTable recordingSessionCollectionTable = null;

	public RecordingDb() {
		this(null);
	}
	
	/**
	 * A null db falls back to MongoData.dataDB for the "recording" database; any other value is
	 * used as given.
	 */
	public RecordingDb(DB db) {

		if (db == null) {
			this.db = MongoData.dataDB (RECORDING_DB);
		} else {
			this.db = db;
		}
		
		recordingSessionCollectionTable = new RecordingSessionCollectionTable(this.db);
	}


	private String getTimestamp() {
		return format.format(new Date());
	}
	
	
	/**
	 * The session update runs before the save, so the feed count and end time are written even
	 * when the XML is null and nothing is stored.
	 */
	public void record(Record r) {

		RecordingSession rs = recordingSessionCollectionTable.update(r.getSport());
		save(r, rs);
	    
	}


	public void save(Record r, RecordingSession rs) {
		
    	if (r.getXml() != null) {
    		r.save(recordingSessionCollectionTable.getGridFS(r.getSport()), rs.oid());
    	}
	}

	public ArrayList<RecordingSession> all() {
		ArrayList<RecordingSession> list = new ArrayList<RecordingSession>();
    	DBCollection c = recordingSessionCollectionTable.getCollection();
    	// find with no filter returns every session document, across all sports.
    	DBCursor cursor = c.find();
    	while (cursor.hasNext()) {
    		list.add(new RecordingSession(cursor.next()));
    	}
    	
    	return list;
	}
	
	public void printSessions() {
    	ArrayList<RecordingSession> sessions = all();
    	
    	if (sessions.size() > 0) System.out.println("\n--------------recordings--------------------");
    	if (sessions.size() > 0) System.out.println(String.format("%-8s %-12s %-8s %-8s", "sport", "start",  "feeds", "duration(sec)"));
    	for (RecordingSession rs : sessions) {
    		System.out.println(rs.toString());
    	}
    	System.out.println(Integer.toString(sessions.size()) + " recorded sessions");
    }
	
	public static void main( String[] args ) throws UnknownHostException {
    	   	
    	MongoClient mongoClient = new MongoClient("localhost", 27017);
    	DB db = mongoClient.getDB(RECORDING_DB);
    	RecordingDb rdb =  new RecordingDb(db);
    	rdb.printSessions();
	}
}
