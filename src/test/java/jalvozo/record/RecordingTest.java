package jalvozo.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.gridfs.GridFS;

import jalvozo.StandIns;
import jalvozo.parsing.Config;
import jalvozo.parsing.DDParser;
import jalvozo.parsing.MongoData;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

public class RecordingTest {

    @Test
    public void feedsOfOneSportMakeOneSession() throws Exception {
        Config.updateCachedSettings(StandIns.settings());
        RecordingDb recordingDb = new RecordingDb();
        for (String path : new String[] {"mlb-t3/league/venues.xml", "mlb-t3/league/glossary.xml"}) {
            DDParser ddp = new DDParser("mlb", StandIns.serve(path, "<league id=\"mlb\"/>"), "venues", false);
            recordingDb.record(new Record(ddp.getSport(), ddp.getUrl(), ddp.getXml()));
        }

        ArrayList<RecordingSession> sessions = recordingDb.all();
        assertEquals(1, sessions.size());
        assertEquals(2, sessions.get(0).getDbo().get("feeds"));
        assertEquals(2, new GridFS(MongoData.dataDB(RecordingDb.RECORDING_DB), "mlb").getFileList().count());
        assertTrue(StandIns.printed(recordingDb::printSessions).contains("mlb"));
    }
}
