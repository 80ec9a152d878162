/*
 * Holds one XML payload with its sport and name, and writes it into a GridFS bucket as a file
 * tagged with the owning session's id. A static helper opens a stream on a URL.
 */
package jalvozo.record;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Record {
	
	private static final int BUFFER_SIZE = 1024;
	private String sport = null;
	private String name = null;
	private String xml = null;
	
	/**
	 * Metadata key under which save stores the session id on each GridFS file.
	 */
	protected String RECORDING_SESSION_OID = "recordingsession_id";
	protected BasicDBObject dboRecordingSessionOid = null;
		
	public Record (String sport, String name, String xml) {
		
		this.sport = sport;
		this.name = name;
		this.xml = xml;
	}
	
	public String getSport() {
		return sport;
	}
	
	public String getName() {
		return name;
	}
	
	public String getXml() {
		return xml;
	}
	
	public void save(GridFS bucket, DBObject oidRecordingSession) {
		
			// getBytes uses the JVM's default charset, so the stored bytes follow that encoding.
			InputStream inputStream = new ByteArrayInputStream(xml.getBytes());
			GridFSInputFile gridFsFile = bucket.createFile(inputStream, name);
			// Only the "_id" value is copied from the passed object, so it must already carry one,
			// as RecordingSession.oid() does.
			gridFsFile.put(RECORDING_SESSION_OID, oidRecordingSession.get("_id"));
			gridFsFile.save();	
			
	}

	public static InputStream getFile(String urlStr) throws IOException {
		URL url = new URL(urlStr); 
		return  url.openStream();
	}
	public String toString() {
		return "jalvozo.record.Record.toString() should be overidden in subclasses";
	}
}
