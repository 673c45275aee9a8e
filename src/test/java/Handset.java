import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Launcher;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JButton;
import javax.swing.JTextArea;

/**
 * Starts mp3b as the handset does, from the server stand-in on a free localhost port serving a new
 * folder, and works its panel as a user does. Answers arrive in two pieces, as over a network.
 */
final class Handset {
    static File folder;
    static String sourceUrl;

    static Mp3Panel start(String... files) throws Exception {
        serve(files);
        return restart();
    }

    /**
     * The files are copied from web/, or else from the test resources; the scratchpad is new.
     */
    static void serve(String... files) throws Exception {
        folder = Files.createTempDirectory("web").toFile();
        for (String name : files) {
            File source = new File("web", name).exists() ? new File("web", name) : new File("src/test/resources", name);
            Files.copy(source.toPath(), new File(folder, name).toPath());
        }
        System.setProperty("scratchpad", new File(folder, "scratchpad.sp").getPath());
        HttpServer server = WebServer.start(folder, 0);
        sourceUrl = "http://localhost:" + pace(server.getAddress().getPort()) + "/";
    }

    /**
     * Passes on the answers of the server on port, each body in two halves 20 ms apart, on a new
     * port that it returns.
     */
    private static int pace(final int port) throws IOException {
        HttpServer paced = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        paced.createContext("/", exchange -> {
            HttpURLConnection answer = (HttpURLConnection) new URL("http://localhost:" + port + exchange.getRequestURI()).openConnection();
            byte[] body = answer.getResponseCode() < 400 ? answer.getInputStream().readAllBytes() : new byte[0];
            exchange.sendResponseHeaders(answer.getResponseCode(), body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            LockSupport.parkNanos(20000000L);
            out.write(body, body.length / 2, body.length - body.length / 2);
            out.close();
        });
        paced.start();
        return paced.getAddress().getPort();
    }

    /**
     * Starts the app again on the same folder and scratchpad.
     */
    static Mp3Panel restart() throws Exception {
        Launcher.launch(sourceUrl + "mp3b.jam");
        return (Mp3Panel) Display.getCurrent();
    }

    /**
     * Types the track into the URL box and presses Load.
     */
    static void load(Mp3Panel panel, String track) {
        java.awt.Component[] parts = panel.view.getComponents();
        ((JTextArea) parts[1]).setText(track);
        ((JButton) parts[2]).doClick();
    }

    static void waitFor(Mp3Panel panel, String text) throws InterruptedException {
        for (int i = 0; i < 600 && !panel.outputBox.getText().contains(text); i++) {
            Thread.sleep(100);
        }
    }
}
