// Stand-in for a MongoDB server: mongo-java-server with its in-memory backend, on localhost.
// Nothing is kept when it stops.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

public class MongoStandIn {

    // port 0 takes a free port
    public static InetSocketAddress start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("localhost", port);
        return server.getLocalAddress();
    }

    public static void main(String[] args) {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 27017;
        System.out.println("MongoDB stand-in on " + start(port));
    }
}
