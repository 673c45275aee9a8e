/*
 * Stand-in for the app's web server and its test.cgi: a small HTTP server on localhost.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Serves the files of one folder, and answers test.cgi?<track>&<n> with bytes n * 102,400 up to
 * (n + 1) * 102,400 of file <track> in that folder: shorter at the end, empty past it, 404 where
 * there is no such file.
 */
public final class WebServer {
    private static final int PART_SIZE = 102400;

    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(1);
                String query = exchange.getRequestURI().getRawQuery();
                String[] part = name.equals("test.cgi") && query != null ? query.split("&") : null;
                File file = new File(folder, part != null ? part[0] : name);
                byte[] body = new byte[0];
                int status = 404;
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                    if (part != null) {
                        int from = (int) Math.min((long) Integer.parseInt(part[1]) * PART_SIZE, body.length);
                        body = Arrays.copyOfRange(body, from, Math.min(from + PART_SIZE, body.length));
                    }
                    status = 200;
                }
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * Arguments: the port, then the folder.
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[1]), Integer.parseInt(args[0]));
        System.out.println("Serving " + args[1] + " on http://localhost:" + server.getAddress().getPort() + "/");
    }
}
