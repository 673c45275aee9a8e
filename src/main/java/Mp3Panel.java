/*
 * Builds the application's panel and, when Load is pressed, runs the whole job on the event
 * thread. Lookup tables are read from the handset scratchpad, or downloaded once and stored there,
 * then parsed and handed to GranuleDecoder and HuffmanTable through their static fields. The track
 * arrives in 102400-byte parts in inputData; SoundPlayerThread is created before the downloads and
 * DecodeThread after the first full part. The static fields outputBuffers, frameCount,
 * playedFrames and decodeDone are shared with those threads, and each of the four slots gets
 * side-info bytes at its front and auxiliary bytes at its end.
 */
import com.nttdocomo.io.ConnectionException;
import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.Button;
import com.nttdocomo.ui.Component;
import com.nttdocomo.ui.ComponentListener;
import com.nttdocomo.ui.Label;
import com.nttdocomo.ui.Panel;
import com.nttdocomo.ui.TextBox;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

final class Mp3Panel extends Panel implements ComponentListener {
    public String status;
    private Label urlLabel;
    private TextBox urlBox;
    public TextBox outputBox;
    private Label copyrightLabel;
    private Button loadButton;
    /**
     * Parts 0 to 18 fit whole in 2000000 bytes: part 18 ends at 1945600, and part 19 would end at
     * 2048000.
     */
    private static int MAX_INPUT_SIZE = 2000000;
    private static int SIDE_INFO_SIZE = 94;
    private static int FRAME_DATA_SIZE = 97920;
    private static int AUX_DATA_SIZE = 48;
    private static int SLOT_SIZE;
    public static byte[] inputData;
    private static int SLOT_COUNT;
    public static byte[][] outputBuffers;
    public static int frameCount;
    public static int playedFrames;
    public static boolean decodeDone;
    public static boolean bufferReady;
    public static String baseUrl;
    private byte[] sideInfo;
    private byte[] auxData;
    public float[] windowTable;
    private float[] gainTable;
    private float[] curveTable;
    private float[] scaleTable;
    private float[][] subbandTable;
    private short[][] tableInfo;
    private short[][][] huffmanPairs;
    private int[] scaleBands;
    private int[] frameLines;
    private int[] windowLines;
    private int[] auxInts;
    private byte[] scratchBuffer;
    private boolean scratchEmpty;
    private int scratchPos;
    private DecodeThread decoderThread;
    private SoundPlayerThread player;

    Mp3Panel() {
        status = "";
        urlLabel = new Label(" URL ", 2);
        urlBox = new TextBox("", 20, 1, 0);
        outputBox = new TextBox("", 30, 9, 0);
        copyrightLabel = new Label("Copyright Sample Works 2007", 2);
        loadButton = new Button("Load");
        sideInfo = new byte[SIDE_INFO_SIZE];
        auxData = new byte[AUX_DATA_SIZE];
        windowTable = new float[512];
        gainTable = new float[64];
        curveTable = new float[8192];
        scaleTable = new float[16];
        subbandTable = new float[4][36];
        tableInfo = new short[34][7];
        huffmanPairs = new short[20][513][2];
        scaleBands = new int[22];
        frameLines = new int[576];
        windowLines = new int[512];
        auxInts = new int[256];
        // The scratchpad is read and written as these 80000 bytes; byte 0 holds the marker and the
        // table data starts at byte 1.
        scratchBuffer = new byte[80000];
        scratchEmpty = true;
        scratchPos = 0;
        decoderThread = null;
        setTitle("iAppMP3 Ver.0.92a");
        add(urlLabel);
        add(urlBox);
        add(loadButton);
        add(copyrightLabel);
        add(outputBox);
        urlBox.setText("easy1.mp3");
        setComponentListener(this);
        inputData = new byte[MAX_INPUT_SIZE];
        // Must run after scratchBuffer is allocated; it sets scratchEmpty from the stored marker.
        initScratch();
    }

