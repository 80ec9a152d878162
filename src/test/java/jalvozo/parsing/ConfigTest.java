/*
 * Checks what Config derives from the cached account json, that only a successful json replaces
 * the stored copy, and how trial expiry is judged.
 */
package jalvozo.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvozo.StandIns;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ConfigTest {
    private static String json;

    @BeforeAll
    public static void cacheSettings() throws Exception {
        json = StandIns.settings();
        Config.updateCachedSettings(json);
    }

    @Test
    public void cachedSettingsGiveTheEnabledSportsMongoAndApiSpeed() {
        Config.getInstance();
        // Level t and version 3 join as t3; na's key comes from the soccer-us entry, and disabled
        // nascar has no entry at all.
        assertEquals("t3", Config.settings().get("nba").get("access_level_and_api_version"));
        assertEquals("soccer-uskey", Config.settings().get("na").get("api_key"));
        assertNull(Config.settings().get("nascar"));
        assertEquals("localhost", Config.MONGO_HOST_NAME);
        assertTrue(Config.MONGO_PORT > 0);
        assertEquals(60, Config.API_SPEED_SECONDS);
    }

    @Test
    public void onlyASuccessfulPullIsCached() {
        Config.updateCachedSettings(json.replace("\"success\"", "\"fail\"").replace("nbakey", "other"));
        Config.updateCachedSettings(json.replace("\"success\"", "\"pending\"").replace("nbakey", "other"));
        Config.updateCachedSettings(null);
        // The stored copy is base64 in the user preferences under settings; after failed, pending
        // and null updates it still equals the first json.
        String cached = Config.base64decode(Preferences.userNodeForPackage(Config.class).get("settings", ""));
        assertEquals(json, cached);
    }

    @Test
    public void trialAccounts() {
        Config cfg = Config.getInstance();
        assertTrue(cfg.isTrial());
        assertFalse(cfg.trialAccountExpired());
        String expired = StandIns.settings("trial", System.currentTimeMillis() / 1000 - 60, 1);
        // A trial account whose expiry is 60 seconds past counts as expired, while an empty
        // account name with the same expiry does not.
        assertTrue(cfg.new Settings(expired).trialAccountExpired());
        String regular = StandIns.settings("", System.currentTimeMillis() / 1000 - 60, 1);
        assertFalse(cfg.new Settings(regular).trialAccountExpired());
    }
}
