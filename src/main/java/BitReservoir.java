// Ring buffer holding one bit per element (non-zero means set).
final class BitReservoir {
    /**
     * BUFFER_MASK is BUFFER_SIZE - 1, and the size is a power of two, so (pos + 1) & BUFFER_MASK
     * wraps 32767 back to 0.
     */
    private static final int BUFFER_SIZE = 32768;
    private static final int BUFFER_MASK = 32767;
    static int writePos;
    static int readPos;
    private static final int[] bitBuffer = new int[BUFFER_SIZE];
    static int skipped;
    public static int bitsRead;
    private static int bitAccum;
    private static int skipLen;

    public static int readBits(int count) {
        bitsRead += count;
        bitAccum = 0;
        // While readPos + count stays below the size no index can pass the end, so the loop skips
        // masking; otherwise every step wraps.
        if (readPos + count < BUFFER_SIZE) {
            while (count-- > 0) {
                bitAccum <<= 1;
                // Bits come out most significant first: stored bits set, clear, set with count 3
                // give 5.
                bitAccum |= bitBuffer[readPos++] == 0?0:1;
            }
        } else {
            while (count-- > 0) {
                bitAccum <<= 1;
                bitAccum |= bitBuffer[readPos] == 0?0:1;
                readPos = readPos + 1 & BUFFER_MASK;
            }
        }

        return bitAccum;
    }

    public static int readBit() {
        ++bitsRead;
        // Returns the stored element itself, which is 0 or one of 128, 64, ..., 1, so callers must
        // test it against zero.
        bitAccum = bitBuffer[readPos];
        readPos = readPos + 1 & BUFFER_MASK;
        return bitAccum;
    }

    /**
     * The end check runs only after all eight writes; this works because writePos starts at 0 and
     * the size is a multiple of 8.
     */
    public static void writeBits(int value) {
        bitBuffer[writePos++] = value & 128;
        bitBuffer[writePos++] = value & 64;
        bitBuffer[writePos++] = value & 32;
        bitBuffer[writePos++] = value & 16;
        bitBuffer[writePos++] = value & 8;
        bitBuffer[writePos++] = value & 4;
        bitBuffer[writePos++] = value & 2;
        bitBuffer[writePos++] = value & 1;
        if (writePos == BUFFER_SIZE) {
            writePos = 0;
        }
    }

    /**
     * Wraps at most once, so count must not exceed BUFFER_SIZE.
     */
    public static void skipBits(int count) {
        bitsRead -= count;
        readPos -= count;
        if (readPos < 0) {
            readPos += BUFFER_SIZE;
        }
    }

    /**
     * The rewind is 4096 << 3 = 32768 bits, exactly BUFFER_SIZE, so after the wrap readPos is back
     * where it was and only bitsRead drops by 32768.
     */
    public static void skipBlock(int blockSize) {
        skipLen = 4096 << 3;
        bitsRead -= skipLen;
        readPos -= skipLen;
        if (readPos < 0) {
            readPos += BUFFER_SIZE;
        }
    }
}
