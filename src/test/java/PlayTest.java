/*
 * Plays one Load of easy1.mp3 once in @BeforeClass, and the tests then check the captured state.
 * The scratchpad is written by hand with the tables and a recognisable head and tail, so the app
 * reads them instead of fetching them. System.out is captured to record what the AudioPresenter
 * stub prints. The wait ends when decoding is done, each decoded frame shows a '*' in the status
 * and playedFrames is back to 0, or after 1500 × 100 ms = 150 s.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One Load of easy1.mp3, from download to the end of playback (about a minute, as on the handset).
 */
public class PlayTest {
    /**
     * Filled with 1..94 and TAIL with 101..148, so the copies found in the slots can be told apart
     * from decoded bytes.
     */
    private static final byte[] HEAD = new byte[94];
    private static final byte[] TAIL = new byte[48];
    private static byte[] track;
    private static Mp3Panel panel;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * The scratchpad holds the tables with a head and a tail that each slot must carry.
     */
    @BeforeClass
    public static void play() throws Exception {
        track = Files.readAllBytes(new File("web/easy1.mp3").toPath());
        Handset.serve("mp3b.jam", "easy1.mp3");
        byte[] scratch = new byte[80000];
        byte[] tables = Files.readAllBytes(new File("web/test0.bin").toPath());
        System.arraycopy(tables, 0, scratch, 1, tables.length);
        scratch[0] = 100;
        // The head overwrites the first 94 table bytes (offsets 1..94) and the tail the next 48
        // (offsets 95..142), so both reach the slots only through the scratchpad.
        for (int i = 0; i < 94; i++) {
            scratch[1 + i] = HEAD[i] = (byte) (i + 1);
        }
        for (int i = 0; i < 48; i++) {
            scratch[95 + i] = TAIL[i] = (byte) (i + 101);
        }
        Files.write(new File(Handset.folder, "scratchpad.sp").toPath(), scratch);
        panel = Handset.restart();

        // An autoflushing stream, so each print line is in printed at once. It replaces System.out
        // for the rest of the JVM.
        System.setOut(new PrintStream(printed, true));
        Handset.load(panel, "easy1.mp3");
        for (int i = 0; i < 1500 && !(Mp3Panel.decodeDone && count('*') == Mp3Panel.frameCount && Mp3Panel.playedFrames == 0); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * How often c stands in the status after the download's ":".
     */
    private static int count(char c) {
        // Counts from the first ':' on; a status with no ':' makes substring(-1) throw. Example:
        // ":..oo*" gives count('o') = 2.
        String marks = panel.status.substring(panel.status.indexOf(':'));
        return marks.length() - marks.replace(String.valueOf(c), "").length();
    }

    @Test
    public void downloadsTheTrackInParts() {
        // The track is bigger than one 102,400-byte part, so it takes more than one test.cgi
        // request.
        assertTrue(track.length > 102400);
        assertTrue(panel.status, panel.status.startsWith("Now Loading... -:.."));
        assertArrayEquals(track, Arrays.copyOf(Mp3Panel.inputData, track.length));
        // inputData is longer than the track, and the byte after it stays 0.
        assertEquals(0, Mp3Panel.inputData[track.length]);
    }

    @Test
    public void decodesIntoTheSlotsInTurn() {
        assertTrue(Mp3Panel.decodeDone);
        assertEquals(4, Mp3Panel.frameCount);
        assertEquals(4, count('o'));
        assertTrue(panel.status, panel.status.contains("<<<"));
        for (byte[] slot : Mp3Panel.outputBuffers) {
            assertArrayEquals(HEAD, Arrays.copyOfRange(slot, 0, 94));
            assertArrayEquals(TAIL, Arrays.copyOfRange(slot, 98014, 98062));
        }
        // one 144-byte frame a granule; the last frame reads as the end of the data
        int granules = track.length / 144 - 1 - 3 * 340;
        byte[] last = Mp3Panel.outputBuffers[3];
        // The bytes between the last granule and the tail stay -1.
        byte[] unused = new byte[98014 - 94 - 288 * granules];
        Arrays.fill(unused, (byte) -1);
        assertArrayEquals(unused, Arrays.copyOfRange(last, 94 + 288 * granules, 98014));
        // At least one of the last two bytes of the final granule is not -1, so the granule was
        // written.
        assertTrue(last[94 + 288 * granules - 1] != -1 || last[94 + 288 * granules - 2] != -1);
    }

    @Test
    public void playsTheSlotsInTurnUntilAllHavePlayed() {
        // Presenters 0 and 1 take turns over the four slots, and every slot, the last one
        // included, plays at its full 98062 bytes.
        String plays = "AudioPresenter 0 plays 98062 bytes\nAudioPresenter 1 plays 98062 bytes\n";
        assertEquals(plays + plays, printed.toString());
        assertEquals(4, count('*'));
        assertEquals(0, Mp3Panel.playedFrames);
    }
}
