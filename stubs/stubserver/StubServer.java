// Stand-in for the traffic-distribution server and the add-on file server, which can't be had here.
// /tds answers with a redirect to the Google domain of the country the server was started with;
// /files/<name> serves the placeholder add-on files of stubs/files.
// Run: java stubs/stubserver/StubServer.java <country> (from the project's root; port 18089).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class StubServer {
    public static final int PORT = 18089;

    public static HttpServer start(String country) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/tds", exchange -> {
            exchange.getResponseHeaders().add("Location", "https://www.google." + country + "/");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
            exchange.close();
        });
        server.createContext("/files/", StubServer::serveFile);
        server.start();
        return server;
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        Path file = Paths.get("stubs", "files").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(file)) {
            byte[] bytes = Files.readAllBytes(file);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
            exchange.getResponseBody().write(bytes);
        } else {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(args[0]);
        System.out.println("Stub server for country " + args[0] + " on http://localhost:" + PORT + "/");
    }
}
