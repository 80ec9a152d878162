/*
 * Wraps a MongoDB document for one match, reading its "id" and "status" fields. The status checks
 * compare that field against fixed status strings.
 */
package jalvozo.parsing;

import com.mongodb.DBObject;

public class Game extends ObjectWithID {    
	public static final String STATUS = "status";
	public static final String STATUS_SCHEDULED = "scheduled";
	public static final String STATUS_ACTIVE = "inprogress";
	public static final String STATUS_CLOSED = "closed";
	public static final String SCHEDULED = "scheduled";
	public Game(DBObject dbo) {
		super(dbo);
	}
	@Override public String id() { return (String) dbo.get("id"); }

	public String status() { return (String)dbo.get(STATUS); }
	@Override public String toString() {
		return dbo.toString();
	}
	
	/**
	 * Each status check needs a status field: if it is missing, status() returns null and
	 * compareTo throws NullPointerException.
	 */
	public boolean isPregame() {
		return status().compareTo(STATUS_SCHEDULED) == 0;
	}
	
	public boolean isActive() {
		return status().compareTo(STATUS_ACTIVE) == 0;
	}
	
	public boolean isClosed() {
		return status().compareTo(STATUS_CLOSED) == 0;
	}    
}
