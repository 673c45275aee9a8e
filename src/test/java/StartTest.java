/*
 * Launches the app from a folder holding only mp3b.jam. It checks that the app takes that served
 * folder as its base URL and starts with easy1.mp3 in the URL box, which is component 1, as in
 * Handset.load.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void launcherStartsTheAppFromItsFolder() throws Exception {
        Mp3Panel panel = Handset.start("mp3b.jam");
        assertEquals(Handset.sourceUrl, Mp3Panel.baseUrl);
        assertEquals("easy1.mp3", ((javax.swing.JTextArea) panel.view.getComponent(1)).getText());
    }
}