    public final void componentAction(Component widget, int type, int eventCode) {
        if (widget == loadButton && type == 1) {
            int partIndex;
            // Each part overwrites only its own range, so zeroing removes anything left from an
            // earlier load.
            for (partIndex = 0; partIndex < MAX_INPUT_SIZE; ++partIndex) {
                inputData[partIndex] = 0;
            }

            status = "Now Loading... ";
            if (scratchEmpty) {
                // fetch the tables once and keep them in the scratchpad
                scratchPos = 1;
                // Part 0 is below SLOT_COUNT, so downloadPart fetches the table file into
                // scratchBuffer starting at scratchPos 1.
                downloadPart(0, "", 0);
                status = status + "+";
                outputBox.setText(status);

                try {
                    // The marker 100 makes initScratch skip the download next time. It is written
                    // only when the tables arrived.
                    if (scratchPos > 1) {
                        scratchBuffer[0] = 100;
                    }
                    OutputStream outStream;
                    (outStream = Connector.openOutputStream("scratchpad:///0;pos=0")).write(scratchBuffer, 0, 80000);
                    outStream.close();
                } catch (Exception e) {
                    status = status + "Output:scratchpad:" + e.toString() + "\n";
                }
            }

            ByteArrayInputStream byteStream = null;
            DataInputStream dataStream = null;

            try {
                byteStream = new ByteArrayInputStream(scratchBuffer);
                (dataStream = new DataInputStream(byteStream)).readByte();
                readTables(dataStream);
                status += "-";
                outputBox.setText(status);
                dataStream.close();
                byteStream.close();
            } catch (Exception e) {
                status = status + "Input:scratchpad:" + e.toString() + "\n";
            }

            // The tables are published through static fields before DecodeThread exists, because
            // HuffmanTable reads tableData and tableSet from there.
            GranuleDecoder.scaleBands = scaleBands;
            GranuleDecoder.gainTable = gainTable;
            GranuleDecoder.curveTable = curveTable;
            GranuleDecoder.subbandTable = subbandTable;
            GranuleDecoder.frameLines = frameLines;
            GranuleDecoder.windowLines = windowLines;
            HuffmanTable.tableData = tableInfo;
            HuffmanTable.tableSet = huffmanPairs;

            for (partIndex = 0; partIndex < SLOT_COUNT; ++partIndex) {
                System.arraycopy(sideInfo, 0, outputBuffers[partIndex], 0, SIDE_INFO_SIZE);
                // 98014 is 94 + 97920, the first byte after the frame area; the 48 auxiliary bytes
                // fill each slot up to its end at 98062.
                System.arraycopy(auxData, 0, outputBuffers[partIndex], 98014, AUX_DATA_SIZE);
            }

            String trackId = urlBox.getText();
            new SoundPlayerThread(this);
            status = status + ":";
            partIndex = 0;
            // Parts are requested with rising offsets until one is not exactly 102400 bytes long;
            // the decoder starts after the first full part, so it runs while later parts arrive.
            while (downloadPart(SLOT_COUNT, trackId, partIndex)) {
                ++partIndex;
                outputBox.setText(status);
                if (partIndex == 1) {
                    decoderThread = new DecodeThread(this);
                }
                outputBox.setText(status);
            }

            // A track that never returned a full part is still decoded from whatever arrived.
            if (partIndex == 0) {
                decoderThread = new DecodeThread(this);
            }
        }
    }

    private void initScratch() {
        InputStream inStream = null;

        try {
            (inStream = Connector.openInputStream("scratchpad:///0;pos=0")).read(scratchBuffer, 0, 80000);
            inStream.close();
            // A value of 100 marks cached tables; any other value leaves scratchEmpty true, so
            // Load downloads them.
            if (scratchBuffer[0] == 100) {
                scratchEmpty = false;
            }
        } catch (Exception e) {
            status = status + "initScratch:" + e.toString() + "\n";
        }
    }

