// Stand-in for a MongoDB server: mongo-java-server on localhost. main(port, file) keeps the data in
// that H2 file between starts; start(port) and main without a file keep nothing when it stops.
package stubs;

import de.bwaldvogel.mongo.MongoBackend;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.h2.H2Backend;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

public class MongoStandIn {

    // port 0 takes a free port
    public static InetSocketAddress start(int port) {
        return start(new MemoryBackend(), port);
    }

    static InetSocketAddress start(MongoBackend backend, int port) {
        MongoServer server = new MongoServer(backend);
        server.bind("localhost", port);
        return server.getLocalAddress();
    }

    public static void main(String[] args) {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 27017;
        MongoBackend backend = (args.length > 1) ? new H2Backend(args[1]) : new MemoryBackend();
        System.out.println("MongoDB stand-in on " + start(backend, port));
    }
}
