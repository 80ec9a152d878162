/*
 * Checks feed recording: feeds of one sport parsed in this process fall into one session, with
 * their files in a GridFS bucket named after the sport. A separate Parser process run with -record
 * nba still parses mlb feeds but records only nba.
 */
package jalvozo.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.gridfs.GridFS;

import jalvozo.StandIns;
import jalvozo.parsing.Config;
import jalvozo.parsing.DDParser;
import jalvozo.parsing.MongoData;

import java.io.File;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import stubs.MongoStandIn;

public class RecordingTest {

    @Test
    public void feedsOfOneSportMakeOneSession() throws Exception {
        Config.updateCachedSettings(StandIns.settings());
        RecordingDb recordingDb = new RecordingDb();
        for (String path : new String[] {"mlb-t3/league/venues.xml", "mlb-t3/league/glossary.xml"}) {
            // Both feeds are mlb, so recordingDb is expected to group them into one session.
            DDParser ddp = new DDParser("mlb", StandIns.serve(path, "<league id=\"mlb\"/>"), "venues", false);
            recordingDb.record(new Record(ddp.getSport(), ddp.getUrl(), ddp.getXml()));
        }

        ArrayList<RecordingSession> sessions = recordingDb.all();
        assertEquals(1, sessions.size());
        assertEquals(2, sessions.get(0).getDbo().get("feeds"));
        assertEquals(2, new GridFS(MongoData.dataDB(RecordingDb.RECORDING_DB), "mlb").getFileList().count());
        assertTrue(StandIns.printed(recordingDb::printSessions).contains("mlb"));
    }

    // the program itself, on a MongoDB stand-in of its own: -record nba records no other sport's feeds
    @Test
    public void recordingOneSportLeavesTheOthersOut() throws Exception {
        Config.updateCachedSettings(StandIns.settings());
        // Flushes the Config preferences node so the child process, given the same userRoot below,
        // can read what was set here.
        Preferences.userNodeForPackage(Config.class).flush();
        StandIns.serve("nba-t3/league/hierarchy.xml", "<league id=\"l1\"><team id=\"t1\"/></league>");
        StandIns.serve("mlb-t3/league/venues.xml", "<league id=\"mlb\"><venue id=\"v1\"/></league>");
        // The server binds a free port, and the one it got is handed to the child in
        // -connectionUri.
        int port = MongoStandIn.start(0).getPort();
        // The child runs jalvozo.Parser with this JVM's classpath and preference root, and sends
        // HTTP through the same local proxy port, so it fetches the feeds served above.
        Process parser = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + System.getProperty("http.proxyPort"),
                "jalvozo.Parser", "-k", "key", "-record", "nba", "-connectionUri", "mongodb://localhost:" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/record-run.log")).start();
        MongoClient client = new MongoClient("localhost", port);
        try {
            DB recording = client.getDB(RecordingDb.RECORDING_DB);
            DBCollection venues = client.getDB("mlb").getCollection("venue");
            // Polls every 100 ms for at most 600 rounds, about 60 seconds, stopping as soon as the
            // mlb venue appears.
            for (int i = 0; i < 600 && venues.count(new BasicDBObject("id", "v1")) == 0; i++) {
                Thread.sleep(100);
            }
            // The stored venue proves mlb feeds were parsed, so the empty mlb bucket below comes
            // from recording only nba, not from mlb never being fetched.
            assertEquals(1, venues.count(new BasicDBObject("id", "v1")));
            ArrayList<RecordingSession> sessions = new RecordingDb(recording).all();
            assertEquals(1, sessions.size());
            assertEquals("nba", sessions.get(0).getDbo().get("sport"));
            assertEquals(0, new GridFS(recording, "mlb").getFileList().count());
        } finally {
            // Stops the child process whether or not the assertions pass.
            parser.destroy();
            client.close();
        }
    }
}
