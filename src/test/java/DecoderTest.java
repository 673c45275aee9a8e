/*
 * Loads Mp3Panel's tables once by reflection into the static fields that GranuleDecoder and
 * HuffmanTable read. The decoding tests then run whole tracks through GranuleDecoder and
 * SynthesisFilter granule by granule and score the result against jlayer's PCM by signal-to-noise
 * ratio. BitReservoir's static positions are zeroed at the start of each decode, since they
 * outlive any one GranuleDecoder. The scalefactor test edits side information in place and decodes
 * again. The DecodeThread test runs on Mp3Panel's shared static buffers and polls its status
 * string.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GranuleDecoder and SynthesisFilter against jlayer's decoding of the same track, and AdpcmEncoder
 * against the G.726 reference encoder.
 */
public class DecoderTest {
    /**
     * The synthesis window, taken from Mp3Panel.windowTable after readTables and passed to each
     * SynthesisFilter.
     */
    private static float[] window;
    private static Mp3Panel panel;

    /**
     * Mp3Panel.readTables reads web/test0.bin, and the tables go where Load hands them.
     */
    @BeforeClass
    public static void loadTables() throws Exception {
        panel = new Mp3Panel();
        // readTables is private, so it is looked up and made accessible.
        Method read = Mp3Panel.class.getDeclaredMethod("readTables", DataInputStream.class);
        read.setAccessible(true);
        read.invoke(panel, new DataInputStream(new FileInputStream("web/test0.bin")));
        String[] names = {"scaleBands", "gainTable", "curveTable", "subbandTable", "frameLines", "windowLines"};
        for (String name : names) {
            // Set with a null target because these are static fields.
            GranuleDecoder.class.getField(name).set(null, field(panel, name));
        }
        HuffmanTable.tableData = (short[][]) field(panel, "tableInfo");
        HuffmanTable.tableSet = (short[][][]) field(panel, "huffmanPairs");
        window = panel.windowTable;
    }

    private static Object field(Mp3Panel panel, String name) throws Exception {
        Field field = Mp3Panel.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }

    /**
     * Decodes as DecodeThread does, until a granule gives no samples.
     */
    static short[] decode(byte[] track) throws Exception {
        FrameReader reader = new FrameReader(new ByteArrayInputStream(track));
        Mp3FrameHeader header = reader.getHeader();
        // Zeroed because BitReservoir's positions are static and would carry over from an earlier
        // decode.
        BitReservoir.bitsRead = 0;
        BitReservoir.readPos = 0;
        BitReservoir.writePos = 0;
        SampleBuffer buffer = new SampleBuffer(16000);
        GranuleDecoder decoder = new GranuleDecoder(reader, header, new SynthesisFilter(32700.0F, window), buffer);
        // A 144-byte frame yields 576 samples, 4 per byte, so 64 per byte leaves ample room.
        short[] pcm = new short[track.length * 64];
        int length = 0;
        while (true) {
            // Cleared before each granule, so the fill level counts only the samples this one
            // wrote; 0 means getHeader found no frame.
            buffer.clear();
            decoder.decodeGranule();
            if (buffer.getFillLevel() == 0) {
                break;
            }
            System.arraycopy(buffer.getData(), 0, pcm, length, buffer.getFillLevel());
            length += buffer.getFillLevel();
            // Moves the reader on to the next frame's header before the next granule.
            FrameReader.reset();
            reader.getHeader();
        }
        return Arrays.copyOf(pcm, length);
    }

    static short[] reference(byte[] track) throws Exception {
        Bitstream stream = new Bitstream(new ByteArrayInputStream(track));
        Decoder decoder = new Decoder();
        short[] pcm = new short[track.length * 64];
        int length = 0;
        // closeFrame runs after each frame is decoded, and readFrame gives null at the end of the
        // stream.
        for (Header header; (header = stream.readFrame()) != null; stream.closeFrame()) {
            javazoom.jl.decoder.SampleBuffer out = (javazoom.jl.decoder.SampleBuffer) decoder.decodeFrame(header, stream);
            System.arraycopy(out.getBuffer(), 0, pcm, length, out.getBufferLength());
            length += out.getBufferLength();
        }
        return Arrays.copyOf(pcm, length);
    }

    static double snr(short[] ours, short[] theirs) {
        assertEquals(theirs.length, ours.length);
        double signal = 0;
        double noise = 0;
        for (int i = 0; i < ours.length; i++) {
            signal += (double) theirs[i] * theirs[i];
            noise += (double) (theirs[i] - ours[i]) * (theirs[i] - ours[i]);
        }
        // Returns 10 log10(signal / noise) in dB: a signal of 1e6 with noise of 1e2 gives 40,
        // which the tests' > 40 rejects, and identical output gives infinity.
        return 10 * Math.log10(signal / noise);
    }

    /**
     * easy1.mp3 has long, short, start and stop blocks.
     */
    @Test
    public void matchesTheReferenceDecoder() throws Exception {
        byte[] track = Files.readAllBytes(Paths.get("web/easy1.mp3"));
        double snr = snr(decode(track), reference(track));
        assertTrue("SNR " + snr, snr > 40);
    }

