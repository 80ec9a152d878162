/*
 * Checks two debug printers by capturing their console output: the schema generator over a pga
 * feed parsed and stored by DDParser, and NodeParser walking an in-memory document.
 */
package jalvozo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvozo.parsing.Config;
import jalvozo.parsing.DBSchemaGenerator;
import jalvozo.parsing.DDParser;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

public class DebugToolsTest {

    @Test
    public void schemaGeneratorPrintsAnExampleAndAQueryPerCollection() throws Exception {
        Config.updateCachedSettings(StandIns.settings());
        new DDParser("pga", StandIns.serve("golf-t3/test/players.xml", "<tour id=\"pga\"><player id=\"pl1\" first_name=\"Tiger\"/></tour>"), "profiles");
        String printed = StandIns.printed(() -> new DBSchemaGenerator("pga"));
        assertTrue(printed.contains("\"example\"") && printed.contains("Tiger"), printed);
        // The query lists the feed name, then the enclosing tour's id, then the object's own id,
        // in the order DDParser adds those keys.
        assertTrue(printed.contains("db.player.find({'parent_api__id':'profiles' ,'tour__id':'pga' ,'id':'pl1'});"), printed);
    }

    @Test
    public void nodeParserPrintsAttributesByDepth() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<league id=\"l1\"><team name=\"Celtics\"/></league>".getBytes()));
        String printed = StandIns.printed(() -> new JalvoZoMain().new NodeParser(doc.getChildNodes()));
        // Each depth level adds four spaces: league's id is one level deep and the child team's
        // name two levels deep.
        assertTrue(printed.contains("    id = l1\n        name = Celtics\n"), printed);
    }
}
