/*
 * Checks Load for tracks that are never decoded, with the tables that the app keeps in its
 * scratchpad. Each test starts the app through Handset, presses Load and waits until the status
 * ends with MUST_BE, then compares the whole status text. These expected texts show a "+" only on
 * starts that fetch test0.bin from the server, and no "+" where the tables come back from the
 * scratchpad.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Load where nothing plays: the tables, and tracks that are not decoded.
 */
public class LoadTest {
    /**
     * The line that closes the status of a track that is not played; load waits for it for up to
     * 60 s, and a status still without it fails the following assertEquals.
     */
    private static final String MUST_BE = "\nMustBe'MPEG2 Layer3 CBR 16kHz'\n";

    private static String load(Mp3Panel panel, String track) throws InterruptedException {
        Handset.load(panel, track);
        Handset.waitFor(panel, MUST_BE);
        return panel.outputBox.getText();
    }

    @Test
    public void firstLoadKeepsTheTablesInTheScratchpad() throws Exception {
        Mp3Panel panel = Handset.start("mp3b.jam", "test0.bin");
        assertEquals("Now Loading... +-:." + MUST_BE, load(panel, "none.mp3"));

        byte[] tables = Files.readAllBytes(new File("web/test0.bin").toPath());
        byte[] scratch = Files.readAllBytes(new File(Handset.folder, "scratchpad.sp").toPath());
        // The file keeps the size the launcher gave it from the ADF, with a first byte of 100 and
        // the tables copied from offset 1.
        assertEquals(80000, scratch.length);
        assertEquals(100, scratch[0]);
        assertArrayEquals(tables, Arrays.copyOfRange(scratch, 1, 1 + tables.length));
    }

    @Test
    public void laterStartReadsTheTablesFromTheScratchpad() throws Exception {
        load(Handset.start("mp3b.jam", "test0.bin"), "none.mp3");
        // the server no longer has the tables
        new File(Handset.folder, "test0.bin").delete();
        // The launcher only creates a scratchpad that does not exist yet, so the restart keeps the
        // one written by the first start.
        Mp3Panel later = Handset.restart();
        assertEquals("Now Loading... -:." + MUST_BE, load(later, "none.mp3"));

        DataInputStream tables = new DataInputStream(new FileInputStream("web/test0.bin"));
        // The window table begins 256 bytes into the tables (94 + 48 + 114). It is read as 512
        // big-endian floats, and a delta of 0 demands exact equality.
        tables.skipBytes(94 + 48 + 114);
        for (int i = 0; i < 512; i++) {
            assertEquals(tables.readFloat(), later.windowTable[i], 0);
        }
    }

    @Test
    public void tablesThatDidNotArriveAreFetchedOnTheNextStart() throws Exception {
        // With no test0.bin served, this first start has no tables to store, so the restart below
        // must fetch them.
        load(Handset.start("mp3b.jam"), "none.mp3");
        Files.copy(new File("web/test0.bin").toPath(), new File(Handset.folder, "test0.bin").toPath());
        assertEquals("Now Loading... +-:." + MUST_BE, load(Handset.restart(), "none.mp3"));
    }

    @Test
    public void otherFormatsAndMissingTracksAreNotDecoded() throws Exception {
        Mp3Panel panel = Handset.start("mp3b.jam", "test0.bin", "stereo44.mp3");
        assertEquals("Now Loading... +-:." + MUST_BE, load(panel, "stereo44.mp3"));
        // stereo44.mp3 is downloaded, but no frame comes out of it.
        assertEquals(0, Mp3Panel.frameCount);

        // An empty track name after a restart: no "+", since the first start already stored the
        // tables.
        assertEquals("Now Loading... -:." + MUST_BE, load(Handset.restart(), ""));
        assertEquals(0, Mp3Panel.frameCount);
    }
}