    /**
     * Reads the tables in a fixed order that must match the downloaded layout: bytes, 114 skipped
     * bytes, float tables, Huffman trees, table rows, then int tables. Any read error stops
     * parsing and leaves the remaining tables as they were.
     */
    private void readTables(DataInputStream input) {
        try {
            int i;
            for (i = 0; i < SIDE_INFO_SIZE; ++i) {
                sideInfo[i] = input.readByte();
            }

            for (i = 0; i < AUX_DATA_SIZE; ++i) {
                auxData[i] = input.readByte();
            }

            input.skipBytes(114);

            for (i = 0; i < 512; ++i) {
                windowTable[i] = input.readFloat();
            }

            for (i = 0; i < 64; ++i) {
                gainTable[i] = input.readFloat();
            }

            for (i = 0; i < 8192; ++i) {
                curveTable[i] = input.readFloat();
            }

            for (i = 0; i < 16; ++i) {
                scaleTable[i] = input.readFloat();
            }

            for (i = 0; i < 4; ++i) {
                for (int j = 0; j < 36; ++j) {
                    subbandTable[i][j] = input.readFloat();
                }
            }

            for (i = 0; i < 20; ++i) {
                for (int j = 0; j < 513; ++j) {
                    for (int u = 0; u < 2; ++u) {
                        huffmanPairs[i][j][u] = input.readShort();
                    }

                    // a (-1, -1) pair ends the table
                    if (huffmanPairs[i][j][0] == -1 && huffmanPairs[i][j][1] == -1) {
                        // The terminating pair is kept in the table, and the next table starts
                        // right after it.
                        break;
                    }
                }
            }

            for (i = 0; i < 34; ++i) {
                for (int j = 0; j < 7; ++j) {
                    tableInfo[i][j] = input.readShort();
                }
            }

            for (i = 0; i < 22; ++i) {
                scaleBands[i] = input.readInt();
            }

            for (i = 0; i < 576; ++i) {
                frameLines[i] = input.readInt();
            }

            for (i = 0; i < 512; ++i) {
                windowLines[i] = input.readInt();
            }

            for (i = 0; i < 256; ++i) {
                auxInts[i] = input.readInt();
            }
        } catch (Exception e) {
            status = status + "testA:" + e.toString() + "\n";
        }

    }

    /**
     * Parts below SLOT_COUNT fetch a numbered table file into scratchBuffer; any other part
     * fetches a track slice from the CGI using the track id and the part offset.
     */
    private boolean downloadPart(int part, String trackId, int offset) {
        HttpConnection conn = null;
        InputStream inStream = null;
        int size = 0;
        String url;
        if (part < SLOT_COUNT) {
            url = baseUrl + "test" + part + ".bin";
        } else {
            url = baseUrl + "test.cgi?" + trackId + "&" + offset;
        }

        try {
            conn = (HttpConnection)Connector.open(url, Connector.READ);
            conn.setRequestMethod("GET");
            conn.connect();
            size = (int)conn.getLength();
            inStream = conn.openInputStream();
            int bytesRead;
            if (part < SLOT_COUNT) {
                int room = scratchBuffer.length - scratchPos;
                // Copies at most the remaining room, so a longer file is cut off at the 80000-byte
                // end of scratchBuffer.
                bytesRead = size < room ? size : room;
                new DataInputStream(inStream).readFully(scratchBuffer, scratchPos, bytesRead);
                scratchPos += bytesRead;
            } else {
                // A slice is kept only when it fits wholly inside inputData at offset × 102400;
                // for example, part 2 lands at 204800.
                if (size >= 0 && offset * 102400 + size < MAX_INPUT_SIZE) {
                    new DataInputStream(inStream).readFully(inputData, offset * 102400, size);
                }

                status = status + ".";
            }
        } catch (ConnectionException e) {
            status = status + "test0:" + e.toString() + "\n";
        } catch (Exception fe) {
            status = status + "test0:" + fe.toString() + "\n";
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }

                if (conn != null) {
                    conn.close();
                }
            } catch (Exception closeError) {
            }

        }

        // a full-sized part means more parts may follow
        if (size == 102400) {
            return true;
        } else {
            return false;
        }
    }

    static {
        // 94 + 97920 + 48 = 98062 bytes per slot.
        SLOT_SIZE = SIDE_INFO_SIZE + FRAME_DATA_SIZE + AUX_DATA_SIZE;
        SLOT_COUNT = 4;
        outputBuffers = new byte[SLOT_COUNT][SLOT_SIZE];
        frameCount = 0;
        playedFrames = 0;
        decodeDone = false;
    }
}
