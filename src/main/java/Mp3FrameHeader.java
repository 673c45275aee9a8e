/*
 * Parses MP3 frame headers from a FrameReader into static fields, so every instance shares one
 * current header and the getters return what the last readFrame decoded. readFrame loops. It takes
 * a 32-bit header from syncToFrame, decodes its fields, computes the frame length and main-data
 * size, loads the frame and asks findFrame to confirm it. If that fails, it calls refillBuffer and
 * tries again. The first confirmed header moves headerState from 0 to 1 and sets a header mask.
 * After that, version and sample-rate index are no longer reread.
 */
import java.io.IOException;

/*
 * MP3フレームのヘッダー情報を管理
 */
public final class Mp3FrameHeader {

    /**
     * The row is picked by the version bit and the column by the 2-bit sample-rate index.
     */
    private static int[][] SAMPLE_RATES =
            {
        {22050, 24000, 16000, 1},
        {44100, 48000, 32000, 1}
    };

    private static int VERSION_MPEG1 = 1;
    private static int VERSION_MPEG2 = 2;
    private static int VERSION_MPEG25 = 3;
    private static int LAYER_I = 1;
    private static int LAYER_II_NONE = 0;
    private static int LAYER_BASE = 0;
    private static int CHANNEL_STEREO = 1;
    private static int CHANNEL_JOINT = 2;
    private static int CHANNEL_DUAL = 3;
    private static int MODE_NORMAL = 0;
    private static int MODE_SHORT = 1;
    private static int MODE_MIXED = 2;
    /**
     * Indexed by the 4-bit bitrate field of the header.
     */
    private static int[] BITRATES =
            {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000,
        64000, 80000, 96000, 112000, 128000, 144000, 160000, 0
    };

    //フレーム長
    private static int frameLength;

    private static int mainDataSize;
    private static int layer;
    private static int protection;
    private static int bitrateIndex;
    private static int padded;
    private static int modeExtension;
    private static int version;
    private static int channelMode;
    private static int sampleRateIndex;
    private static int sideInfoLength;

    private static int startIndex;

    /**
     * Stays 0 until the first frame is confirmed, then stays 1; it is passed to both syncToFrame
     * and findFrame.
     */
    private static byte headerState = 0;

    //MPEGのバージョンビットを返す
    public static int getVersion() {
        return version;
    }

    //レイヤーを返す
    public static int getLayer() {
        return layer;
    }

    //ビットレートインデックスを返す
    private static int getBitrateIndex() {
        return bitrateIndex;
    }

    //サンプルレートインデックスを返す
    public static int getSampleRateIndex() {
        return sampleRateIndex;
    }

    //サンプリングレートを返す
    public static int getSampleRate() {
        return SAMPLE_RATES[version][sampleRateIndex];
    }

    //チャンネルモードを取得
    public static int getChannelMode() {
        return channelMode;
    }

    //パディング有無を取得
    private static boolean isPadded() {
        if (padded != 0) {
            return true;
        } else {
            return false;
        }
    }

    //main_dataの長さを取得
    public static int getMainDataSize() {
        return mainDataSize;
    }

    //Mode Extensionの取得
    private static int getModeExtension() {
        return modeExtension;
    }

    //Side Informationの長さを取得
    private static int getSideInfoLength() {
        return sideInfoLength;
    }

    //サイド情報開始位置
    private static int getStartIndex() {
        return startIndex;
    }

    final void readFrame(FrameReader frameReaderInstance) throws IOException {

        boolean found = false;
        while (found == false) {

            int header = frameReaderInstance.syncToFrame(headerState);
            if (headerState == 0) {
                version = header >>> 19 & 1;
                sampleRateIndex = header >>> 10 & 3;
                // An index of 3 ends readFrame without reading a frame, but this check only runs
                // while headerState is 0.
                if (sampleRateIndex == 3) {
                    return;
                }
            }
            // The subtraction happens before the mask, so layer is bits 17-18 negated mod 4: 01
            // gives 3, 10 gives 2 and 11 gives 1.
            layer = 4 - (header >>> 17) & 3;
            // When bit 16 is 0, mainDataSize is two bytes smaller and 16 bits are skipped after
            // packWords.
            protection = header >>> 16 & 1;
            bitrateIndex = header >>> 12 & 0xf;
            padded = header >>> 9 & 1;
            channelMode = header >>> 6 & 3;
            modeExtension = header >>> 4 & 3;
            startIndex = 0;
            sideInfoLength = 30;
            if (startIndex > sideInfoLength) {
                startIndex = sideInfoLength;
            }
            // Example: version 0, sample-rate index 0 (22050) and bitrate index 9 (80000) give
            // 11520000 / 44100 = 261, or 262 when padded. With bit 16 set, mainDataSize is 262 - 9
            // - 4 = 249 and loadFrame gets 258.
            frameLength = 144 * BITRATES[bitrateIndex] / (SAMPLE_RATES[version][sampleRateIndex] << 1);
            if (padded != 0) {
                frameLength++;
            }
            mainDataSize = frameLength - 9 - (protection != 0 ? 0 : 2) - 4;
            // frameLength keeps the reduced value after this call.
            FrameReader.loadFrame(frameLength -= 4);
            if (frameReaderInstance.findFrame(headerState)) {
                if (headerState == 0) {
                    headerState = 1;
                    // The mask keeps bits 6-7, 10-11 and 19 up. It clears bits 0-5, 8-9 and 12-18,
                    // which include the mode extension, padding, bitrate, protection and layer
                    // fields read above.
                    FrameReader.setHeaderMask(header & ~0x7f33f);
                }
                found = true;
            } else {
                FrameReader.refillBuffer();
            }
        }

        FrameReader.packWords();
        if (protection == 0) {
            FrameReader.getBits(16);
        }

    }

    private static void computeFrameParams() {
        frameLength = 144 * BITRATES[bitrateIndex] / (SAMPLE_RATES[version][sampleRateIndex] << 1);
        if (padded != 0) {
            frameLength++;
        }
        mainDataSize = frameLength - 9 - (protection != 0 ? 0 : 2) - 4;
        frameLength -= 4;
    }
}
