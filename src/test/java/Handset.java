import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Launcher;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JTextArea;

/**
 * Starts mp3b as the handset does, from the server stand-in on a free localhost port serving a new
 * folder, and works its panel as a user does.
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
        sourceUrl = "http://localhost:" + server.getAddress().getPort() + "/";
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
