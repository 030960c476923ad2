/*
 * Stand-in for the song server, which can't be had here: a small server on the JDK's own HTTP
 * server that answers GET /song/list.json?updatedSince=N with the songs of a JSON data file whose
 * "updated" is greater than N. The file is read at each request. Run it alone with
 * "java stubs/songserver/SongServer.java PORT FILE" (Jackson on the class path), or start it
 * in-process with SongServer.start.
 */
package songserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SongServer {
    private final HttpServer server;
    /** The updatedSince value of the latest request, -1 before the first one. */
    public volatile long lastUpdatedSince = -1;

    private SongServer(Path songs, int port) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/song/list.json", exchange -> {
            long since = 0;
            String query = exchange.getRequestURI().getQuery();
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("updatedSince=")) {
                    since = Long.parseLong(param.substring("updatedSince=".length()));
                }
            }
            lastUpdatedSince = since;
            ArrayNode answer = mapper.createArrayNode();
            for (JsonNode song : mapper.readTree(songs.toFile())) {
                if (song.path("updated").asLong() > since) {
                    answer.add(song);
                }
            }
            byte[] body = mapper.writeValueAsBytes(answer);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts serving the songs file on the loopback address; port 0 takes a free port. */
    public static SongServer start(Path songs, int port) throws IOException {
        return new SongServer(songs, port);
    }

    /** The address to give the app as its songlyrics.host setting. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SongServer server = start(Paths.get(args[1]), Integer.parseInt(args[0]));
        System.out.println("Serving " + args[1] + " at " + server.address());
    }
}
