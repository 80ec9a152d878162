/*
 * Runs the command line entry with version, help and empty arguments and checks the printed text
 * of each; with no arguments the licence key message must appear.
 */
package jalvozo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ParserTest {

    @Test
    public void versionHelpAndTheLicenceKeyMessage() throws Exception {
        assertTrue(StandIns.printed(() -> Parser.main(new String[] {"-v"})).contains("JalvoZo Parser. Version: 1.521"));

        String help = StandIns.printed(() -> Parser.main(new String[] {"-help"}));
        assertTrue(help.contains("-k, -key") && help.contains("-recordAll"), help);

        String noKey = StandIns.printed(() -> Parser.main(new String[0]));
        assertTrue(noKey.contains("You must supply your JalvoZo License Key with -k <license>"), noKey);
    }
}
