/**
 * Decodes MP3 Huffman value pairs and quadruples from BitReservoir bits. The public constructor
 * builds the 34 shared tables from tableData rows and tableSet trees, which must both be set
 * first, as Mp3Panel does. Each row supplies the quad flag, both value limits, the linbits count
 * and, in column 6, the tree index. decodePair walks a tree one bit at a time, then adds escape
 * bits and signs, and leaves its results in QuadValues.
 */
final class HuffmanTable {
    public static HuffmanTable[] tables;
    private static final int linkThreshold = 250;
    private static final int tableCount = 34;
    private static int[] codeBits;
    private int quadFlag = 0;
    private int xLimit;
    private int yLimit;
    private int linbitsCount;
    private int extraFlagK;
    private int extraFlagL;
    private short[][] entries = null;
    private static int topBit = Integer.MIN_VALUE;
	private static int lastIndex;
    private static int pos;
    private static int lastPos;
    private static int shiftReg;
    public static short[][] tableData;
    public static short[][][] tableSet;

    private HuffmanTable(short[] values) {
        this.quadFlag = values[0];
        this.xLimit = values[1];
        this.yLimit = values[2];
        this.linbitsCount = values[3];
        this.entries = tableSet[values[6]];
    }

    public static void decodePair(HuffmanTable table, BitReservoir reservoir) {
        pos = 0;
        shiftReg = topBit;
        // Each non-leaf entry holds one relative offset per bit value, and an offset of 250 or
        // more is a hop to another entry whose offset is then followed. shiftReg starts at the top
        // bit and moves down one place per step, so the walk ends after 32 steps unless pos is
        // negative.
        do {
            if (table.entries[pos][0] == 0) {
                // leaf: both values packed into one entry
                QuadValues.xValue = table.entries[pos][1] >>> 4;
                // For example, a leaf value of 0x23 gives x = 2 and y = 3.
                QuadValues.yValue = table.entries[pos][1] & 0xF;
                break;
            } else {
                short[][] entryTable = table.entries;
                if (BitReservoir.readBit() != 0) {
                    while (entryTable[pos][1] >= linkThreshold) {
                        pos += entryTable[pos][1];
                    }
                    pos += entryTable[pos][1];
                } else {
                    while (entryTable[pos][0] >= linkThreshold) {
                        pos += entryTable[pos][0];
                    }
                    pos += entryTable[pos][0];
                }
            }

            shiftReg >>>= 1;
        } while (shiftReg != 0 || pos < 0);

        // Quad tables hold four one-bit magnitudes in the low four bits of y, with v highest; each
        // non-zero magnitude reads a sign bit, and 1 makes it negative.
        if (table.quadFlag != 0) {
            QuadValues.vValue = QuadValues.yValue >> 3 & 1;
            QuadValues.wValue = QuadValues.yValue >> 2 & 1;
            QuadValues.xValue = QuadValues.yValue >> 1 & 1;
            QuadValues.yValue = QuadValues.yValue & 1;
            if (QuadValues.vValue != 0 && BitReservoir.readBit() != 0) {
                QuadValues.vValue = -QuadValues.vValue;
            }

            if (QuadValues.wValue != 0 && BitReservoir.readBit() != 0) {
                QuadValues.wValue = -QuadValues.wValue;
            }

            if (QuadValues.xValue != 0 && BitReservoir.readBit() != 0) {
                QuadValues.xValue = -QuadValues.xValue;
            }

            if (QuadValues.yValue != 0 && BitReservoir.readBit() != 0) {
                QuadValues.yValue = -QuadValues.yValue;
            }
        } else {
            // A value of xLimit - 1 is an escape: linbitsCount more bits are added before the sign
            // is read. For example, with xLimit 16 and 4 linbits, x = 15 plus bits 0101 gives 20.
            if (table.linbitsCount != 0 && table.xLimit - 1 == QuadValues.xValue) {
                QuadValues.xValue += BitReservoir.readBits(table.linbitsCount);
            }

            if (QuadValues.xValue != 0 && BitReservoir.readBit() != 0) {
                QuadValues.xValue = -QuadValues.xValue;
            }

            if (table.linbitsCount != 0 && table.yLimit - 1 == QuadValues.yValue) {
                QuadValues.yValue += BitReservoir.readBits(table.linbitsCount);
            }

            if (QuadValues.yValue != 0 && BitReservoir.readBit() != 0) {
                QuadValues.yValue = -QuadValues.yValue;
            }
        }
    }

    public HuffmanTable() {
        try {
            tables = new HuffmanTable[tableCount];

            for (int i = 0; i < tableCount; i++) {
                tables[i] = new HuffmanTable(tableData[i]);
            }
        } catch (Exception e) {
            // Any failure, such as tableData not yet set, ends the program.
            System.exit(1);
        }
    }
}
