/*
 * Shared test setup: the first settings() call starts a MongoDB server and an HTTP server on free
 * ports, points the JVM's HTTP proxy at that server so the feed urls opened through java.net reach
 * it, and builds the account json from those ports. serve writes a feed file under target/feeds
 * for the server to return, and printed captures an action's console output.
 */
package jalvozo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.MongoStandIn;
import stubs.SportsDataStandIn;

/**
 * Starts the stand-ins once for all tests: MongoDB on a free port, and the sports data API serving
 * the feed files the tests write. settings() is the account json the tests cache.
 */
public final class StandIns {
    public static final String API = "http://api.sportsdatallc.org/";

    private static Path feeds = null;
    private static String settings = null;

    /**
     * The null check under the class lock makes the servers start once, even when several test
     * classes call this.
     */
    public static synchronized String settings() throws IOException {
        if (settings == null) {
            // Port 0 asks for a free port, and the one actually bound is read back for the
            // settings.
            int mongoPort = MongoStandIn.start(0).getPort();
            feeds = Files.createDirectories(Paths.get("target", "feeds")).toAbsolutePath();
            HttpServer api = SportsDataStandIn.start(0, feeds);
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", Integer.toString(api.getAddress().getPort()));
            // Expiry is in epoch seconds, one day (86400 seconds) after now.
            settings = settings("trial", System.currentTimeMillis() / 1000 + 86400, mongoPort);
        }
        return settings;
    }

    public static String settings(String account, long expires, int mongoPort) {
        String sports = "";
        for (String title : new String[] {"nba", "nfl", "mlb", "pga", "nhl", "soccer-us", "ncaamb", "ncaawb", "mma", "nascar", "nfl-o"}) {
            // Each sport's key is its title plus key, so nba gets nbakey; nascar alone is
            // disabled, and a comma precedes every entry except the first.
            sports += String.format("%s{\"title\":\"%s\",\"enabled\":\"%s\",\"api_key\":\"%skey\",\"api_level\":\"t\",\"api_version\":\"3\","
                    + "\"image_key\":\"ik\",\"image_level\":\"t\",\"image_version\":\"3\",\"content_key\":\"ck\",\"content_level\":\"t\",\"content_version\":\"3\"}",
                    sports.isEmpty() ? "" : ",", title, title.equals("nascar") ? "0" : "1", title);
        }
        return String.format("{\"status\":\"success\",\"account\":\"%s\",\"expires\":%s,\"extra_settings\":{\"url\":\"\",\"mongo_host\":\"localhost\","
                + "\"mongo_port\":%s,\"mongo_username\":\"\",\"mongo_password\":\"\",\"api_speed_seconds\":60},\"data_den_settings\":[%s]}",
                account, expires, mongoPort, sports);
    }

    // serves content at API + path; returns the url the program asks for
    public static String serve(String path, String content) throws IOException {
        // settings() must have run first, since it sets feeds; before that feeds is null.
        Path file = feeds.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        // The url adds a fixed api_key=k query, so serve("x/a.xml", ...) returns API +
        // "x/a.xml?api_key=k".
        return API + path + "?api_key=k";
    }

    public interface Action {
        void run() throws Exception;
    }

    // what the action prints to System.out and System.err
    public static String printed(Action action) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush with UTF-8 means every print lands in the buffer and decodes the same way at
        // the end.
        PrintStream capture = new PrintStream(bytes, true, "UTF-8");
        System.setOut(capture);
        System.setErr(capture);
        try {
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString("UTF-8");
    }
}
