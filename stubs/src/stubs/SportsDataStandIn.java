// Stand-in for the sports data API (http://api.sportsdatallc.org): answers each GET with the bytes of
// the file at the same path under a folder (the query string is ignored), 404 when there is none.
// The program reaches it through the JVM settings -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SportsDataStandIn {

    // port 0 takes a free port
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]).toAbsolutePath();
        start(port, folder);
        System.out.println(String.format("sports data stand-in on localhost:%s serving %s", port, folder));
    }
}
