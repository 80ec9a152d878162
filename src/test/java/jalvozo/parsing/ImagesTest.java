/*
 * Checks image updating from a headshot manifest: for each player only the link with the greatest
 * height is fetched and stored, and a headshot already in GridFS is kept.
 */
package jalvozo.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mongodb.BasicDBObject;
import com.mongodb.gridfs.GridFS;

import jalvozo.StandIns;
import jalvozo.image.Image;

import org.junit.jupiter.api.Test;

public class ImagesTest {

    @Test
    public void theLargestHeadshotOfEachPlayerIsStoredOnce() throws Exception {
        Config.updateCachedSettings(StandIns.settings());
        String headshots = "nba-images-t3/usat/headshot/";
        // Each file's body is its own name, so the bytes stored later show which link was fetched.
        for (String name : new String[] {"p1/48.jpg", "p1/195.jpg", "p1/120.jpg", "p2/195.jpg"}) {
            StandIns.serve(headshots + name, name);
        }
        NBA nba = new NBA();
        // Stores "pre" under p2's path before the update, so the checks below can tell whether it
        // was fetched again.
        new Image(nba.db(), StandIns.serve(headshots + "pre.jpg", "pre"), "/headshot/p2/195.jpg");

        // The 195 link sits between 48 and 120, so picking it shows the choice goes by height, not
        // by first or last place in the list.
        new DDParser("nba", StandIns.serve("nba-images-t3/usat/players/headshots/manifests/all_assets.xml",
                "<assetlist sport=\"nba\"><asset id=\"a1\" player_id=\"p1\"><title>One</title><links>"
                + "<link height=\"48\" href=\"/headshot/p1/48.jpg\"/><link height=\"195\" href=\"/headshot/p1/195.jpg\"/>"
                + "<link height=\"120\" href=\"/headshot/p1/120.jpg\"/></links></asset>"
                + "<asset id=\"a2\" player_id=\"p2\"><links><link height=\"195\" href=\"/headshot/p2/195.jpg\"/></links></asset></assetlist>"),
                "images");
        nba.updateImages();

        assertEquals("p1/195.jpg", new String(new Image(nba.db(), "/headshot/p1/195.jpg").bytes()));
        assertFalse(new Image(nba.db(), "/headshot/p1/48.jpg").exists());
        assertFalse(new Image(nba.db(), "/headshot/p1/120.jpg").exists());
        assertEquals("pre", new String(new Image(nba.db(), "/headshot/p2/195.jpg").bytes()));
        // A single file with that name shows the update added no second copy beside the existing
        // one.
        assertEquals(1, new GridFS(nba.db()).getFileList(new BasicDBObject("filename", "/headshot/p2/195.jpg")).count());
    }
}
