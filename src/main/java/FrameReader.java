/*
 * Splits an MP3 byte stream into frames and serves their bits, all through static state shared by
 * every instance. syncToFrame scans byte by byte for a four-byte word that isValidHeader accepts,
 * and findFrame tests the next four bytes and then hands them back with unread. loadFrame reads
 * one frame's bytes, packWords packs them into 32-bit words, and getBits reads fields from those
 * words. reset and loadFrame both set the word indices to -1, and refillBuffer uses that state to
 * return loaded but unpacked bytes to the stream.
 */
import java.io.IOException;
import java.io.InputStream;

public final class FrameReader {
    private static byte zeroByte = 0;
    private static byte oneByte = 1;
    private static final int WORD_COUNT = 433;
    /**
     * bitMasks[n] has the low n bits set, so getBits accepts counts from 0 to 17.
     */
    private static final int[] bitMasks = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535, 131071};
    private static PushbackInputBuffer stream;
    private static final int[] words = new int[WORD_COUNT];
    private static int validBytes;
    /**
     * 1732 bytes pack into exactly 433 words, which is the size of words.
     */
    private static final byte[] frameBytes = new byte[1732];
    private static int wordIndex;
    private static int bitOffset;
    private static int headerMask;
    private static boolean monoFlag;
    private static final Mp3FrameHeader header = new Mp3FrameHeader();
    private static final byte[] headerBytes = new byte[4];
    private static int bytesRead;
    private static boolean frameValid;
    private static int nextBitOffset;
    private static int bitValue;
    private static int tempSize;
    private static int headerWord;
    private static int outIndex;
    private static int inIndex;
    private static byte byte0;
    private static byte byte1;
    private static byte byte2;
    private static byte byte3;

    public FrameReader(InputStream input) {
        stream = new PushbackInputBuffer(this, input, 512);
        reset();
    }

    public final boolean findFrame(int mode) throws IOException {
        bytesRead = stream.read(headerBytes, 0, 4);
        if (bytesRead > 0) {
            stream.unread(headerBytes, 0);
            if (bytesRead == 4) {
                headerWord = headerBytes[0] << 24 & -16777216;
                headerWord |= headerBytes[1] << 16 & 16711680;
                headerWord |= headerBytes[2] << 8 & 65280;
                headerWord |= headerBytes[3] & 255;
                return isValidHeader(headerWord, mode, headerMask);
            }
        }

        // Reached when fewer than four bytes were read, including none, and that case counts as
        // success.
        return true;
    }

    private static boolean isValidHeader(int word, int mode, int mask) {
        if (mode == 0) {
            // Mode 0 requires only that the top twelve bits are all set.
            frameValid = (word & -1048576) == -1048576;
        } else {
            // Other modes compare the bits kept by 0xFFF80C00 with the stored mask, and they
            // require bits 6-7 to be both set exactly when monoFlag is true.
            frameValid = (word & -521216) == mask && (word & 192) == 192 == monoFlag;
        }

        if (frameValid) {
            // Rejects the reserved values of the MPEG header fields at bits 10-11 (3), bits 17-18
            // (0) and bits 19-20 (1).
            frameValid = (word >>> 10 & 3) != 3;
            if (frameValid) {
                frameValid = (word >>> 17 & 3) != 0;
                if (frameValid) {
                    frameValid = (word >>> 19 & 3) != 1;
                }
            }
        }

        return frameValid;
    }

    public static int getBits(int count) {
        nextBitOffset = bitOffset + count;
        if (nextBitOffset <= 32) {
            bitValue = words[wordIndex];
            // Example: bitOffset 4 with count 8 gives nextBitOffset 12, so the word shifts right
            // by 20 and the mask keeps bits 4 to 11 counted from the top.
            bitValue >>>= 32 - nextBitOffset;
            bitValue &= bitMasks[count];
            bitOffset += count;
            if (bitOffset == 32) {
                bitOffset = 0;
                ++wordIndex;
            }

            return bitValue;
        } else {
            // value spans two words
            bitValue = words[wordIndex++] & 65535;
            bitValue <<= 16;
            bitValue &= -65536;
            bitValue |= words[wordIndex] >>> 16 & 65535;
            bitValue >>>= 48 - nextBitOffset;
            bitValue &= bitMasks[count];
            bitOffset = nextBitOffset - 32;
            return bitValue;
        }
    }

    private static void closeStream() throws IOException {
        stream.close();
    }

    public final Mp3FrameHeader getHeader() throws IOException {
        header.readFrame(this);
        return header;
    }

    public static void refillBuffer() {
        // Both indices are -1 with a positive validBytes only after loadFrame and before
        // packWords, so only a loaded but unpacked frame goes back to the stream.
        if (wordIndex == -1 && bitOffset == -1 && validBytes > 0) {
            stream.unread(frameBytes, 0);
        }

    }

    public static void reset() {
        bitOffset = -1;
        wordIndex = -1;
        validBytes = -1;
    }

    static void setHeaderMask(int value) {
        // Bits 6-7 are cleared from the stored mask and kept separately in monoFlag, which
        // isValidHeader tests on its own.
        headerMask = value & -193;
        monoFlag = (value & 192) == 192;
    }

    final int syncToFrame(byte mode) throws IOException {
        if (stream.read(headerBytes, 0, 3) != 3) {
            return -1;
        } else {
            headerWord = headerBytes[0] << 16 & 16711680;
            headerWord |= headerBytes[1] << 8 & 65280;
            headerWord |= headerBytes[2] & 255;

            // Each pass shifts one byte out at the top and one new byte in at the bottom, so a
            // header can begin at any byte. A returned -1 can never be a header, because its bits
            // 10-11 are 3.
            do {
                headerWord <<= 8;
                if (stream.read(headerBytes, 3, 1) != 1) {
                    return -1;
                }

                headerWord |= headerBytes[3] & 255;
            } while (!isValidHeader(headerWord, mode, headerMask));

            return headerWord;
        }
    }

    static void loadFrame(int size) throws IOException {
        // A negative size leaves all state untouched.
        if (size >= 0) {
            validBytes = size;
            bitOffset = -1;
            wordIndex = -1;
            stream.read(frameBytes, 0, size);
        }

    }

    static void packWords() {
        outIndex = 0;
        // Bytes are packed big-endian. When two or three bytes remain, the missing low bytes are
        // zero; for example, three leftover bytes a, b, c give a<<24 | b<<16 | c<<8.
        for (inIndex = 0; inIndex < validBytes; inIndex += 4) {
            byte0 = frameBytes[inIndex];
            if (inIndex + 3 < validBytes) {
                byte3 = frameBytes[inIndex + 3];
                byte2 = frameBytes[inIndex + 2];
                byte1 = frameBytes[inIndex + 1];
            } else if (inIndex + 2 < validBytes) {
                byte3 = 0;
                byte2 = frameBytes[inIndex + 2];
                byte1 = frameBytes[inIndex + 1];
            } else if (inIndex + 1 < validBytes) {
                byte3 = 0;
                byte2 = 0;
                byte1 = frameBytes[inIndex + 1];
            }

            words[outIndex] = byte0 << 24 & -16777216;
            words[outIndex] |= byte1 << 16 & 16711680;
            words[outIndex] |= byte2 << 8 & 65280;
            words[outIndex] |= byte3 & 255;
            ++outIndex;
        }

        // Reading then starts at the top bit of word 0.
        bitOffset = 0;
        wordIndex = 0;
    }
}