    /**
     * A track shorter than three slots ends, as a longer one does, with its last slot counted.
     */
    @Test
    public void shortTrackEndsWithItsLastSlot() throws Exception {
        byte[] track = Files.readAllBytes(Paths.get("web/easy1.mp3"));
        // 300 * 144 = 43200 bytes of the track go into the panel's shared input.
        System.arraycopy(track, 0, Mp3Panel.inputData, 0, 300 * 144);
        panel.status = "";
        new DecodeThread(panel);
        // Polls every 100 ms for up to 100 rounds, about 10 seconds, until the status ends with
        // "<<<".
        for (int i = 0; i < 100 && !panel.status.endsWith("<<<"); i++) {
            Thread.sleep(100);
        }
        assertEquals("o<<<", panel.status);
        assertEquals(1, Mp3Panel.frameCount);
        assertTrue(Mp3Panel.decodeDone);
    }

    /**
     * lame writes only row 0 of the LSF scalefactors. Long blocks whose scalefactor_compress of row
     * 0 reads the same number of bits as one of row 1 or 2 are changed to that one: the bits go
     * to other bands, and row 2 adds the preemphasis.
     */
    @Test
    public void scalefactorRowsMatchTheReferenceDecoder() throws Exception {
        byte[] track = Files.readAllBytes(Paths.get("web/easy1.mp3"));
        short[] plain = decode(track);
        // Pairs of old and new scalefac_compress: 36 gives widths 0, 2, 1, 0, which is 15 bits
        // over 6, 5, 5, 5 factors, as 412's 0, 3, 0, 0 over 6, 5, 7, 3 is; 32 and 501 both read 10
        // bits.
        int[][] changes = {{36, 412}, {32, 501}};
        for (int[] change : changes) {
            byte[] changed = track.clone();
            // 144-byte frames without CRC: scalefac_compress is 9 bits at bit 38 of the side
            // information, window_switching_flag the bit after
            for (int bit = 4 * 8 + 38; bit < changed.length * 8; bit += 144 * 8) {
                // Ten bits equal to change[0] << 1 match the old value with a
                // window_switching_flag of 0, so only plain long blocks are edited.
                if (bits(changed, bit, 10) == change[0] << 1) {
                    for (int i = 0; i < 9; i++) {
                        // Bits are numbered from each byte's most significant bit, so bit 70 falls
                        // in byte 8 under mask 0x02.
                        int mask = 0x80 >> (bit + i & 7);
                        // Writes bit 8 - i of the new value, most significant first, setting or
                        // clearing it in place.
                        changed[bit + i >> 3] = (byte) ((change[1] >> 8 - i & 1) != 0 ? changed[bit + i >> 3] | mask : changed[bit + i >> 3] & ~mask);
                    }
                }
            }
            short[] ours = decode(changed);
            // Shows that the edit reached at least one frame.
            assertFalse(Arrays.equals(plain, ours));
            double snr = snr(ours, reference(changed));
            assertTrue(change[1] + ": SNR " + snr, snr > 40);
        }
    }

    /**
     * One granule of a 250 Hz square wave at 19,000 gives, one hex digit a sample, the codes of the
     * G.726 reference encoder at 32 kbit/s.
     */
    @Test
    public void adpcmCodesMatchTheStandard() {
        short[] square = new short[576];
        for (int i = 0; i < 576; i++) {
            // 32 samples up, then 32 down, for a 64-sample period.
            square[i] = (short) (i / 32 % 2 == 0 ? 19000 : -19000);
        }
        // 576 samples fill 288 bytes of slot 0, starting at byte 94.
        new AdpcmEncoder().encodeSamples(square, 0, 94, 576);
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < 576; i++) {
            // Even samples are read from the low nibble and odd ones from the high, the order in
            // which encodeSamples packs them.
            codes.append(Integer.toHexString(Mp3Panel.outputBuffers[0][94 + i / 2] >> i % 2 * 4 & 15));
        }
        // Nine rows of 64 digits, one digit per sample.
        assertEquals("777777777773333323344444344444448adeeefebbbcccdbbbaccbcbbbbbbcbb" +
            "77e1ffe2533211335523333453424345882fe1ef9eefeeeabddeddabbdbecaca" +
            "77dff1e25fff2e452112225231f41412883ffeee92f1cee81e1deda1efcfdcef" +
            "77ab32346dc122441d2f3441f212322188f5aababbbbbbbbbbbbbbbbbbbcbbbb" +
            "7522111244343334444434333333333288feffec8deeeeecbccdcdcabcdcddcd" +
            "77b11ff471ff111432113f4231212132896cfffb91efeedbeeefdecdedfcecca" +
            "77ce2e2f7ee1f2151e111f43ff113251884e1dfca3f1dedbffffcfbdffeafbcd" +
            "77fa3e1142921e143c11e123eff1215d8832efedbf4ffee9e2ff1eac11df2bca" +
            "772944544444444444444444444434448addeeedbbcbcccbbbbbccccccccdcdc", codes.toString());
    }

    @Test
    public void bytesPushedBackAreReadFirst() throws Exception {
        PushbackInputBuffer input = new PushbackInputBuffer(null, new ByteArrayInputStream(new byte[] {5, 6}), 512);
        // Four bytes are pushed back ahead of the stream's two.
        input.unread(new byte[] {1, 2, 3, 4}, 4);
        byte[] read = new byte[6];
        // One read returns all six bytes, the pushed-back ones first.
        assertEquals(6, input.read(read, 0, 6));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, read);
    }

    private static int bits(byte[] data, int bit, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            // Takes bits most significant first across bytes, so count bits form a big-endian
            // value.
            value = value << 1 | data[bit + i >> 3] >> 7 - (bit + i & 7) & 1;
        }
        return value;
    }
}
