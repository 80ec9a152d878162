package jalvozo.record;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.gridfs.GridFS;

import java.util.HashMap;

public class RecordingSessionCollectionTable {
	
	public final static String RECORDING_SESSION_COLLECTION = "recordingsessions";
	
	protected DB db = null;
	/**
	 * Holds one session per sport for the life of this object, so a new instance starts fresh
	 * sessions.
	 */
	protected HashMap<String,  RecordingSession> map = null;
	
	public RecordingSessionCollectionTable(DB db) {
		this.db = db;
		this.map = new HashMap<String ,  RecordingSession>();
	}
	
	private BasicDBObject createRecordingSession() {
		return new BasicDBObject();
	}
	
	public GridFS getGridFS(String sport) {		
		return new GridFS(db, sport);
	}
	
	public DBCollection getCollection () {
		return db.getCollection(RECORDING_SESSION_COLLECTION);
	}
	

	/**
	 * The first call for a sport inserts a session. Every call, the first included, then adds one
	 * feed and rewrites the whole document, so a new session reads 1 feed.
	 */
	public RecordingSession update(String sport) {
		
		// look in the local cache - if we don't have one, we need to add one		
		RecordingSession rs = null;
		if (!map.containsKey(sport)) {
	    	RecordingSession newSession = new RecordingSession(sport);
			getCollection().insert(newSession.getDbo());
			map.put(sport,  newSession);
 		} 
		
		// we have created a new recording session or have one in the past, either way, time to write it out
		rs = map.get(sport);
		rs.updateEnd();
		getCollection().update(rs.target(), rs.getDbo());
		return rs;
		
	}
}
